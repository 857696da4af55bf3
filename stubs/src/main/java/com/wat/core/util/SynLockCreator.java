package com.wat.core.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the missing HIS framework: one shared lock object per key and kind in this process.
 */
public class SynLockCreator {
	private static final SynLockCreator INSTANCE = new SynLockCreator();
	private final ConcurrentHashMap<String, byte[]> locks = new ConcurrentHashMap<String, byte[]>();

	public static SynLockCreator getInstance() {
		return INSTANCE;
	}

	public byte[] getLock(String key, String kind) {
		return locks.computeIfAbsent(key + "|" + kind, k -> new byte[0]);
	}
}
