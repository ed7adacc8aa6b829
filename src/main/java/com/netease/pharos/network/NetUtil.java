package com.netease.pharos.network;

import android.text.TextUtils;

import com.netease.pharos.util.LogUtil;

import java.io.IOException;
import java.util.Map;

public class NetUtil {
	
	static {
		// Loads the library that implements the native methods below when the class is first
		// initialised, so it must run before any request.
		System.loadLibrary("androidmainruns");
	}
	
	/**
	 * Dispatches the request to the HTTPS or HTTP implementation by URL scheme.
	 * @param pUrl
	 * @param header
	 * @param body
	 * @param param
	 * @param dealer
	 * @return the native result, or 11 when the URL is empty or has no http/https scheme
	 * @throws IOException
	 */
	public static Object doHttpReq(String pUrl, Map<String, Object> header, String body, Map<String, String> param, NetworkDealer dealer) throws IOException {
		
		LogUtil.i("NetUtil", "NetUtil [doHttpReq]");
		
		Object result = 11;
		
		LogUtil.i("NetUtil", "NetUtil [doHttpReq] pUrl="+pUrl);
		if (!TextUtils.isEmpty(pUrl)) {
			
			// "https" must be tested first, because every https URL also starts with "http".
			if (pUrl.startsWith("https")) {
				result = excuteHttpsReq(pUrl, header, body, param, dealer);
			}
			else if (pUrl.startsWith("http")) {
				result = excuteHttpReq(pUrl, header, body, param, dealer);
			}
		}
		else {
			LogUtil.i("NetUtil", "NetUtil [doHttpReq] pUrl error");
		}
		
		return result;
	}
	
	/**
	 * Excute Https Request
	 * @param pUrl
	 * @param header
	 * @param body
	 * @param param
	 * @param dealer
	 * @return
	 * @throws IOException
	 */
	public native static Object excuteHttpsReq(String pUrl, Map<String, Object> header, String body, Map<String, String> param, NetworkDealer dealer) throws IOException ;
	
	/**
	 * Excute Http Request
	 * @param pUrl
	 * @param header
	 * @param body
	 * @param param
	 * @param dealer
	 * @return
	 * @throws IOException
	 */
	public native static Object excuteHttpReq(String pUrl, Map<String, Object> header, String body, Map<String, String> param, NetworkDealer dealer) throws IOException ;
}
