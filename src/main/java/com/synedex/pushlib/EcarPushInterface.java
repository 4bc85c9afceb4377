/*
 * Static facade that the app calls. init builds the shared ClientConfig, startPush and stopPush
 * start or stop EcarPushService, and the bind, send and read-state calls forward to the
 * EcarPushClient singleton, which packs and writes them. init must run before the forwarding
 * calls, because the client reads host, user and system names from that config.
 */
package com.synedex.pushlib;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.synedex.pushlib.pushcore.ClientConfig;
import com.synedex.pushlib.pushcore.EcarPushClient;
import com.synedex.pushlib.pushcore.EcarPushService;

public class EcarPushInterface {
    /**
     * The client's broadcasts use these names. Receivers get the JSON body or a text message under
     * the content extra and a numeric type under the cmdtype extra, and every intent carries the
     * app's package name as its category.
     */
    public static final String ACTION_MESSAGE_RECEIVED = "com.ecarpush.MESSAGE_RECEIVED";
    public static final String ACTION_MESSAGE_ACK = "com.ecarpush.MESSAGE_ACK";
    public static final String EXTRA_PUSH_MESSAGE_CONTENT = "push_message_content";
    // 本字段标识返回信息类别
    public static final String EXTRA_PUSH_MESSAGE_CMDTYPE = "push_message_cmdtype";

    /**
     * 初始化推送接口
     * 使用方法:APP中禁止随意调用本方法 , 原 APP启动时 调一下
     * 参数APP的Context
     * 返回值为空
     * **/
    public static void init(Context appContext) {
        Log.e("qob", "EcarPushInterface init");
        ClientConfig.build(appContext);
    }

    /**
     * 启动推送服务 (内部已启动TCP连接)
     * 使用方法：可由APP内部调用,在登录成功后，需要开启后台定时检查心跳的JOB，以维持心跳信息
     * 参数APP的Context
     * 返回值为空
     * **/
    public static void startPush(Context appContext) {
        Intent tIntent = new Intent(appContext, EcarPushService.class);
        appContext.startService(tIntent);
    }

    /**
     * 停止推送服务
     * 使用方法: 可由APP内部调用本方法,来作为TCP连接的关闭接口
     * 如果主动关闭接口,TCP连接将通知服务器断开连接
     * 参数APP的Context
     * 返回值为空
     * **/
    public static void stopPush(Context appContext) {
        Intent tIntent = new Intent(appContext, EcarPushService.class);
        appContext.stopService(tIntent);
    }

    /**
     * 新增推送消息的注册与解绑接口，配合在Server端事先设定的业务关系
     * 使服务器的消息可以根据UID,GID精确推送
     * **/
    public static void bindPushGids(String uids, String gids) {
        // Both strings go into the packet map as given, so any joining of several ids is up to the
        // caller and the server.
        EcarPushClient.I().bindPushGids(uids, gids);
    }

    public static void unbindPushGids(String uids, String gids) {
        EcarPushClient.I().unbindPushGids(uids, gids);
    }

    public static void sendPushMsg(String toUid, String toGid, long sendTime, long expireTime, String title,
                                   String content, String extra) {
        EcarPushClient.I().sendPushMsg(toUid, toGid, sendTime, expireTime, title, content, extra);
    }

    public static void sendMsgReadedState(String msgId) {
        EcarPushClient.I().sendMsgReadedState(msgId);
    }
}
