package com.netease.pharos.network;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;

// Class and field names are bound by the native library.
final class NetUtil$1 implements HostnameVerifier {
	
	/**
	 * Captured connection, available to the native verify.
	 */
	final HttpsURLConnection val$tconn;
	 
	NetUtil$1(HttpsURLConnection pConn) {
		val$tconn = pConn;
	}
	
	/**
	 * The host check is decided entirely in native code.
	 */
	@Override
	public native boolean verify(String pHostname, SSLSession pSs);
}
