/*
 * Static logging facade that sends debug lines, stack traces and detail lines to one shared Logger
 * tagged "NgPlugin"/"NgPluginDetail".
 */
package com.netease.ntunisdk.ngplugin;

import com.netease.ntunisdk.core.logs.Logger;

public class PluginLog {
	private static final Logger logger = new Logger("NgPlugin", "NgPluginDetail");

	public static void debug(String msg) {
		logger.d(msg);
	}

	public static void logThrowable(Throwable error){logger.logStackTrace(error);
	}
		public static void detail(String msg) {logger.detail(msg);}
}
