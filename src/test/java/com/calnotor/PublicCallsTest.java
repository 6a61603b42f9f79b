/*
 * Calls the static helpers and beans that the executors use directly, without running a job.
 * SqlUtils is checked under two data-source keys, which shows that its output follows the dbtype
 * of the key currently set in DatabaseContextHolder. The other tests assert results directly or
 * through beans they register on the shared context and remove again afterwards.
 */
package com.calnotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.appconfig.DatabaseContextHolder;
import com.calnotor.biz.model.ReturnBiz;
import com.calnotor.job.utils.ColumnMapCaseRowMapperForOracleISO8859;
import com.calnotor.job.utils.FutureJobLog;
import com.calnotor.job.utils.JobLogAdapter;
import com.calnotor.job.utils.RetryTools;
import com.calnotor.job.utils.ReturnWrapper;
import com.calnotor.job.utils.ReturnWrapperUtils;
import com.calnotor.job.utils.SqlUtils;
import com.calnotor.job.utils.TaskExecutorUtils;
import com.calnotor.ocp.common.exception.ServiceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

/** The public calls the jobs rest on: SqlUtils, JobPara, RetryTools, TaskExecutorUtils, FutureJobLog, ReturnWrapperUtils. */
class PublicCallsTest extends JobTestSupport {
	@Autowired
	ConfigurableApplicationContext context;

	@Test
	void sqlUtilsFollowsTheDataSourcesDbtype() {
		// The key set here decides the dbtype that the following SqlUtils calls see.
		DatabaseContextHolder.setDatabaseType("srcdb");
		assertEquals("mysql", SqlUtils.getDbtype());
		// Page 3 of size 2 skips (3-1)*2 = 4 rows, which gives MySQL's limit 4,2.
		assertEquals("select a from t limit 4,2", SqlUtils.getPageSql("select a from t", 3, 2));
		assertEquals("select a from t limit 5", SqlUtils.getLimitSql("select a from t", 5));
		// #substr is rewritten for each dbtype: to substring here and to substr for Oracle.
		assertEquals("select substring(a, 1, 2) from t", SqlUtils.ReplaceSqlFunctionForDB("select #substr(a, 1, 2) from t"));

		DatabaseContextHolder.setDatabaseType("ora");
		// The dbtype comes from the calnotor.dataSource.ora.dbtype property set in JobTestSupport.
		assertEquals("oracle-ISO8859", SqlUtils.getDbtype());
		// Oracle paging wraps the query twice: rownum <= 6 ends page 3 (3*2), and row_id > 4 drops
		// the first two pages.
		assertEquals("select * from ( select tmp_page.*, rownum row_id from ( select a from t order by a ) tmp_page where rownum <= 6 )"
				+ " where row_id > 4", SqlUtils.getPageSql("select a from t order by a", 3, 2));
		assertEquals("select * from ( select a from t order by a ) where rownum <=5", SqlUtils.getLimitSql("select a from t order by a", 5));
		assertEquals("select substr(a, 1, 2) from t", SqlUtils.ReplaceSqlFunctionForDB("select #substr(a, 1, 2) from t"));

		Map<String, Object> para = new HashMap<>();
		para.put("jygs", "J$1\\");
		para.put("empty", null);
		// The $ and the backslash in the value must come through literally, and #empty, whose
		// value is null, is left as written.
		assertEquals("select * from t where j = 'J$1\\' and e = #empty", SqlUtils.ReplaceSqlParam("select * from t where j = '#jygs' and e = #empty", para));
	}

	@Test
	void iso8859ParametersAndRowMapperRoundTripChineseText() {
		Map<String, Object> para = new HashMap<>();
		para.put("name", "中文");
		para.put("num", 3);
		// Only String values are converted, in place in the same map, and the number stays as it
		// was.
		SqlUtils.ReplaceParamFromUtf8ToISO8859(para);
		assertEquals("\u00d6\u00d0\u00ce\u00c4", para.get("name"));
		assertEquals(3, para.get("num"));

		List<Map<String, Object>> back = sql.query("select ? as NAME, ? as NUM", new ColumnMapCaseRowMapperForOracleISO8859(), para.get("name"), 3);
		// The row mapper converts the text back and gives lower-case column names.
		assertEquals("[{name=中文, num=3}]", back.toString());
	}

