/*
 * Runs one setup SQL statement before a job. The data source key comes from init_db and the
 * statement from init_sqlstr, and the remaining config entries are bound as named parameters. The
 * statement passes through SqlUtils parameter and function rewriting before it runs on the
 * selected data source.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.appconfig.DatabaseContextHolder;
import com.calnotor.batch.DataInitor;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.job.utils.SqlUtils;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.SpringBeanFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;

@Component("dbDataInitor")
public class DBDataInitor implements DataInitor {
	
	@Autowired
	public NamedParameterJdbcTemplate namedParameterJdbcTemplate;
	
	@Override
	public void init(JSONObject initConfig) throws Exception {
		String db = initConfig.getString("init_db");
		String sqlStr = initConfig.getString("init_sqlstr");
		// These keys are removed from the caller's own config object, so they are not bound as
		// parameters and are gone after init returns.
		initConfig.remove("init_db");
		initConfig.remove("init_sqlstr");

		DatabaseContextHolder.setDatabaseType(db);
		// Calling through the Spring bean rather than this lets the REQUIRES_NEW transaction on
		// execsql take effect, since a self-call would bypass the Spring proxy.
		SpringBeanFactory.getBean("dbDataInitor", DBDataInitor.class).execsql(db, sqlStr, initConfig);
	}

	@Transactional(propagation = Propagation.REQUIRES_NEW)
	public void execsql(String db, String sqlStr,JSONObject config) {
		// An unknown key throws ServiceException, but a blank key or blank SQL is only logged and
		// init then returns normally.
		if (db != null && !db.equals("")) {
			if (sqlStr != null && !sqlStr.equals("")) {
				if (!DatabaseContextHolder.contains(db)) {
					FutureJobLog.log("数据源{}不存在或未配置", db);
					throw new ServiceException("30001", "数据源{}不存在或未配置", new Object[] { db });
				} else {
					FutureJobLog.log("开始执行:{},db:{},para:{}", "initData", db,config);
					DatabaseContextHolder.setDatabaseType(db);
					sqlStr = SqlUtils.ReplaceSqlParam(sqlStr, config);
					sqlStr = SqlUtils.ReplaceSqlFunctionForDB(sqlStr);
					namedParameterJdbcTemplate.update(sqlStr, config);
				}
			} else {
				FutureJobLog.log("没有设置初始化数据的SQL语句");
			}
		} else {
			FutureJobLog.log("没有设置初始化数据的数据源代码");
		}
	}
}
