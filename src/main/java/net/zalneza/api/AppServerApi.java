/*
 * Declares the Retrofit GET endpoint that fetches one app's message list by id, sending a debug
 * flag as a query parameter.
 */
package net.zalneza.api;

import net.zalneza.api.models.InfoMessageList;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface AppServerApi {
    @GET("api/messages/app/{app_id}")
    Call<InfoMessageList> getAppMessages(@Path("app_id") String appId, @Query("debug") String debug);
}
