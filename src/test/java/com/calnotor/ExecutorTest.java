/*
 * Drives the onebyone, processonewritebatch, selectinto and datacompare executors through
 * JobsApplication.runJob against real tables in the srcdb and trgdb schemas. Each test stores a
 * jobconfig row that merges the shared ITEMS settings with its own overrides, runs the job, then
 * checks the output rows, the per-row status lines, the returned code and the last business times
 * written back to jobconfig. The tables and dictionary rows are rebuilt before every test, so no
 * run sees rows left by another.
 */
package com.calnotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calnotor.batch.DataProcessor;
import com.calnotor.biz.model.ReturnBiz;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.context.ConfigurableApplicationContext;

/** The four executors with the init, DB write and complete steps, run through the start. */
class ExecutorTest extends JobTestSupport {
	@Autowired
	ConfigurableApplicationContext context;

	// row 3's ent_id fails mdmmap (a processor), row 4's null qty fails the write
	static final String ITEMS = "{'read_objname':'dbDataReader','read_db':'srcdb','read_sqlstr':'select * from ex_items order by id',"
			+ "'process_objname':'concatBizKeyProcessor,mdmmap','process_para':'{\"keycol\":\"jygs,code\"}',"
			+ "'mdmmap':{'code':{'namecol':'code_name','mdmtype':'EXITEM','jygscol':'jygs'}},"
			+ "'writer_objname':'dbDataWriter','writer_db':'trgdb',"
			+ "'writer_sqlstr':'insert into ex_out (id, bizkey, code_name, qty) values (:id, :bizkey, :code_name, :qty)',"
			+ "'complete_db':'trgdb','complete_success_sql':'insert into ex_status values (:id, \"ok\", null)',"
			+ "'complete_fail_sql':'insert into ex_status values (:id, \"fail\", :errmsg)','biztimecol':'updated','bizutctimecol':'utc'}";

	@BeforeEach
	void tables() {
		// The updated and utc values rise with id, so the last row read, id 5, supplies
		// lastbiztime and lastbizutctime (105).
		sql.execute("create or replace table srcdb.ex_items (id int primary key, ent_id varchar(10), jygs varchar(10), code varchar(10),"
				+ " qty int, updated datetime, utc bigint)");
		sql.execute("insert into srcdb.ex_items values (1,'1','J1','A',10,'2026-12-01 01:00:00',101),(2,'1','J1','B',20,'2026-12-01 02:00:00',102),"
				+ "(3,'bad','J1','A',30,'2026-12-01 03:00:00',103),(4,'1','J1','B',null,'2026-12-01 04:00:00',104),"
				+ "(5,'1','J2','C',50,'2026-12-01 05:00:00',105)");
		sql.execute("create or replace table trgdb.ex_out (id int primary key, bizkey varchar(50), code_name varchar(50), qty int not null)");
		sql.execute("create or replace table trgdb.ex_status (id int, status varchar(10), errmsg varchar(500))");
		sql.execute("delete from mdm_dict where mdmtype = 'EXITEM'");
		// Only J1/A and J1/B have names, so row 5 (J2/C) gets an empty code_name rather than
		// failing.
		sql.execute("insert into mdm_dict values (1,'EXITEM','J1','A','Apple'),(1,'EXITEM','J1','B','Banana')");
	}

	static List<Map<String, Object>> out() {
		return rows("select id, bizkey, code_name from trgdb.ex_out order by id");
	}

	static List<Map<String, Object>> status() {
		return rows("select id, status, errmsg from trgdb.ex_status order by id");
	}

	@Test
	void oneByOneRecordsEachRowsOutcomeAndLastTimes() throws Exception {
		// This is a synchronous run with uptstatusbyrow, so every row gets its own status line.
		// rtn_err=Y turns the two failed rows into a 500 even though the other three rows were
		// written.
		job("ex_sync", ITEMS, "{'exec_objname':'onebyone','asyncexec':'N','rtn_err':'Y','uptstatusbyrow':'Y'}");

		ReturnBiz<String> rtn = run("ex_sync", null);

		assertEquals(500, rtn.getCode());
		assertEquals("[{id=1, bizkey=J1-A, code_name=Apple}, {id=2, bizkey=J1-B, code_name=Banana}, {id=5, bizkey=J2-C, code_name=}]",
				out().toString());
		List<Map<String, Object>> status = status();
		assertEquals("ok ok fail fail ok", status.stream().map(r -> r.get("status").toString()).reduce((a, b) -> a + " " + b).get());
		assertTrue(status.get(2).get("errmsg").toString().startsWith("process:"));
		assertTrue(status.get(3).get("errmsg").toString().startsWith("write:"));
		// The last times come from row 5 even though rows 3 and 4 failed before it.
		assertEquals(1, rows("select * from jobconfig where jobname = 'ex_sync' and lastbiztime = '2026-12-01 05:00:00' and lastbizutctime = 105").size());
	}

