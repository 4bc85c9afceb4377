/*
 * Runs one TCP client connection on a background worker thread and reports events through a
 * Callback. connect stores host and port, tears down any earlier worker and starts a new
 * WorkThread. That thread resolves the host, connects with a 20-second timeout, opens the streams,
 * signals onConnected and then loops, passing each chunk read to onReceiveData. write runs on the
 * caller's thread through the current worker's output stream. Worker failures end in
 * disconnectAndCallback with a code: 0 connect failed, 1 timeout, 2 streams unavailable, 3 read
 * failed.
 */
package com.synedex.pushlib.pushcore;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;

public class TcpConnection {
	private String mTcpHost;
	private int mTcpPort;
	
	private Callback mCallback;
	
	private WorkThread mWorkThread;
	//TCP状态标志
	public final static int TCPDisConnect = 1;
	public final static int TCPConnected = 2;
	public final static int TCPConnecting = 3;
	/**
	 * Written by both the caller's thread and the worker thread.
	 */
	public int tcpConnectState = TCPDisConnect;
	
	
	public TcpConnection(Callback callback) {
		Log.d("qob", "TcpConnection Create");
		tcpConnectState = TCPDisConnect;
		mCallback = callback;
	}
	
	/**
	 * The worker is taken under the lock so that disconnect cannot clear it between the check and
	 * the use. The write itself runs outside the lock.
	 */
	public boolean write(byte[] out) {
		WorkThread workThread;
		synchronized (this) {
			if (mWorkThread == null || mWorkThread.mOutStream == null) {
				tcpConnectState = TCPDisConnect;
				mCallback.onWriteFailed(this);
				return false;
			}
			workThread = mWorkThread;
		}
		return workThread.write(out);
	}
	
	/**
	 * Returns false, leaving any running worker in place, when host is null or port is 0. Returns
	 * true once the thread starts, and the outcome arrives later through the callback.
	 */
	public synchronized boolean connect(String ipHost, int ipPort) {
		mTcpHost = ipHost;
		mTcpPort = ipPort;
		Log.e("qob", "开始连接 Host："+mTcpHost+" Port "+mTcpPort);
		if (mTcpHost == null || mTcpPort == 0) {
			return false;
		}
		disconnect();
		
		mWorkThread = new WorkThread();
		mWorkThread.start();
		return true;
	}
	
	/**
	 * Clearing mOutStream makes later write calls fail at once instead of reaching a closed
	 * socket.
	 */
	public synchronized void disconnect() {
		tcpConnectState = TCPDisConnect;
		if (mWorkThread != null) {
			mWorkThread.cancel();
			mWorkThread.mOutStream = null;
			mWorkThread = null;
		}
	}
	
	/**
	 * When mWorkThread is already null after an explicit disconnect, the cancelled worker still
	 * reports onDisconnected once. The report is made after the lock is released.
	 */
	private void disconnectAndCallback(int errorType) {
		synchronized (this) {
			// A worker that connect has replaced leaves the new one alone and reports nothing.
			if (mWorkThread != null && mWorkThread != Thread.currentThread()) {
				return;
			}
			disconnect();
		}
		mCallback.onDisconnected(TcpConnection.this, errorType);
	}
	
	private class WorkThread extends Thread {
		private Socket mSocket;
		private InputStream mInStream;
		private OutputStream mOutStream;
		private volatile boolean needdisconnect = false;
		public WorkThread() {
			super(WorkThread.class.getSimpleName());
		}
		
		public void run() {
			try {
				try {
					// cancel can run before the thread starts or while connect blocks, so the flag
					// is checked on both sides of the connect.
					if (needdisconnect) {
						cancel();
						return;
					}
					tcpConnectState = TCPConnecting;
					// connect
					InetAddress hostAddr = InetAddress.getByName(mTcpHost);
					mSocket = new Socket();
					mSocket.connect(new InetSocketAddress(hostAddr, mTcpPort), 1000 * 20);
					Log.e("qob", "连接完成");
					if (needdisconnect) {
						Log.e("qob", "连接成功后，需要断开");
						cancel();
						return;
					}

				} catch (IOException | NullPointerException e) {
					e.printStackTrace();
					tcpConnectState = TCPDisConnect;
					Log.e("qob", "Socket连接异常:" + e.toString() + e.getClass().getName());
					// Exact class match, so a subclass of SocketTimeoutException is reported as
					// code 0.
					if (e.getClass() == SocketTimeoutException.class) {
						// connect timed out
						disconnectAndCallback(1);
						return;
					}
					// connect failed
					disconnectAndCallback(0);
					return;
				}

				// get stream
				try {
					mInStream = mSocket.getInputStream();
					mOutStream = mSocket.getOutputStream();
					Log.e("qob", "流获取成功");
				} catch (IOException e) {
					Log.e("qob", "流获取失败");
					tcpConnectState = TCPDisConnect;
					e.printStackTrace();
					disconnectAndCallback(2);
					return;
				}

				tcpConnectState = TCPConnected;
				mCallback.onConnected(TcpConnection.this);

				// Each chunk is copied to its exact length, so a 100-byte read yields a 100-byte
				// array. Chunk edges need not match message edges.
				byte[] buffer = new byte[1024 * 4];
				while (true) {
					int len = mInStream.read(buffer);
					// read returns -1 once the peer closes the stream: a read failure like the others (code 3).
					if (len < 0) {
						throw new IOException("stream closed by peer");
					}
					byte[] bytes = new byte[len];
					System.arraycopy(buffer, 0, bytes, 0, len);
					mCallback.onReceiveData(TcpConnection.this, bytes);
				}
			} catch (IOException e) {
				e.printStackTrace();
				tcpConnectState = TCPDisConnect;
				disconnectAndCallback(3);
			}
		}
		
		/**
		 * Runs on the caller's thread, and the write callbacks fire there synchronously.
		 */
		public boolean write(byte[] bytes) {
			try {
				mOutStream.write(bytes);
				mOutStream.flush();
				mCallback.onWriteSuccess(TcpConnection.this);
				return true;
			} catch (IOException | NullPointerException e) {
				e.printStackTrace();
				tcpConnectState = TCPDisConnect;
				mCallback.onWriteFailed(TcpConnection.this);
				return false;
			}
		}
		
		/**
		 * Closing the socket is what unblocks a pending connect or read, since interrupt alone
		 * does not stop blocking socket I/O.
		 */
		public void cancel() {
			// disconnect
			tcpConnectState = TCPDisConnect;
			needdisconnect = true;
			this.interrupt();
			try {
				if(mSocket!=null){
					mSocket.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	 }
	
	/**
	 * onConnected, onDisconnected and onReceiveData fire on the worker thread, while the write
	 * callbacks fire on the thread that called write.
	 */
	public interface Callback {
		public void onConnected(TcpConnection conn);
		public void onDisconnected(TcpConnection conn, int errorcode);
		public void onReceiveData(TcpConnection conn, byte[] bytes);
		public void onWriteSuccess(TcpConnection conn);
		public void onWriteFailed(TcpConnection conn);
	}
}
