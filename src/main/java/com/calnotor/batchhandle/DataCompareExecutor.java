/*
 * Audits data by running one query on a source database and another on a target database, each
 * returning ckey and cvalue columns, and recording where they differ. The source rows are loaded
 * first into a key-to-value map. The target query is then streamed through MapHandle, which checks
 * each row against that map and records values that differ (ctype 3) and keys found only in the
 * target (ctype 2). compare then adds keys found only in the source (ctype 1). The difference list
 * always goes to the configured writer, and any difference makes the job return a 500 result.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.appconfig.DatabaseContextHolder;
import com.calnotor.batch.DataExecutor;
import com.calnotor.batch.DataProcessor;
import com.calnotor.batch.DataWriter;
import com.calnotor.biz.model.ReturnBiz;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.ocp.common.exception.ServiceException;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.jdbc.core.RowCallbackHandler;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;

/**
 * 数据稽核:比较两个数据源的查询结果
 *
 */
@Component("datacompare")
public class DataCompareExecutor extends AbstractExecutor implements DataExecutor {

    @Autowired
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public ReturnBiz<String> execute(JSONObject params) throws Exception {
        // Runs without a custom processor; the two-argument form does not use custProcessor
        // either.
        return execute(params, null);
    }

    @Override
    public ReturnBiz<String> execute(JSONObject params, DataProcessor custProcessor) throws Exception {
        String jobname = params.getString("jobname");
        String init_db = params.getString("init_db");
        String init_sqlstr = params.getString("init_sqlstr");
        // On the source pass, src_data and the list are null, so MapHandle only collects rows and
        // records no differences.
        Map<String, Object> src_data = getData(init_db, init_sqlstr, params, null, null);
        String read_db = params.getString("read_db");
        String read_sqlstr = params.getString("read_sqlstr");
        List<Map<String, Object>> dataCompareList = new ArrayList<>();
        // Must follow the source pass, because MapHandle needs src_data to compare each target row
        // as it arrives.
        Map<String, Object> trg_data = getData(read_db, read_sqlstr, params, src_data, dataCompareList);
        compare(src_data, trg_data, dataCompareList);
        DataWriter writer = getDataWriter(params);
        // The writer is called even when the list is empty, so it receives the outcome of every
        // run.
        writer.write(dataCompareList, params, true);
        // Any difference, of any ctype, fails the job with code 500 and the job name in the
        // message.
        if (dataCompareList.size() > 0) {
            return new ReturnBiz<>(500 , jobname+":数据稽核不通过!");
        }
        return ReturnBiz.SUCCESS;
    }

    /**
     * Covers the one case the streaming pass cannot see: keys present in the source but absent
     * from the target. For example, src {a=1,b=2} and trg {a=1} give one ctype 1 entry for b, with
     * cvalue "null" and srcvalue 2.
     */
    private void compare(Map<String, Object> src_data, Map<String, Object> trg_data,
                         List<Map<String, Object>> dataCompareList) {
        for (String key : src_data.keySet()) {
            if (!trg_data.containsKey(key)) {
                Map<String, Object> rtn = new HashMap<>();
                rtn.put("ckey", key);
                rtn.put("cvalue", "null");
                rtn.put("srcvalue", src_data.get(key));
                rtn.put("msg", "src不在数据trg中");
                rtn.put("ctype", "1");
                FutureJobLog.log("{}", rtn);
                dataCompareList.add(rtn);
            }
        }
    }

    /**
     * Validates db and the SQL, selects db in DatabaseContextHolder, runs sqlStr with config as
     * named parameters and returns the ckey-to-cvalue map. When dataCompareList is non-null, the
     * differences found against src_data are appended to it.
     */
    public Map<String, Object> getData(String db, String sqlStr, JSONObject config, Map<String, Object> src_data,
                                       List<Map<String, Object>> dataCompareList) {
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
        FutureJobLog.log("开始执行:{},db:{},para:{}", "readData", db, config);
        DatabaseContextHolder.setDatabaseType(db);
        MapHandle compare = new MapHandle(src_data);
        namedParameterJdbcTemplate.query(sqlStr, config, compare);
        if (dataCompareList == null) {
            // This only reassigns the local parameter, so on the source pass the handler's empty
            // list is dropped.
            dataCompareList = compare.dataCompareList;
        } else {
            dataCompareList.addAll(compare.dataCompareList);
        }
        FutureJobLog.log("查询数据{}条", compare.this_result.size());
        return compare.this_result;
    }

    /**
     * Row callback that collects one query's rows and, when it is given a source map, the
     * differences found against that map.
     */
    private class MapHandle implements RowCallbackHandler {

        public Map<String, Object> this_result = new HashMap<>();
        public List<Map<String, Object>> dataCompareList = new ArrayList<>();
        public Map<String, Object> src_result;

        public MapHandle(Map<String, Object> src_result) {
            this.src_result = src_result;
        }


        @Override
        public void processRow(ResultSet rs) throws SQLException {
            // ckey is read as text, so source and target keys match by their string form, and a
            // null ckey makes toString throw. A repeated ckey overwrites the earlier value in
            // this_result, but each such row is still compared on its own.
            String ckey = rs.getObject("ckey").toString();
            Object cvalue;
            if (rs.getObject("cvalue") == null) {
                // A NULL value becomes the string "null", the same placeholder compare uses, so
                // NULL on both sides counts as equal.
                cvalue = "null";
            } else {
                cvalue = rs.getObject("cvalue");
            }
            this_result.put(ckey, cvalue);
            if (src_result != null) {
                if (src_result.containsKey(ckey)) {
                    // Values are compared with equals, so the Java type must match as well as the
                    // value: an Integer 5 and a Long 5 are reported as ctype 3.
                    if (!src_result.get(ckey).equals(cvalue)) {
                        Map<String, Object> rtn = new HashMap<>();
                        rtn.put("ckey", ckey);
                        rtn.put("cvalue", cvalue);
                        rtn.put("srcvalue", src_result.get(ckey));
                        rtn.put("msg", "数据trg和数据src不一致");
                        rtn.put("ctype", "3");
                        FutureJobLog.log("{}", rtn);
                        dataCompareList.add(rtn);
                    }
                } else {
                    Map<String, Object> rtn = new HashMap<>();
                    rtn.put("ckey", ckey);
                    rtn.put("cvalue", cvalue);
                    rtn.put("srcvalue", "null");
                    rtn.put("msg", "trg不在数据src中");
                    rtn.put("ctype", "2");
                    FutureJobLog.log("{}", rtn);
                    dataCompareList.add(rtn);
                }
            }
        }

    }


}
