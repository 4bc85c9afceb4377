/*
 * Declares the native packet codec. WrapPackage builds a complete outgoing packet,
 * UnwrapPackageAll parses received bytes and reports back through a method on the passed client,
 * and the Bloom methods manage native state sized when the class loads.
 */
package com.synedex.pushlib;

import com.synedex.pushlib.pushcore.EcarPushClient;

public class EcarPush {
    static {
        // The library has to load before InitBloom runs, because every native call here depends on
        // it; both happen once, on first use of the class.
        System.loadLibrary("ECAR_PUSH");
        InitBloom(100000) ;
    }

    /**
     * JNI方法
     * 创建一个完整的数据包(包括包头、cid到body结尾)
     * 本方法只负责创建数据包,实际的数据发送由上层完成
     * **/
    public static native byte[] WrapPackage(byte _CmdType,
                                               long _SendMsgID,
                                               String _CId,
                                               int _CIdLen,
                                               String _Body,
                                               int _BodyLen);

    /**
     * JNI方法
     * 对数据包完成解包,完成后,通过Jni Callback方法将参数传递到上层
     * **/
    public static native boolean UnwrapPackageAll(byte[] _Data, EcarPushClient client, String _StreamKey);

    public static native void InitBloom(long bitArraySize);
    public static native boolean ReadBloomFile(byte[] strPath);
    public static native boolean SaveBloomFile(byte[] strPath);
}
