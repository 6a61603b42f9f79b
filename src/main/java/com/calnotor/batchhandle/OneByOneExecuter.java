/*
 * Reads rows for a job, runs each one through a chain of processors and writes it as a single row,
 * either in the calling thread or on the "dayinittaskExecutor" async pool. execute builds the
 * reader, processors, writer, initor and completer from params, then runs init, then read, then
 * processPageData for each page. processPageData hands every row to processRow through the
 * "onebyone" bean, and processRow updates per-jobKey success and fail counters. execute reads
 * those counters after waiting on the pool, and the job's last business time is stored with the
 * datasource switched to "ompconfig".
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
import com.calnotor.job.utils.TaskExecutorUtils;
import com.calnotor.ocp.common.util.SpringBeanFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Component;
import org.springframework.util.StringUtils;

/**
 * 逐条取数据,处理逐条或全部写入
 */
@Component("onebyone")
public class OneByOneExecuter extends AbstractExecutor implements DataExecutor,ProcessRow {

	/**
	 * Supplies the per-step parameter objects (init, read, process, write) and stores the job's
	 * last business time.
	 */
	@Autowired
	public JobPara jobpara;
	
	/**
	 * Counters are kept per jobKey. initJobInfo must run for a key before the upt/get helpers use
	 * it, or get() returns null and they throw. Async rows increment these atomically from pool
	 * threads.
	 */
	private Map<String,AtomicInteger> succ_count=new ConcurrentHashMap<>();
	private Map<String,AtomicInteger> fail_count=new ConcurrentHashMap<>();
	
	/**
	 * Replaces both counters for the key with new zeros, so a repeated run under the same jobKey
	 * counts again from zero.
	 */
	private void initJobInfo(String jobkey){
		succ_count.put(jobkey, new AtomicInteger());
		fail_count.put(jobkey, new AtomicInteger());
	}
	
	private int uptSucc(String jobkey){
		return succ_count.get(jobkey).getAndIncrement();
	}
	
	private int uptFail(String jobkey){
		return fail_count.get(jobkey).getAndIncrement();
	}
	
	private int getSucc(String jobkey){
		return succ_count.get(jobkey).get();
	}
	
	private int getFail(String jobkey){
		return fail_count.get(jobkey).get();
	}
	
