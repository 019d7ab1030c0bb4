/*
 * Keeps one shared registry for the game activity. init stores the activity and the modules, and
 * every later call reads those two fields, so init must run before invoke, unityInvokeCallback or
 * any callback. Each callback method passes its call on to the modules in registration order.
 * invoke finds a module method by reflection, and module events go back through
 * unityInvokeCallback to the activity's UnitySendMessage.
 */
package com.brimemex.lingxiao.sdkmanager;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.KeyEvent;

import com.alibaba.fastjson.JSON;
import com.brimemex.lingxiao.MainActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the game activity's modules in the order they were given, fans every callback of the activity out to them,
 * and serves the game's calls: invoke(method, json, callbackId) runs the first module's public method of that name
 * (with no argument, or with the JSON object as its Map) and gives back its return value as a String. Module events
 * reach the game as UnitySendMessage(UNITY_OBJECT, event, JSON of the args).
 */
public class SdkManager {

    /** The game object that receives the module events; the event name is the method called on it. */
    public static final String UNITY_OBJECT = "SdkManager";

    /**
     * A single instance for the process, so a second init replaces the first set of modules and
     * the activity.
     */
    private static final SdkManager instance = new SdkManager();

    /**
     * Set by init and null before it; invoke and unityInvokeCallback both dereference it.
     */
    private MainActivity activity;
    /**
     * Keyed by module name; LinkedHashMap keeps registration order, which is the order of every
     * fan-out and of the method search in invoke.
     */
    private final LinkedHashMap<String, ISdkModule> modules = new LinkedHashMap<>();

    public static SdkManager getInstance() {
        return instance;
    }

    private SdkManager() {
    }

    /**
     * Clears earlier modules, then registers and initialises each module in list order, so a
     * module's init runs before later modules are registered. A repeated name replaces the earlier
     * module in the map but keeps the first position, and both modules still get init called.
     */
    public void init(MainActivity activity, ArrayList<Pair<String, ISdkModule>> moduleList) {
        this.activity = activity;
        modules.clear();
        for (Pair<String, ISdkModule> pair : moduleList) {
            modules.put(pair.first, pair.second);
            activity.LogPhone("SdkManager register module " + pair.first + ": " + pair.second.getClass().getName());
            pair.second.init(activity.getClass().getName(), activity);
        }
    }

    /**
     * Only public methods count, inherited ones included, with exactly this name and either no
     * parameter or exactly a Map parameter; a parameter typed HashMap or Object is skipped.
     * Example: invoke("GetName", "{\"id\":3}", "5") calls GetName(Map) with {id=3}, and a null
     * return comes back as "". callbackId is only logged.
     */
    public String invoke(String method, String parameter, String callbackId) {
        activity.LogPhone("SdkManager invoke " + method + " callbackId=" + callbackId);
        for (ISdkModule module : modules.values()) {
            for (Method m : module.getClass().getMethods()) {
                Class<?>[] types = m.getParameterTypes();
                // getMethods returns methods in no defined order, so if one module has two
                // overloads with the same name, one without a parameter and one taking Map, either
                // may run.
                if (!m.getName().equals(method) || types.length > 1 || (types.length == 1 && types[0] != Map.class)) {
                    continue;
                }
                try {
                    Object result = types.length == 0 ? m.invoke(module) : m.invoke(module, parseArgs(parameter));
                    // The first match ends the search, so a later module with the same method name
                    // is never reached.
                    return result == null ? "" : String.valueOf(result);
                } catch (InvocationTargetException e) {
                    // Unwraps the module's own exception: a RuntimeException is rethrown as it is,
                    // and anything else is wrapped, so the caller sees the module's failure
                    // instead of the reflection wrapper.
                    Throwable cause = e.getCause();
                    throw cause instanceof RuntimeException ? (RuntimeException) cause : new RuntimeException(cause);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
        // Reached when no module has a fitting method; the game gets an empty string, the same as
        // from a method that returns null.
        activity.LogPhone("SdkManager invoke: no module has " + method);
        return "";
    }

    /**
     * Null or empty text gives an empty mutable map; otherwise fastjson parses it into a
     * JSONObject, which is a Map, and malformed text makes parseObject throw.
     */
    private static Map<String, Object> parseArgs(String parameter) {
        if (TextUtils.isEmpty(parameter)) {
            return new HashMap<>();
        }
        return JSON.parseObject(parameter);
    }

    public void unityInvokeCallback(String event, Map<String, Object> args) {
        // Null args send "" as the message; otherwise a map such as {code=0} is sent as
        // {"code":0}.
        activity.UnitySendMessage(UNITY_OBJECT, event, args == null ? "" : JSON.toJSONString(args));
    }

    /**
     * Modules get each callback in registration order, and every fan-out method below uses that
     * same order.
     */
    public void onCreate(Bundle savedInstanceState) {
        for (ISdkModule module : modules.values()) {
            module.onCreate(savedInstanceState);
        }
    }

    public void onAttachedToWindow() {
        for (ISdkModule module : modules.values()) {
            module.onAttachedToWindow();
        }
    }

    public void onDetachedFromWindow() {
        for (ISdkModule module : modules.values()) {
            module.onDetachedFromWindow();
        }
    }

    public void onRestart() {
        for (ISdkModule module : modules.values()) {
            module.onRestart();
        }
    }

    public void onStart() {
        for (ISdkModule module : modules.values()) {
            module.onStart();
        }
    }

    public void onResume() {
        for (ISdkModule module : modules.values()) {
            module.onResume();
        }
    }

    public void onPause() {
        for (ISdkModule module : modules.values()) {
            module.onPause();
        }
    }

    public void onStop() {
        for (ISdkModule module : modules.values()) {
            module.onStop();
        }
    }

    public void onDestroy() {
        for (ISdkModule module : modules.values()) {
            module.onDestroy();
        }
    }

    public void onSaveInstanceState(Bundle outState) {
        for (ISdkModule module : modules.values()) {
            module.onSaveInstanceState(outState);
        }
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
        for (ISdkModule module : modules.values()) {
            module.onRestoreInstanceState(savedInstanceState);
        }
    }

    public void onConfigurationChanged(Configuration newConfig) {
        for (ISdkModule module : modules.values()) {
            module.onConfigurationChanged(newConfig);
        }
    }

    /**
     * Every module receives every result, so each module must check for the requestCode it used
     * itself.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ISdkModule module : modules.values()) {
            module.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (ISdkModule module : modules.values()) {
            module.onNewIntent(intent);
        }
    }

    /** Every module sees the key; it counts as consumed when one of them consumed it. */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // |= evaluates the call on every pass; with ||, the modules after the first one that
        // consumed the key would not see it.
        boolean consumed = false;
        for (ISdkModule module : modules.values()) {
            consumed |= module.onKeyDown(keyCode, event);
        }
        return consumed;
    }

    /**
     * As with onActivityResult, results are not routed by requestCode; every module gets all of
     * them.
     */
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ISdkModule module : modules.values()) {
            module.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    public void onWindowFocusChanged(boolean hasFocus) {
        for (ISdkModule module : modules.values()) {
            module.onWindowFocusChanged(hasFocus);
        }
    }

    public void onTrimMemory(int level) {
        for (ISdkModule module : modules.values()) {
            module.onTrimMemory(level);
        }
    }

    public void onLowMemory() {
        for (ISdkModule module : modules.values()) {
            module.onLowMemory();
        }
    }
}
