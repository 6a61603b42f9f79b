/*
 * Reads rows for a job by running the SQL in read_sqlstr on the data source named in read_db,
 * binding the whole read config as named parameters. When page_read is Y, the statement is wrapped
 * for one page through SqlUtils.getPageSql. Paging defaults to page 1 of 50000 rows, and those
 * defaults are written back into the config. Unlike the initializer and completer, a missing data
 * source key or SQL throws instead of only logging.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.appconfig.DatabaseContextHolder;
import com.calnotor.batch.DataReader;
import com.calnotor.job.utils.ColumnMapCaseRowMapper;
import com.calnotor.job.utils.ColumnMapCaseRowMapperForOracleISO8859;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.job.utils.SqlUtils;
import com.calnotor.ocp.common.exception.ServiceException;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

@Component("dbDataReader")
public class DBDataReader implements DataReader {

	@Autowired
	public NamedParameterJdbcTemplate namedParameterJdbcTemplate;

	@Override
	public List<Map<String, Object>> read(JSONObject readConfig) throws Exception {
		int pageSize = 0;
		int pageNo = 0;
		if (readConfig.containsKey("page_read") && "Y".equalsIgnoreCase(readConfig.getString("page_read"))) {
			// The cast needs page_size and page_no to be stored as Integer; any other numeric
			// type, such as Long, fails with ClassCastException.
			pageSize = (int) readConfig.getOrDefault("page_size", 50000);
			pageNo = (int) readConfig.getOrDefault("page_no", 1);
			readConfig.put("page_size", pageSize);
			readConfig.put("page_no", pageNo);
		}
		String db = readConfig.getString("read_db");
		String sqlStr = readConfig.getString("read_sqlstr");
		return execsql(db, sqlStr, readConfig, pageSize, pageNo);
	}

	private List<Map<String, Object>> execsql(String db, String sqlStr , JSONObject config,int pageSize,int pageNo) {
		if (db != null && !db.equals("")) {
			if (sqlStr != null && !sqlStr.equals("")) {
				if (!DatabaseContextHolder.contains(db)) {
					FutureJobLog.log("数据源{}不存在或未配置", db);
					throw new ServiceException("30001", "数据源{}不存在或未配置", new Object[] { db });
				} else {
					DatabaseContextHolder.setDatabaseType(db);
					sqlStr = SqlUtils.ReplaceSqlParam(sqlStr, config);
					sqlStr = SqlUtils.ReplaceSqlFunctionForDB(sqlStr);

					// pageSize stays 0 when paging is off, and that value means the query runs
					// unpaged.
					if (pageSize != 0) {
						sqlStr = SqlUtils.getPageSql(sqlStr, pageNo, pageSize);
					}

					RowMapper rowmapper = getRowMapper();

					FutureJobLog.log("开始执行:{},db:{},sql:{},para:{}", "readData", db, sqlStr, config);
					List<Map<String, Object>> listdata = null;
					try {
						listdata = namedParameterJdbcTemplate.query(sqlStr, config, rowmapper);
					} catch (RuntimeException e) {
						FutureJobLog.log(e.getMessage());
						throw e;
					}
					FutureJobLog.log("查询数据{}条", listdata.size());
					return listdata;
				}
			} else {
				FutureJobLog.log("没有设置读数据的SQL语句");
				throw new RuntimeException("没有设置读数据的SQL语句");
			}
		} else {
			FutureJobLog.log("没有设置读数据的数据源代码");
			throw new RuntimeException("没有设置读数据的数据源代码");
		}
	}

	/**
	 * Chooses the row mapper on each call from the dbtype that SqlUtils reports, using a separate
	 * mapper for oracle-ISO8859.
	 */
	private RowMapper getRowMapper() {
		if ("oracle-ISO8859".equalsIgnoreCase(SqlUtils.getDbtype())) {
			return new ColumnMapCaseRowMapperForOracleISO8859();
		} else {
			return new ColumnMapCaseRowMapper();
		}
	}

}
