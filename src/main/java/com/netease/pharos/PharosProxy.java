/*
 * Keeps one shared instance whose running flag start sets and clean clears under the instance
 * lock, logging each change.
 */
package com.netease.pharos;

import com.netease.pharos.util.LogUtil;

/**
 * Owns the network probe tasks: start runs them, clean stops them.
 */
public class PharosProxy {
	/**
	 * Created eagerly, so getInstance always returns the same object.
	 */
	private static final PharosProxy instance = new PharosProxy();

	private boolean running = false;

	private PharosProxy() {
	}

	public static PharosProxy getInstance() {
		return instance;
	}

	public synchronized void start() {
		running = true;
		LogUtil.i("PharosProxy", "PharosProxy [start] running=" + running);
	}

	public synchronized void clean() {
		running = false;
		LogUtil.i("PharosProxy", "PharosProxy [clean] running=" + running);
	}
}
