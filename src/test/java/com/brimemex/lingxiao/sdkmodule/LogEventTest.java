/*
 * Starts the game, registers an Event module whose two logEvent hooks record what they receive,
 * then sends LogEvent calls through the game and checks how they arrive. An event without
 * parameters reaches the one-argument hook. paramMap, itself a JSON string, arrives as a map of
 * strings.
 */
package com.brimemex.lingxiao.sdkmodule;

import static org.junit.Assert.assertEquals;

import android.util.Pair;

import com.brimemex.lingxiao.launch.Game;
import com.brimemex.lingxiao.sdkmanager.ISdkModule;
import com.brimemex.lingxiao.sdkmanager.SdkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The game's LogEvent reaches the Event module's logEvent hook, with paramMap unpacked to strings.
 */
@RunWith(RobolectricTestRunner.class)
public class LogEventTest {

    @Test
    public void logEventUnpacksTheParams() {
        final List<String> logged = new ArrayList<>();
        Game game = Game.start();
        ArrayList<Pair<String, ISdkModule>> modules = new ArrayList<>();
        modules.add(new Pair<String, ISdkModule>("Event", new SdkModuleEvent() {
            @Override
            protected void logEvent(String evtName) {
                logged.add(evtName);
            }

            @Override
            protected void logEvent(String evtName, Map<String, String> params) {
                // The TreeMap sorts the keys, so the recorded text is stable: gift comes before
                // lv.
                logged.add(evtName + new TreeMap<>(params));
            }
        }));
        SdkManager.getInstance().init(game.activity, modules);
        // paramMap {"lv":5,"gift":{"id":3}} arrives as lv=5 and gift={"id":3}, so both the number
        // and the nested object become strings.
        game.invoke("LogEvent", "{\"eventName\":\"level_up\",\"paramMap\":\"{\\\"lv\\\":5,\\\"gift\\\":{\\\"id\\\":3}}\"}");
        game.invoke("LogEvent", "{\"eventName\":\"open_shop\"}");
        // LogEventRoleCreate answers an empty string and adds nothing to logged, as the two-entry
        // list below shows.
        assertEquals("", game.invoke("LogEventRoleCreate", "{\"RoleId\":\"r1\"}"));
        assertEquals("[level_up{gift={\"id\":3}, lv=5}, open_shop]", logged.toString());
    }
}
