/*
 * Ties the shared EcarPushClient to the service lifecycle; the service is only started, never
 * bound.
 */
package com.synedex.pushlib.pushcore;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 推送后台服务
 * 启动时开启TCP连接并登录, 销毁时关闭连接并取消心跳闹钟
 */
public class EcarPushService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        EcarPushClient.I().start(getApplicationContext());
        // Sticky: if Android kills the service it recreates it and calls this again, restarting
        // the client.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        EcarPushClient.I().stop();
        EcarPushReceiver.cancelAlarm(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
