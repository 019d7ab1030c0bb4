/*
 * Exercises the account database on its own: saving logins, the ordered account list, the current
 * and last-login account, logout, token clearing and deletion. Each test gets a fresh
 * AccountDbManager singleton, because setUp and tearDown clear its static field through
 * reflection. Accounts are built from login-answer JSON with Gson and saved through the login
 * helper, so the tests see the same rows a real login would leave.
 */
package com.evdavan.sdk.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.evdavan.sdk.bean.Account;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountDbManagerTest {

    private AccountDbManager db;

    @Before
    public void setUp() {
        // Clearing the singleton makes getInstance build a new manager on this test's application
        // context instead of reusing one from an earlier test.
        ReflectionHelpers.setStaticField(AccountDbManager.class, "instance", null);
        db = AccountDbManager.getInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // the next test opens its own database
        ReflectionHelpers.setStaticField(AccountDbManager.class, "instance", null);
    }

    /** An account as a login answer gives it, saved as the current one (AccountManager.saveAccount). */
    private Account login(long userId, int platform) {
        // The JSON is built by concatenation, so userId 1002 with platform 13 gives token "t1002";
        // the tests later check tokens against this pattern.
        Account account = new Gson().fromJson(
                "{\"userId\":" + userId + ",\"token\":\"t" + userId + "\",\"platform\":" + platform + "}", Account.class);
        account.setIsCurrentLoginAccount((short) 1);
        // The save goes through db.logoutAccount, and the helper fails the test at once unless it
        // returns true.
        assertTrue(db.logoutAccount(account));
        return account;
    }

    private long[] ids(List<Account> accounts) {
        long[] ids = new long[accounts.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = accounts.get(i).getUserId();
        }
        return ids;
    }

    @Test
    public void savedAccountsAreListedNewestLoginFirstWithoutTemporaryOnesAndOneCurrent() {
        // The account with platform -1 is saved first but is expected to be left out of the list
        // as a temporary one.
        login(1003, -1);
        login(1001, 0);
        login(1002, 13);
        assertEquals(1002, db.getCurrentLoginAccount().getUserId());
        // 1002 was saved last, so it is expected first; 1003 is absent even though it was saved.
        assertArrayEquals(new long[]{1002, 1001}, ids(db.getAccountList()));

        // logging in again with a saved account moves it to the top and makes it the only current one
        login(1001, 0);
        // Saving 1001 again reorders the list rather than adding a duplicate row.
        assertArrayEquals(new long[]{1001, 1002}, ids(db.getAccountList()));
        assertEquals(1001, db.getCurrentLoginAccount().getUserId());
        assertEquals("t1001", db.getCurrentLoginAccount().getToken());
    }

    @Test
    public void logoutKeepsTheAccountAsLastLoginUntilItIsDeleted() {
        Account first = login(1001, 0);
        login(1002, 0);
        Account current = db.getCurrentLoginAccount();

        assertTrue(db.setAccountLogout(current));
        assertNull(db.getCurrentLoginAccount());
        // After logout there is no current account, but the last-login lookup still finds 1002.
        assertEquals(1002, db.getLastLoginAccount().getUserId());

        assertTrue(db.clearToken(first));
        // clearToken keeps the row and leaves an empty token instead of removing the account.
        assertEquals("", db.getAccountById(1001).getToken());

        assertTrue(db.deleteAccount(1002));
        // The second delete finds no row, so it returns false.
        assertFalse(db.deleteAccount(1002));
        assertArrayEquals(new long[]{1001}, ids(db.getAccountList()));
        // With 1002 gone nothing counts as the last login, although 1001 is still listed.
        assertNull(db.getLastLoginAccount());
    }

    /**
     * Wraps JUnit's long[] overload so the calls read like the statically imported asserts.
     */
    private static void assertArrayEquals(long[] expected, long[] actual) {
        org.junit.Assert.assertArrayEquals(expected, actual);
    }
}
