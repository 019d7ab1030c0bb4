/*
 * Starts a Game and checks SdkManager. The built-in modules hold the game activity as context. Two
 * recording proxies get init and every lifecycle callback, module by module in registration order.
 * invoke finds a module's public method by name, passes the JSON parsed into a Map and returns its
 * string. Void and unknown methods answer "", and a module's exception reaches the caller.
 */
package com.brimemex.lingxiao.sdkmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import android.content.Intent;
import android.util.Pair;

import com.brimemex.lingxiao.common.AliYunSDK;
import com.brimemex.lingxiao.common.BrightManager;
import com.brimemex.lingxiao.common.PhoneCamera;
import com.brimemex.lingxiao.common.XgPushSDK;
import com.brimemex.lingxiao.launch.Game;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * SdkManager's rules: modules initialised with the game activity, every callback of the activity fanned out to each
 * module in order, and how invoke finds a method, passes the JSON and answers.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkManagerTest {

    /**
     * A dynamic proxy that logs "name.method" for each call, so one recorder fits every ISdkModule
     * method.
     */
    private static ISdkModule recorder(final String name, final List<String> calls) {
        return (ISdkModule) Proxy.newProxyInstance(ISdkModule.class.getClassLoader(), new Class<?>[]{ISdkModule.class},
                new InvocationHandler() {
                    @Override
                    public Object invoke(Object proxy, Method method, Object[] args) {
                        calls.add(name + "." + method.getName());
                        // FALSE for boolean methods, because a null return would fail when
                        // unboxed; null suits the void ones.
                        return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
                    }
                });
    }

    @Test
    public void everyCallbackReachesEveryModuleInOrder() {
        Game game = Game.start();
        for (SdkModuleBase module : new SdkModuleBase[]{XgPushSDK.GetInstance(), BrightManager.GetInstance(),
                AliYunSDK.GetInstance(), PhoneCamera.GetInstance()}) {
            assertSame(game.activity, module.context);
        }
        List<String> calls = new ArrayList<>();
        ArrayList<Pair<String, ISdkModule>> modules = new ArrayList<>();
        modules.add(new Pair<>("A", recorder("A", calls)));
        modules.add(new Pair<>("B", recorder("B", calls)));
        SdkManager.getInstance().init(game.activity, modules);
        // Each controller step fires the matching activity callbacks; restart brings onRestart and
        // then onStart before onResume.
        game.controller.pause().stop().restart().resume().newIntent(new Intent()).windowFocusChanged(false);
        game.activity.onLowMemory();
        // destroy also detaches the window, so onDetachedFromWindow follows onDestroy in the
        // expected list.
        game.controller.destroy();
        assertEquals("[A.init, B.init, A.onPause, B.onPause, A.onStop, B.onStop, A.onRestart, B.onRestart, "
                + "A.onStart, B.onStart, A.onResume, B.onResume, A.onNewIntent, B.onNewIntent, A.onWindowFocusChanged, "
                + "B.onWindowFocusChanged, A.onLowMemory, B.onLowMemory, A.onDestroy, B.onDestroy, "
                + "A.onDetachedFromWindow, B.onDetachedFromWindow]", calls.toString());
    }

    public static class Echo extends SdkModuleBase {
        public String Echo(Map<String, Object> args) {
            // Reports the runtime type of n so the test sees how a JSON number arrives:
            // {"n":5,"flag":true} gives "Integer:5:true".
            return args.get("n").getClass().getSimpleName() + ":" + args.get("n") + ":" + args.get("flag");
        }

        public void Nothing() {
        }
    }

    @Test
    public void invokeFindsTheMethodPassesTheJsonAndAnswersAString() {
        Game game = Game.start();
        ArrayList<Pair<String, ISdkModule>> modules = new ArrayList<>();
        modules.add(new Pair<String, ISdkModule>("Echo", new Echo()));
        SdkManager.getInstance().init(game.activity, modules);
        assertEquals("Integer:5:true", game.invoke("Echo", "{\"n\":5,\"flag\":true}"));
        // A void method answers "", and unused JSON keys are ignored.
        assertEquals("", game.invoke("Nothing", "{\"ignored\":1}"));
        // An unknown method name answers "" instead of throwing.
        assertEquals("", game.invoke("NoSuchMethod", ""));
        try {
            // Empty JSON gives Echo no value for n, so it throws NullPointerException, and invoke
            // lets it through.
            game.invoke("Echo", "");
            fail("the module's exception reaches the game");
        } catch (NullPointerException expected) {
        }
    }
}
