/*
 * Runs each reader, processor and writer inside small onebyone jobs. A local HTTP server, started
 * once for the class, records each request's path and body in received. It answers every request
 * with the same JSON, which holds an object, an array and a boolean, so the HTTP reader and writer
 * can be checked without outside services. Tables are rebuilt and received is cleared before each
 * test. MQ output is read back from the files under target/mq, and database output from trgdb.
 */
package com.calnotor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Readers, processors and writers, each inside a onebyone job run through the start. */
class StepTest extends JobTestSupport {
	/**
	 * A synchronous base job that reads ids 1 and 2 from st_items; tests add a writer and override
	 * keys.
	 */
	static final String READ = "{'exec_objname':'onebyone','asyncexec':'N','read_objname':'dbDataReader','read_db':'srcdb',"
			+ "'read_sqlstr':'select id, code from st_items where id < 3 order by id'}";
	static HttpServer server;
	static String url;
	/**
	 * The list is thread-safe because the server's handler thread adds entries while the test
	 * thread reads them.
	 */
	static final List<String> received = new CopyOnWriteArrayList<>();

	@BeforeAll
	static void endpoint() throws Exception {
		// Port 0 lets the system pick a free port, and url is built from the port actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			received.add(exchange.getRequestURI().getPath() + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// The single quotes are turned into double quotes to form the JSON body.
			byte[] out = ("{'one':{'id':7,'code':'G'},'many':[{'id':8,'code':'H'},{'id':9,'code':'I'}],'ok':true}").replace('\'', '"')
					.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		url = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterAll
	static void stop() {
		server.stop(0);
	}

	@BeforeEach
	void tables() {
		received.clear();
		sql.execute("create or replace table srcdb.st_items (id int, ent_id int, jygs varchar(10), code varchar(10))");
		sql.execute("insert into srcdb.st_items values (1,1,'J1','A'),(2,1,'J1','B'),(3,1,'J2','C')");
		sql.execute("create or replace table trgdb.st_out (id int, code varchar(10), info varchar(100))");
	}

	static String out() {
		return rows("select * from trgdb.st_out order by id, code").toString();
	}

	/**
	 * info is pasted into the insert, so callers pass a named parameter or an SQL expression.
	 */
	static String writeOut(String info) {
		return "{'writer_objname':'dbDataWriter','writer_db':'trgdb','writer_sqlstr':'insert into st_out values (:id, :code, " + info + ")'}";
	}

	@Test
	void dbReaderReplacesParamsAndFunctionsAndDbSqlReadProcessorMergesFirstRow() throws Exception {
		sql.execute("create or replace table trgdb.st_price (code varchar(10), price int)");
		sql.execute("insert into trgdb.st_price values ('A',10),('B',20),('B',21)");
		// The reader replaces "#jygs" and #substr and binds :minid from the input, so only id 2 of
		// J1 remains.
		job("st_read", READ, writeOut(":price"), "{'read_sqlstr':'select ID, #substr(code, 1, 1) as CODE from st_items where jygs = \"#jygs\""
				+ " and id >= :minid order by id','process_objname':'dbSqlReadProcessor','process_db':'trgdb',"
				+ "'process_para':'select price from st_price where code = :code order by price'}");

		assertEquals(200, run("st_read", "{'jygs':'J1','minid':2}").getCode());

		assertEquals("[{id=2, code=B, info=20}]", out());
	}

	@Test
	void httpReaderTakesRowsFromAnObjectOrAnArray() throws Exception {
		// datakey picks the response member that holds the rows: the object under one gives a
		// single row, and the array under many gives one row per element.
		job("st_http_one", writeOut(":jobname"), "{'exec_objname':'onebyone','asyncexec':'N','read_objname':'httpDataReader',"
				+ "'read_db':'" + url + "/one','read_para':'{\"day\":\"#curday\"}','datakey':'one'}");
		job("st_http_many", writeOut(":jobname"), "{'exec_objname':'onebyone','asyncexec':'N','read_objname':'httpDataReader',"
				+ "'read_db':'" + url + "/many','datakey':'many'}");

		assertEquals(200, run("st_http_one", "{'curday':'2026-12-03'}").getCode());
		assertEquals(200, run("st_http_many", null).getCode());

		assertEquals("[{id=7, code=G, info=st_http_one}, {id=8, code=H, info=st_http_many}, {id=9, code=I, info=st_http_many}]", out());
		// With read_para the body is that template after replacement; without it, the posted
		// parameters include datakey.
		assertEquals("/one {\"day\":\"2026-12-03\"}", received.get(0));
		assertTrue(received.get(1).contains("\"datakey\":\"many\""), received.get(1));
	}

	@Test
	void httpReaderRefusesAMissingUrlOrDatakeyOrShape() throws Exception {
		String reader = "{'exec_objname':'onebyone','read_objname':'httpDataReader','read_db':'" + url + "/x'";
		// A blank url, a null datakey, and a datakey that names the boolean ok must each throw.
		// The run input overrides the stored value.
		job("st_http_bad", reader + ",'datakey':''}");
		assertThrows(RuntimeException.class, () -> run("st_http_bad", "{'read_db':''}"));
		assertThrows(RuntimeException.class, () -> run("st_http_bad", "{'datakey':null}"));
		assertThrows(RuntimeException.class, () -> run("st_http_bad", "{'datakey':'ok'}"));
	}

	@Test
	void httpWriterPostsTheTemplateOrTheWholeRowOnAFirstRun() throws Exception {
		// The template is filled for each row, and #id without quotes yields a number.
		job("st_http_tpl", READ, "{'writer_objname':'HttpDataWriter','writer_db':'" + url + "/tpl',"
				+ "'writer_para':'{\"item\":#id,\"code\":\"#code\",\"job\":\"#jobname\",\"note\":\"#note\"}'}");
		job("st_http_row", READ, "{'writer_objname':'HttpDataWriter','writer_db':'" + url + "/row'}");

		assertEquals(200, run("st_http_tpl", "{'note':'US$1 off'}").getCode());
		assertEquals(200, run("st_http_row", null).getCode());

		// The run input's note arrives with its $ intact, and the assertion depends on the
		// writer's key order.
		assertEquals("/tpl {\"note\":\"US$1 off\",\"item\":1,\"code\":\"A\",\"job\":\"st_http_tpl\"}", received.get(0));
		assertEquals("/tpl {\"note\":\"US$1 off\",\"item\":2,\"code\":\"B\",\"job\":\"st_http_tpl\"}", received.get(1));
		// received holds the row job's requests at indexes 2 and 3; substring(5) drops the "/row "
		// prefix. Without a template the posted row includes jobname.
		JSONObject row = json(received.get(3).substring(5));
		assertEquals("B st_http_row", row.getString("code") + " " + row.getString("jobname"));
	}

	@Test
	void mqWriterAppendsMessagesKeyedByKeycolOnAFirstRun() throws Exception {
		Path topic = Paths.get("target/mq/ST_TOPIC");
		// The file is deleted first because the writer appends, and leftover lines would shift the
		// indexes.
		Files.deleteIfExists(topic);
		job("st_mq_tpl", READ, "{'writer_objname':'MqDataWriter','writer_db':'ST_TOPIC','writer_para':'{\"item\":#id,\"code\":\"#code\",\"keycol\":\"code\"}'}");
		job("st_mq_row", READ, "{'writer_objname':'MqDataWriter','writer_db':'ST_TOPIC','keycol':'id','ent_id':'5'}");

		assertEquals(200, run("st_mq_tpl", "{'rtn_err':'Y'}").getCode());
		assertEquals(200, run("st_mq_row", "{'rtn_err':'Y'}").getCode());

		List<String> lines = Files.readAllLines(topic);
		// Each line holds ent_id, the field jobs, the key and the message, separated by tabs. The
		// key is the value of the column that keycol names, and ent_id is 0 when the job sets
		// none.
		assertEquals("0\tjobs\tA\t{\"item\":1,\"code\":\"A\",\"keycol\":\"code\"}", lines.get(0));
		assertEquals("0\tjobs\tB\t{\"item\":2,\"code\":\"B\",\"keycol\":\"code\"}", lines.get(1));
		// Without a template, keycol id and ent_id 5 give a line keyed on the row's id that
		// carries the whole row.
		assertTrue(lines.get(3).startsWith("5\tjobs\t2\t{") && json(lines.get(3).split("\t")[3]).getIntValue("id") == 2, lines.get(3));
	}

	@Test
	void splitDateReaderGivesOneRowPerDay() throws Exception {
		sql.execute("create or replace table trgdb.st_days (curday varchar(10), nextday varchar(10))");
		job("st_days", "{'exec_objname':'onebyone','asyncexec':'N','read_objname':'splitDateReader','writer_objname':'dbDataWriter',"
				+ "'writer_db':'trgdb','writer_sqlstr':'insert into st_days values (:curday, :nextday)'}");

		assertEquals(200, run("st_days", "{'curday':'2026-12-30','nextday':'2027-01-02'}").getCode());

		// The range gives one row per day, each with its own next day, and the end of the range
		// never starts a row.
		assertEquals("[{curday=2026-12-30, nextday=2026-12-31}, {curday=2026-12-31, nextday=2027-01-01}, {curday=2027-01-01, nextday=2027-01-02}]",
				rows("select * from trgdb.st_days order by curday").toString());
	}

	@Test
	void multiDbProcessorMergesOneRowAndListsManyFromTwoSources() throws Exception {
		sql.execute("create or replace table trgdb.st_moves (code varchar(10), moved int)");
		sql.execute("insert into trgdb.st_moves values ('A',1),('A',2),('B',3)");
		Path topic = Paths.get("target/mq/ST_MULTI");
		Files.deleteIfExists(topic);
		// Each entry runs its query on its own db for every row. The first entry merges its row's
		// columns, and hasone=N keeps all rows as a list under dataCol.
		String multi = "{'process_objname':'multidbSqlReadProcessor','process_para':'[{\"sql\":\"select jygs from st_items where id = :id\",\"db\":\"srcdb\"},"
				+ "{\"sql\":\"select moved from st_moves where code = :code order by moved\",\"db\":\"trgdb\",\"hasone\":\"N\",\"dataCol\":\"moves\"}]',"
				+ "'writer_objname':'MqDataWriter','writer_db':'ST_MULTI','keycol':'id','rtn_err':'Y'}";
		job("st_multi", READ, multi);
		assertEquals(200, run("st_multi", null).getCode());
		List<String> lines = Files.readAllLines(topic);
		JSONObject first = json(lines.get(0).split("\t")[3]);
		assertEquals("J1 [{\"moved\":1},{\"moved\":2}]", first.getString("jygs") + " " + first.getString("moves"));

		job("st_multi_nocol", READ, multi.replace(",\"dataCol\":\"moves\"", ""));
		// Without dataCol the many-row entry fails every row, and rtn_err=Y turns that into a 500.
		assertEquals(500, run("st_multi_nocol", null).getCode());
	}

	@Test
	void mdmMapAddsNamesAndLevelColumnsForTheWriter() throws Exception {
		sql.execute("delete from mdm_dict where mdmtype = 'STITEM'");
		sql.execute("delete from mdm_level where mdmtype = 'STITEM'");
		sql.execute("insert into mdm_dict values (1,'STITEM','J1','A','Apple'),(1,'STITEM','J1','B','Banana')");
		sql.execute("insert into mdm_level values (1,'STITEM','J1','A','lvl1','FRUIT'),(1,'STITEM','J1','A','lvl2','POME'),(1,'STITEM','J1','B','lvl1','BERRY')");
		sql.execute("create or replace table trgdb.st_levels (id int, name varchar(20), lvl1 varchar(20), lvl2 varchar(20))");
		// mdmmap fills code_name and also supplies the level columns that replace #levelname and
		// #levelvalue in the insert.
		job("st_mdm", READ, "{'read_sqlstr':'select * from st_items order by id','process_objname':'mdmmap',"
				+ "'mdmmap':{'code':{'namecol':'code_name','mdmtype':'STITEM','jygscol':'jygs'}},'writer_objname':'dbDataWriter','writer_db':'trgdb',"
				+ "'writer_sqlstr':'insert into st_levels (id, name #levelname) values (:id, :code_name #levelvalue)'}");

		assertEquals(200, run("st_mdm", null).getCode());

		// A code with no dictionary entry gets an empty name and null levels, and B has only lvl1.
		assertEquals("[{id=1, name=Apple, lvl1=FRUIT, lvl2=POME}, {id=2, name=Banana, lvl1=BERRY, lvl2=null}, {id=3, name=, lvl1=null, lvl2=null}]",
				rows("select * from trgdb.st_levels order by id").toString());
	}

	@Test
	void updateOrInsertWriterUpdatesExistingRowsAndInsertsTheRest() throws Exception {
		sql.execute("insert into trgdb.st_out values (2, 'old', 'old')");
		job("st_upsert", READ, "{'writer_objname':'dBDataWriterUptOrInsert','writer_db':'trgdb',"
				+ "'writer_para':'update st_out set code = :code, info = \"upd #curday\" where id = :id',"
				+ "'writer_sqlstr':'insert into st_out values (:id, :code, \"ins\")'}");

		assertEquals(200, run("st_upsert", "{'curday':'2026-12-05'}").getCode());

		// Existing id 2 is updated with #curday replaced, while id 1 matches nothing and falls
		// back to the insert.
		assertEquals("[{id=1, code=A, info=ins}, {id=2, code=B, info=upd 2026-12-05}]", out());
	}
}
