/*
 * Records the outcome of processed rows by running a configured SQL update once per row. It uses
 * complete_success_sql or complete_fail_sql on the data source named by complete_db. Each row
 * binds a copy of the job configuration overlaid with the row's fields, plus errmsg on failure, so
 * row values override same-named config keys. Both callbacks request a new transaction. A missing
 * data source key or SQL is skipped, logged only at debug level.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.appconfig.DatabaseContextHolder;
import com.calnotor.batch.DataComplete;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.ocp.common.exception.ServiceException;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("dbDataComplete")
public class DBDataComplete implements DataComplete {

	@Autowired
	public NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void success(List<Map<String, Object>> items,JSONObject config,String complete_type) {
		String db = config.getString("complete_db");
		String sqlStr = config.getString("complete_success_sql");
		for(Map<String, Object> item : items) {
			// Cloning for each row stops one row's fields from leaking into the next row's
			// parameters and leaves the shared config untouched.
			JSONObject para = (JSONObject) config.clone();
			para.fluentPutAll(item);
			
			execsql(db, sqlStr, para);
		}
	}

	@Override
	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void fail(List<Map<String, Object>> items, JSONObject config,String complete_type,String errmsg) {
		String db = config.getString("complete_db");
		String sqlStr = config.getString("complete_fail_sql");
		for(Map<String, Object> item : items) {
			JSONObject para = (JSONObject) config.clone();
			para.fluentPutAll(item);
			para.put("errmsg", errmsg);
			execsql(db, sqlStr, para);
		}
	}

	private void execsql(String db, String sqlStr,JSONObject config) {
		// An errlevel of "debug", in any case, turns on the start and skip logs; an update failure
		// is logged regardless of errlevel and then rethrown.
		String errlevel = config.getOrDefault("errlevel", "info").toString();        

		if (db != null && !db.equals("")) {
			if (sqlStr != null && !sqlStr.equals("")) {
				if (!DatabaseContextHolder.contains(db)) {
					FutureJobLog.log("数据源{}不存在或未配置", db);
					// An unknown data source key throws instead of skipping, which ends the loop
					// in success or fail at that row.
					throw new ServiceException("30001", "数据源{}不存在或未配置", new Object[] { db });
				} else {
					if (errlevel.equalsIgnoreCase("debug")) {
						FutureJobLog.log("开始执行:{},db:{},sql:{},para:{}", "DataComplete", db,sqlStr,config);
					}
					DatabaseContextHolder.setDatabaseType(db);
					try {
						namedParameterJdbcTemplate.update(sqlStr, config);
					} catch (Exception e) {
						FutureJobLog.log("执行失败:{},db:{},sql:{},para:{}", "DataComplete", db,sqlStr,config);
						throw e;
					}
				}
			} else {
				if (errlevel.equalsIgnoreCase("debug")) {
					FutureJobLog.log("没有设置结束处理的SQL语句");					
				}
			}
		} else {
			if (errlevel.equalsIgnoreCase("debug")) {
				FutureJobLog.log("没有设置结束处理的数据源代码");
			}
		}

	}

}
