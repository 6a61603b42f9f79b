/*
 * Contract for transforming one row, with the full row list and the configuration available as
 * context; it returns the resulting row.
 */
package com.calnotor.batch;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public interface DataProcessor {
	
	public Map<String, Object> process(List<Map<String, Object>> allData,Map<String, Object> item,JSONObject config) throws Exception;

}
