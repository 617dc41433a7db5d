/*
 * Declares the app's REST calls as Retrofit methods, each a POST whose response arrives as a
 * JsonObject through an RxJava Observable. Nothing is sent until that Observable is subscribed.
 * FormUrlEncoded methods send their Field values as a form body, and Multipart methods send named
 * parts plus one file part. Paths start with a slash, so Retrofit resolves them against the host
 * root of the base URL. Most list endpoints page with a count and a pcursor string, and Retrofit
 * leaves a null pcursor out of the form.
 */
package sg.zennetra.api;

import io.reactivex.Observable;

import okhttp3.MultipartBody;

import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;

import com.lib.json.JsonObject;

public interface KwaiApiService {  // interface for building api call

    @POST("/rest/tag/list")
    @FormUrlEncoded
    io.reactivex.Observable<JsonObject> getActivities(
            @Field("count") int count,
            @Field("pcursor") String pcursor
    );

    /**
     * Pages the music of one channel; unlike most calls here, pcursor comes before count.
     */
    @POST("/rest/music/channel/music")
    @FormUrlEncoded
    Observable<JsonObject> getMusicChannelMusic(
            @Field("channel") long channel,
            @Field("pcursor") String pcursor,
            @Field("count") int count
    );

    /**
     * Takes no parameters, so the POST carries no form fields.
     */
    @POST("/rest/music/channel")
    Observable<JsonObject> getMusicChannels();

    @POST("/rest/tag/info")
    @FormUrlEncoded
    Observable<JsonObject> getTag(
            @Field("tag") String tag
    );

    /**
     * Same fields as getTagRecentFeeds; the two differ only in path.
     */
    @POST("/rest/tag/feed_popular")
    @FormUrlEncoded
    Observable<JsonObject> getTagPopularFeeds(
            @Field("tag") String tag,
            @Field("count") int count,
            @Field("pcursor") String pcursor
    );

    @POST("/rest/tag/feed_recent")
    @FormUrlEncoded
    Observable<JsonObject> getTagRecentFeeds(
            @Field("tag") String tag,
            @Field("count") int count,
            @Field("pcursor") String pcursor
    );


    /**
     * Music feed calls identify the music by both music_id and music_type, and this one differs
     * from getMusicRecentFeeds only in path.
     */
    @POST("/rest/feed/music_liked")
    @FormUrlEncoded
    Observable<JsonObject> getMusicPopularFeeds(
            @Field("music_id") long music_id,
            @Field("music_type") long music_type,
            @Field("count") int count,
            @Field("pcursor") String pcursor
    );


    @POST("/rest/feed/music_time")
    @FormUrlEncoded
    Observable<JsonObject> getMusicRecentFeeds(
            @Field("music_id") long music_id,
            @Field("music_type") long music_type,
            @Field("count") int count,
            @Field("pcursor") String pcursor
    );



    @POST("/rest/video/info")
    @FormUrlEncoded
    Observable<JsonObject> getVideo(
            @Field("video_id") long videoId
    );


    @POST("/rest/music/music_info")
    @FormUrlEncoded
    Observable<JsonObject> getMusicInfo(
            @Field("id") long id,
            @Field("type") long type
    );

    @POST("/rest/feed/profile")
    @FormUrlEncoded
    Observable<JsonObject> getUserPostFeeds(
            @Field("user_id") long userId,
            @Field("count") int count,
            @Field("pcursor") String pcursor
    );


    @POST("/rest/feed/liked")
    @FormUrlEncoded
    Observable<JsonObject> getUserLikedFeeds(
            @Field("user_id") long userId,
            @Field("count") int count,
            @Field("pcursor") String pcursor
    );




    /**
     * Besides paging, sends a played string along with the request.
     */
    @POST("/rest/feed/list")
    @FormUrlEncoded
    Observable<JsonObject>getFeaturedFeeds(
            @Field("count") int count,
            @Field("pcursor") String pcursor,
            @Field("played") String played
    );


    /**
     * Sends only a user id, with no count or pcursor.
     */
    @POST("/rest/feed/follow/new")
    @FormUrlEncoded
    Observable<JsonObject> followFeedNew(
            @Field("user") long user
    );

    @POST("/rest/feed/follow")
    @FormUrlEncoded
    Observable<JsonObject> getFollowFeeds(
            @Field("count") int count,
            @Field("pcursor") String pcursor
    );

    /**
     * Takes the video id as a String, while other video calls take a long.
     */
    @POST("/rest/feed/list/ignored")
    @FormUrlEncoded
    Observable<JsonObject> reportIgnoreVideo(
            @Field("video_id") String video_id
    );

    @POST("/rest/user/profile")
    @FormUrlEncoded
    Observable<JsonObject> getUserProfile(
            @Field("user") long user
    );

