/*
 * Runs a list of SQL queries for one item, each against its own named data source, and stores the
 * rows back into that item. process_para in the step config is a JSON array whose entries give
 * sql, db, hasone and dataCol, and config merged with the item supplies the named parameters. Each
 * entry is checked, its data source is selected in DatabaseContextHolder, and query then runs the
 * SQL. A single-row result is merged into the item; a multi-row one goes into a list under
 * dataCol.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONArray;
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
import org.springframework.util.StringUtils;

@Component("multidbSqlReadProcessor")
public class MultiDbSqlReadProcessor implements DataProcessor{

    /**
     * Runs every query after DatabaseContextHolder has been set to the entry's data source.
     */
    @Autowired
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    //process_para 中的sql
    private static final String  SQL_NAME ="sql";
    //process_para 中的db
    private static final String DB_NAME ="db";
    //Y:返回结果只有一行, N: 返回结果行数>1，此时dataCol必须设置
    private static final String HASONE_NAME ="hasone";

    /**
     * Item field that receives the row list when hasone is not Y; if it already holds a list, the
     * rows are appended.
     */
    private static final String DATA_COL_NAME = "dataCol";

    @Override
    public Map<String, Object> process(List<Map<String, Object>> allData, Map<String, Object> item, JSONObject config) throws Exception {

        try {
            // Parameters are built once, before any query runs, so a later entry's SQL cannot see
            // columns merged into item by an earlier entry.
            JSONObject readConfig = (JSONObject)config.clone();
            readConfig.putAll(item);
            //把process_para变成json数组，每个节点包含sql、db、hasone、dataCol
            String process_para = readConfig.getString("process_para");
            // Removed so the raw JSON array is not passed along as a query parameter.
            readConfig.remove("process_para");
            JSONArray jsArray = JSONArray.parseArray(process_para);

            //在item中存放查询后的sql数据,查询后数据放到哪个字段里
            for (int i = 0; i < jsArray.size(); i++) {
                JSONObject sqlpara = jsArray.getJSONObject(i);
                String sqlStr = sqlpara.getString(SQL_NAME);
                String db = sqlpara.getString(DB_NAME);
                String dataCol = sqlpara.getString(DATA_COL_NAME);
                // hasone defaults to Y; any other value, including lowercase y, is treated as
                // multi-row.
                String hasone = sqlpara.getOrDefault(HASONE_NAME,"Y").toString();

                // Checks run in this order, so a multi-row entry without dataCol fails before db
                // or sql are looked at; a data source name unknown to DatabaseContextHolder raises
                // ServiceException with code 30001.
                if (!"Y".equals(hasone)&&StringUtils.isEmpty(dataCol)) {
                    FutureJobLog.log("不是返回一行数据时,必须设置返回数据的节点名称[" + DATA_COL_NAME + "]");
                    throw new RuntimeException("不是返回一行数据时,必须设置返回数据的节点名称[" + DATA_COL_NAME + "]");
                }

                if (db == null || db.equals("")) {
                    FutureJobLog.log("没有设置读数据的数据源代码");
                    throw new RuntimeException("没有设置读数据的数据源代码");
                }
                if (sqlStr == null || sqlStr.equals("")) {
                    FutureJobLog.log("没有设置读数据的SQL语句");
                    throw new RuntimeException("没有设置读数据的SQL语句");
                }
                //校验数据源是否存在
                if (!DatabaseContextHolder.contains(db)) {
                    FutureJobLog.log("数据源{}不存在或未配置", db);
                    throw new ServiceException("30001","数据源{}不存在或未配置", db);
                }
                FutureJobLog.log("开始执行:{},db:{},para:{}", "readData", db, readConfig);

                //查询数据之前，切换到具体的数据库
                DatabaseContextHolder.setDatabaseType(db);

                // query returns null for zero rows, so an empty result leaves item untouched.
                List<Map<String, Object>> rtn  =   query(sqlStr, readConfig);
                // With hasone Y, only the first row is merged and any extra rows are dropped; its
                // columns overwrite item fields of the same name.
                if (rtn != null) {
                    // 字段是否只有1行
                    if("Y".equals(hasone)){
                        // 返回后进行放到item中
                        item.putAll(rtn.get(0));
                    } else {
                        // 判断item中的key是否存在
                        if (item.containsKey(dataCol)) {
                            try {
                                // If the existing value is not a List, the cast fails, and that
                                // failure, or one from addAll, is rethrown as a RuntimeException
                                // naming dataCol.
                                List<Map<String, Object>> data = (List)item.get(dataCol);
                                data.addAll(rtn);
                                // 重新put
                                item.put(dataCol, data);
                            } catch (Exception e) {
                                FutureJobLog.log("已经包含了key[{}]，但是值不是LIST", dataCol);
                                throw new RuntimeException("已经包含了key[" + dataCol + "]，但是值不是LIST");
                            }
                        } else {
                            item.put(dataCol, rtn);
                        }
                    }
                }
            }
            return item;
        }catch (Exception e){
            // The stack trace is printed, then the same exception is rethrown, so the caller still
            // sees the original failure.
            e.printStackTrace();
            throw e;
        }
    }

    public List<Map<String, Object>> query(String sqlStr, JSONObject config) {

        // The SQL passes through SqlUtils, first for parameters and then for database functions,
        // before it is run.
        sqlStr = SqlUtils.ReplaceSqlParam(sqlStr, config);
        sqlStr = SqlUtils.ReplaceSqlFunctionForDB(sqlStr);

        // errlevel set to debug, in any letter case, logs the final SQL with its parameters and
        // then the returned rows.
        String errlevel = config.getOrDefault("errlevel","info").toString(); 
        if ( errlevel.equalsIgnoreCase("debug") ) {
            FutureJobLog.log("DbSqlRead:开始执行query,\r\n  sqlStr:\r\n [{}],\r\n  para:\r\n [{}]", sqlStr, config);
        }

        List<Map<String,Object>> listrtn = null;
        try {
            // JSONObject is a Map, so every merged key can be used as a :name parameter; failures
            // are logged with the SQL and parameters, then rethrown.
            listrtn = namedParameterJdbcTemplate.queryForList(sqlStr,config);
        }
        catch (Exception e) {
            FutureJobLog.log("DbSqlRead:query错误,\r\n  sqlStr:[{}]\r\n  para:[{}] \r\n 错误:[{}]", sqlStr, config, e.getMessage() );
            throw e;
        }

        if ( errlevel.equalsIgnoreCase("debug") ) {
            FutureJobLog.log("DbSqlRead:sqlStr:\r\n [{}],返回结果:[{}]", sqlStr, listrtn);
        }
        // An empty list is turned into null, so callers only need to test for null.
        if (listrtn == null || listrtn.size() == 0) return null;

        return listrtn;
    }

}
