/*
 * Reads a job's row from the jobconfig table of the configdb data source and builds the parameter
 * object the batch steps run with. initGlobPara fills date defaults, loads the row and merges its
 * config_para JSON. It then fills each missing key from a calnotor.job.* environment property or
 * the row value, and stamps a fresh jobKey. getStepPara and getStepParaStr narrow that object for
 * one step, and uptJobsLasttime writes execution times back to the same row.
 */
package com.calnotor.job.utils;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.appconfig.DatabaseContextHolder;
import com.calnotor.ocp.common.exception.ServiceException;
import com.calnotor.ocp.common.util.DateUtils;
import com.calnotor.ocp.common.util.UniqueID;

import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;

import org.apache.commons.lang3.time.DateFormatUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.core.namedparam.NamedParameterJdbcTemplate;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 获取配置的工具类
 * 参数优先级: 输入参数 > 环境变量 > 数据库配置
 */
@Component("jobpara")
public class JobPara {
    /**
     * Prepended to a parameter name to form its environment property name; for example, key
     * batchsize is looked up as calnotor.job.batchsize.
     */
    public String PREFIX="calnotor.job.";
    public static final String DEFALT_DATE_PATTERN = "yyyy-MM-dd";
    public static final String DEFALT_MONTH_PATTERN = "yyyyMM";
    public static final String DEFALT_DATETIME_PATTERN = "yyyy-MM-dd'T'HH:mm:ss";
    /**
     * Key of the data source that holds jobconfig. The property value wins if set; otherwise
     * ompconfig is used.
     */
    @Value("${calnotor.omp.jobs.configdb:ompconfig}")
    public String configdb="ompconfig";
    @Autowired
    private Environment env;

    public Environment getEnv() {
        return env;
    }

    public void setEnv(Environment env) {
        this.env = env;
    }

    @Autowired
    public NamedParameterJdbcTemplate namedParameterJdbcTemplate;
    //获取Job的数据
    public Map<String,Object> getConfigFromDB(String jobName){
        // Fails fast, after logging, when the configured source is not registered, instead of
        // querying whichever source is current.
        if(!DatabaseContextHolder.contains(configdb)){
            FutureJobLog.log("数据源{}不存在或未配置",configdb);
            throw new RuntimeException("数据源"+configdb +"不存在或未配置");
        }
        // Nothing here resets this selection after the query.
        DatabaseContextHolder.setDatabaseType(configdb);
        Map<String,Object> rtn =null;
        String sql = "select * from jobconfig where jobname= :jobname";
        Map<String,Object> paramMap=new HashMap<>();
        paramMap.put("jobname",jobName);
        // Column names are lower-cased by the row mapper, so callers must look values up with
        // lower-case keys such as config_para.
        List<Map<String,Object>> pararow = namedParameterJdbcTemplate.query(sql,paramMap, new ColumnMapCaseRowMapper());
        // Only the first matching row is used. No row gives null, which initGlobPara turns into a
        // ServiceException.
        if(pararow!=null && pararow.size()>0){
            rtn = pararow.get(0);
        }
        return rtn;
    }

    /**
     * 从数据库获取参数
     */
    public String getFromDb(String jobName,String paraCode) throws Exception{
        // Reads the whole row on every call. paraCode must be the lower-case column name, and a
        // missing row and a null column both give null.
        Map<String,Object> config = getConfigFromDB(jobName);
        String rtn = null;
        if(config!=null && config.get(paraCode)!=null){
            rtn =  config.get(paraCode).toString();
        }
        return rtn;
    }

    //更新数据库的信息 记录最后一次执行的时间以及最后一次处理的业务时间，业务UTC时间
    @Transactional(propagation = Propagation.REQUIRES_NEW)
    public void uptJobsLasttime(String jobname,Date biztime,long bizutctime){
        // With REQUIRES_NEW, the update is committed apart from any surrounding transaction.
        // Unlike getConfigFromDB, this method does not check that configdb is registered.
        DatabaseContextHolder.setDatabaseType(configdb);
        // lastexectime is the time of this call, while lastbiztime and lastbizutctime come from
        // the caller. A jobname with no row updates nothing and raises no error.
        String sql = "update jobconfig set lastexectime = :lastexectime,lastbiztime=:biztime,lastbizutctime=:bizutctime where jobname =:jobname";
        JSONObject para = new JSONObject();
        para.put("jobname",jobname);
        para.put("lastexectime",new Date());
        para.put("biztime",biztime);
        para.put("bizutctime",bizutctime);
        namedParameterJdbcTemplate.update(sql,para);
    }

