// Stand-in for the maker's platform class com.calnotor.ocp.common.util.UniqueID (no registry serves it):
// a long that is unique across calls and threads.
package com.calnotor.ocp.common.util;

import java.util.concurrent.atomic.AtomicLong;

public class UniqueID {
	private static final AtomicLong LAST = new AtomicLong(System.currentTimeMillis() * 1000);

	public static long getUniqueID() {
		return LAST.incrementAndGet();
	}
}
