/*
 * Runs a full logout through the public platform facade after a login done the way a login task
 * does it: the account saved through AccountManager, then the float view shown. The test checks
 * what logout changes (login status, current account, float view, current-account row) and what it
 * keeps: the saved account as last login with its token. The AccountDbManager singleton is cleared
 * through reflection before and after so the check reads a database opened only for this test.
 */
package com.evdavan.sdk.facade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.floatwindow.FloatWindowController;
import com.evdavan.sdk.manager.AccountManager;
import com.google.gson.Gson;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class LogoutTest {

    @Test
    public void logoutEndsTheLoginKeepsTheSavedAccountAndTakesTheFloatViewAway() {
        ReflectionHelpers.setStaticField(AccountDbManager.class, "instance", null);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        // Starts with no platform account so the only login seen is the one saved below.
        CorePlatform.getInstance().setAccount(null);
        EvdavanPlatform platform = EvdavanPlatform.getInstance();

        // what a login task does with the account of the answer, then the float view after it
        Account account = new Gson().fromJson("{\"userId\":1001,\"token\":\"t1\",\"platform\":0,\"nick\":\"n1\"}",
                Account.class);
        AccountManager.getInstance().saveAccount(game, account);
        FloatWindowController.getInstance().show(game);
        // The login status reads 1 while an account is logged in; after logout it is expected to
        // read 0.
        assertEquals(1, platform.getLoginStatus(game));
        assertEquals(1001, platform.getCurrentAccount(game).getUserId());
        assertNotNull(FloatWindowController.getInstance().getFloatView());

        platform.logoutAccount(game);
        assertEquals(0, platform.getLoginStatus(game));
        assertNull(platform.getCurrentAccount(game));
        // Logout also detaches the float view, so the controller no longer holds one.
        assertNull(FloatWindowController.getInstance().getFloatView());
        AccountDbManager db = AccountDbManager.getInstance(game);
        assertNull(db.getCurrentLoginAccount());
        // The database keeps the account as last login, with its token, although no account is
        // current.
        assertEquals(1001, db.getLastLoginAccount().getUserId());
        assertEquals("t1", db.getLastLoginAccount().getToken());
        ReflectionHelpers.setStaticField(AccountDbManager.class, "instance", null);
    }
}
