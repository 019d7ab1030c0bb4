package com.brimemex.fatigue.ace.model;

import android.text.TextUtils;

/**
 * The fatigue server's answer to the ACE params request: {code, msg, data: {gameId, aceAppKey}}, aceAppKey being
 * the ACE game key, Base64 of its AES encryption with the last 16 characters of the app key.
 */
public class AceParamResult {

    private int code;
    private String msg;
    private AceParamData data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public AceParamData getData() {
        return data;
    }

    public static class AceParamData {
        private int gameId;
        private String aceAppKey;

        public int getGameId() {
            return gameId;
        }

        public String getAceAppKey() {
            return aceAppKey;
        }

        public boolean isValid() {
            return gameId > 0 && !TextUtils.isEmpty(aceAppKey);
        }
    }
}
