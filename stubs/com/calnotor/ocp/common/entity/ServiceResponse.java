// Stand-in for the maker's platform class com.calnotor.ocp.common.entity.ServiceResponse (no registry
// serves it): a response body and the milliseconds the call took.
package com.calnotor.ocp.common.entity;

public class ServiceResponse {
	private final Object data;
	private final long elapsed;

	public ServiceResponse(Object data, long elapsed) {
		this.data = data;
		this.elapsed = elapsed;
	}

	public Object getData() {
		return data;
	}

	public long getElapsed() {
		return elapsed;
	}
}
