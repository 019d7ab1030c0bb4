/*
 * Shows the user terms through OneFunctionSDK before the game starts. Agreeing opens MainActivity
 * and closes this screen, while refusing finishes it and ends the process.
 */
package com.brimemex.lingxiao;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.brimemex.onefunction.open.OneFunctionSDK;
import com.brimemex.onefunction.open.bean.UserTermConfig;
import com.brimemex.onefunction.open.callback.IAgreeUserTermCallback;
import com.brimemex.onefunction.open.callback.IDisAgreeUserTermCallback;

public class LaunchActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        OneFunctionSDK.extensionAPI().openUserTerm(this, new UserTermConfig.Builder()
                .setGameActivityClass(MainActivity.class)
                .setAgreeUserTermCallback(new IAgreeUserTermCallback() {
                    @Override
                    public void agree() {
                        // 如果用户同意协议，前往游戏界面
                        Intent intent = new Intent(LaunchActivity.this, MainActivity.class);
                        // REORDER_TO_FRONT brings a MainActivity already in the task to the front
                        // instead of stacking a new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                        finish();
                    }
                })
                .setDisAgreeUserTermCallback(new IDisAgreeUserTermCallback() {
                    @Override
                    public void disagree() {
                        // 如果用户不同意协议，直接退出游戏
                        finish();
                        // Refusal ends the process outright: System.exit(0), then killProcess on
                        // this process's own pid.
                        System.exit(0);
                        android.os.Process.killProcess(android.os.Process.myPid());
                    }
                }).build());
    }
}
