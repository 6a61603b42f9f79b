/*
 * Contract for writing a list of row maps using a JSON configuration, with a batch flag passed
 * through.
 */
package com.calnotor.batch;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public interface DataWriter {

	public Map<String, Object> write(List<Map<String, Object>> items,JSONObject config,boolean ibBatch) throws Exception;

}
