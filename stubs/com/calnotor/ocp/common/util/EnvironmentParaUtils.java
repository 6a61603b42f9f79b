// Stand-in for the maker's platform class com.calnotor.ocp.common.util.EnvironmentParaUtils (no registry
// serves it): a Spring property, or the default.
package com.calnotor.ocp.common.util;

import org.springframework.context.EnvironmentAware;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

@Component
public class EnvironmentParaUtils implements EnvironmentAware {
	private static Environment env;

	@Override
	public void setEnvironment(Environment environment) {
		env = environment;
	}

	public static String getEnvPra(String key, String defaultValue) {
		return env == null ? defaultValue : env.getProperty(key, defaultValue);
	}
}
