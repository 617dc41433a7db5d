package com.twitter.sdk.android.core.services;

import retrofit2.b.f;
import retrofit2.b_2;

/**
 * Takes no parameters; the path alone selects the configuration request.
 */
public interface ConfigurationService {
    @f(a = "/1.1/help/configuration.json")
    b_2<Object> configuration();
}