	/**
	 * Processes one page of rows. Empty flags default this way: skiperr to "Y", uptstatusbyrow to
	 * "N" and asyncexec to "Y". The succ, fail and skip numbers here cover only this page and are
	 * only logged; the job result comes from the per-jobKey counters.
	 */
	public void processPageData(String jobname, List<Map<String, Object>> datas, JSONObject params,
			DataWriter writer, List<DataProcessor> processlist, DataComplete complete) throws Exception{
		long start_time;
		long end_time;
		
		String skiperr = params.getString("skiperr");
		String uptstatusbyrow=params.getString("uptstatusbyrow");
		if (StringUtils.isEmpty(uptstatusbyrow)) {
			uptstatusbyrow = "N";
		}
		if (StringUtils.isEmpty(skiperr)) {
			skiperr = "Y";
		}
		
		start_time = System.currentTimeMillis();
		FutureJobLog.log("\u5f00\u59cb\u6267\u884c:{},obj:{},\r\n para:{}", "\u8f6c\u6362\u5e76\u5199\u5165\u6570\u636e", writer.getClass().toString(), params);
		List<Map<String, Object>> writerdatas = new ArrayList<Map<String,Object>>();
		// 看看是否定义了biztimecol和bizutctimecol,如果没有更新数据时间,找到下一个未执行的时间点会有困难
		// 在单线程模式下,只要处理完当前查询的页码数据,回写最后更新时间即可
		// 1.如果是逐条回写最后的处理时间
		// 2.多线程模式下,暂时认为整页数据已经转换完毕再回写最后更新时间
		int succ_num = 0;
		int fail_num = 0;
		int skip_num = 0;
		String biztimecol = params.getString("biztimecol");
		String bizutctimecol = params.getString("bizutctimecol");
		String asyncexec = params.getString("asyncexec");
		if (asyncexec == null || asyncexec.isEmpty()) {
			asyncexec = "Y"; // 默认异步执行
		}
		Date biztime = null;
		long bizutctime = 0;
		// Fetched as a Spring bean rather than called on this, so calls go through the proxy that
		// applies @Async.
		ProcessRow exec = SpringBeanFactory.getBean("onebyone", ProcessRow.class);
		for (Map<String, Object> data : datas) {
			// In async mode rtn is never reassigned, so each dispatched row is counted as a
			// success here and its time columns feed biztime, whatever happens to the row
			// afterwards.
			int rtn = 1; // 0为跳过 1为成功 -1为失败
			// 执行各类DATAPROCESSOR
			if (asyncexec.equalsIgnoreCase("Y")) {
				// 为了避免异步执行时 下一个数据替换了上一个数据
				Map<String, Object> p = copyMap(data);
				// The row is passed as a shallow copy: the map is new, but its values are shared
				// with the original row.
				exec.AsyncProcessRow(datas, p, params, writerdatas, processlist, writer, complete, skiperr);
			} else {
				rtn = exec.processRow(datas, data, params, writerdatas, processlist, writer, complete, skiperr);
			}
			if (rtn == 0) {
				skip_num++;
			} else if (rtn == 1) {
				//更新最后执行时间
				if (biztimecol != null && data.get(biztimecol) != null) {
					// biztime and bizutctime keep the value from the last successful row that has
					// the column; a row without it leaves the previous value. The column must hold
					// a Date or a Long, or the cast throws ClassCastException.
					biztime = (Date) data.get(biztimecol);
				}
				if (bizutctimecol != null && data.get(bizutctimecol) != null) {
					bizutctime = (Long) data.get(bizutctimecol);
				}
				succ_num++;
				if (uptstatusbyrow.equalsIgnoreCase("Y")) {
					// The current datasource type is saved and restored around the update, so the
					// next row is processed on the datasource it had before.
					String datatype=DatabaseContextHolder.getDatabaseType();
					DatabaseContextHolder.setDatabaseType("ompconfig");
					jobpara.uptJobsLasttime(jobname, biztime, bizutctime);
					DatabaseContextHolder.setDatabaseType(datatype);
				}
			} else if (rtn == -1) {
				fail_num++;
			}
		}
		// After the loop the last time is written once more; if no successful row carried the
		// columns, null and 0 are passed.
		DatabaseContextHolder.setDatabaseType("ompconfig");
		jobpara.uptJobsLasttime(jobname, biztime, bizutctime);
		
		end_time = System.currentTimeMillis();
		FutureJobLog.log("\u6267\u884c:{}-{}\u5b8c\u6bd5,\u8017\u65f6{},\u603b\u6761\u6570{},\u6210\u529f\u6761\u6570{},\u5931\u8d25\u6761\u6570{},\u8df3\u8fc7\u6761\u6570{}", jobname, "\u8f6c\u6362\u5e76\u5199\u5165\u6570\u636e", (end_time - start_time),
				datas.size(), succ_num, fail_num, skip_num);
	}

	/**
	 * Copies the entries one level deep into a new HashMap; the values themselves are not cloned.
	 */
	private Map<String,Object> copyMap(Map<String,Object> data) {
		Map<String, Object> rtn=new HashMap<>();
		for(String key:data.keySet()) {
			rtn.put(key, data.get(key));
		}
		return rtn;
	}
	
