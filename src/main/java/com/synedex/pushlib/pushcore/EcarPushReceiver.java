/*
 * Handles two broadcasts: the health-check alarm, which makes an existing client send a heartbeat,
 * and connectivity changes, which restart the push service unless the app stopped it. Its static
 * helpers schedule and cancel that alarm and report whether an active network is connected, and
 * EcarPushClient calls them after accepted packets and on timeouts.
 */
package com.synedex.pushlib.pushcore;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Log;

import com.synedex.pushlib.EcarPushInterface;

public class EcarPushReceiver extends BroadcastReceiver {
    public static final String ACTION_HEALTH_CHECK = "com.ecarpush.HEALTH_CHECK";
    /**
     * startAlarm stores its most recent delay here, in milliseconds.
     */
    public static int delay = 300000;
    public static NetworkInfo.State STATE = NetworkInfo.State.UNKNOWN;

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        if (ACTION_HEALTH_CHECK.equals(action)) {
            Log.e("qob", "EcarPushReceiver 处理心跳 " + Thread.currentThread().getName());
            // 客户端已创建时才发送心跳
            if (EcarPushClient.I != null) {
                EcarPushClient.I().healthCheck();
            }
        } else if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            Log.e("qob", "EcarPushReceiver 处理网络变化");
            // I() creates the client if it does not exist yet, so a network change can start the
            // service even before the first connect.
            if(!EcarPushClient.I().isDiyStop()) {
                EcarPushInterface.startPush(context.getApplicationContext());
            } else {
                Log.e("qob","手动停止, 不重连");
            }
        }
    }

    /***
     * 开启持续闹钟
     */
    static void startAlarm(Context ctx, int delay) {
        // The alarm fires once. It recurs only because EcarPushClient re-arms it after each
        // accepted packet, and the shared action and request code 0 let cancelAlarm's
        // PendingIntent match this one.
        Intent it = new Intent(ACTION_HEALTH_CHECK);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, it, 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);
        // Sets an alarm - note this alarm will be lost if the phone is turned
        // off and on again
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime()
                + delay, pi);

        EcarPushReceiver.delay = delay;
    }

    static void cancelAlarm(Context ctx) {
        Intent it = new Intent(ACTION_HEALTH_CHECK);
        PendingIntent pi = PendingIntent.getBroadcast(ctx, 0, it, 0);
        AlarmManager am = (AlarmManager) ctx.getSystemService(Context.ALARM_SERVICE);

        am.cancel(pi);
    }

    public static boolean hasNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as offline.
        return info != null && info.isConnected();
    }
}
