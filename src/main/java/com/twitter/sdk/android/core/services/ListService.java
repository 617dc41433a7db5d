package com.twitter.sdk.android.core.services;

import java.util.List;

import retrofit2.b.f;
import retrofit2.b.t;
import retrofit2.b_2;

public interface ListService {
    /**
     * Fixed settings live in the path itself; every other parameter is boxed so a caller can pass
     * null for it.
     */
    @f(a = "/1.1/lists/statuses.json?tweet_mode=extended&include_cards=true&cards_platform=TwitterKit-13")
    b_2<List<Object>> statuses(@t(a = "list_id") Long listId, @t(a = "slug") String listSlug, @t(a = "owner_screen_name") String ownerScreenName, @t(a = "owner_id") Long ownerId, @t(a = "since_id") Long sinceId, @t(a = "max_id") Long maxId, @t(a = "count") Integer count, @t(a = "include_entities") Boolean includeEntities, @t(a = "include_rts") Boolean includeRts);
}
