/*
 * Implements both writer interfaces with empty bodies: doWrite returns without doing anything, and
 * write returns null for any input.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.batch.DataWriter;
import com.calnotor.batch.DoDataWriter;

import java.util.List;
import java.util.Map;

public class SyncTableSimpleWriter implements DataWriter,DoDataWriter {

	@Override
	public void doWrite(String db, String sqlStr, List<Map<String, Object>> items, JSONObject config,
			boolean ibBatch) {
	}

	@Override
	public Map<String, Object> write(List<Map<String, Object>> items, JSONObject config, boolean ibBatch)
			throws Exception {
		return null;
	}

}
