/*
 * Callback contract for reporting rows as succeeded or failed; fail also receives the error
 * message, and completeType is meant to carry one of the two constants.
 */
package com.calnotor.batch;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public interface DataComplete {
	
	public static final String COMPLETE_TYPE_ROW = "row";
	public static final String COMPLETE_TYPE_ALL = "all";

	public void success(List<Map<String, Object>> items,JSONObject config,String completeType);

	public void fail(List<Map<String, Object>> items,JSONObject config,String completeType,String errmsg);
}
