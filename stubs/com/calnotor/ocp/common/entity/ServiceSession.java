// Stand-in for the maker's platform class com.calnotor.ocp.common.entity.ServiceSession (no registry
// serves it): the caller's tenant.
package com.calnotor.ocp.common.entity;

public class ServiceSession {
	private long ent_id;

	public long getEnt_id() {
		return ent_id;
	}

	public void setEnt_id(long ent_id) {
		this.ent_id = ent_id;
	}
}
