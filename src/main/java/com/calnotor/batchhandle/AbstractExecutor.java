/*
 * Looks up a batch job's pipeline components as Spring beans. The initializer and completer come
 * from fixed bean names, and the reader, writer and processors come from names in the job
 * parameters. Every lookup goes through getObjFromSpring. It logs and returns null when a name is
 * blank or no bean has that name, instead of throwing, so callers must handle null components.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.batch.DataComplete;
import com.calnotor.batch.DataInitor;
import com.calnotor.batch.DataProcessor;
import com.calnotor.batch.DataReader;
import com.calnotor.batch.DataWriter;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.ocp.common.util.SpringBeanFactory;

import java.util.ArrayList;
import java.util.List;

import org.springframework.util.StringUtils;

public class AbstractExecutor {

	public DataInitor getDataIniter(JSONObject params) {
		return getObjFromSpring("dbDataInitor", DataInitor.class);
	}

	public DataComplete getDataComplete(JSONObject params) {
		return getObjFromSpring("dbDataComplete", DataComplete.class);
	}

	public DataWriter getDataWriter(JSONObject params) {
		String objName = params.getString("writer_objname");
		return getObjFromSpring(objName, DataWriter.class);
	}

	/**
	 * process_objname may list several bean names separated by commas; for example, "a,b" yields
	 * both processors in that order. Names that resolve to no bean are dropped, so the list can be
	 * shorter than the names given, or empty.
	 */
	public List<DataProcessor> getDataProcessor(JSONObject params) {
		String objName = params.getString("process_objname");
		List<DataProcessor> rtn = new ArrayList<>();
		if (StringUtils.isEmpty(objName)) {
			FutureJobLog.log("对象[process_objname]未配置");
			return rtn;
		} else {
			String[] objArray = objName.split(",");
			for(int i = 0; i < objArray.length; i++){
				DataProcessor p = getObjFromSpring(objArray[i], DataProcessor.class);
				if(p != null)
					rtn.add(p);
			}
		}
		return rtn;
	}

	public DataReader getDataReader(JSONObject params) {
		String objName = params.getString("read_objname");
		return getObjFromSpring(objName, DataReader.class);
	}

	public <T> T getObjFromSpring(String objName, Class<T> cls) {
		if (StringUtils.isEmpty(objName)) {
			FutureJobLog.log("对象{}[{}]未配置", cls.toString(), objName);
			return null;
		} else if (!SpringBeanFactory.containsBean(objName)) {
			FutureJobLog.log("对象{}[{}]不存在", cls.toString(), objName);
			return null;
		} else {
			return SpringBeanFactory.getBean(objName, cls);
		}
	}
}
