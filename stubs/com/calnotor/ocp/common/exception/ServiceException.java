// Stand-in for the maker's platform class com.calnotor.ocp.common.exception.ServiceException (no registry
// serves it): an unchecked exception whose message has its {0} and {} placeholders filled from args.
package com.calnotor.ocp.common.exception;

import java.util.regex.Matcher;

public class ServiceException extends RuntimeException {
	private final String code;

	public ServiceException(String code, String msg, Object... args) {
		super(format(msg, args));
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	private static String format(String msg, Object[] args) {
		for (int i = 0; i < args.length; i++) {
			msg = msg.replace("{" + i + "}", String.valueOf(args[i]));
		}
		for (Object arg : args) {
			msg = msg.replaceFirst("\\{\\}", Matcher.quoteReplacement(String.valueOf(arg)));
		}
		return msg;
	}
}
