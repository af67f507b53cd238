/*
 * Retrofit endpoints that search units by device id and create a status property, each sending a
 * token plus a params object that renders itself as JSON through toString.
 */
package com.ixdetra.gruzolot.restapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import retrofit2.http.GET;
import retrofit2.http.Query;

import rx.Observable;

public interface ApiInterface {
	@GET("?svc=search_units")
	Observable<JsonArray> checkUniqueId(@Query("token") String token, @Query("params") QueryCheckUniqueIdParams params);
	@GET("?svc=create_unit_prop")
	Observable<JsonObject> setStatus(@Query("token") String token, @Query("params") QueryStatusChangedParams params);
}
