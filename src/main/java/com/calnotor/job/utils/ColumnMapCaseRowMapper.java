/*
 * Spring row mapper that builds column-to-value maps keyed by lower-cased column names, whatever
 * case the database reports.
 */
package com.calnotor.job.utils;

import java.util.Map;

import org.springframework.jdbc.core.ColumnMapRowMapper;
import org.springframework.jdbc.core.RowMapper;

public class ColumnMapCaseRowMapper extends ColumnMapRowMapper implements RowMapper<Map<String, Object>>{
    @Override
    protected String getColumnKey(String columnName) {
        return columnName.toLowerCase();
    }

}
