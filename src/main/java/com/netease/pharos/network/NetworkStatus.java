/*
 * Tracks connectivity as a type code (0 none, 1 Wi-Fi, 2 mobile) taken from the system
 * network-type string, and reacts to transitions by stopping or restarting the proxy's work.
 * initialize records the starting type once. Each later change call compares the new type with the
 * stored one, acts on the transition, then stores the new type.
 */
package com.netease.pharos.network;

import android.content.Context;

import com.netease.pharos.PharosProxy;
import com.netease.pharos.util.LogUtil;
import com.netease.pharos.util.Util;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Network Status Observer 
 * network switch
 */
public class NetworkStatus {
	
	private static NetworkStatus sNetworkStatus = null;
	
	private boolean mIsInit = false;
	
	/**
	 * Last seen type code (0, 1 or 2). It stays 0 until initialize or change assigns it.
	 */
	private int mPreValidStatus;
	
	private Timer mTimer = new Timer();
	
	private NetworkStatus() {}
	
	/**
	 * Lazily creates the single shared instance on first call.
	 */
	public static NetworkStatus getInstance() {
		
		if (sNetworkStatus == null) {
			sNetworkStatus = new NetworkStatus();
		}
		
		return sNetworkStatus;
	}
	
	private boolean isConnectedMobile(Context ctx) {
		
		return "mobile".equalsIgnoreCase(Util.getSystemParams("getNetworkType"));
	}

	private boolean isConnectedWifi(Context ctx) {
		
		return "wifi".equalsIgnoreCase(Util.getSystemParams("getNetworkType"));
	}
	
	/**
	 * 网络状态发生了改变
	 * @param pContext
	 */
	public void change(Context pContext) {

		LogUtil.i("NetworkStatus", "NetworkStatus [change]");
		Util.isNeedReadIp.set(true);
		
		int currentNetworkType;
		
		if (isConnectedWifi(pContext)) {
			LogUtil.i("NetworkStatus", "连接的是WIFI网络");
			currentNetworkType = 1;
		}
		else if (isConnectedMobile(pContext)) {
			LogUtil.i("NetworkStatus", "连接的是移动网络");
			currentNetworkType = 2;
		}
		else {
			currentNetworkType = 0;
		}
		
		boolean hasNetworkConn = currentNetworkType != 0;
		
		LogUtil.i("NetworkStatus", "NetworkStatus [change] 当前网络连接状态="+hasNetworkConn +", 之前的网络状态="+mPreValidStatus);
		
		// Lost connection: stop all tasks, and a restart still pending.
		if (mPreValidStatus != 0 && !hasNetworkConn) {
			LogUtil.i("NetworkStatus", "没有网络连接，停止掉所有任务");
			if (null != mTimer) {
				mTimer.cancel();
				mTimer = null;
			}
			PharosProxy.getInstance().clean();
		}
		
		// A reconnect from no network defers the restart by 2000 ms. A fresh Timer is created here
		// because a cancelled Timer throws on schedule.
		if (mPreValidStatus == 0 && hasNetworkConn) {
			
			LogUtil.i("NetworkStatus", "有网络连接，重新启动所有任务");
			
			if (null == mTimer) {
				mTimer = new Timer();
			}
			
			mTimer.schedule(new TimerTask() {
				@Override
				public void run() {
					PharosProxy.getInstance().start();
				}
			}, 2000);
		}
		
		// A direct switch between Wi-Fi and mobile, for example from 1 to 2, restarts immediately
		// with no delay.
		if (mPreValidStatus != 0 && hasNetworkConn && currentNetworkType != mPreValidStatus) {
			LogUtil.i("NetworkStatus", "网络状态发生了改变，原来是"+mPreValidStatus+", 现在是"+currentNetworkType);
			PharosProxy.getInstance().clean();
			PharosProxy.getInstance().start();
		}
		
		// Stored last so that all three checks above compare against the previous type.
		mPreValidStatus = currentNetworkType;
	}

	public void initialize(Context pContext) {
	
		// Only the first call records the type. Later type changes reach mPreValidStatus only
		// through change.
		if (!mIsInit) {
			
			int currentNetworkType;
			
			if (isConnectedWifi(pContext)) {
				currentNetworkType = 1;
			}
			else if (isConnectedMobile(pContext)) {
				currentNetworkType = 2;
			}
			else {
				currentNetworkType = 0;
			}
			
			mPreValidStatus = currentNetworkType;
			
			LogUtil.i("NetworkStatus", "NetworkStatus [initialize] mPreValidStatus="+mPreValidStatus);
			mIsInit = true;
		}
	}
}
