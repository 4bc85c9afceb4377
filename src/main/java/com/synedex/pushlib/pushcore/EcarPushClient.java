/*
 * Keeps one TCP session to the push server alive for the app and turns server packets into local
 * broadcasts. start connects using ClientConfig's host and port, onConnected sends the login
 * packet, and every send goes through sendData, which wraps JSON with the native codec, writes it
 * on a new thread and arms a 10-second reply timeout. Replies return from native unwrapping into
 * jniUnwrapPackageFinsih, which clears that timeout, dispatches on the command byte and re-arms
 * the heartbeat alarm. Disconnects retry with growing delays unless stop has set
 * mClientNeedDisConnect.
 */
package com.synedex.pushlib.pushcore;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.synedex.pushlib.EcarPush;
import com.synedex.pushlib.EcarPushInterface;
import com.synedex.pushlib.util.ParamsConst;
import com.google.gson.Gson;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * APP客户端类
 * 本类主要为上层提供TCP链接的管理服务
 * 上层可直接调用EcarPushInterface中的对应方法来控制本类的各种状态
 * 本类对TCP连接进行了OnDisconnected,OnConnected,OnRecvData的Callback注册
 * 对于这三种状态的管理逻辑由本类向下完成对TCP链接对象的控制
 * TCP链接对象本身不含有业务逻辑代码
 */

public class EcarPushClient implements TcpConnection.Callback {

    protected static EcarPushClient I = null;
    private Context mAppContext;
    /**
     * Reset to 0 on connect, on any accepted packet and by stop; onDisconnected raises it and
     * gives up once it passes 11.
     */
    private int reconnectCount = 0;                        // 因为意外停止而重新连接, 最多连接11次
    /**
     * start compares this with the configured user name to decide whether a live connection
     * belongs to another account.
     */
    private String curLoginUserId = "";                    // 当前登录的用户的uid值(log name),自动重连时用
    private boolean mClientNeedDisConnect = false;         // 是否APP手动停止TCP连接, 用于决定是否在与服务器的TCP断开后自动重连
    /**
     * Timeouts posted here run on the main thread. Reconnects run on the looper of whichever
     * thread first built the client, because Handler() binds to the current thread.
     */
    private Handler sendTimeOuthandler = new Handler(Looper.getMainLooper());
    private Handler reconnectHandler = new Handler();
    // 发送超时时间, 单位毫秒
    private int hbTimeoutTimes = 1000 * 10;

    /**
     * Stays empty until a command-17 reply supplies _cid; every outgoing packet carries the
     * current value and its byte length.
     */
    private String mTokenId = "";    //cid

    private TcpConnection tcpConnection;

    /**
     * The client registers itself as the connection's callback, so all connect, receive and write
     * events arrive in this class.
     */
    EcarPushClient() {
        Log.e("qob", "EcarPushClient create");
        mClientNeedDisConnect = false;
        tcpConnection = new TcpConnection(this);
    }

    public static EcarPushClient I() {
        if (I == null) {
            synchronized (EcarPushClient.class) {
                if (I == null) {
                    I = new EcarPushClient();
                }
            }
        }
        return I;
    }

    /**
     * Must run before login or any broadcast, because this is the only place mAppContext is set.
     */
    public void start(Context appContext) {
        Log.e("qob", "EcarPushClient start");
        mClientNeedDisConnect = false;
        mAppContext = appContext;

        // 状态值2表示已连接
        if (tcpConnection.tcpConnectState != TcpConnection.TCPConnected) {
            tcpConnection.connect(ClientConfig.build(mAppContext).getServerHost(), ClientConfig.build(mAppContext).getServerPort());
        } else {
            Log.e("qob", ClientConfig.build(mAppContext).getUserName() + " " + curLoginUserId);
            // 已连接场景在登录的情况下，存在登录账号变更，或者不相等不应去重连
            if (!ClientConfig.build(mAppContext).getUserName().equals(curLoginUserId)) {
                Log.e("qob", "已连接，账号不一致, 重新登录");
                // 关闭连接之后,启动OnDisConnected
                // 在内部会再做一次连接
                reconnectCount = 0;
                // internalStop leaves mClientNeedDisConnect false. With the count at 0, an
                // onDisconnected for this teardown raises it to 1 and reconnects at once, and the
                // new login uses the new account.
                internalStop();
            } else {
                Log.e("qob", "已连接，账号一致, 不登录");
            }
        }
    }