	@Test
	void oneByOneFailedRowsGive200WithoutRtnErr() throws Exception {
		// asyncexec is left unset here, and waite_minute bounds the wait. Without rtn_err the
		// failures do not change the code and show only in the message.
		job("ex_async", ITEMS, "{'exec_objname':'onebyone','waite_minute':'2'}");

		ReturnBiz<String> rtn = run("ex_async", null);

		assertEquals(200, rtn.getCode());
		// The message must contain both [3] and [2].
		assertTrue(rtn.getMsg().contains("[3]") && rtn.getMsg().contains("[2]"), rtn.getMsg());
		assertEquals(3, out().size());
		// Three rows are written but all five get a status line, so failed rows are still
		// recorded.
		assertEquals(5, status().size());
	}

	@Test
	void oneByOneWithoutSkiperrStopsAtTheFirstFailure() throws Exception {
		job("ex_noskip", ITEMS, "{'exec_objname':'onebyone','asyncexec':'N','skiperr':'N'}");

		// With skiperr=N the first failure, the processor error on row 3, escapes to the caller as
		// the exception itself.
		assertThrows(NumberFormatException.class, () -> run("ex_noskip", null));

		// Rows 1 and 2 were already written, and row 3's fail line was stored before the exception
		// propagated.
		assertEquals(2, out().size());
		assertEquals("fail", status().get(2).get("status"));
	}

	@Test
	void oneByOneReadsPageAfterPage() throws Exception {
		// page_size 1 forces one page per row. The query already drops rows 3 and 4, so only the
		// paging path is under test.
		job("ex_paged", ITEMS, "{'exec_objname':'onebyone','asyncexec':'N','page_read':'Y','page_size':1,"
				+ "'read_sqlstr':'select * from ex_items where qty is not null and id <> 3 order by id'}");

		assertEquals(200, run("ex_paged", null).getCode());

		assertEquals(3, out().size());
	}

	@Test
	void oneByOneWithNothingReadSaysSo() throws Exception {
		job("ex_none", ITEMS, "{'exec_objname':'onebyone','read_sqlstr':'select * from ex_items where id > 100'}");

		ReturnBiz<String> rtn = run("ex_none", null);

		assertEquals(200, rtn.getCode());
		// A read that finds no rows still returns 200, but its message must differ from the plain
		// success message.
		assertTrue(!rtn.getMsg().equals(ReturnBiz.SUCCESS.getMsg()) && out().isEmpty());
	}

	@Test
	void processOneWriteBatchWritesAllRowsAfterProcessingAndRecordsTheFailedRowAlone() throws Exception {
		// The init step runs before the read and sets row 4's null qty to 0, so only row 3 fails,
		// during processing.
		job("ex_batch", ITEMS, "{'exec_objname':'processonewritebatch','init_db':'srcdb','init_sqlstr':'update ex_items set qty = 0 where qty is null'}");

		assertEquals(200, run("ex_batch", null).getCode());

		assertEquals("[1, 2, 4, 5]", out().stream().map(r -> r.get("id")).collect(java.util.stream.Collectors.toList()).toString());
		// In this executor successful rows write no status line; the single line is row 3's fail
		// with the processor's error text.
		assertEquals("[{id=3, status=fail, errmsg=process:For input string: \"bad\"}]", status().toString());
		assertEquals("J1-B", out().get(2).get("bizkey"));
		assertEquals(1, rows("select * from jobconfig where jobname = 'ex_batch' and lastbiztime = '2026-12-01 05:00:00'").size());
	}

	@Test
	void processOneWriteBatchHandsEachProcessorThePreviousOnesRow() throws Exception {
		DefaultListableBeanFactory beans = (DefaultListableBeanFactory) context.getBeanFactory();
		// The processor is registered at run time as a singleton so that process_objname can name
		// it. It copies the row and sets code_name from code.
		beans.registerSingleton("exNameProcessor", (DataProcessor) (all, item, config) -> {
			Map<String, Object> named = new HashMap<>(item);
			named.put("code_name", "name " + item.get("code"));
			return named;
		});
		job("ex_chain", ITEMS, "{'exec_objname':'processonewritebatch','process_objname':'exNameProcessor,concatBizKeyProcessor',"
				+ "'read_sqlstr':'select * from ex_items where id < 3 order by id'}");
		try {
			assertEquals(200, run("ex_chain", null).getCode());
		} finally {
			// It is removed in finally so the extra bean cannot leak into other tests that share
			// the context.
			beans.destroySingleton("exNameProcessor");
		}

		// code_name comes from the first processor and bizkey from the second, which received the
		// first one's row.
		assertEquals("[{id=1, bizkey=J1-A, code_name=name A}, {id=2, bizkey=J1-B, code_name=name B}]", out().toString());
	}

