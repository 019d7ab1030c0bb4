package com.evdavan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.evdavan.sdk.CorePlatform;
import com.evdavan.sdk.EvdavanPlatform;
import com.evdavan.sdk.bean.Account;
import com.evdavan.sdk.db.AccountDbManager;
import com.evdavan.sdk.util.ClickChecker;
import com.google.gson.Gson;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import stubs.evdavan.EvdavanServer;
import stubs.evdavan.ForumHandlers;
import stubs.evdavan.MessageHandlers;
import stubs.evdavan.PayHandlers;

/**
 * The evdavan stand-in servers, the game activity with the platform initialised, and a logged-in user.
 */
public class PlatformFixture {
    public static EvdavanServer server;
    public static PayHandlers pay;
    public static MessageHandlers messages;
    public static ForumHandlers forum;

    public static void startServer() throws Exception {
        server = new EvdavanServer();
        server.useAsHosts();
        server.registerApp(20001, "YOUR_EVDAVAN_APP_KEY");
        pay = PayHandlers.install(server);
        messages = MessageHandlers.install(server);
        forum = ForumHandlers.install(server);
    }

    public static void stopServer() {
        server.stop();
    }

    /** The game's activity, after platform init. */
    public static Activity startGame() throws Exception {
        passDoubleTapGuard();
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> init = new ArrayList<>();
        EvdavanPlatform.getInstance().initAppInfo(game, 20001, "YOUR_EVDAVAN_APP_KEY", new EvdavanPlatform.OnInitListener() {
            public void initFinished(int code) {
                init.add(code);
            }
        });
        await(new Callable<Boolean>() {
            public Boolean call() {
                return !init.isEmpty();
            }
        });
        return game;
    }

    /** The game's activity, after platform init, with no account logged in and the account database opened anew. */
    public static Activity startGameLoggedOut() throws Exception {
        ReflectionHelpers.setStaticField(AccountDbManager.class, "instance", null);
        CorePlatform.getInstance().setAccount(null);
        return startGame();
    }

    /** A new user of the stand-in, logged in with a token it issued. */
    public static EvdavanServer.User login(String name) {
        EvdavanServer.User user = server.addUser(name + System.nanoTime() % 1000000, "secret1");
        Account account = new Gson().fromJson("{\"userId\":" + user.userId + ",\"token\":\""
                + server.issueToken(user.userId) + "\",\"platform\":0,\"isCurrentLoginAccount\":1,\"nick\":\"" + user.nick + "\"}", Account.class);
        CorePlatform.getMainHandler().setAccount(account);
        return user;
    }

    /**
     * Moves the clock past the platform's 500 ms double-tap guard (ClickChecker) of an earlier test's tap; the
     * clock may restart between tests while the guard's last time stays.
     */
    public static void passDoubleTapGuard() throws Exception {
        Field field = ClickChecker.class.getDeclaredField("lastClickTime");
        field.setAccessible(true);
        long wait = field.getLong(null) + 1000 - SystemClock.elapsedRealtime();
        if (wait > 0) {
            shadowOf(Looper.getMainLooper()).idleFor(wait, TimeUnit.MILLISECONDS);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void await(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 1500; i++) {
            idle();
            if (done.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("timed out");
    }

    /** The next activity start the app asked for, once it has. */
    public static Intent nextStarted() throws Exception {
        final Intent[] next = new Intent[1];
        await(new Callable<Boolean>() {
            public Boolean call() {
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Builds the next activity the app started, which must be of the given class. */
    public static <T extends Activity> T startedActivity(Class<T> type) throws Exception {
        Intent next = nextStarted();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(type, next).setup().get();
    }

    public static Fragment top(FragmentActivity activity) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        return fragments.get(fragments.size() - 1);
    }

    /** A view of the activity's top fragment, by its id's name. */
    public static View view(FragmentActivity activity, String idName) {
        int id = activity.getResources().getIdentifier(idName, "id", activity.getPackageName());
        return top(activity).getView().findViewById(id);
    }
}
