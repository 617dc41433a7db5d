/*
 * A Retrofit interface with one GET call that verifies the account; Retrofit omits any Boolean
 * passed as null from the query.
 */
package com.twitter.sdk.android.core.services;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Call;

public interface AccountService {
    @GET("/1.1/account/verify_credentials.json")
    Call<Object> verifyCredentials(@Query("include_entities") Boolean includeEntities, @Query("skip_status") Boolean skipStatus, @Query("include_email") Boolean includeEmail);
}
