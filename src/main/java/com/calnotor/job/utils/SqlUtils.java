/*
 * Adapts SQL text to the type of the current data source, read from
 * calnotor.dataSource.<key>.dbtype. It appends limits and paging for mysql, wraps queries in
 * rownum subqueries for oracle, and leaves other types unchanged. It also replaces #name
 * placeholders with parameter values, or with function text loaded once from
 * sqlfunc_mysql.properties and sqlfunc_oracle.properties into dbFunConfig. It converts strings
 * between GBK and ISO8859_1.
 */
package com.calnotor.job.utils;

import com.calnotor.appconfig.DatabaseContextHolder;
import com.calnotor.ocp.common.util.EnvironmentParaUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;

import org.springframework.beans.BeansException;
import org.springframework.core.io.support.PropertiesLoaderUtils;
import org.springframework.util.StringUtils;

/**
 * SQL 工具类
 */
public class SqlUtils {
    //获取当前的数据源类型
    public static String getDbtype(){
        // The type follows whichever key DatabaseContextHolder currently holds, so call this after
        // selecting the source.
        return getDbtype(DatabaseContextHolder.getDatabaseType());
    }
    //获取本数据源类型
    public static String getDbtype(String dbkey){
        String parakey = "calnotor.dataSource." + dbkey + ".dbtype";
        // mysql is passed as the default for a key with no configured type.
        return EnvironmentParaUtils.getEnvPra(parakey,"mysql");
    }
    //sql 添加limit只获取前limit条数据
    public static String getLimitSql(String sql,int limit) {
        String dbtype = getDbtype();
        if(StringUtils.isEmpty(dbtype)) {
            return sql;
        }
        // Prefix matching lets variants such as oracle-ISO8859 take the oracle form.
        if(dbtype.startsWith("mysql")) {
            return sql +" limit "+ limit;
        }else if(dbtype.startsWith("oracle")){
            //包一层子查询,保证sql中的order by先于rownum生效
            return "select * from ( "+sql+" ) where rownum <="+ limit ;
        }else {
            return sql;
        }
    }
    //生成分页sql
    public static String getPageSql(String sql,int pageNo,int pageSize) {
        String dbtype = getDbtype();
        if(StringUtils.isEmpty(dbtype)) {
            return sql;
        }

        // Example: pageNo 3 and pageSize 10 give start 20 and end 30. Mysql gets limit 20,10 and
        // oracle keeps row_id 21 to 30; pageNo counts from 1.
        long startRowNO = (pageSize * (pageNo-1));
        long endRowNo =  (pageSize * pageNo);
        if(dbtype.startsWith("mysql")) {
            StringBuilder sqlBuilder = new StringBuilder(sql.length() + 14);
            sqlBuilder.append(sql);
            sqlBuilder.append(" limit "+ startRowNO +","+pageSize);
            return sqlBuilder.toString() ;
        }else if(dbtype.startsWith("oracle")){
            StringBuilder sqlBuilder = new StringBuilder(sql.length() + 120);
            sqlBuilder.append("select * from ( select tmp_page.*, rownum row_id from ( ");
            sqlBuilder.append(sql);
            sqlBuilder.append(" ) tmp_page where rownum <= "+ endRowNo + " ) where row_id > " + startRowNO);

            return sqlBuilder.toString();
        }else {
            return sql;
        }
    }

    /**
     * Each #key becomes the value's text, taken literally, while null values leave the placeholder
     * in place. Example: org=A1 turns where org='#org' into where org='A1'.
     */
    public static String ReplaceSqlParam(String sqlStr,Map<String, Object> param) {
        for(String key : param.keySet()) {
            String replaceKey = "#" + key;
            if(param.get(key)==null) {
                continue;
            }
            sqlStr = sqlStr.replaceAll(replaceKey, Matcher.quoteReplacement(param.get(key).toString()));
        }
        return sqlStr;
    }

    /**
     * Set once both files are loaded. dbFunConfig maps mysql or oracle to a map from #name
     * placeholder to SQL text.
     */
    static boolean ibInit = false;
    public static Map<String, Map<String,String>> dbFunConfig = new HashMap<>();

    //函数配置在sqlfunc_mysql.properties/sqlfunc_oracle.properties中，sql里以 #xx 引用，如#substr
    public static String ReplaceSqlFunctionForDB(String sql){
        return ReplaceSqlFunctionForDB(sql,getDbtype());
    }

    //函数配置在sqlfunc_mysql.properties/sqlfunc_oracle.properties中，sql里以 #xx 引用，如#substr
    public static String ReplaceSqlFunctionForDB(String sql, String dbtype) {
        // Loads the function files lazily on first use.
        if(!ibInit)
            init();

        // 如oracle-ISO8859等oracle类型使用oracle的函数配置
        Map<String, String> dbfun = dbFunConfig.get(dbtype != null && dbtype.startsWith("oracle") ? "oracle" : dbtype);
        // A null or unrecognised type finds no map, and the SQL is returned untouched.
        if(dbfun==null) {
            return sql;
        }

        for(String key : dbfun.keySet()) {
            if(dbfun.get(key)==null) {
                continue;
            }
            String value = dbfun.get(key).toString();
            // Here the key is used as a regex pattern and the value as an unquoted regex
            // replacement, unlike in ReplaceSqlParam.
            sql = sql.replaceAll(key, value);
        }

        return sql;
    }

    //当数据库为ISO8859时，将中文参数按GBK字节转为ISO8859字符串
    public static void ReplaceParamFromUtf8ToISO8859(Map<String, Object> param) {
        for(String key : param.keySet()) {
            Object value = param.get(key);
            if(value instanceof String) {
                String newValue = value.toString();
                try {
                    // Does the reverse of the Oracle ISO8859 row mapper. On an encoding failure
                    // the original text is put back, and non-strings stay as they are.
                    newValue = new String(newValue.getBytes("GBK"),"ISO8859_1");
                } catch (Exception e) {
                }
                param.put(key, newValue);
            }
        }
    }

    private static void processProperties(Properties props ,String dbkey) throws BeansException {
        HashMap<String, String> propertiesMap = new HashMap<>();
        for (Object key : props.keySet()) {

            String keyStr = key.toString();
            String keyStrs = "#"+keyStr;
            try {

                // Properties are read as ISO-8859-1, so the raw bytes are re-read as UTF-8, which
                // lets the files hold UTF-8 text.
                String value = new String(props.getProperty(key.toString()).getBytes("ISO-8859-1"),"utf-8");
                propertiesMap.put(keyStrs , value);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        dbFunConfig.put(dbkey, propertiesMap);
    }
    private static synchronized void init() {

        // The flag is checked again inside the lock so that concurrent first calls load only once.
        // After an IOException the flag stays false, and the next call tries again.
        if(!ibInit) {
            try {
                Properties mysqlproperties = PropertiesLoaderUtils.loadAllProperties("sqlfunc_mysql.properties");
                processProperties(mysqlproperties,"mysql");

                Properties oracleproperties = PropertiesLoaderUtils.loadAllProperties("sqlfunc_oracle.properties");
                processProperties(oracleproperties,"oracle");

                ibInit = true;
            } catch (IOException e) {
                ibInit = false;
            }
        }
    }
}
