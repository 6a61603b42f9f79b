/*
 * Contract for the inner write step, which receives an already-resolved data source key and SQL
 * together with the rows.
 */
package com.calnotor.batch;

import com.alibaba.fastjson.JSONObject;

import java.util.List;
import java.util.Map;

public interface DoDataWriter {
	
	public void doWrite(String db, String sqlStr,List<Map<String, Object>> items,JSONObject config,boolean ibBatch);

}
