/*
 * Reads all rows in one call, runs each through the processor chain in processRow, gathers the
 * non-null outputs in one list and writes them with a single batch write. It then stores the job's
 * last business time. Unlike the onebyone executor, it has no paging, no async dispatch and no
 * step-specific parameters: init, read, process and write all get the full params. Row outcomes
 * are only counted and logged; the method returns SUCCESS whenever it does not throw.
 */
package com.calnotor.batchhandle;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.appconfig.DatabaseContextHolder;
import com.calnotor.batch.DataComplete;
import com.calnotor.batch.DataExecutor;
import com.calnotor.batch.DataInitor;
import com.calnotor.batch.DataProcessor;
import com.calnotor.batch.DataReader;
import com.calnotor.batch.DataWriter;
import com.calnotor.biz.model.ReturnBiz;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.job.utils.JobPara;
import com.calnotor.ocp.common.util.SpringBeanFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.springframework.transaction.annotation.Propagation;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.util.StringUtils;

/**
 * 逐条处理，批量插入
 */
@Component("processonewritebatch")
public class ProcessOneWriteBatchExecuter extends AbstractExecutor implements DataExecutor {

	@Autowired
	public JobPara jobpara;
	
	@Override
	public ReturnBiz<String> execute(JSONObject params) throws Exception {
		return execute(params,null);
	}

	/**
	 * Runs in a transaction. processRow is reached through the bean for each row, so its own
	 * REQUIRED annotation can join this transaction.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	@Override
	public ReturnBiz<String> execute(JSONObject params,DataProcessor custProcessor) throws Exception {
		long start_time;
		long end_time;
		String jobname = params.getString("jobname");
		
		// 获取数据
		DataReader read = getDataReader(params);
		
		List<DataProcessor> processlist = getDataProcessor(params);
		if (custProcessor!=null) {
			processlist.add(custProcessor);
		}
		
		DataWriter writer = getDataWriter(params);
		DataInitor initor = getDataIniter(params);
		DataComplete complete = getDataComplete(params);

		// An empty skiperr defaults to "Y", so failing rows are reported and skipped instead of
		// ending the job.
		String skiperr = params.getString("skiperr");
		if (StringUtils.isEmpty(skiperr)) {
			skiperr = "Y";
		}

		// 默认实现为init,子类如果有个性化init,需实现initor接口
		start_time = System.currentTimeMillis();
		FutureJobLog.log("\u5f00\u59cb\u6267\u884c:{},obj:{},\r\n para:{}", "\u5f00\u59cb\u6267\u884c\u521d\u59cb\u5316",initor.getClass().toString(), params);
		initor.init(params);
		end_time = System.currentTimeMillis();
		FutureJobLog.log("\u6267\u884c{}\u5b8c\u6bd5:\u8017\u65f6{}", "\u521d\u59cb\u5316", (end_time - start_time));

		// read必须赋值,默认实现为dbget,子类如果有个性化读取数据,需实现datareader接口
		start_time = System.currentTimeMillis();
		FutureJobLog.log("\u5f00\u59cb\u6267\u884c:{},obj:{},\r\n para:{}", "\u83b7\u53d6\u6570\u636e", read.getClass().toString(),params);
		List<Map<String, Object>> datas = read.read(params);
		end_time = System.currentTimeMillis();
		FutureJobLog.log("\u6267\u884c{}\u5b8c\u6bd5:\u8017\u65f6{},\u6761\u6570{}", "\u83b7\u53d6\u6570\u636e", (end_time - start_time), datas.size());

		String biztimecol=params.getString("biztimecol");
		String bizutctimecol=params.getString("bizutctimecol");
		Date biztime=null;
		long bizutctime=0;
		// 执行具体业务逻辑
		start_time = System.currentTimeMillis();
		FutureJobLog.log("\u5f00\u59cb\u6267\u884c:{},obj:{},\r\n para:{}", "\u8f6c\u6362\u5e76\u5199\u5165\u6570\u636e",writer.getClass().toString(), params);
		List<Map<String, Object>> writerdatas = new ArrayList<Map<String, Object>>();
		int succ_num = 0;
		int fail_num = 0;
		int skip_num = 0;
		// writerdatas is shared with every processRow call and collects the successful outputs in
		// row order; nothing is written during this loop.
		for (Map<String, Object> data : datas) {
			ProcessOneWriteBatchExecuter exec = SpringBeanFactory.getBean("processonewritebatch", ProcessOneWriteBatchExecuter.class);
			int rtn =exec.processRow(datas, data, params, writerdatas, processlist, writer, complete, skiperr);
			if(rtn==0) {
				skip_num++;
			}else if (rtn==1) {
				succ_num++;
				// biztime and bizutctime keep the values from the last successful row that has
				// them; the columns must hold a Date and a Long.
				if(biztimecol!=null && data.get(biztimecol)!=null) {
					biztime=(Date) data.get(biztimecol);
				}
				if(bizutctimecol!=null && data.get(bizutctimecol)!=null) {
					bizutctime=(Long) data.get(bizutctimecol);
				}
			}else if (rtn==-1) {
				fail_num++;
			}
		}
		end_time = System.currentTimeMillis();
		FutureJobLog.log("\u6267\u884c:{}\u5b8c\u6bd5,\u8017\u65f6{},\u603b\u6761\u6570{},\u6210\u529f\u6761\u6570{},\u5931\u8d25\u6761\u6570{},\u8df3\u8fc7\u6761\u6570{}", "\u8f6c\u6362\u6570\u636e",(end_time - start_time), datas.size(),succ_num, fail_num, skip_num);

		// 批量写入数据库动作
		batchIns(writerdatas, params, writer);
		
		// 更新作业最后执行时间
		DatabaseContextHolder.setDatabaseType("ompconfig");
		// Reached after batchIns, which runs even when no row succeeded; if no successful row
		// carried the columns, null and 0 are stored.
		jobpara.uptJobsLasttime(jobname, biztime, bizutctime);
		
		return ReturnBiz.SUCCESS;
	}

	/**
	 * Passes the full params as the write config, with ibBatch set to true, so every collected row
	 * goes to the writer in one call.
	 */
	private void batchIns(List<Map<String, Object>> writerdatas, JSONObject params, DataWriter writer) throws Exception{
		long start_time;
		long end_time;
		// 执行批量写入数据库动作
		start_time = System.currentTimeMillis();
		writer.write(writerdatas, params, true);
		end_time = System.currentTimeMillis();
		FutureJobLog.log("\u6267\u884c:{}\u5b8c\u6bd5,\u8017\u65f6{},\u6761\u6570{}", "\u5199\u5165\u6570\u636e",  (end_time - start_time),
				writerdatas.size());
			
	}

