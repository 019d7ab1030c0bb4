package com.brimemex.onesdk.onesdkcore.config;

import com.brimemex.onesdk.onesdkcore.param.Param;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;

/**
 * The channel config of the app, asset {@code Android_<channelName>_v<channelVersion>_<appId>.config}: a JSON
 * object with the objects {@code init}, {@code login} and {@code pay}, each of name-value pairs. The init values
 * also hold the app key and channel version that init gives.
 */
public class ConfigReader {
    private final HashMap<String, Param> initConfig = new HashMap<>();
    private final HashMap<String, Param> loginConfig = new HashMap<>();
    private final HashMap<String, Param> payConfig = new HashMap<>();
    private String appKey;
    private String channelVersion;

    public void setBasic(String appKey, String channelVersion) {
        this.appKey = appKey;
        this.channelVersion = channelVersion;
    }

    public void readConfigFileName(String fileName) throws JSONException {
        JSONObject config;
        try {
            config = new JSONObject(ChannelsReader.readAsset(fileName));
        } catch (IOException e) {
            throw new JSONException("no config " + fileName);
        }
        fill(initConfig, config.optJSONObject("init"));
        fill(loginConfig, config.optJSONObject("login"));
        fill(payConfig, config.optJSONObject("pay"));
        initConfig.put("appKey", new Param("appKey", appKey));
        initConfig.put("channelVersion", new Param("channelVersion", channelVersion));
    }

    private static void fill(HashMap<String, Param> map, JSONObject values) {
        map.clear();
        if (values == null) {
            return;
        }
        for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
            String key = keys.next();
            map.put(key, new Param(key, values.optString(key)));
        }
    }

    public HashMap<String, Param> getInitConfig() {
        return initConfig;
    }

    public HashMap<String, Param> getLoginConfig() {
        return loginConfig;
    }

    public HashMap<String, Param> getPayConfig() {
        return payConfig;
    }
}