    /**
     * Tears down like stop but leaves mClientNeedDisConnect untouched, so onDisconnected still
     * treats the drop as unexpected and retries.
     */
    private void internalStop() {
        tcpConnection.disconnect();
        sendTimeOuthandler.removeCallbacks(timeoutRunnable);
        reconnectHandler.removeCallbacks(reconnectTimeOutRunnable);
    }

    public void stop() {
        // 用户手动主动Disconnect
        // 如果是外部调用, 将内部所有状态控制变量都设置, 不能进行自动重连
        reconnectCount = 0;
        Log.e("qob", "EcarPushClient stop " + reconnectCount);
        // Set before disconnecting so that onDisconnected takes the no-reconnect branch; start
        // clears it again.
        mClientNeedDisConnect = true;
        tcpConnection.disconnect();
        sendTimeOuthandler.removeCallbacks(timeoutRunnable);
        reconnectHandler.removeCallbacks(reconnectTimeOutRunnable);
    }

    public boolean isDiyStop() {
        return mClientNeedDisConnect;
    }

    /**
     * Every request adds _sys and _uid from ClientConfig, replacing any caller values under those
     * keys. The lengths are byte counts, so a two-character Chinese name adds six bytes, not two.
     */
    private void sendData(HashMap hashMap, int cmdValue) {
        hashMap.put("_sys", ClientConfig.build(mAppContext).getSysName());
        hashMap.put("_uid", ClientConfig.build(mAppContext).getUserName());
        Log.e("qob", "_uid: " + ClientConfig.build(mAppContext).getUserName());

        final byte[] result = EcarPush.WrapPackage((byte) cmdValue,
                System.currentTimeMillis(),
                mTokenId,
                mTokenId.getBytes().length,
                new Gson().toJson(hashMap),
                new Gson().toJson(hashMap).getBytes().length);
        // The write runs on its own thread so that a caller on the main thread never blocks on the
        // socket.
        Thread tThread = new Thread(new Runnable() {
            @Override
            public void run() {
                tcpConnection.write(result);
            }
        });
        tThread.start();
        // Re-arming replaces any earlier timeout, so only the latest send is timed; an accepted
        // reply cancels it, and otherwise SendTimeoutRunnable fires after 10 seconds.
        sendTimeOuthandler.removeCallbacks(timeoutRunnable);
        sendTimeOuthandler.postDelayed(timeoutRunnable, hbTimeoutTimes);
    }

    // 发送用户登录请求 不做逻辑判断处理
    private void userLoginCheck() {
        HashMap<String, String> hashMap = new HashMap<>();
        // 这里上传uid和password需要API提供
        hashMap.put("_user", ClientConfig.build(mAppContext).getUserLoginName());
        hashMap.put("_pwd", ClientConfig.build(mAppContext).getUserPassword());
        hashMap.put("_deviceType", "android");
        hashMap.put("_applicationId", mAppContext.getApplicationInfo().packageName);

        // Recorded at login so that start can later tell whether the configured user changed. The
        // packet sends the login name as _user, while this field stores the user name.
        curLoginUserId = ClientConfig.build(mAppContext).getUserName();
        sendData(hashMap, 1);
    }

    /**
     * Command 2, sent when the health-check alarm fires; its accepted reply re-arms that alarm.
     */
    protected void healthCheck() {
        HashMap<String, String> requestHeartBeatMap = new HashMap<String, String>();
        requestHeartBeatMap.put("_time", System.currentTimeMillis() + "");
        sendData(requestHeartBeatMap, 2);
    }

    // 绑定uid和gid
    public void bindPushGids(String uids, String gids) {
        HashMap<String, String> requestHashMap = new HashMap<String, String>();
        requestHashMap.put("_uids", uids);
        requestHashMap.put("_gids", gids);
        sendData(requestHashMap, 4);
    }

