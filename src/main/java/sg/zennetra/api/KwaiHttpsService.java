/*
 * Declares the login and session calls as Retrofit form POSTs, each returning an RxJava Observable
 * of the JsonObject reply. Every call sends a sid string, and the social logins add an app_id plus
 * either an access token or a code.
 */
package sg.zennetra.api;

import io.reactivex.Observable;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

import com.lib.json.JsonObject;

public interface KwaiHttpsService {

    @POST("/pass/joyo/login")
    @FormUrlEncoded
    Observable<JsonObject> refreshToken(
            @Field("sid") String sid
    );

    @POST("/pass/joyo/sns/login")
    @FormUrlEncoded
    Observable<JsonObject> snsLogin(
            @Field("sid") String sid,
            @Field("app_id") String app_id,
            @Field("access_token") String access_token
    );


    /**
     * This overload posts to the same path as the one above but adds a secret field.
     */
    @POST("/pass/joyo/sns/login")
    @FormUrlEncoded
    Observable<JsonObject> snsLogin(
            @Field("sid") String sid,
            @Field("app_id") String app_id,
            @Field("access_token") String access_token,
            @Field("secret") String secret
    );


    @POST("/pass/joyo/sns/login/code")
    @FormUrlEncoded
    Observable<JsonObject> snsLoginByCode(
            @Field("sid") String sid,
            @Field("app_id") String app_id,
            @Field("code") String code
    );
}
