package com.twitter.sdk.android.core.services;

import com.twitter.sdk.android.core.services.a.a_2;

import retrofit2.b.f;
import retrofit2.b.t;
import retrofit2.b_2;

public interface SearchService {
    /**
     * Only geocode sets b = true on its annotation; the other parameters, and the fixed settings
     * in the path, do not.
     */
    @f(a = "/1.1/search/tweets.json?tweet_mode=extended&include_cards=true&cards_platform=TwitterKit-13")
    b_2<Object> tweets(@t(a = "q") String q, @t(a = "geocode", b = true) a_2 geoCode, @t(a = "lang") String lang, @t(a = "locale") String locale, @t(a = "result_type") String resultType, @t(a = "count") Integer count, @t(a = "until") String until, @t(a = "since_id") Long sinceId, @t(a = "max_id") Long maxId, @t(a = "include_entities") Boolean includeEntities);
}
