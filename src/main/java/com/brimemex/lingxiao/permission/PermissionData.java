package com.brimemex.lingxiao.permission;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * One permission request of the game and its outcome: the permissions asked for (name -> readable description),
 * the request code, the three tips (first request, denied, denied for good) and the three result lists.
 */
public class PermissionData {
    public LinkedHashMap<String, String> paramLinkedHashMap = new LinkedHashMap<>();
    public int RequestCode;
    public String[] tipInfos;
    public List<String> grantedPermissions = new ArrayList<>();
    public List<String> deniedPermissions = new ArrayList<>();
    public List<String> permanentlyDeniedPermissions = new ArrayList<>();
}
