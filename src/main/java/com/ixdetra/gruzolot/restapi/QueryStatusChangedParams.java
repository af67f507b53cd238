/*
 * Query parameter that sets a unit's property named status, rendered as JSON by the shared Gson
 * instance through toString.
 */
package com.ixdetra.gruzolot.restapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QueryStatusChangedParams {

	@Expose
	@SerializedName("id_unit")
	private String unitId;

	@Expose
	@SerializedName("prop_name")
	private String propName;

	@Expose
	@SerializedName("prop_value")
	private int status;

	public QueryStatusChangedParams(String unitId, boolean status) {
		this.unitId = unitId;
		this.propName = "status";
		// true becomes 1 and false becomes 0, sent as prop_value.
		this.status = status ? 1 : 0;
	}

	@Override
	public String toString() {
		return ApiModule.getInstance().getGson().toJson(this, QueryStatusChangedParams.class);
	}

}
