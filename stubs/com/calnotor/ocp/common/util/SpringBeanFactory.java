// Stand-in for the maker's platform class com.calnotor.ocp.common.util.SpringBeanFactory (no registry
// serves it): holds the application context; getBean answers null where no such bean exists.
package com.calnotor.ocp.common.util;

import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

@Component
public class SpringBeanFactory implements ApplicationContextAware {
	private static ApplicationContext context;

	@Override
	public void setApplicationContext(ApplicationContext applicationContext) {
		context = applicationContext;
	}

	public static boolean containsBean(String name) {
		return context != null && context.containsBean(name);
	}

	public static <T> T getBean(String name, Class<T> cls) {
		return containsBean(name) ? context.getBean(name, cls) : null;
	}
}
