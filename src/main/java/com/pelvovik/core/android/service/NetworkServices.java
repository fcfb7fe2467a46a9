/*
 * Lazily builds one shared Retrofit on the first API request and creates the API proxies from it.
 * Callers then subscribe to the Observables those proxies return.
 */
package com.pelvovik.core.android.service;

import com.google.gson.GsonBuilder;
import com.pelvovik.core.android.BaseApplication;
import com.pelvovik.core.android.R;
import com.pelvovik.core.android.model.network.APIError;
import com.pelvovik.core.android.model.network.AttendanceAPI;
import com.pelvovik.core.android.model.network.RegionsAPI;

import okhttp3.OkHttpClient;
import okhttp3.Response;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The backend's APIs over HTTP. The base URL is the api_base_url setting; an HTTP error arrives
 * as an APIError.
 */
public class NetworkServices {
    public static final NetworkServices instance = new NetworkServices();

    public static NetworkServices getInstance() {
        return instance;
    }

    private Retrofit retrofit;

    /**
     * Synchronized so that two threads asking at once build only one Retrofit.
     */
    private synchronized Retrofit retrofit() {
        if (retrofit == null) {
            OkHttpClient client = new OkHttpClient.Builder().addInterceptor(chain -> {
                Response response = chain.proceed(chain.request());
                if (!response.isSuccessful()) {
                    // Throwing an IOException subclass here fails the call, and the whole reply
                    // body is read into the message; a 404 reply with the text "not found" gives
                    // status 404 with that text.
                    throw new APIError(response.code(), response.body() == null ? null : response.body().string());
                }
                return response;
            }).build();
            // Dates are written and read in the pattern below, with the zone as a numeric offset
            // such as +0100, so a date in any other shape fails to parse.
            retrofit = new Retrofit.Builder()
                    .baseUrl(BaseApplication.getInstance().getString(R.string.api_base_url))
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create(
                            new GsonBuilder().setDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").create()))
                    .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                    .build();
        }
        return retrofit;
    }

    public RegionsAPI getRegionsAPI() {
        // Each call makes a new proxy over the shared Retrofit, so callers may create one for each
        // use.
        return retrofit().create(RegionsAPI.class);
    }

    public AttendanceAPI getAttendanceAPI() {
        return retrofit().create(AttendanceAPI.class);
    }
}
