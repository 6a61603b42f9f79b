/*
 * Holds the current thread's data source key and a shared static array of known keys; the readers,
 * writers, initializer and completer in this package check a key with contains and then set it
 * before running SQL.
 */
package com.calnotor.appconfig;

import org.apache.commons.lang3.ArrayUtils;

public class DatabaseContextHolder {
	private static final ThreadLocal<String> contextHolder = new ThreadLocal<>(); 
	/**
	 * The array is shared by all threads, unlike the per-thread key; contains returns false for
	 * every key while the array is still null.
	 */
	private static String[] dbKeys;
	public static void setDatabaseType(String type) { 
		contextHolder.set(type); 
	} 
	
	public static String getDatabaseType() { 
		return contextHolder.get(); 
	}

	public static String[] getDbKeys() {
		return dbKeys;
	}

	public static void setDbKeys(String[] dbKeys) {
		DatabaseContextHolder.dbKeys = dbKeys;
	}
	
	public static boolean contains(String db){
		return ArrayUtils.contains(dbKeys, db);
	}
}
