// Stand-in for the maker's platform class com.calnotor.ocp.common.util.RestClientUtils (no registry
// serves it): the REST client bean of the given name.
package com.calnotor.ocp.common.util;

public class RestClientUtils {
	public static RestUtils getRestUtils(String name) {
		return SpringBeanFactory.getBean(name, RestUtils.class);
	}
}
