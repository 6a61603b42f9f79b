/*
 * Builds the one application DataSource as a router over one connection pool per configured key,
 * and builds the named executor for the day-init tasks. Every connection goes to the pool whose
 * key DatabaseContextHolder holds at lookup time.
 */
package com.calnotor.appconfig;

import com.calnotor.job.utils.TaskExecutorUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executor;

import javax.sql.DataSource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.jdbc.DataSourceBuilder;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.env.Environment;
import org.springframework.jdbc.datasource.LazyConnectionDataSourceProxy;
import org.springframework.jdbc.datasource.lookup.AbstractRoutingDataSource;

/**
 * 数据源配置: calnotor.dataSource.keys 中每个key一个数据源(calnotor.dataSource.<key>.url/username/password),
 * 按 DatabaseContextHolder 的当前key路由, 未设置时使用配置库.
 * 外层的LazyConnectionDataSourceProxy在第一条语句时才取连接, 使事务方法内设置的key生效.
 */
@Configuration
public class DataSourceConfig {

	@Bean
	public DataSource dataSource(Environment env, @Value("${calnotor.dataSource.keys}") String[] keys,
			@Value("${calnotor.omp.jobs.configdb:ompconfig}") String configdb) {
		// A key listed twice rebuilds its pool and replaces the earlier map entry.
		Map<Object, Object> targets = new HashMap<>();
		for (String key : keys) {
			String prefix = "calnotor.dataSource." + key + ".";
			targets.put(key, DataSourceBuilder.create().url(env.getProperty(prefix + "url"))
					.username(env.getProperty(prefix + "username")).password(env.getProperty(prefix + "password")).build());
		}
		// The holder receives the same key array that the pools were built from.
		DatabaseContextHolder.setDbKeys(keys);
		AbstractRoutingDataSource routing = new AbstractRoutingDataSource() {
			@Override
			protected Object determineCurrentLookupKey() {
				return DatabaseContextHolder.getDatabaseType();
			}
		};
		routing.setTargetDataSources(targets);
		// If configdb is not among the keys, targets.get returns null, and a lookup with no key
		// set has no default pool to fall back to.
		routing.setDefaultTargetDataSource(targets.get(configdb));
		// This is called by hand because the anonymous router is not itself a bean. It resolves
		// the target map, and until it runs every lookup fails because the router is not
		// initialised.
		routing.afterPropertiesSet();
		return new LazyConnectionDataSourceProxy(routing);
	}

	// 参数taskExecutorUtils使其@Value(线程池大小)先于createSimpleExecutor设置
	@Bean("dayinittaskExecutor")
	public Executor dayinittaskExecutor(TaskExecutorUtils taskExecutorUtils) {
		return TaskExecutorUtils.createSimpleExecutor("dayinittaskExecutor");
	}
}
