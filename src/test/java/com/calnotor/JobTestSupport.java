/*
 * Base class for the integration tests. Every subclass gets the started context's JobsApplication,
 * plus a JdbcTemplate on its own connection for preparing tables and checking results outside the
 * job's data sources. The @SpringBootTest properties send MQ output to target/mq and fix the
 * dbtype and setting values that the subclasses assert on.
 */
package com.calnotor;

import com.alibaba.fastjson.JSONObject;
import com.calnotor.biz.model.ReturnBiz;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;

/** Runs jobs through the real context against the MariaDB that scripts/setup-mariadb.sh makes. */
@SpringBootTest(properties = {"calnotor.mq.dir=target/mq", "calnotor.dataSource.ora.dbtype=oracle-ISO8859",
		"calnotor.job.st_from=setting", "calnotor.job.st_db=setting"})
public abstract class JobTestSupport {
	// It is static so the static helpers can use it. It connects to the config schema, and tables
	// in srcdb and trgdb are reached by schema-qualified names.
	protected static final JdbcTemplate sql = new JdbcTemplate(
			new DriverManagerDataSource("jdbc:mariadb://localhost:3306/ompconfig", "calnotor", "calnotor"));

	@Autowired
	protected JobsApplication app;

	/** Puts a jobconfig row (fresh last times) whose config_para is the given JSON objects merged (single quotes allowed). */
	protected static void job(String jobname, String... configPara) {
		// The ordered JSONObject keeps insertion order, and a later part overwrites an equal key
		// from an earlier one; this is how tests override ITEMS.
		JSONObject config = new JSONObject(true);
		for (String part : configPara) {
			config.putAll(json(part));
		}
		// The row is written through the direct connection, so runJob reads the configuration back
		// from the database.
		sql.update("replace into jobconfig (jobname, config_para) values (?, ?)", jobname, config.toJSONString());
	}

	protected ReturnBiz<String> run(String jobname, String input) throws Exception {
		return app.runJob(jobname, input);
	}

	protected static List<Map<String, Object>> rows(String query, Object... args) {
		return sql.queryForList(query, args);
	}

	protected static JSONObject json(String text) {
		return JSONObject.parseObject(text);
	}
}
