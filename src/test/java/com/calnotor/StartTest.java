/*
 * Covers the start path end to end: a full onebyone copy job, the way JobPara layers input,
 * setting and stored values and adds the global date and key parameters, and the refusal of an
 * unknown job or config data source.
 */
package com.calnotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.job.utils.JobPara;
import com.calnotor.ocp.common.exception.ServiceException;

import org.junit.jupiter.api.Test;
import org.springframework.test.util.AopTestUtils;

class StartTest extends JobTestSupport {

	@Test
	void readmeExampleCopiesRowsAndRecordsLastTimes() throws Exception {
		// create if not exists plus delete keeps the tables between runs but clears their rows.
		sql.execute("create table if not exists srcdb.orders (id int primary key, customer varchar(50), amount decimal(10,2), updated datetime)");
		sql.execute("create table if not exists trgdb.orders_copy (id int primary key, customer varchar(50), amount decimal(10,2), jobkey bigint)");
		sql.execute("delete from srcdb.orders");
		sql.execute("delete from trgdb.orders_copy");
		sql.execute("insert into srcdb.orders values (1,'alice',10.50,'2026-12-01 08:00:00'),(2,'bob',20.00,'2026-12-01 09:00:00'),"
				+ "(3,'carol',5.25,'2026-12-02 10:00:00'),(4,'old',1.00,'2026-11-01 00:00:00')");
		job("copy_orders", "{\"exec_objname\":\"onebyone\",\"asyncexec\":\"N\",\"read_objname\":\"dbDataReader\",\"read_db\":\"srcdb\","
				+ "\"read_sqlstr\":\"select id, customer, amount, updated from orders where updated >= :curday order by id\","
				+ "\"writer_objname\":\"dbDataWriter\",\"writer_db\":\"trgdb\",\"writer_sqlstr\":\"insert into orders_copy "
				+ "(id, customer, amount, jobkey) values (:id, :customer, :amount, :jobKey)\",\"biztimecol\":\"updated\"}");

		// Only rows updated on or after curday are read, so the old row is skipped and three are
		// copied. :jobKey comes from the global parameters, not from the row.
		assertEquals(200, run("copy_orders", "{\"curday\":\"2026-12-01\"}").getCode());

		assertEquals(3, rows("select * from trgdb.orders_copy where jobkey is not null").size());
		assertEquals("carol", rows("select customer from trgdb.orders_copy where id = 3").get(0).get("customer"));
		// lastbiztime is the updated value of the last row read, id 3.
		assertTrue(rows("select * from jobconfig where jobname = 'copy_orders' and lastbiztime = '2026-12-02 10:00:00'"
				+ " and lastexectime is not null").size() == 1);
	}

	@Test
	void inputBeatsSettingBeatsDatabaseAndGlobalParametersAreAdded() throws Exception {
		// st_from is given in all three places, st_db only in the setting and the database, and
		// st_only only in the database.
		job("st_merge", "{'st_from':'db','st_db':'db','st_only':'db','curmonth':'db'}");

		JSONObject para = app.jobpara.initGlobPara(json("{'jobname':'st_merge','st_from':'input','curday':'2026-12-31'}"));

		// Input wins over setting and setting over database. The stored curmonth is replaced by
		// the computed global value.
		assertEquals("input setting db 202612", para.getString("st_from") + " " + para.getString("st_db") + " " + para.getString("st_only")
				+ " " + para.getString("curmonth"));
		// nextday is the day after curday and rolls over into the next year.
		assertEquals("2027-01-01 202612", para.getString("nextday") + " " + para.getString("execmonth"));
		assertTrue(para.getString("curdatetime").length() == 19 && para.getLong("jobKey") > 0);
	}

	@Test
	void unknownJobNameIsRefused() {
		// An unknown job name raises a ServiceException that names the job, rather than returning
		// a failed ReturnBiz.
		ServiceException e = assertThrows(ServiceException.class, () -> run("no_such_job", null));
		assertTrue(e.getMessage().contains("no_such_job"));
	}

	@Test
	void unconfiguredConfigDataSourceIsRefused() {
		// AopTestUtils reaches the target behind any proxy so that the field write takes effect.
		// The field is restored in finally because later tests share the context.
		JobPara jobpara = AopTestUtils.getTargetObject(app.jobpara);
		jobpara.configdb = "nosuchconfig";
		try {
			RuntimeException e = assertThrows(RuntimeException.class, () -> run("copy_orders", null));
			assertTrue(e.getMessage().contains("nosuchconfig"));
		} finally {
			jobpara.configdb = "ompconfig";
		}
	}
}
