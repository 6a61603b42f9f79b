/*
 * Writes each item to a configured database by trying an update first and inserting only when the
 * update changed nothing, with up to three attempts per item. write checks writer_db,
 * writer_sqlstr and that the data source is registered, selects that source in
 * DatabaseContextHolder, then calls doWrite on the container-managed bean so the whole batch runs
 * in a new transaction. doWrite builds named parameters for each item from the job config plus the
 * item. It passes each statement to execsql, whose update count decides whether the insert runs.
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
import org.springframework.util.StringUtils;

/**
 * DB数据写入器(先更新,更新不成功后执行insert)
 *
 */
@Component("dBDataWriterUptOrInsert")
public class DBDataWriterUptOrInsert
        implements DataWriter, DoDataWriter {
    @Autowired
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate;

    @Override
    public Map<String, Object> write(List<Map<String, Object>> items, JSONObject config, boolean ibBatch)
            throws Exception {
        String db = config.getString("writer_db");
        String sqlStr = config.getString("writer_sqlstr");
        if (db == null || db.equals("")) {
            FutureJobLog.log("没有设置写数据的数据源代码");
            throw new RuntimeException("没有设置写数据的数据源代码");
        }
        if (sqlStr == null || sqlStr.equals("")) {
            FutureJobLog.log("没有设置写数据的SQL语句");
            throw new RuntimeException("没有设置写数据的SQL语句");
        }
        if (!DatabaseContextHolder.contains(db)) {
            FutureJobLog.log("数据源{}不存在或未配置", db);
            throw new ServiceException("30001", "数据源{}不存在或未配置", db);
        }
        DatabaseContextHolder.setDatabaseType(db);

        // The bean is fetched from the Spring container instead of calling this.doWrite, because a
        // self-call would bypass the proxy that applies @Transactional(REQUIRES_NEW). ibBatch is
        // passed along, but doWrite does not read it.
        SpringBeanFactory.getBean("dBDataWriterUptOrInsert", DoDataWriter.class).doWrite(db, sqlStr, items, config, ibBatch);
        // Always returns null, so callers get no result per item.
        return null;
    }

    @Override
    @Transactional(propagation = Propagation.REQUIRES_NEW, value = "transactionManager")
    public void doWrite(String db, String sqlStr, List<Map<String, Object>> items, JSONObject config, boolean ibBatch) {
        // 写入数据表
        for (Map<String, Object> item : items) {
            // Each item gets a fresh clone, so one item's fields cannot leak into the next. The
            // item's keys are merged last and override config keys with the same name, including
            // writer_para.
            JSONObject writerConfig = (JSONObject) config.clone();
            writerConfig.remove("writer_db");
            writerConfig.remove("writer_sqlstr");
            writerConfig.putAll(item);
            Object ph_key = item.get("ph_key");
            // A missing or empty ph_key is replaced by a generated unique ID, so a ph_key
            // placeholder always has a value.
            if(ph_key == null || "".equals(String.valueOf(ph_key))) {
                writerConfig.put("ph_key", UniqueID.getUniqueID());
            }
            String updateSqlStr = writerConfig.getString("writer_para");
            // i is the attempt budget. Success sets it to -1 to leave the loop, and each failure
            // decrements it. The third failure brings it to 0, which rethrows and abandons the
            // remaining items.
            int i = 3;
            //3次重试
            do {
                try {
                    if (StringUtils.isEmpty(updateSqlStr)) {
                        FutureJobLog.log("没有配置updateSql,请在writer_para中配置SQL语句");
                        execsql(db, sqlStr, writerConfig);
                    } else {
                        // The update runs first. If it touched 0 rows, the writer_sqlstr insert
                        // runs with the same parameters. For example, an update matching 0 rows
                        // leads to an insert, while one matching 2 rows does not.
                        if (execsql(db, updateSqlStr, writerConfig) <= 0) {
                            execsql(db, sqlStr, writerConfig);
                        }
                    }
                    i = -1;
                } catch (Exception e) {
                    // 错误处理
                    if (--i <= 0) {
                        throw e;
                    }
                    // i here is the number of attempts left, so this log shows 2 and then 1.
                    FutureJobLog.log("开始重试第[{}]次,当前错误为:/r/n [{}]", i, e.getMessage());
                    // 如果抛出错误，随机等待0-100毫秒后再执行
                    double d = Math.random();
                    // Pauses a random 0 to 99 ms before the next attempt: a value in [0,1) times
                    // 100, truncated to int.
                    int w = (int) (d * 100);
                    try {
                        Thread.sleep(w);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                        // Restores the interrupt flag so callers can still see the interruption;
                        // the retry then continues without waiting.
                        Thread.currentThread().interrupt();
                    }
                }
            } while (i > 0);
        }
    }

    /**
     * Logs the raw SQL and parameters, then rewrites the SQL with SqlUtils.ReplaceSqlParam and
     * ReplaceSqlFunctionForDB. It runs the result with config's entries as named parameters and
     * returns the affected-row count.
     */
    private int execsql(String db, String sqlStr, JSONObject config) {
        FutureJobLog.log("开始执行:[{}],\r\n db:[{}],\r\n  sqlStr:\r\n [{}],\r\n  para:\r\n [{}]", "WriterData", db, sqlStr, config);
        sqlStr = SqlUtils.ReplaceSqlParam(sqlStr, config);
        sqlStr = SqlUtils.ReplaceSqlFunctionForDB(sqlStr);
        return namedParameterJdbcTemplate.update(sqlStr, config);
    }

}
