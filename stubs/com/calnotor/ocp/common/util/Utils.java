// Stand-in for the maker's platform class com.calnotor.ocp.common.util.Utils (no registry serves it).
package com.calnotor.ocp.common.util;

public class Utils {
	public static <T> T nvl(T value, T defaultValue) {
		return value != null ? value : defaultValue;
	}
}
