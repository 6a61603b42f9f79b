/*
 * Contract for running a batch job from JSON parameters, optionally with a caller-supplied
 * processor, and returning a string-typed ReturnBiz result.
 */
package com.calnotor.batch;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.biz.model.ReturnBiz;

public interface DataExecutor {
	
	public ReturnBiz<String> execute(JSONObject params) throws Exception;

	public ReturnBiz<String> execute(JSONObject params, DataProcessor dataProcessor) throws Exception;

}