    @POST("/rest/video/comment/list")
    @FormUrlEncoded
    Observable<JsonObject> getVideoComments(
            @Field("video_id") long videoId,
            @Field("count") int count,
            @Field("pcursor") String pcursor
    );

    /**
     * The reply_to value is sent along with every comment, since it is a primitive long.
     */
    @POST("/rest/video/comment/add")
    @FormUrlEncoded
    Observable<JsonObject> addVideoComment(
            @Field("video_id") long videoId,
            @Field("content") String content,
            @Field("reply_to") long reply_to
    );


    /**
     * The ftype int is sent as given and chooses the kind of relation change.
     */
    @POST("/rest/relation/follow")
    @FormUrlEncoded
    Observable<JsonObject> userFollow(
            @Field("touid") long touid,
            @Field("ftype") int ftype
    );


    /**
     * The like parameter is sent under the form name cancel, and author_id goes out as user_id.
     */
    @POST("/rest/video/like")
    @FormUrlEncoded
    Observable<JsonObject> videoLike(
            @Field("video_id") long videoId,
            @Field("cancel") int like,
            @Field("user_id") long author_id
    );

    @POST("/rest/system/report")
    @FormUrlEncoded
    Observable<JsonObject> reportAbuse(
            @Field("video_id") long videoId,
            @Field("type") int type
    );


    //--- Send log to server
    @POST("/rest/system/client_log_report")
    @FormUrlEncoded
    Observable<JsonObject> reportClientLog(
            @Field("log") String log,
            @Field("event") String event
    );

    /**
     * Sends a push token string to the server.
     */
    @POST("/rest/system/report_token")
    @FormUrlEncoded
    Observable<JsonObject> registerPushToken(
            @Field("token") String token
    );


    /**
     * Sends the file size as an int and a crc32 checksum as a long.
     */
    @POST("/rest/video/part/prepublish")
    @FormUrlEncoded
    Observable<JsonObject> prepublish(
            @Field("file_size") int file_size,
            @Field("crc32") long crc32
    );

    /**
     * Uploads one part of a file under a file_key and part_index, with the bytes in single_part.
     */
    @Multipart
    @POST("/rest/video/part/upload")
    Observable<JsonObject> partUploadVideo(
            @Part("file_key") long file_key,
            @Part("part_index") long part_index,
            @Part("debug_info") String debug_info,
            @Part MultipartBody.Part single_part
    );

    /**
     * Takes the same file_key as partUploadVideo plus caption, music, poi and social login tokens,
     * and also carries a file part.
     */
    @Multipart
    @POST("/rest/video/part/publish")
    Observable<JsonObject> publish(
            @Part("file_key") long file_key,
            @Part("caption") String caption,
            @Part("music_id") long music_id,
            @Part("mvparam") String mvparam,
            @Part("poi") long poi,
            @Part("fb_token") String fb_token,
            @Part("tw_token") String tw_token,
            @Part("tw_secret") String tw_secret,

            @Part MultipartBody.Part single_part
    );


    /**
     * Uploads a whole video in one multipart request without a file_key.
     */
    @Multipart
    @POST("/rest/video/upload")
    Observable<JsonObject> uploadVideo(
            @Part("caption") String caption,
            @Part("music_id") long music_id,
            @Part("mvparam") String mvparam,
            @Part("debug_info") String debug_info,
            @Part MultipartBody.Part single_part
    );

    @POST("/rest/video/delete")
    @FormUrlEncoded
    Observable<JsonObject> removeVideo(
            @Field("video_id") long videoId
    );

    /**
     * Takes no parameters; together with markReadedMessages it posts an empty request.
     */
    @POST("/rest/msg/new_msg")
    Observable<JsonObject> hasNewMessage();

    @POST("/rest/msg/mark_readed")
    Observable<JsonObject> markReadedMessages();

    //get list all the msg
    @POST("/rest/msg/get_msg")
    @FormUrlEncoded
    io.reactivex.Observable<JsonObject> getUserMessages(
            @Field("count") int count,
            @Field("pcursor") String pcursor
    );

    /**
     * Uses a size field instead of count and has no pcursor, so it returns one unpaged result.
     */
    @POST("/rest/search/tag/ref")
    @FormUrlEncoded
    Observable<JsonObject> searchTags(
            @Field("word") String word, @Field("size") int size);


    @POST("/rest/search/music/name")
    @FormUrlEncoded
    Observable<JsonObject> searchMusics(
            @Field("word") String word, @Field("count") int count, @Field("pcursor") String pcursor);

   /**
    * Takes music_type as an int here, while the music feed calls send it as a long.
    */
   @POST("/rest/tag/recommend")
   @FormUrlEncoded
    Observable<JsonObject> getRecommendTags(
        @Field("music_id") long id,
        @Field("music_type") int type
    );

}
