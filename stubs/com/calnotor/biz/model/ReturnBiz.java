// Stand-in for the maker's platform class com.calnotor.biz.model.ReturnBiz (no registry serves it):
// only the members this project calls.
package com.calnotor.biz.model;

public class ReturnBiz<T> {
	public static final ReturnBiz SUCCESS = new ReturnBiz(200, "success");
	public static final ReturnBiz FAIL = new ReturnBiz(500, "fail");

	private final int code;
	private final String msg;

	public ReturnBiz(int code, String msg) {
		this.code = code;
		this.msg = msg;
	}

	public ReturnBiz(String msg) {
		this(200, msg);
	}

	public int getCode() {
		return code;
	}

	public String getMsg() {
		return msg;
	}
}
