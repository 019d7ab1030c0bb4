/*
 * Drives the saved-account screen through ActivityStartAccount, reading the top fragment from its
 * support fragment manager and checking AccountDbManager for what stays on the device. Accounts
 * are saved through AccountManager, and then the current account is cleared before the page opens.
 * A local upload server collects analytics bodies. Its URL reaches the code under test through the
 * "dfga.upload.url" system property, which is set before any test and cleared after all of them.
 * Each delete lets two seconds of main-looper time pass first, then confirms in the dialog.
 */
package com.evdavan.sdk.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.support.v4.app.FragmentActivity;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.evdavan.PlatformFixture;
import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.manager.AccountManager;
import com.google.gson.Gson;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.concurrent.Callable;

import stubs.dfga.UploadServer;
import stubs.evdavan.EvdavanServer;

/**
 * The saved-account page: its popup lists every saved account and "use another account"; a
 * deleted account leaves the device's list, and deleting the last one opens the phone page; a
 * fast login reports its success once.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountListTest {
    /**
     * Shared by both tests, so loginReports counts every body received since the class started.
     */
    private static UploadServer analytics;

    @BeforeClass
    public static void startServer() throws Exception {
        PlatformFixture.startServer();
        analytics = new UploadServer();
        // Set before any activity runs, so the upload code reads this address.
        System.setProperty("dfga.upload.url", analytics.url());
    }

    @AfterClass
    public static void stopServer() {
        PlatformFixture.stopServer();
        analytics.stop();
        System.clearProperty("dfga.upload.url");
    }

    @Test
    public void savedAccountsAreListedAndDeleted() throws Exception {
        Activity game = PlatformFixture.startGameLoggedOut();
        save(game, 11, "13800000011");
        save(game, 12, "13800000012");
        CorePlatform.getInstance().setAccount(null);

        FragmentActivity page = Robolectric.buildActivity(ActivityStartAccount.class,
                ActivityLogin.createIntent(game, ActivityStartAccount.class, null, null, true)).setup().get();
        AccountListFragment list = (AccountListFragment) top(page);
        list.getView().findViewById(id(page, "lib_selected_account_layout")).performClick();
        ListView rows = (ListView) popup().getContentView();
        // Two saved accounts plus one row for using another account make three rows.
        assertEquals(3, rows.getAdapter().getCount());
        // The account saved last is listed first. The phone is shown masked, so 13800000012
        // appears with its middle four digits as asterisks.
        assertEquals("138****0012", name(rows, 0));
        assertEquals("138****0011", name(rows, 1));

        // Deleting row 0 removes user 12. That leaves only user 11 in the database and two rows in
        // the list: one account plus the other-account row.
        delete(rows, 0);
        assertEquals(1, AccountDbManager.getInstance(game).getAccountList().size());
        assertEquals(11, AccountDbManager.getInstance(game).getAccountList().get(0).getUserId());
        assertEquals(2, rows.getAdapter().getCount());

        delete(rows, 0);
        assertTrue(AccountDbManager.getInstance(game).getAccountList().isEmpty());
        // Once the last saved account is gone, the page replaces the list with
        // AccountLoginFragment as the top fragment.
        assertEquals(AccountLoginFragment.class, top(page).getClass());
    }

    @Test
    public void aFastLoginReportsItsSuccessOnce() throws Exception {
        Activity game = PlatformFixture.startGameLoggedOut();
        EvdavanServer.User user = PlatformFixture.server.addUser("13800000021", "secret1");
        // Gson fills the Account fields straight from JSON. The token is one the server really
        // issued, so the fast login can succeed against it.
        Account account = new Gson().fromJson("{\"userId\":" + user.userId + ",\"token\":\""
                + PlatformFixture.server.issueToken(user.userId) + "\",\"platform\":0,\"phone\":\"13800000021\"}", Account.class);
        AccountManager.getInstance().saveAccount(game, account);
        // Marking the account as logged out keeps it on the device list while it is not current,
        // so the page offers it for a fast login.
        AccountDbManager.getInstance(game).setAccountLogout(account);
        CorePlatform.getInstance().setAccount(null);

        FragmentActivity page = Robolectric.buildActivity(ActivityStartAccount.class,
                ActivityLogin.createIntent(game, ActivityStartAccount.class, null, null, true)).setup().get();
        top(page).getView().findViewById(id(page, "lib_login_layout")).performClick();
        PlatformFixture.await(new Callable<Boolean>() {
            public Boolean call() {
                return loginReports() > 0;
            }
        });
        // a second report would follow the first at once
        Thread.sleep(1000);
        // A count of exactly one, a second after the first report arrived, shows the event was not
        // sent twice.
        assertEquals(1, loginReports());
    }

    /** How often the dfga upload stand-in got the "loginSuccessSDK" event. */
    private static int loginReports() {
        int reports = 0;
        for (String body : analytics.received()) {
            // Splitting with limit -1 keeps trailing empty pieces, so length minus one equals the
            // number of occurrences even when a body ends with the marker. For example, a body
            // holding two events splits into three pieces and adds 2.
            reports += body.split("\"code\":\"loginSuccessSDK\"", -1).length - 1;
        }
        return reports;
    }

    private static void save(Activity game, long userId, String phone) {
        Account account = new Gson().fromJson("{\"userId\":" + userId + ",\"token\":\"t" + userId
                + "\",\"platform\":0,\"phone\":\"" + phone + "\",\"nick\":\"n" + userId + "\"}", Account.class);
        AccountManager.getInstance().saveAccount(game, account);
    }

    private static PopupWindow popup() {
        // Returns the most recently shown popup, which here is the account list opened by the
        // selected-account layout.
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    private static String name(ListView rows, int position) {
        // Calling getView with a null convertView inflates a fresh row from the adapter, and the
        // row's text is read from its lib_name view.
        return ((TextView) rows.getAdapter().getView(position, null, rows)
                .findViewById(id(rows.getContext(), "lib_name"))).getText().toString();
    }

    /** Taps the row's delete button (a while after the last tap) and confirms. */
    private static void delete(ListView rows, int position) {
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
        rows.getAdapter().getView(position, null, rows).findViewById(id(rows.getContext(), "lib_delete_account"))
                .performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        // Taps the dialog's positive button. The idle() afterwards runs the work the deletion
        // posted to the main looper, so the assertions see its result.
        confirm.findViewById(id(rows.getContext(), "positiveButton")).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static android.support.v4.app.Fragment top(FragmentActivity activity) {
        List<android.support.v4.app.Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        // The last fragment in the manager's list is taken as the one on top.
        return fragments.get(fragments.size() - 1);
    }

    private static int id(android.content.Context context, String name) {
        // The package name comes from the application, so the same lookup works for both the
        // activity and the list's context.
        return context.getResources().getIdentifier(name, "id", RuntimeEnvironment.getApplication().getPackageName());
    }
}