    // 撤销uid和gid的绑定
    public void unbindPushGids(String uids, String gids) {
        HashMap<String, String> requestHashMap = new HashMap<String, String>();
        requestHashMap.put("_uids", uids);
        requestHashMap.put("_gids", gids);
        sendData(requestHashMap, 5);
    }

    // 根据uid/gid发送消息
    public void sendPushMsg(String toUid, String toGid, long sendTime, long expireTime, String title, String content, String extra) {
        // A raw map lets sendTime and expireTime stay longs, so Gson writes them as JSON numbers
        // while the other fields are strings.
        HashMap requestHashMap = new HashMap<String, String>();
        // 发送者UID
        requestHashMap.put("_from", ClientConfig.build(mAppContext).getUserName());
        requestHashMap.put("_tou", toUid);
        requestHashMap.put("_tog", toGid);
        requestHashMap.put("_mode", "1");
        requestHashMap.put("_content", content);
        requestHashMap.put("_id", "0");
        requestHashMap.put("_sendTime", sendTime);
        requestHashMap.put("_expireTime", expireTime);
        requestHashMap.put("_title", title);
        requestHashMap.put("_extra", extra);
        Log.d("qob", "sendPushMsg jsonString " + new Gson().toJson(requestHashMap));
        sendData(requestHashMap, 6);
    }

    // 发送消息已读状态
    public void sendMsgReadedState(String messageId) {
        HashMap requestHashMap = new HashMap<String, String>();
        requestHashMap.put("_id", messageId);
        // Command 22 with state 3; the automatic receipt for incoming messages uses the same
        // command with state 1.
        requestHashMap.put("_state", "3");
        sendData(requestHashMap, 22);
    }