	@Test
	void jobParaReadsTheDbAndFiltersEachStepsParameters() throws Exception {
		job("pc_job", "{'exec_objname':'selectinto'}");
		// getFromDb returns the stored column text exactly as job() wrote it.
		assertEquals("{\"exec_objname\":\"selectinto\"}", app.jobpara.getFromDb("pc_job", "config_para"));

		JSONObject para = json("{'init_db':'a','read_db':'b','process_para':'select #jygs, \"#curday\"','writer_db':'c','complete_db':'d',"
				+ "'jygs':'J$1','curday':'2026-12-01','read_para':'{\"keycol\":\"k\",\"size\":\"2\"}','size':'9'}");
		// For process, the step keeps the process_ keys plus the keys with no step prefix, and
		// drops keys such as read_para and the other steps' _db keys.
		JSONObject process = app.jobpara.getStepPara(para, "process");
		assertEquals("[curday, jygs, process_para, size]", new java.util.TreeSet<>(process.keySet()).toString());
		assertEquals("select J$1, \"2026-12-01\"", process.getString("process_para"));
		assertEquals("[complete_db, curday, jygs, size]", new java.util.TreeSet<>(app.jobpara.getStepPara(para, "complete").keySet()).toString());
		assertEquals("[curday, init_db, jygs, size]", new java.util.TreeSet<>(app.jobpara.getStepPara(para, "init").keySet()).toString());
		// The #name placeholders are replaced only in the returned object, so the source keeps its
		// template.
		assertEquals("select #jygs, \"#curday\"", para.getString("process_para"));

		// A plain key wins (size gives 9 rather than read_para's 2). After it comes the read_para
		// JSON (keycol), then the default.
		assertEquals("9", app.jobpara.getStepParaStr(para, "read", "size", "0"));
		assertEquals("k", app.jobpara.getStepParaStr(para, "read", "keycol", "0"));
		assertEquals("0", app.jobpara.getStepParaStr(para, "read", "other", "0"));
	}

	@Test
	void retryReturnsAfterFailuresAndThrowsAfterTheLastTry() {
		AtomicInteger calls = new AtomicInteger();
		// Call 1 returns -1 and call 2 throws, and both count as failures, so the third call's 7
		// is returned after three tries.
		assertEquals(7, RetryTools.doRetry(3, "pc", () -> {
			int n = calls.incrementAndGet();
			if (n == 1) {
				return -1;
			}
			if (n == 2) {
				throw new IllegalStateException("boom");
			}
			return 7;
		}));
		assertEquals(3, calls.get());

		// A negative result on every try exhausts both tries, and the message carries the name and
		// the last error number.
		ServiceException e = assertThrows(ServiceException.class, () -> RetryTools.doRetry(2, "pc", () -> -4));
		assertEquals("pc:重试[2]次,仍然失败,最后错误信息:[错误号:-4]", e.getMessage());
	}

	@Test
	void aReplacedPoolEndsAndTheWaitSeesTasksEndingInItsLastMinute() throws Exception {
		ThreadPoolTaskExecutor first = (ThreadPoolTaskExecutor) TaskExecutorUtils.createSimpleExecutor("pc_pool");
		ThreadPoolTaskExecutor pool = (ThreadPoolTaskExecutor) TaskExecutorUtils.createSimpleExecutor("pc_pool");
		try {
			// Creating a pool under a name already in use shuts the earlier pool down.
			assertTrue(first.getThreadPoolExecutor().isShutdown());
			pool.submit(() -> {
				Thread.sleep(3000);
				return null;
			});
			// With a one-minute limit, the check must see the three-second task finish and return
			// true.
			assertTrue(TaskExecutorUtils.checkTaskIsOver("pc_pool", 1));
		} finally {
			pool.shutdown();
		}
	}

	@Test
	void jobLogAndReturnWrapperUseTheBeansACallerRegisters() {
		DefaultListableBeanFactory beans = (DefaultListableBeanFactory) context.getBeanFactory();
		// Before either bean exists, wrapperRetrun throws, while log must not throw.
		assertThrows(RuntimeException.class, () -> ReturnWrapperUtils.wrapperRetrun(ReturnBiz.SUCCESS, String.class));
		FutureJobLog.log("no joblog {}", 1);

		List<String> logged = new ArrayList<>();
		// The adapter receives the raw pattern and arguments, not formatted text.
		beans.registerSingleton("joblog", (JobLogAdapter) (pattern, args) -> logged.add(pattern + args[0]));
		beans.registerSingleton("ReturnWrapper", new ReturnWrapper() {
			@Override
			public <T> T wrapperRetrun(ReturnBiz rtn, Class<T> clazz) {
				return clazz.cast(rtn.getCode() + ":" + rtn.getMsg());
			}
		});
		try {
			FutureJobLog.log("row {}", 2);
			assertEquals("[row {}2]", logged.toString());
			assertEquals("500:fail", ReturnWrapperUtils.wrapperRetrun(ReturnBiz.FAIL, String.class));
		} finally {
			beans.destroySingleton("joblog");
			beans.destroySingleton("ReturnWrapper");
		}
		assertFalse(context.containsBean("joblog"));
		// The earlier log call with no joblog bean added nothing, so exactly one line was logged.
		assertTrue(logged.size() == 1);
	}
}
