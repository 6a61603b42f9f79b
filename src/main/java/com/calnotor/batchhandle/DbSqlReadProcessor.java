/*
 * Enriches one item by running a configured SQL query against it and merging the first result row
 * into the item. process lays the item over a clone of the job config, takes the SQL from
 * process_para and the data source from process_db, validates both, selects the source and calls
 * query. query rewrites the SQL with SqlUtils, runs it with those values as named parameters and
 * returns only the first row.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.appconfig.DatabaseContextHolder;
import com.calnotor.batch.DataProcessor;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.job.utils.SqlUtils;
import com.calnotor.ocp.common.exception.ServiceException;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 根据当前数据执行SQL读取数据
 *
 */
@Component("dbSqlReadProcessor")
public class DbSqlReadProcessor implements DataProcessor {

    @Autowired
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public Map<String, Object> process(List<Map<String, Object>> allData, Map<String, Object> item, JSONObject config) throws Exception {
        try {
            // The clone means removing process_para and adding item fields leave the shared config
            // untouched. Item keys override config keys with the same name, so an item can carry
            // its own process_db.
            JSONObject readConfig = (JSONObject) config.clone();
            readConfig.putAll(item);
            String sqlStr = readConfig.getString("process_para");
            String db = readConfig.getString("process_db");
            // process_para is removed from the parameters only after it has been read; process_db
            // stays bound.
            readConfig.remove("process_para");
            if (db == null || db.equals("")) {
                FutureJobLog.log("没有设置读数据的数据源代码");
                throw new RuntimeException("没有设置读数据的数据源代码");
            }
            if (sqlStr == null || sqlStr.equals("")) {
                FutureJobLog.log("没有设置读数据的SQL语句");
                throw new RuntimeException("没有设置读数据的SQL语句");
            }
            if (!DatabaseContextHolder.contains(db)) {
                FutureJobLog.log("数据源{}不存在或未配置", db);
                throw new ServiceException("30001", "数据源{}不存在或未配置", db);
            }
            FutureJobLog.log("开始执行:{},db:{},para:{}", "readData", db, readConfig);
            DatabaseContextHolder.setDatabaseType(db);

            Map<String, Object> rtn = query(sqlStr, readConfig);
            if(rtn == null) {
                // A query with no rows leaves the item unchanged.
                return item;
            }
            // Mutates and returns the caller's own item; a column with the same name as an
            // existing field overwrites it.
            item.putAll(rtn);
            return item;
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public Map<String, Object> query(String sqlStr, JSONObject config) {
        sqlStr = SqlUtils.ReplaceSqlParam(sqlStr, config);
        sqlStr = SqlUtils.ReplaceSqlFunctionForDB(sqlStr);
        // errlevel defaults to info; only debug turns on logging of the rewritten SQL, the
        // parameters and the results.
        String errlevel = config.getOrDefault("errlevel","info").toString();

        if (errlevel.equalsIgnoreCase("debug")) {
            FutureJobLog.log("DbSqlRead:开始执行query,\r\n  sqlStr:\r\n [{}],\r\n  para:\r\n [{}]", sqlStr, config);
        }
        List<Map<String, Object>> listrtn = null;
        try {
            listrtn = namedParameterJdbcTemplate.queryForList(sqlStr, config);
        } catch (Exception e) {
            FutureJobLog.log("DbSqlRead:query错误,\r\n  sqlStr:\r\n [{}],\r\n  para:\r\n [{}] \r\n 错误:[{}]", sqlStr, config,e.getMessage());
            throw e;
        }
        if (errlevel.equalsIgnoreCase("debug")) {
            FutureJobLog.log("DbSqlRead:sqlStr:\r\n [{}],返回结果:[{}]", sqlStr, listrtn);
        }

        // Rows after the first are ignored. An empty result returns null, which process treats as
        // nothing to merge.
        if (listrtn == null || listrtn.size() == 0) {
            return null;
        }
        return listrtn.get(0);
    }


}
