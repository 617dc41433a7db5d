package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.services.params.Geocode;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Call;

public interface SearchService {
    /**
     * Only geocode sets encoded = true on its annotation; the other parameters, and the fixed settings
     * in the path, do not.
     */
    @GET("/1.1/search/tweets.json?tweet_mode=extended&include_cards=true&cards_platform=TwitterKit-13")
    Call<Object> tweets(@Query("q") String q, @Query(value = "geocode", encoded = true) Geocode geoCode, @Query("lang") String lang, @Query("locale") String locale, @Query("result_type") String resultType, @Query("count") Integer count, @Query("until") String until, @Query("since_id") Long sinceId, @Query("max_id") Long maxId, @Query("include_entities") Boolean includeEntities);
}
