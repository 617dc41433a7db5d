/*
 * A Retrofit interface whose one GET call returns a list of statuses. Fixed settings sit in the
 * path's query string, and Retrofit adds each non-null argument as a further parameter named by
 * its annotation.
 */
package com.twitter.sdk.android.core.services;

import java.util.List;

import retrofit2.http.GET;
import retrofit2.http.Query;
import retrofit2.Call;

public interface ListService {
    @GET("/1.1/lists/statuses.json?tweet_mode=extended&include_cards=true&cards_platform=TwitterKit-13")
    Call<List<Object>> statuses(@Query("list_id") Long listId, @Query("slug") String listSlug, @Query("owner_screen_name") String ownerScreenName, @Query("owner_id") Long ownerId, @Query("since_id") Long sinceId, @Query("max_id") Long maxId, @Query("count") Integer count, @Query("include_entities") Boolean includeEntities, @Query("include_rts") Boolean includeRts);
}
