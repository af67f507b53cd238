package com.ixdetra.gruzolot.restapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.ixdetra.gruzolot.MainPref;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava.RxJavaCallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The REST clients. Their base URLs are the settings MainPref.apiUrl and MainPref.authUrl, read at
 * each call so that a changed setting takes effect.
 */
public class ApiModule {
	private static ApiModule instance;

	/**
	 * Writes only @Expose fields, so the params classes render as the API expects them.
	 */
	private final Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().create();

	public static synchronized ApiModule getInstance() {
		if (instance == null) {
			instance = new ApiModule();
		}
		return instance;
	}

	public Gson getGson() {
		return gson;
	}

	public ApiInterface getApi() {
		return create(MainPref.INSTANCE.getApiUrl(), ApiInterface.class);
	}

	public ApiAuthInterface getAuthApi() {
		return create(MainPref.INSTANCE.getAuthUrl(), ApiAuthInterface.class);
	}

	private <T> T create(String baseUrl, Class<T> service) {
		return new Retrofit.Builder()
				.baseUrl(baseUrl)
				.addCallAdapterFactory(RxJavaCallAdapterFactory.create())
				.addConverterFactory(GsonConverterFactory.create())
				.build()
				.create(service);
	}
}
