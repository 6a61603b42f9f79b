/*
 * Writes rows by running the SQL in writer_sqlstr once per row on the data source named in
 * writer_db. write checks the key and the SQL, throwing when either is missing or the key is
 * unknown. It then calls doWrite through the Spring bean, so all rows of one call share one new
 * transaction under transactionManager. Each row binds a copy of the config overlaid with the
 * row's fields.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.appconfig.DatabaseContextHolder;
import com.calnotor.batch.DataWriter;
import com.calnotor.batch.DoDataWriter;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.job.utils.SqlUtils;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;
import com.calnotor.ocp.common.util.UniqueID;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("dbDataWriter")
public class DBDataWriter implements DataWriter, DoDataWriter {
	@Autowired
	public NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	@Override
	public Map<String, Object> write(List<Map<String, Object>> items,JSONObject config,boolean ibBatch) throws Exception {

		String db = config.getString("writer_db");
		String sqlStr = config.getString("writer_sqlstr");
		// The key is set before the checks, so it stays set on this thread even when a check below
		// throws.
		DatabaseContextHolder.setDatabaseType(db);
		if (db != null && !db.equals("")) {
			if (sqlStr != null && !sqlStr.equals("")) {
				if (!DatabaseContextHolder.contains(db)) {
					FutureJobLog.log("数据源{}不存在或未配置", db);
					throw new ServiceException("30001", "数据源{}不存在或未配置", new Object[] { db });
				} else {
					SpringBeanFactory.getBean("dbDataWriter", DoDataWriter.class).doWrite(db, sqlStr, items, config, ibBatch);
				}
			} else {
				FutureJobLog.log("没有设置写数据的SQL语句");
				throw new RuntimeException("没有设置写数据的SQL语句");
			}
		} else {
			FutureJobLog.log("没有设置写数据的数据源代码");
			throw new RuntimeException("没有设置写数据的数据源代码");
		}
		// Returns null on the only path that does not throw; the work is done entirely as side
		// effects.
		return null;
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW, value = "transactionManager")
	public void doWrite(String db, String sqlStr, List<Map<String, Object>> items, JSONObject config, boolean ibBatch) {
		for (Map<String, Object> item : items) {
			// Cloning keeps the shared config unchanged between rows, and removing writer_db and
			// writer_sqlstr keeps them out of the bound parameters.
			JSONObject writerConfig = (JSONObject) config.clone();
			writerConfig.remove("writer_db");
			writerConfig.remove("writer_sqlstr");			
			
			//使用 item 中的数据
			writerConfig.putAll(item);
			
			//获取ph_key
			Object ph_key = item.get("ph_key");
			// A null or empty ph_key is replaced with UniqueID.getUniqueID(), so every row carries
			// a ph_key value.
			if(ph_key == null || "".equals(String.valueOf(ph_key))) {
				writerConfig.put("ph_key", UniqueID.getUniqueID());
			}
			execsql(db, sqlStr, writerConfig);
		}
	}

	private void execsql(String db, String sqlStr, JSONObject config) {
		FutureJobLog.log("开始执行:{},db:{},para:{}", sqlStr, db, config);
		sqlStr = SqlUtils.ReplaceSqlParam(sqlStr, config);
		sqlStr = SqlUtils.ReplaceSqlFunctionForDB(sqlStr);
		// For the oracle-ISO8859 dbtype, the parameters pass through
		// SqlUtils.ReplaceParamFromUtf8ToISO8859 before binding.
		if ("oracle-ISO8859".equalsIgnoreCase(SqlUtils.getDbtype())) {
			SqlUtils.ReplaceParamFromUtf8ToISO8859(config);
		}
		namedParameterJdbcTemplate.update(sqlStr, config);
	}
}
