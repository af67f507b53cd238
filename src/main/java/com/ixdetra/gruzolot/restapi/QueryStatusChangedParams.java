package com.ixdetra.gruzolot.restapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QueryStatusChangedParams {

	@Expose
	@SerializedName("id_unit")
	private String hwId;

	@Expose
	@SerializedName("prop_name")
	private String nameApp;

	@Expose
	@SerializedName("prop_value")
	private int status;

	/**
	 * Example: ("42", true) serializes as {"id_unit":"42","prop_name":"status","prop_value":1};
	 * false gives 0, because prop_value is an int.
	 */
	public QueryStatusChangedParams(String hwId, boolean status) {
		this.hwId = hwId;
		this.nameApp = "status";
		this.status = status ? 1 : 0;
	}

	@Override
	public String toString() {
		return ApiModule.getInstance().getGson().toJson(this, QueryStatusChangedParams.class);
	}

}
