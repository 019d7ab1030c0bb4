/*
 * Bridges a Unity game to Android device services: methods called with plain values or a Map of
 * arguments either return a value directly or gather data and push it back through
 * unityInvokeCallback under a named event such as "battery", "memory" or "permission". init must
 * run first, because it calls the base init and caches the package name from context. Some results
 * arrive later: battery changes come through a registered receiver, memory samples come from a
 * repeating Timer, and permission outcomes come through PermissionsUtils once the activity
 * forwards onActivityResult and onRequestPermissionsResult. Lifecycle hooks for the back key,
 * memory trimming and low memory are also forwarded to Unity as callbacks.
 */
package com.brimemex.lingxiao.sdkmodule;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.view.Display;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.brimemex.lingxiao.MainActivity;
import com.brimemex.lingxiao.common.UserInfoManager;
import com.brimemex.lingxiao.permission.PermissionData;
import com.brimemex.lingxiao.permission.PermissionsUtils;
import com.brimemex.lingxiao.sdkmanager.SdkModuleBase;
import com.brimemex.lingxiao.utils.AndroidTool;
import com.brimemex.lingxiao.utils.NotchScreenTool;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public class SdkModuleCommon extends SdkModuleBase {
    /**
     * Empty until init runs; GetPacketName returns this cached value rather than querying the
     * context each time.
     */
    private String mPacketName = "";

    @Override
    public void init(String activityName, MainActivity activity) {
        // The base init runs before the package name is read, because the next line reads context,
        // which the base class supplies.
        super.init(activityName, activity);
        mPacketName = context.getApplicationContext().getPackageName();
        logPhone("---- packetName = " + mPacketName);
    }

    /**
     * Schedules a relaunch of MainActivity and then ends the current process; the alarm must be
     * set before System.exit, because nothing after exit runs.
     */
    public void ReStart() {
        Intent intent = new Intent(context, MainActivity.class);
        // NEW_TASK lets the activity start from outside an existing task, and FLAG_IMMUTABLE is
        // needed because recent Android versions reject a PendingIntent with no mutability flag;
        // 123456 is only the request code identifying this intent.
        PendingIntent restartIntent = PendingIntent.getActivity(context, 123456, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Without an AlarmManager no relaunch is scheduled, yet the process still exits below.
        if (mgr != null) {
            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 1000, restartIntent); // 1秒钟后重启应用
        }
        System.exit(0);
    }

    /**
     * Copies role fields from a Unity argument map into the shared UserInfoManager singleton; keys
     * that are absent leave the stored value unchanged.
     */
    public void SyncUserInfo(Map<String, Object> args) {
        // 当前游戏角色的基本信息
        UserInfoManager userInfo = UserInfoManager.GetInstance();
        if (args.containsKey("RoleId")) {
            userInfo.setRoleId(args.get("RoleId").toString());
        }
        if (args.containsKey("RoleName")) {
            userInfo.setRoleName(args.get("RoleName").toString());
        }
        if (args.containsKey("Lv")) {
            userInfo.setLv(args.get("Lv").toString());
        }
        if (args.containsKey("ZoneId")) {
            // ZoneId is cast rather than converted with toString, so it must arrive as an Integer;
            // a String such as "3" throws ClassCastException.
            userInfo.setZoneId(((Integer)args.get("ZoneId")));
        }
        if (args.containsKey("ZoneName")) {
            userInfo.setZoneName(args.get("ZoneName").toString());
        }
        if (args.containsKey("PartyName")) {
            userInfo.setPartyName(args.get("PartyName").toString());
        }
        if (args.containsKey("Balance")) {
            userInfo.setBalance(args.get("Balance").toString());
        }
        if (args.containsKey("Vip")) {
            userInfo.setVip(args.get("Vip").toString());
        }
        if (args.containsKey("RoleCreateTime")) {
            userInfo.setRoleCreateTime(args.get("RoleCreateTime").toString());
        }
        if (args.containsKey("UnionId")) {
            userInfo.setUnionId(args.get("UnionId").toString());
        }
        if (args.containsKey("ProfessionId")) {
            userInfo.setProfessionId(args.get("ProfessionId").toString());
        }
        if (args.containsKey("ProfessionName")) {
            userInfo.setProfessionName(args.get("ProfessionName").toString());
        }
        if (args.containsKey("Sex")) {
            userInfo.setSex(args.get("Sex").toString());
        }
        if (args.containsKey("Fight")) {
            userInfo.setFight(args.get("Fight").toString());
        }
        if (args.containsKey("UnionTitleId")) {
            userInfo.setUnionTitleId(args.get("UnionTitleId").toString());
        }
        if (args.containsKey("UnionTitleName")) {
            userInfo.setUnionTitleName(args.get("UnionTitleName").toString());
        }
        if (args.containsKey("FriendList")) {
            userInfo.setFriendList(args.get("FriendList").toString());
        }

        // Every key, including the named ones above, is also stored as an extended field as text;
        // requireNonNull throws on any key mapped to null, so the whole map must be free of null
        // values.
        for (String key : args.keySet()) {
            userInfo.setExtendedField(key, Objects.requireNonNull(args.get(key)).toString());
        }
    }

    /**
     * Collects device details and sends them to Unity in one "syncPhoneInfo" callback;
     * pushDeviceId and deviceType both carry the DeviceType value.
     */
    public void SyncPhoneInfoToUnity() {
        logPhone("SyncPhoneInfoToUnity");
        String deviceModel = Build.MODEL;
        String versionRelease = Build.VERSION.RELEASE;
        String ram = AndroidTool.getTotalRam(context);
        String mac = AndroidTool.getAdresseMAC(context);
        String cpufreq = AndroidTool.GetCPUFreq();
        String cpuModel = GetCPUModel();
        String DeviceType = "";
        String buildHardware = android.os.Build.HARDWARE;

        Map<String, Object> args = new HashMap<>();
        args.put("pushDeviceId", DeviceType);
        args.put("deviceModel", deviceModel);
        args.put("versionRelease", versionRelease);
        args.put("ram", ram);
        args.put("mac", mac);
        args.put("deviceType", DeviceType);
        args.put("cpuFreq", cpufreq);
        args.put("cpuModel", cpuModel);
        args.put("buildHardware", buildHardware);
        unityInvokeCallback("syncPhoneInfo", args);
    }

    /**
     * Listens for battery broadcasts and passes the raw level and scale on; the defaults 0 and 100
     * apply when the intent lacks those extras.
     */
    private final BroadcastReceiver mBatInfoReveiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                int level = intent.getIntExtra("level", 0);
                int scale = intent.getIntExtra("scale", 100);
                SdkModuleCommon.this.onBatteryInfoReceiver(level, scale);
            }
        }
    };

    /**
     * ACTION_BATTERY_CHANGED is a sticky broadcast, so registering delivers the current battery
     * state at once as well as later changes.
     */
    public void RegisterBattery() {
        context.registerReceiver(mBatInfoReveiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    /**
     * Starts at -100 so the first reading, between 0 and 100, always differs by at least 3 and is
     * reported.
     */
    private int lastBattery = -100;
    private void onBatteryInfoReceiver(int level, int scale) {
        // Converts to a percentage with integer division, e.g. level 57 of scale 100 gives 57, and
        // level 1 of scale 3 gives 33.
        int battery = level * 100 / scale;
        if (battery == lastBattery) return;
        // Changes under 3 points are dropped to limit callbacks: with 57 last sent, a reading of
        // 55 is ignored, while 54 is sent and becomes the new baseline.
        if (Math.abs(battery - lastBattery) < 3) return;
        lastBattery = battery;
        String strBattery = String.valueOf(battery);

        Map<String, Object> args = new HashMap<>();
        args.put("battery", strBattery);
        unityInvokeCallback("battery", args);
    }

    /**
     * Returns the public DCIM folder path; the folder is neither created nor checked here.
     */
    public String MakePhotoDir() {
        String dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getAbsolutePath();
        logPhone("MakePhotoDir = " + dir);
        return dir;
    }

    /**
     * Shared by DebugMemory calls; null while sampling is off.
     */
    Timer timer = null;

    /**
     * isDebug false stops sampling; true starts sending memory figures to Unity once per second,
     * beginning immediately. isDebug must be present as a Boolean, or the unboxing cast throws.
     */
    public void DebugMemory(Map<String, Object> args) {
        if (!(boolean) args.get("isDebug")) {
            if (timer != null) {
                timer.cancel();
                // A cancelled Timer cannot schedule again, so the reference is cleared and the
                // next enabling call creates a new one.
                timer = null;
            }
            return;
        }
        if (timer == null) {
            timer = new Timer();
        }
        TimerTask task = new TimerTask() {
            public void run() {
                SdkModuleCommon.this.SyncMemory();
            }
        };
        // Each enabling call adds another task to the same timer, so two calls without a disable
        // in between give two samples per second.
        timer.scheduleAtFixedRate(task, 0, 1000);
    }

    /**
     * Queries this process's memory and posts one "memory" callback per returned entry; only one
     * pid is asked for, so each call yields one callback.
     */
    public void SyncMemory() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        Debug.MemoryInfo[] memInfo = am.getProcessMemoryInfo(new int[]{android.os.Process.myPid()});
        for (Debug.MemoryInfo pidMemoryInfo : memInfo) {
            // KB
            int USS = pidMemoryInfo.getTotalPrivateDirty();
            // The values sent under USS, RSS and PSS are the totals of private dirty memory,
            // shared dirty memory and proportional set size from Debug.MemoryInfo, in that order.
            int RSS = pidMemoryInfo.getTotalSharedDirty();
            int PSS = pidMemoryInfo.getTotalPss();

            Map<String, Object> args = new HashMap<>();
            args.put("USS", USS);
            args.put("RSS", RSS);
            args.put("PSS", PSS);
            unityInvokeCallback("memory", args);
        }
    }

    public String GetManufacture() {

        return android.os.Build.MANUFACTURER;
    }

    public boolean IsNotch() {
        return NotchScreenTool.isNotch(context);
    }

    /**
     * Returns the API level as a number, e.g. 33, not the release string sent in syncPhoneInfo.
     */
    public int GetAndroidVersion() {
        return android.os.Build.VERSION.SDK_INT;
    }

    /**
     * Reports whether the main expansion file for the installed version code is present in the
     * app's OBB directory.
     */
    public boolean CheckObbExists() {
        File fileExi = null;
        String obdir = context.getObbDir().getPath();
        fileExi = new File(obdir);
        // A missing OBB directory is created and treated as having no file, without a lookup.
        if (!fileExi.exists()) {
            fileExi.mkdir();
            return false;
        } else {
            return getExpansionAPKFileName(getVersionCode(context));
        }
    }

    /**
     * Builds <obbDir>/main.<versionCode>.<package>.obb, e.g. main.12.<package>.obb for version
     * code 12, and checks only that the file exists.
     */
    private boolean getExpansionAPKFileName(int mainVersion) {
        String obbPath;
        obbPath = context.getObbDir() + "/main." + mainVersion + "." + context.getPackageName() + ".obb";
        File fileOBB = new File(obbPath);
        logPhone(obbPath);
        return fileOBB.exists();
    }

    /**
     * Returns 0 when the package lookup fails, so the OBB check then looks for a main.0 file.
     */
    private synchronized static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = info.versionCode;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return versionCode;
    }

    /**
     * Unpacks Unity's argument map: requestCode must be an Integer and the five text keys must be
     * Strings, or the casts throw. The outcome comes back later through permissionsResult, not
     * from this call.
     */
    public void CheckPermissionNew(Map<String, Object> args) {
        CheckPermissionNew((int) args.get("requestCode"),
                (String) args.get("permissionName"),
                (String) args.get("permissionDes"),
                (String) args.get("tipStrFirst"),
                (String) args.get("tipStrDenied"),
                (String) args.get("tipStrAlwaysDenied"));
    }

    private void CheckPermissionNew(int requestCode, String permissionName, String permissionDes,
                                    String tipStrFirst, String tipStrDenied, String tipStrAlwaysDenied)
    {
        // One permission per request: the map links the permission name to its description, which
        // the result callback uses to turn names back into descriptions.
        LinkedHashMap<String, String> linkedHashMap = new LinkedHashMap<>();
        linkedHashMap.put(permissionName, permissionDes);
        PermissionData permissionData = new PermissionData();
        permissionData.paramLinkedHashMap = linkedHashMap;
        permissionData.RequestCode = requestCode;
        // Tips stay in this order: first request, after a denial, after a permanent denial.
        permissionData.tipInfos = new String[] {
                tipStrFirst, tipStrDenied, tipStrAlwaysDenied
        };
        PermissionsUtils.getInstance().chekPermissions(context, permissionData, permissionsResult, true);
    }

    /**
     * Receives the final result from PermissionsUtils and reports it to Unity under "permission",
     * together with the original request code.
     */
    private PermissionsUtils.IPermissionsResult permissionsResult = new PermissionsUtils.IPermissionsResult() {
        @Override
        public void callbackPermissons(PermissionData permissionData) {
            String deniedStr = "";
            String deniedInfo = "";
            // Each list is joined twice: descriptions with "、" for the log, and permission names
            // each followed by a comma for Unity, e.g. two denied names A and B give "A,B,"; an
            // empty list gives an empty string.
            for (int index = 0; index < permissionData.deniedPermissions.size(); index++) {
                String namestr = permissionData.paramLinkedHashMap.get(permissionData.deniedPermissions.get(index));
                deniedInfo += namestr + "、";
                deniedStr += permissionData.deniedPermissions.get(index) + ",";
            }
            //显示拒绝权限数据
            logPhone("PermissionsUtils不通过:" + deniedInfo);
            String permanentlyDeniedStr = "";
            //拒绝该权限的数据
            String permanentlyDeniedinfo = "";
            for (int index = 0; index < permissionData.permanentlyDeniedPermissions.size(); index++) {
                String namestr = permissionData.paramLinkedHashMap.get(permissionData.permanentlyDeniedPermissions.get(index));
                permanentlyDeniedinfo += namestr + "、";
                permanentlyDeniedStr += permissionData.permanentlyDeniedPermissions.get(index) + ",";
            }
            logPhone("PermissionsUtils不通过且不再询问:" + permanentlyDeniedinfo);
            //同意授权的数据
            String grantedinfo = "";
            String grantedStr = "";
            for (int index = 0; index < permissionData.grantedPermissions.size(); index++) {
                String namestr = permissionData.paramLinkedHashMap.get(permissionData.grantedPermissions.get(index));
                grantedinfo += namestr + "、";
                grantedStr += permissionData.grantedPermissions.get(index) + ",";
            }
            logPhone("PermissionsUtils通过:" + grantedinfo);

            // Only the comma-joined name strings reach Unity; the description strings are only
            // logged.
            Map<String, Object> args = new HashMap<>();
            args.put("requestCode", permissionData.RequestCode);
            args.put("grantedStr", grantedStr);
            args.put("deniedStr", deniedStr);
            args.put("permanentlyDeniedStr", permanentlyDeniedStr);
            unityInvokeCallback("permission", args);
        }
    };

    /**
     * Treats a device without a light sensor as an emulator; any exception during the lookup
     * leaves the answer false.
     */
    public boolean IsSimulator() {
        boolean isEmulator = false;
        try
        {
            SensorManager mSensorMgr =  (SensorManager)context.getSystemService(Context.SENSOR_SERVICE);
            Sensor mSensor = mSensorMgr.getDefaultSensor(Sensor.TYPE_LIGHT);
            if (mSensor == null)
            {
                isEmulator = true;
            }
        }
        catch (Exception e){}
        return  isEmulator;
    }

    public String GetPacketName() {
        return mPacketName;
    }

    /**
     * Returns true when the named package is installed and visible to this app; a
     * NameNotFoundException is caught and gives false.
     */
    public boolean CheckPackage(Map<String, Object> args) {
        String packageName = (String) args.get("packageName");
        PackageInfo packageInfo = null;
        try {
            packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return packageInfo != null;
    }

    /**
     * Returns the id of whichever thread calls this method, so it names the Unity thread only when
     * Unity calls it from that thread.
     */
    public String GetUnityThreadId() {
        return String.valueOf(android.os.Process.myTid());
    }

    /**
     * On Android 6.0 and later, picks a display mode for the requested refresh rate and applies it
     * to the window; older versions do nothing. fpsvalue must be an Integer.
     */
    public void SetDeviceFPS(Map<String, Object> args) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            int fps = (int) args.get("fpsvalue");
            logPhone("SetDeviceFPS " + fps);

            // The attributes object is changed in place and then reapplied on the UI thread,
            // because window layout updates must run there.
            WindowManager.LayoutParams newlp = context.getWindow().getAttributes();
            int modelId = getModeId(fps);
            newlp.preferredDisplayModeId = modelId;
            logPhone("preferredDisplayModeId  " + newlp.preferredDisplayModeId);
            // Keeps the chosen id in the field at the end of the class.
            preferredDisplayModeId = modelId;
            try {
                context.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        context.getWindowManager().updateViewLayout(context.getWindow().peekDecorView(), newlp);
                        logPhone("set Android preferredDisplayModeId " + modelId);
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Searches the default display (id 0) for a mode with the current physical width whose refresh
     * rate is within 0.1 of fps, and the first match wins; e.g. fps 90 matches a 90.0 Hz mode but
     * not a 60.0 Hz one.
     */
    private int getModeId(int fps) {
        int modelId = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display display = displayManager.getDisplay(0);
            Display.Mode[] modes = display.getSupportedModes();
            for (int i = 0; i < modes.length; i++) {
                Display.Mode model = modes[i];
                logPhone("currentModeId: " + display.getMode().getModeId());
                int id = model.getModeId();
                String info = "modeList " + i + " id:" + id +
                        " :Width:" + model.getPhysicalWidth() +
                        " height:" + model.getPhysicalHeight() +
                        " fps:" + model.getRefreshRate();
                logPhone(info);
                if (display.getMode().getPhysicalWidth() == model.getPhysicalWidth() && Math.abs(model.getRefreshRate() - fps) < 0.1) {
                    modelId = id;
                    return modelId;
                }
            }
            // With no match, the current mode id is returned, so the window keeps its present
            // rate; below Android 6.0 the result is 0.
            modelId = display.getMode().getModeId();
        }
        return modelId;
    }

    /**
     * Sends every supported mode of the default display to Unity as one string with entries split
     * by ";", e.g. "id:1,width:1080,height:2400,fps:60.0;id:2,width:1080,height:2400,fps:120.0".
     */
    public void GetDeviceDisplayModels() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            DisplayManager displayManager = (DisplayManager) context.getSystemService(Context.DISPLAY_SERVICE);
            Display display = displayManager.getDisplay(0);
            Display.Mode[] modes = display.getSupportedModes();
            String modelInfo = "";
            for (int i = 0; i < modes.length; i++) {
                Display.Mode model = modes[i];
                if (i > 0)
                    modelInfo = modelInfo.concat(";");
                int id = model.getModeId();
                String info = "id:" + id +
                        ",width:" + model.getPhysicalWidth() +
                        ",height:" + model.getPhysicalHeight() +
                        ",fps:" + model.getRefreshRate();
                modelInfo = modelInfo.concat(info);
            }
            logPhone("GetDeviceDisplayModels:" + modelInfo);

            Map<String, Object> args = new HashMap<>();
            args.put("models", modelInfo);
            unityInvokeCallback("GetDeviceDisplayModels", args);
        }
    }

    /**
     * Returns the text between the first and second colon of the first /proc/cpuinfo line
     * containing "Hardware", leading space included, e.g. "Hardware\t: X1" gives " X1"; with no
     * such line or any read error it returns an empty string.
     */
    public String GetCPUModel() {
        String modelInfo = "";
        try {
            FileReader fileReader = new FileReader("/proc/cpuinfo");
            BufferedReader bufferedReader = new BufferedReader(fileReader);
            String readLine;
            while ((readLine = bufferedReader.readLine()) != null) {
                if (readLine.contains("Hardware")) {
                    String[] cpuList = readLine.split(":");
                    modelInfo = cpuList[1];
                    break;
                }
            }
            bufferedReader.close();
        } catch (Exception e) {
                logPhone("GetCPUModel Exception, message:" + e.getMessage());
        }

        return modelInfo;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Passes the activity result on to PermissionsUtils, so a check started by
        // CheckPermissionNew can continue.
        PermissionsUtils.getInstance().onActivityResult(context, requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Hands the system's grant results to PermissionsUtils, so a request made through
        // CheckPermissionNew can receive its answer.
        PermissionsUtils.getInstance().onRequestPermissionsResult(context, requestCode, permissions, grantResults);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is consumed here and reported to Unity with no arguments; every other key goes to
        // the base handler.
        if (keyCode == KeyEvent.KEYCODE_BACK){
            unityInvokeCallback("keycodeBack", null);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //应用内存管理
    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        // Only the three levels sent while the app is running in the foreground are forwarded;
        // background and UI-hidden trim levels are ignored.
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE)
        {
            Map<String, Object> args = new HashMap<>();
            args.put("level", level);
            unityInvokeCallback("onTrimMemory", args);
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Forwarded to Unity with no arguments.
        unityInvokeCallback("onLowMemory", null);
    }

    /**
     * Last mode id chosen by SetDeviceFPS; 0 until that method first runs on Android 6.0 or later.
     */
    private int preferredDisplayModeId = 0;
}
