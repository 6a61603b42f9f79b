/*
 * Row mapper that lower-cases column keys like ColumnMapCaseRowMapper. It also re-decodes every
 * String value by reading its ISO8859_1 bytes as GBK.
 */
package com.calnotor.job.utils;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Map;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.RowMapper;
import org.springframework.jdbc.support.JdbcUtils;

public class ColumnMapCaseRowMapperForOracleISO8859 extends ColumnMapRowMapper implements RowMapper<Map<String, Object>>{
    @Override
    protected String getColumnKey(String columnName) {
        return columnName.toLowerCase();
    }
    @Override
    protected Object getColumnValue(ResultSet rs, int index) throws SQLException {
        Object rtn = JdbcUtils.getResultSetValue(rs, index);
        if (rtn instanceof String){
            try {
                // Does the reverse of SqlUtils.ReplaceParamFromUtf8ToISO8859. On an encoding error
                // the original string is kept, and non-strings, including null, pass through
                // unchanged.
                return new String(rtn.toString().getBytes("ISO8859_1"),"GBK");
            } catch (Exception e) {
                return rtn;
            }
        }else {
            return rtn;
        }
    }
}
