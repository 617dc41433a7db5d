package com.twitter.sdk.android.core.services;

import retrofit2.b.f;
import retrofit2.b.t;
import retrofit2.b_2;

/**
 * Each flag is a boxed Boolean, so a caller can pass null for any of them.
 */
public interface AccountService {
    @f(a = "/1.1/account/verify_credentials.json")
    b_2<Object> verifyCredentials(@t(a = "include_entities") Boolean includeEntities, @t(a = "skip_status") Boolean skipStatus, @t(a = "include_email") Boolean includeEmail);
}