	@Override
	public ReturnBiz<String> execute(JSONObject params,DataProcessor custProcessor) throws Exception {
		
		long start_time;
		long end_time;
		String jobname = params.getString("jobname");
		String jobKey=params.getString("jobKey");
		// rtn_err must be a String in params, or its cast throws; waite_minute is a number or its text.
		// Defaults are "N" and 20.
		String rtn_err=(String) params.getOrDefault("rtn_err", "N");
		// Example: waite_minute 30 or "30" gives 30, a missing value gives 20, and text that is
		// not an integer throws NumberFormatException.
		int waite_minute = Integer.parseInt(String.valueOf(params.getOrDefault("waite_minute", 20)));
		String asyncexec = params.getString("asyncexec");
		if (asyncexec == null || asyncexec.isEmpty()) {
			asyncexec = "Y"; // 默认异步执行
		}
		// 获取数据
		DataReader read = getDataReader(params);
		
		List<DataProcessor> processlist = getDataProcessor(params);
		if (custProcessor!=null) {
			processlist.add(custProcessor);
		}
		DataWriter writer = getDataWriter(params);
		DataInitor initor = getDataIniter(params);
		DataComplete complete = getDataComplete(params);

		// 默认实现为init,子类如果有个性化init,需实现initor接口
		start_time = System.currentTimeMillis();
		// init runs before the reader is checked, so it still runs when no reader is configured
		// and the job then fails.
		JSONObject initpara=jobpara.getStepPara(params, "init");
		FutureJobLog.log("\u5f00\u59cb\u6267\u884c:[{}]-{},obj:{},\r\n para:{}",jobname,"\u5f00\u59cb\u6267\u884c\u521d\u59cb\u5316",initor.getClass().toString(),initpara);
		initor.init(initpara);
		end_time = System.currentTimeMillis();
		FutureJobLog.log("\u6267\u884c[{}]-{}\u5b8c\u6bd5:\u8017\u65f6{}",jobname, "\u521d\u59cb\u5316", (end_time - start_time));

		// read必须赋值,默认实现为dbget,子类如果有个性化读取数据,需实现datareader接口
		if (read == null) {
			FutureJobLog.log("\u6b64\u6d41\u7a0b\u5fc5\u987b\u5b9a\u4e49read\u7ec4\u4ef6");
			return ReturnBiz.FAIL;
		}
		
		start_time = System.currentTimeMillis();
		JSONObject readpara=jobpara.getStepPara(params, "read");
		FutureJobLog.log("\u5f00\u59cb\u6267\u884c:[{}]-{},obj:{},\r\n para:{}",jobname,"\u83b7\u53d6\u6570\u636e",read.getClass().toString(),params);
		List<Map<String, Object>> datas = read.read(readpara);
		end_time = System.currentTimeMillis();
		FutureJobLog.log("\u6267\u884c[{}]-{}\u5b8c\u6bd5:\u8017\u65f6{},\u6761\u6570{}",jobname, "\u83b7\u53d6\u6570\u636e", (end_time - start_time), datas.size());

		// Returning here skips initJobInfo, so counters from an earlier run of this jobKey are left
		// untouched.
		if (datas.size() <= 0) {
			return new ReturnBiz<String>("\u672a\u67e5\u8be2\u5230\u6570\u636e!");
		}

		// The counters are reset once, before the first page, so they add up across every page of
		// this run.
		initJobInfo(jobKey);
		// Paging applies only when page_read is "Y" in any case and page_no is present. Example:
		// page_no 1, with rows on pages 1 and 2 and none on page 3, reads all three pages,
		// processes pages 1 and 2, and leaves readpara holding page_no 3.
		if (readpara.containsKey("page_read") && "Y".equalsIgnoreCase(readpara.getString("page_read"))
				&& readpara.containsKey("page_no")) {
			boolean ibReadOver = false;
			int pageno = readpara.getIntValue("page_no");
			do {
				// 执行具体业务逻辑
				processPageData(jobname, datas, params, writer, processlist, complete);
				//读取下一页数据继续
				pageno++;
				readpara.put("page_no", pageno);
				start_time = System.currentTimeMillis();
				datas = read.read(readpara);
				end_time = System.currentTimeMillis();
				FutureJobLog.log("[{}]-\u5206\u9875\u8bfb\u53d6\u7b2c{}\u9875:\u8017\u65f6{},\u6761\u6570{}", jobname, pageno, (end_time - start_time), datas == null ? 0 : datas.size());

				if (datas == null || datas.size() <= 0) {
					ibReadOver = true;
				}
			} while (!ibReadOver);
		} else {
			// 执行具体业务逻辑
			processPageData(jobname, datas, params, writer, processlist, complete);
		}
		
		//在异步的情况下将等待数据转换并写入完毕才会继续后续操作
		if (asyncexec.equalsIgnoreCase("Y")) {
			// The counters are read only after this call, so async rows that have completed by
			// then are included.
			TaskExecutorUtils.checkTaskIsOver("dayinittaskExecutor", waite_minute);
		}
		
		int succ_num = getSucc(jobKey);
		int fail_num = getFail(jobKey);
		FutureJobLog.log("[{}]-\u6b64\u65f6\u6210\u529f\u6761\u6570[{}],\u5931\u8d25\u6761\u6570[{}]", jobname,succ_num,fail_num);
		// Rows whose processor chain returned null also count as failures. Example: 8 successes
		// and 2 failures with rtn_err "N" give code 200 and a message with both counts; with "Y"
		// the code is 500.
		if(fail_num==0) {
			return ReturnBiz.SUCCESS;
		}
		
		String msg="["+jobname+"]-\u6b64\u65f6\u6210\u529f\u6761\u6570["+succ_num+"],\u5931\u8d25\u6761\u6570["+fail_num+"]";
		
		int rtn_code=200;
		
		if(rtn_err.equalsIgnoreCase("Y")) {
			rtn_code=500;
		}
		
		return new ReturnBiz<String>(rtn_code, msg);
	}