	@Test
	void selectIntoRunsInitThenOneInsertSelect() throws Exception {
		// Row 99 must be gone after the run, which shows that init ran against trgdb.
		sql.execute("insert into trgdb.ex_out values (99, 'old', null, 1)");
		// The writer statement is itself an insert-select from srcdb, and :cutoff comes from the
		// run input.
		job("ex_selectinto", "{'exec_objname':'selectinto','init_db':'trgdb','init_sqlstr':'delete from ex_out where id = 99',"
				+ "'writer_objname':'dbDataWriter','writer_db':'trgdb','writer_sqlstr':'insert into ex_out (id, bizkey, qty)"
				+ " select id, concat(jygs, \"-\", code), qty from srcdb.ex_items where qty is not null and updated < :cutoff'}");

		assertEquals(200, run("ex_selectinto", "{'cutoff':'2026-12-01 03:30:00'}").getCode());

		// Rows 1 to 3 precede the cutoff and have a qty; code_name stays null because the insert
		// never sets it.
		assertEquals("[{id=1, bizkey=J1-A, code_name=null}, {id=2, bizkey=J1-B, code_name=null}, {id=3, bizkey=J1-A, code_name=null}]",
				out().toString());
	}

	@Test
	void dataCompareWritesEachDifference() throws Exception {
		sql.execute("create or replace table srcdb.ex_stock (sku varchar(10), qty int)");
		sql.execute("create or replace table trgdb.ex_stock (sku varchar(10), qty int)");
		sql.execute("create or replace table trgdb.ex_audit (ckey varchar(10), cvalue varchar(20), srcvalue varchar(20), ctype char(1))");
		sql.execute("insert into srcdb.ex_stock values ('A',1),('B',2),('C',3)");
		sql.execute("insert into trgdb.ex_stock values ('B',2),('C',4),('D',5)");
		// init_sqlstr reads the source side and read_sqlstr reads the target side, both as
		// ckey/cvalue pairs. Each difference is written with both values and a ctype.
		job("ex_compare", "{'exec_objname':'datacompare','init_db':'srcdb','init_sqlstr':'select sku as ckey, qty as cvalue from ex_stock',"
				+ "'read_db':'trgdb','read_sqlstr':'select sku as ckey, qty as cvalue from ex_stock','writer_objname':'dbDataWriter',"
				+ "'writer_db':'trgdb','writer_sqlstr':'insert into ex_audit values (:ckey, :cvalue, :srcvalue, :ctype)'}");

		assertEquals(500, run("ex_compare", null).getCode());
		// ctype 1 is a key found only in the source (A), 2 a key only in the target (D), and 3 the
		// same key with different values (C, 4 against 3). The equal B writes nothing, and any
		// difference makes the run return 500.
		assertEquals("[{ckey=A, cvalue=null, srcvalue=1, ctype=1}, {ckey=D, cvalue=5, srcvalue=null, ctype=2}, {ckey=C, cvalue=4, srcvalue=3, ctype=3}]",
				rows("select * from trgdb.ex_audit order by ctype").toString());

		sql.execute("delete from trgdb.ex_stock");
		sql.execute("insert into trgdb.ex_stock select * from srcdb.ex_stock");
		// Once the target is a copy of the source, the compare finds nothing and returns 200.
		assertEquals(200, run("ex_compare", null).getCode());
	}

	@Test
	void missingReaderAndUnknownDataSourceAreRefused() throws Exception {
		job("ex_noreader", ITEMS, "{'exec_objname':'onebyone','read_objname':''}");
		// An empty read_objname is refused with the FAIL code rather than with an exception.
		assertEquals(ReturnBiz.FAIL.getCode(), run("ex_noreader", null).getCode());

		job("ex_nodb", ITEMS, "{'exec_objname':'onebyone','read_db':'nosuchdb'}");
		Exception e = assertThrows(Exception.class, () -> run("ex_nodb", null));
		// An unknown read_db throws, and the message must name the key.
		assertTrue(e.getMessage().contains("nosuchdb"), e.getMessage());
	}
}
