/*
 * Holds push connection and account settings in one process-wide instance, backed by the private
 * ecarpushsp SharedPreferences file so values survive restarts. Each setter updates its field and
 * commits at once. Each getter returns the cached field and reloads from preferences only while
 * that field is null or empty, so the first read after a restart comes from disk. Setters return
 * this so calls can be chained, and enableDebug and clientVersion live only in memory.
 */
package com.synedex.pushlib.pushcore;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

public class ClientConfig {

    private Context mAppContext;
    /**
     * Created by build; every later build call returns this same object.
     */
    private static ClientConfig I = null;
    private int serverPort = 0;
    private String serverHost;
    private String clientVersion = "v1.0";
    private String userName;
    private String userPassword;
    private Boolean enableDebug = false;
    private String sysName;
    private String userLoginName;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;

    private static final String spEcarPushHost = "spEcarPushHost";
    private static final String spEcarPushPort = "spEcarPushPort";
    private static final String spEcarPushUserName = "spEcarPushUserName";
    private static final String spEcarPushUserPwd = "spEcarPushUserPwd";
    private static final String spEcarPushSysName = "spEcarPushSysName";
    private static final String spEcarPushLoginName = "spEcarPushLoginName";

    public ClientConfig(Context appContext){
        mAppContext = appContext;
        sp = mAppContext.getSharedPreferences("ecarpushsp", Context.MODE_PRIVATE);
        editor = sp.edit();
    }

    /**
     * Double-checked creation: only the first caller's context is kept, and later contexts,
     * including null ones, are ignored once the instance exists.
     */
    public static ClientConfig build(Context appContext) {
        if (I == null) {
            synchronized (ClientConfig.class) {
                if (I == null) {
                    I = new ClientConfig(appContext);
                }
            }
        }
        return I;
    }

    // 写当前值到本地
    private void saveSp(String key, Object object) {
        // Only Integer, String, Boolean and Long are written. A null or any other type matches no
        // branch, so nothing is stored under the key; for example, setServerHost(null) leaves the
        // old saved host in place, and the getter then reloads it.
        if (object instanceof Integer) {
            editor.putInt(key, (Integer) object).commit();
        } else if (object instanceof String) {
            editor.putString(key, (String) object).commit();
        } else if (object instanceof Boolean) {
            editor.putBoolean(key, (Boolean) object).commit();
        } else if (object instanceof Long) {
            editor.putLong(key, (Long) object).commit();
        }
        editor.commit();
    }

    public String getServerHost() {
        // Empty counts as unset, so an empty host is read again from preferences, whose default is
        // also empty.
        if (serverHost == null || serverHost.length() < 1) {
            serverHost = sp.getString(spEcarPushHost, "");
        }
        return serverHost;
    }

    public ClientConfig setServerHost(String serverHost) {
        this.serverHost = serverHost;
        saveSp(spEcarPushHost, serverHost);
        return this;
    }

    public int getServerPort() {
        // Zero means not loaded yet. With nothing saved the port falls back to 7000, while
        // setServerPort(0) stores 0, so every later read fetches 0 from preferences again.
        if (serverPort == 0) {
            serverPort = sp.getInt(spEcarPushPort, 7000);
        }
        return serverPort;
    }

    public ClientConfig setServerPort(int serverPort) {
        this.serverPort = serverPort;
        saveSp(spEcarPushPort, serverPort);
        return this;
    }

    public String getClientVersion() {
        return clientVersion;
    }

    public String getUserName() {
        // EcarPushClient reads this for the _uid field of every packet and to detect an account
        // change on a live connection.
        if (userName == null || userName.length() < 1) {
            userName = sp.getString(spEcarPushUserName, "");
        }
        Log.e("qob", "getUserName " + userName);
        return userName;
    }

    public ClientConfig setUserName(String userName) {
        Log.e("qob", "setUserName " + userName);
        this.userName = userName;
        saveSp(spEcarPushUserName, userName);
        return this;
    }

    public String getUserPassword() {
        if (userPassword == null || userPassword.length() < 1) {
            userPassword = sp.getString(spEcarPushUserPwd, "");
        }
        return userPassword;
    }

    public ClientConfig setUserPassword(String userPassword) {
        this.userPassword = userPassword;
        saveSp(spEcarPushUserPwd, userPassword);
        return this;
    }

    public Boolean getEnableDebug() {
        return enableDebug;
    }

    /**
     * Not saved to preferences, so it starts as false again in a new process.
     */
    public ClientConfig setEnableDebug(Boolean enableDebug) {
        this.enableDebug = enableDebug;
        return this;
    }

    public String getSysName() {
        if (sysName == null || sysName.length() < 1) {
            sysName = sp.getString(spEcarPushSysName, "");
        }
        return sysName;
    }

    public ClientConfig setSysName(String sysName) {
        this.sysName = sysName;
        saveSp(spEcarPushSysName, sysName);
        return this;
    }

    public String getUserLoginName() {
        if (userLoginName == null || userLoginName.length() < 1) {
            userLoginName = sp.getString(spEcarPushLoginName, "");
        }
        return userLoginName;
    }

    public ClientConfig setUserLoginName(String userLoginName) {
        this.userLoginName = userLoginName;
        saveSp(spEcarPushLoginName, userLoginName);
        return this;
    }
}