    /**
     * Runs when no accepted reply arrives within 10 seconds of a send; before recovering, the app
     * gets an ACK broadcast with type 154.
     */
    class SendTimeoutRunnable implements Runnable {
        @Override
        public void run() {
            Log.e("qob", "SendTimeoutRunnable 重新登录认证");
            mAppContext.sendBroadcast(new Intent(EcarPushInterface.ACTION_MESSAGE_ACK).addCategory(mAppContext.getApplicationInfo().packageName).putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CONTENT, "发送超时").putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CMDTYPE, 154));
            // With network available and no manual stop, the session is rebuilt at once; otherwise
            // it is only torn down, leaving the connectivity receiver or the app to restart it.
            if (EcarPushReceiver.hasNetwork(mAppContext) && !mClientNeedDisConnect) { //如果有网络，重新启动连接  或者没有被停止
                internalStop();
                start(mAppContext);
            } else {
                internalStop();
            }
        }
    }

    // 延时重新连接
    class ReconnectTimeOutRunnable implements Runnable {
        /**
         * Posted by onDisconnected for the second and later attempts; start connects only if the
         * connection is still not in the connected state.
         */
        @Override
        public void run() {
            Log.e("qob", "ReconnectTimeOutRunnable 重新连接超时");
            start(mAppContext);
        }
    }

    private SendTimeoutRunnable timeoutRunnable = new SendTimeoutRunnable();

    private ReconnectTimeOutRunnable reconnectTimeOutRunnable = new ReconnectTimeOutRunnable();

    // TcpConnection.Callback
    @Override
    public void onDisconnected(TcpConnection tcpConn, int err) {
        Log.e("qob", "onDisconnected " + err);
        // Pending timers are cleared first so that a stale send timeout or reconnect cannot fire
        // on top of this decision.
        sendTimeOuthandler.removeCallbacks(timeoutRunnable);
        reconnectHandler.removeCallbacks(reconnectTimeOutRunnable);

        if (!mClientNeedDisConnect) {// 意外情况
            reconnectCount++;
            Log.e("qob", "EcarPushClient onDisconnected hasNetWork: " + EcarPushReceiver.hasNetwork(mAppContext) + " reconnectCount: " + reconnectCount);
            // Attempts 1 to 11 retry; the twelfth disconnect without a success in between
            // broadcasts type 156 and stops retrying.
            if (reconnectCount > 11) {
                mAppContext.sendBroadcast(new Intent(EcarPushInterface.ACTION_MESSAGE_ACK).addCategory(mAppContext.getApplicationInfo().packageName).putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CONTENT, "连接失败次数大于10").putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CMDTYPE, 156));
                internalStop();
            } else {
                // 第一次才连接  更多的交给ReconnectTimeOutRunnable自己处理
                if (reconnectCount == 1) {
                    // The first retry is immediate. Later ones wait (count − 1) × 4 s, so a count
                    // of 2 waits 4 s and a count of 11 waits 40 s.
                    start(mAppContext);
                } else {
                    // 大于一次, 延时递增后再重连, 防止快速循环
                    reconnectHandler.postDelayed(reconnectTimeOutRunnable, (reconnectCount - 1) * 4 * 1000);
                }
            }
        } else {
            Log.e("qob", "EcarPushClient onDisconnected hasNetWork: " + EcarPushReceiver.hasNetwork(mAppContext));
            // 无网络情况或者手动停止, 不进入重新连接, 但是关闭所有控制变量
            mAppContext.sendBroadcast(new Intent(EcarPushInterface.ACTION_MESSAGE_ACK).addCategory(mAppContext.getApplicationInfo().packageName).putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CONTENT, "无网络情况或者手动停止").putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CMDTYPE, 157));
            // Reached only after stop has set the flag: the app gets type 157 and nothing
            // reconnects.
            internalStop();
        }
    }

    @Override
    public void onConnected(TcpConnection tcpConn) {
        Log.e("qob", "EcarPushClient onConnected");
        // A successful connect resets the retry budget and drops any queued retry before the login
        // goes out.
        reconnectCount = 0;
        reconnectHandler.removeCallbacks(reconnectTimeOutRunnable);
        userLoginCheck();
    }

    // JNI Callback (自动解包的数据完成后回调此函数)
    public void jniUnwrapPackageFinsih(byte _CMD_Type, byte[] _CID_Value, int _CID_Used_Len, byte[] _Pt_Body, int _Pt_Body_Len,
                                       boolean passdata) {
        // Native code calls this during UnwrapPackageAll with the decoded command, cid and body;
        // both byte arrays are decoded as UTF-8.
        String tCidCode = "";
        String tData = "";
        try {
            tCidCode = new String(_CID_Value, "utf-8");
            tData = new String(_Pt_Body, "utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // Bodies shorter than two characters are dropped before any state changes, so they neither
        // reset retries nor cancel the send timeout; "{}" is the shortest body that passes.
        if (tData.length() < 2) {
            return;
        }
        // Any accepted packet proves the link is alive: retries reset, the send timeout clears,
        // and the heartbeat alarm is cancelled until the end of this method re-arms it.
        reconnectCount = 0;
        sendTimeOuthandler.removeCallbacks(timeoutRunnable);
        EcarPushReceiver.cancelAlarm(mAppContext);// 取消闹钟

        // Gson turns JSON numbers in an untyped HashMap into Double, which is why the numeric
        // fields below are cast to double.
        HashMap tDataHashMap = new Gson().fromJson(tData, HashMap.class);
        Log.e("qob", "recv Json data : " + tDataHashMap + " packageName:" + mAppContext.getApplicationInfo().packageName);

        switch (_CMD_Type) {
            case 17: {
                double _time = (double) tDataHashMap.get("_serverTime");
                String _token = (String) tDataHashMap.get("_cid");
                // Every later packet, including the receipt in case 6, carries this value as its
                // cid.
                mTokenId = _token;

                Log.e("qob", "login _time: " + _time);

                mAppContext.sendBroadcast(new Intent(EcarPushInterface.ACTION_MESSAGE_ACK).addCategory(mAppContext.getApplicationInfo().packageName).putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CONTENT, tData).putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CMDTYPE, _CMD_Type));
            }
            break;

            case 18: {
                double _time = (double) tDataHashMap.get("_serverTime");
                Log.e("qob", "Heart ACK _time: " + _time + " time class " + tDataHashMap.get("_serverTime").getClass());
            }
            break;

            case 20:
            case 21: {
                double _state = (double) tDataHashMap.get("_state");
                Log.e("qob", "ACK _state " + _state);

                mAppContext.sendBroadcast(new Intent(EcarPushInterface.ACTION_MESSAGE_ACK).addCategory(mAppContext.getApplicationInfo().packageName).putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CONTENT, tData).putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CMDTYPE, _CMD_Type));
            }
            break;

            case 6: {
                // A receipt with command 22 and state 1 is written at once on the calling thread,
                // bypassing sendData, so it arms no timeout; the app is told only when passdata is
                // true.
                HashMap<String, String> tHashMap = new HashMap<>();
                tHashMap.put("_sys", ClientConfig.build(mAppContext).getSysName());
                tHashMap.put("_uid", ClientConfig.build(mAppContext).getUserName());
                tHashMap.put("_id", (String) tDataHashMap.get("_id"));
                tHashMap.put("_state", "1");
                byte[] result = EcarPush.WrapPackage((byte) 22,
                        System.currentTimeMillis(),
                        mTokenId,
                        mTokenId.getBytes().length,
                        new Gson().toJson(tHashMap),
                        new Gson().toJson(tHashMap).getBytes().length);
                tcpConnection.write(result);
                if (passdata) {
                    // extra在内部转为HashMap
                    String tExtra = (String) tDataHashMap.get("_extra");
                    // An _extra string longer than one character is parsed into a nested map so
                    // that the app receives it as a JSON object; anything shorter becomes an empty
                    // string.
                    if (tExtra.length() > 1) {
                        HashMap tExtraMap = new Gson().fromJson(tExtra, HashMap.class);
                        tDataHashMap.put("_extra", tExtraMap);
                    } else {
                        tDataHashMap.put("_extra", "");
                    }

                    mAppContext.sendBroadcast(new Intent(EcarPushInterface.ACTION_MESSAGE_RECEIVED).addCategory(mAppContext.getApplicationInfo().packageName).putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CONTENT, new Gson().toJson(tDataHashMap)).putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CMDTYPE, _CMD_Type));
                } else {
                    Log.e("qob", "收到重复消息, 过滤: " + passdata);
                }
            }
            break;

            case 22: {
                String _id = (String) tDataHashMap.get("_id");
                double _state = (double) tDataHashMap.get("_state");
                Log.e("qob", "发送消息ACK _state " + _state + " _id " + _id);

                mAppContext.sendBroadcast(new Intent(EcarPushInterface.ACTION_MESSAGE_ACK).addCategory(mAppContext.getApplicationInfo().packageName).putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CONTENT, tData).putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CMDTYPE, _CMD_Type));
            }
            break;

            case 19: {
                // stop sets the manual flag so the disconnect does not trigger a reconnect, and
                // the early return skips re-arming the heartbeat alarm.
                stop();
                Log.e("qob", "当前用户在其它地方登录, 被挤掉");

                mAppContext.sendBroadcast(new Intent(EcarPushInterface.ACTION_MESSAGE_ACK).addCategory(mAppContext.getApplicationInfo().packageName).putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CONTENT, tData).putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CMDTYPE, _CMD_Type));
            }
            return;

            default:
                break;
        }

        // The next heartbeat is due 4 minutes (240000 ms) after the last accepted packet; setting
        // the alarm again replaces the pending one.
        EcarPushReceiver.startAlarm(mAppContext, 4 * 60 * 1000);
    }

    // TcpConnection.Callback
    @Override
    public void onReceiveData(TcpConnection tcpConn, byte[] data) {
        Log.e("qob", "EcarPushClient onReceiveData: " + ParamsConst.byte2hex(data));
        // Native unwrapping calls back into jniUnwrapPackageFinsih on this client with the parsed
        // fields.
        EcarPush.UnwrapPackageAll(data, this, "AndroidLocalPort");
    }

    @Override
    public void onWriteFailed(TcpConnection tcpConn) {
        Log.e("qob", "EcarPushClient onWriteFailed");
        // 写失败, 就断开重连
        internalStop();
        mAppContext.sendBroadcast(new Intent(EcarPushInterface.ACTION_MESSAGE_ACK).addCategory(mAppContext.getApplicationInfo().packageName).putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CONTENT, "写失败").putExtra(EcarPushInterface.EXTRA_PUSH_MESSAGE_CMDTYPE, 153));
        start(mAppContext);
    }

    @Override
    public void onWriteSuccess(TcpConnection tcpConn) {
        Log.e("qob", "EcarPushClient onWriteSuccess");
    }
}