	/**
	 * Only collects rows: a non-null chain result is appended to writerdatas and returns 1, and
	 * complete.success is not called here. A processor exception returns -1, or propagates when
	 * skiperr is not "Y"; a null result returns 0.
	 */
	@Transactional(propagation = Propagation.REQUIRED)
	public int processRow(List<Map<String, Object>> allData, Map<String, Object> data, JSONObject params, List<Map<String, Object>> writerdatas,
			List<DataProcessor> processlist, DataWriter writer, DataComplete complete, String skiperr) throws Exception {
		Map<String, Object> o_data = data;
		for (DataProcessor dp : processlist) {
			try{
				// Processors are chained: each gets the previous one's output.
				o_data = dp.process(allData, o_data, params);
			}catch (Exception e){
				// Failures are reported with a one-element list that holds the original input row.
				complete.fail(Collections.singletonList(data), params, "row", "process:"+e.getMessage());
				FutureJobLog.log("process\u9519\u8bef:\r\n , \r\n para:{}, \r\n data:{}, \r\n error:{}", params,data,e.getMessage());
				if(!skiperr.equalsIgnoreCase("Y")){
					throw e;
				}
				return -1;
			}
		}
		// 执行write
		// 不写数据
		if (o_data != null) {
			try{
				writerdatas.add(o_data);
				return 1;
			}catch (Exception e){
				complete.fail(writerdatas, params, "row", "write:"+e.getMessage());
				FutureJobLog.log("writer\u9519\u8bef:\r\n , \r\n para:{}, \r\n data:{}, \r\n error:{}", params,o_data,e.getMessage());
				if(!skiperr.equalsIgnoreCase("Y")){
					throw e;
				}
				return -1;
			}
		} else {
			// A null chain result is reported as "skip" and left out of the batch.
			complete.fail(Collections.singletonList(data), params, "row", "skip");
			FutureJobLog.log("process\u8fd4\u56de\u7ed3\u679c\u4e3a\u7a7a,\u8df3\u8fc7\u6b64\u6761\u8bb0\u5f55:\r\n , \r\n para:{}, \r\n data:{}",params,data);
			return 0;
		}
	}
}
