/*
 * Query parameter holding one id, which toString turns into JSON under the key imei using the
 * shared Gson instance.
 */
package com.ixdetra.gruzolot.restapi;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class QueryCheckUniqueIdParams {

	@Expose
	@SerializedName("imei")
	private String id;

	public QueryCheckUniqueIdParams(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return ApiModule.getInstance().getGson().toJson(this, QueryCheckUniqueIdParams.class);
	}

}
