/*
 * Per-row contract that the onebyone executor reaches through a Spring bean. processRow returns a
 * status code, which OneByOneExecuter sets to 1 for written, -1 for failed and 0 for skipped,
 * while AsyncProcessRow returns nothing so it can run on another thread.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.batch.DataComplete;
import com.calnotor.batch.DataProcessor;
import com.calnotor.batch.DataWriter;

import java.util.List;
import java.util.Map;

public interface ProcessRow {

	public void AsyncProcessRow(List<Map<String, Object>> allData, Map<String, Object> data, JSONObject params, 
			List<Map<String, Object>> writerdatas, List<DataProcessor> processlist, 
			DataWriter writer, DataComplete complete, String skiperr) throws Exception;
	
	public int processRow(List<Map<String, Object>> allData, Map<String, Object> data, JSONObject params, 
			List<Map<String, Object>> writerdatas, List<DataProcessor> processlist, 
			DataWriter writer, DataComplete complete, String skiperr) throws Exception;
	
}
