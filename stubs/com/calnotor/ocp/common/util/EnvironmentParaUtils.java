// Stand-in for the maker's platform class com.calnotor.ocp.common.util.EnvironmentParaUtils (no registry
// serves it): a Spring property, or the default.
package com.calnotor.ocp.common.util;

import org.springframework.core.env.Environment;

public class EnvironmentParaUtils {
	public static String getEnvPra(String key, String defaultValue) {
		Environment env = SpringBeanFactory.getBean("environment", Environment.class);
		return env == null ? defaultValue : env.getProperty(key, defaultValue);
	}
}
