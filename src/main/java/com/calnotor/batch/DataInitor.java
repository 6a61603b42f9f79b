/*
 * Contract for a setup step driven by a JSON configuration object.
 */
package com.calnotor.batch;

import com.alibaba.fastjson.JSONObject;

public interface DataInitor {
	
	public void init(JSONObject config) throws Exception;

}