	@Override
	public ReturnBiz<String> execute(JSONObject params) throws Exception {
		return execute(params,null);
	}

	/**
	 * When reached through the Spring proxy, the row runs on the "dayinittaskExecutor" pool and
	 * the caller returns at once. processRow's return value is dropped, and an exception raised
	 * when skiperr is not "Y" stays in the pool thread instead of reaching processPageData.
	 */
	@Override
	@Async(value = "dayinittaskExecutor")
	public void AsyncProcessRow(List<Map<String, Object>> allData, Map<String, Object> data, JSONObject params,
			List<Map<String, Object>> writerdatas, List<DataProcessor> processlist, DataWriter writer,
			DataComplete complete, String skiperr) throws Exception {
		processRow(allData, data, params, writerdatas, processlist, writer, complete, skiperr);
	}

	/**
	 * Returns 1 when the row is written, -1 when a processor or the write throws, and 0 when the
	 * chain yields null. Every path updates the jobKey counters: success on 1, failure on -1 and
	 * on 0.
	 */
	@Override
	public int processRow(List<Map<String, Object>> allData, Map<String, Object> data, JSONObject params, List<Map<String, Object>> writerdatas_no,
			List<DataProcessor> processlist, DataWriter writer, DataComplete complete, String skiperr) throws Exception {
		String jobKey=params.getString("jobKey");
		List<Map<String, Object>> writerdatas = new ArrayList<Map<String, Object>>();
		Map<String, Object> o_data = data;
		
		JSONObject processpara=jobpara.getStepPara(params, "process"); 
		for (DataProcessor dp : processlist) {
			try {
				// Each processor receives the previous one's output, so a null returned partway
				// through the chain is passed to the next processor.
				o_data = dp.process(allData, o_data, processpara);
			} catch (Exception e) {
				uptFail(jobKey);
				// The failure report carries the original input row, not the partly processed one.
				writerdatas.add(data);
				complete.fail(writerdatas, params, "row", "process:" + e.getMessage());
				FutureJobLog.log("process\u9519\u8bef:\r\n , \r\n para:{}, \r\n data:{}, \r\n error:{}", params, data, e.getMessage());
				if (!skiperr.equalsIgnoreCase("Y")) {
					throw e;
				}
				return -1;
			}
		}
		// 执行write
		// 写数据
		JSONObject writerpara=jobpara.getStepPara(params, "write"); 
		if (o_data != null) {
			try {
				writerdatas.add(o_data);
				writer.write(writerdatas, writerpara, false);
				String db = params.getString("complete_db");
				// complete_db is selected right before complete.success; the catch selects it
				// again before complete.fail, because the exception may come from write before
				// this line ran.
				DatabaseContextHolder.setDatabaseType(db);
				complete.success(writerdatas, params, "row");
				uptSucc(jobKey);
				return 1;
			} catch (Exception e) {
				uptFail(jobKey);
				e.printStackTrace();
				String db = params.getString("complete_db");
				DatabaseContextHolder.setDatabaseType(db);
				complete.fail(writerdatas, params, "row", "write:" + e.getMessage());
				FutureJobLog.log("writer\u9519\u8bef:\r\n , \r\n para:{}, \r\n data:{}, \r\n error:{}", params, o_data, e.getMessage());
				if (!skiperr.equalsIgnoreCase("Y")) {
					throw e;
				}
				return -1;
			}
		} else {
			// A null chain result goes into the fail counter even though it returns 0, which
			// processPageData tallies as a skip.
			uptFail(jobKey);
			writerdatas.add(data);
			complete.fail(writerdatas, params, "row", "skip");
			FutureJobLog.log("process\u8fd4\u56de\u7ed3\u679c\u4e3a\u7a7a,\u8df3\u8fc7\u6b64\u6761\u8bb0\u5f55:\r\n , \r\n para:{}, \r\n data:{}", params, data);
			return 0;
		}
	}
	
}
