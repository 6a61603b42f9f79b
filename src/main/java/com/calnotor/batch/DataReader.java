/*
 * Contract for loading rows as column-to-value maps from a JSON configuration.
 */
package com.calnotor.batch;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public interface DataReader {
	
	public List<Map<String, Object>> read(JSONObject config) throws Exception;

}
