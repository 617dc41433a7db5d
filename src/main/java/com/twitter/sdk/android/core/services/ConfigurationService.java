/*
 * A Retrofit interface with one parameterless GET call for the configuration resource.
 */
package com.twitter.sdk.android.core.services;

import retrofit2.http.GET;
import retrofit2.Call;

public interface ConfigurationService {
    @GET("/1.1/help/configuration.json")
    Call<Object> configuration();
}
