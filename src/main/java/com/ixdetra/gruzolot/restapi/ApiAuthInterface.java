/*
 * Retrofit endpoint that fetches a unit token as a JSON object Observable.
 */
package com.ixdetra.gruzolot.restapi;

import com.google.gson.JsonObject;

import retrofit2.http.GET;

import rx.Observable;

public interface ApiAuthInterface {
	@GET("grulozotToken/index.php")
	Observable<JsonObject> getUnitToken();
}