    /**
     * 获取job各项参数
     */
    public JSONObject initGlobPara(JSONObject para) throws ParseException {
        // Each date default is filled only when the caller has not supplied it, so a caller can
        // pin the business day.
        if(!para.containsKey(DATECOLS.CURDAY)){
            String curdate = DateFormatUtils.format(new Date(),DEFALT_DATE_PATTERN);
            para.put(DATECOLS.CURDAY,curdate);
        }
        if(!para.containsKey(DATECOLS.NEXTDAY)){
            // nextday is curday plus one day, formatted as yyyy-MM-dd, whether curday was supplied
            // or defaulted. A supplied curday in another format fails here with a ParseException.
            Date curday = DateUtils.parseDate(para.getString(DATECOLS.CURDAY),new String[]{DEFALT_DATE_PATTERN});
            String nextday = DateFormatUtils.format(DateUtils.addDays(curday,1),DEFALT_DATE_PATTERN);
            para.put(DATECOLS.NEXTDAY,nextday);
        }
        if(!para.containsKey(DATECOLS.CURDATETIME)){
            String curdatetime = DateFormatUtils.format(new Date(),DEFALT_DATETIME_PATTERN);
            para.put(DATECOLS.CURDATETIME,curdatetime);
        }
        if(!para.containsKey(DATECOLS.CURMONTH)){
            // The yyyyMM month also comes from curday rather than the clock. It is stored under
            // execmonth, which is the value of DATECOLS.CURMONTH.
            Date curday = DateUtils.parseDate(para.getString(DATECOLS.CURDAY),new String[]{DEFALT_DATE_PATTERN});
            String curdate = DateFormatUtils.format(curday,DEFALT_MONTH_PATTERN);
            para.put(DATECOLS.CURMONTH,curdate);
        }
        // Writes a second copy of the month under the literal key curmonth, unless the caller
        // already set one.
        if(!para.containsKey("curmonth")){
            para.put("curmonth",para.get(DATECOLS.CURMONTH));
        }
        // para must contain jobname, because the following steps use it to find the configuration
        // row.
        String jobname = para.get("jobname").toString();
        Map<String,Object> config = getConfigFromDB(jobname);
        if(config==null){
            FutureJobLog.log("没有找到JOB[{}]的配置",jobname);
            throw new ServiceException("1000","没有找到JOB[{0}]的配置",new Object[]{jobname});
        }
        //数据库获取的配置
        JSONObject json_config = (JSONObject) JSONObject.toJSON(config);
        //处理全局参数config_para
        String config_para = json_config.getString("config_para");
        // config_para holds a JSON object whose entries are lifted to top level, overwriting
        // columns of the same name. Empty text or an empty object adds nothing.
        if(!StringUtils.isEmpty(config_para)){
            JSONObject config_para_json = JSONObject.parseObject(config_para);
            if (config_para_json != null && config_para_json.size()>0){
                json_config.putAll(config_para_json);
            }
        }
        //合并环境变量及数据库配置
        if(json_config!=null){
            // Values already in para win over both the environment and the row, so the order input
            // > environment > database holds for every key the row carries.
            para = getLastParaValue(para,json_config);
        }
        //生成Key,用于表示当次batchjob生成的唯一key
        para.put("jobKey",UniqueID.getUniqueID());

        // para is modified in place and returned. jobKey is replaced on every call, so each run
        // gets a new one.
        return para;
    }
    //根据优先顺序获取参数
    public JSONObject getLastParaValue(JSONObject inputPara,Map<String,Object> dbPara){
        // Only keys present in dbPara are filled, so a calnotor.job.* property for a key absent
        // from the row is never read. Example: with row batchsize=100, property
        // calnotor.job.batchsize=500 and no batchsize in the input, the result is 500; with input
        // batchsize=50 it stays 50.
        for (String key:dbPara.keySet()) {
            if(!inputPara.containsKey(key)){
                String envkey = PREFIX +key;
                String envvalue = env.getProperty(envkey);
                // An empty property counts as unset and falls back to the row value, which may
                // itself be null.
                if(envvalue!=null && !StringUtils.isEmpty(envvalue)){
                    inputPara.put(key,envvalue);
                }else{
                    inputPara.put(key,dbPara.get(key));
                }
            }
        }
        return  inputPara;
    }
    /**
     * Resolves one value for a step. A top-level key wins, then the key inside the step's
     * <step>_para JSON, then defaultVal. Example: for step read and key pagesize, with read_para
     * {"pagesize":"500"} and no top-level pagesize, the result is "500".
     */
    public String getStepParaStr(JSONObject para, String step, String key, String defaultVal){
        String step_para = para.getString(step + "_para");
        if(para.containsKey(key)){
            return para.getString(key);
        }
        if(step_para!=null){
            // step_para must be JSON object text, and it is parsed again on every call.
            JSONObject step_json = JSONObject.parseObject(step_para);
            if(step_json.containsKey(key)){
                return step_json.getString(key);
            }
        }
        return defaultVal;
    }
    /**
     * Builds a copy of para for one step. #name placeholders in that step's <step>_para text are
     * replaced by values from para, and keys prefixed for the other steps are dropped. Edits are
     * made on rtn while para is iterated.
     */
    public JSONObject getStepPara(JSONObject para, String step){
        JSONObject rtn = (JSONObject) para.clone();
        Iterator<Map.Entry<String, Object>> it = para.entrySet().iterator();
        while (it.hasNext()){
            Map.Entry<String, Object> entry = it.next();
            String key = entry.getKey();
            //替换参数
            if(key.equalsIgnoreCase(step+"_para")){
                String step_para = rtn.getString(step + "_para");
                if(step_para!=null){
                    Iterator<Map.Entry<String, Object>> it_replace = para.entrySet().iterator();
                    while (it_replace.hasNext()) {
                        Map.Entry<String, Object> entry_replace = it_replace.next();
                        String replace_key = entry_replace.getKey();
                        String replace_value = para.getString(replace_key);
                        if (replace_value != null) {
                            // Every para entry is tried, with the key used as a regex pattern.
                            // quoteReplacement keeps dollar signs and backslashes in values
                            // literal. Example: bizcode=A1 turns #bizcode in the text into A1.
                            step_para = step_para.replaceAll("#" + replace_key, Matcher.quoteReplacement(replace_value));
                        }
                    }
                    rtn.put(step + "_para",step_para);
                }else {
                    // Missing text is only logged; the step still receives its filtered copy.
                    FutureJobLog.log("没有参数{}的定义",step + "_para");
                }

            }
            // Prefix checks are case-sensitive, while the step name matches in any case. A step
            // outside these five removes nothing, and the write step keeps writer_ keys.
            if("init".equalsIgnoreCase(step)){
                if( key.startsWith("read_") || key.startsWith("writer_") ||
                        key.startsWith("complete_") || key.startsWith("process_")){
                    rtn.remove(key);
                }
            }else if ("read".equalsIgnoreCase(step)){
                if( key.startsWith("init_") || key.startsWith("writer_") ||
                        key.startsWith("complete_") || key.startsWith("process_")){
                    rtn.remove(key);
                }
            } else if ("process".equalsIgnoreCase(step)){
                if( key.startsWith("read_") || key.startsWith("init_") || key.startsWith("writer_") ||
                        key.startsWith("complete_") ){
                    rtn.remove(key);
                }
            } else if ("write".equalsIgnoreCase(step)){
                if( key.startsWith("init_") || key.startsWith("read_") ||
                        key.startsWith("complete_") || key.startsWith("process_")){
                    rtn.remove(key);
                }
            } else if ("complete".equalsIgnoreCase(step)){
                if( key.startsWith("init_") || key.startsWith("read_") ||
                        key.startsWith("writer_") || key.startsWith("process_")){
                    rtn.remove(key);
                }
            }
        }
        return rtn;
    }
    /**
     * Keys that initGlobPara fills. CURMONTH maps to execmonth, and the literal key curmonth is
     * written as a second copy.
     */
    public interface DATECOLS{
        public static final String CURDAY = "curday";
        public static final String NEXTDAY = "nextday";
        public static final String CURDATETIME = "curdatetime";
        public static final String CURMONTH = "execmonth";
    }
    /**
     * Step names that getStepPara recognises. Each step's own keys start with its name plus an
     * underscore, except write, whose keys use writer_.
     */
    public interface STEP_TYPE{
        public static final String INIT = "init";
        public static final String READ = "read";
        public static final String PROCESSOR = "process";
        public static final String WRITE = "write";
        public static final String COMPLETE = "complete";
    }
}
