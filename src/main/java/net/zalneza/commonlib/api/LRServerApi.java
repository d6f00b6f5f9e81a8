/*
 * Retrofit service with a single GET call to remote-settings/id/{appId}, sending language, client
 * code and version name as query parameters and parsing the body into RemoteConfigData.
 */
package net.zalneza.commonlib.api;

import net.zalneza.commonlib.api.models.RemoteConfigData;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface LRServerApi {

    @GET("remote-settings/id/{appId}")
    Call<RemoteConfigData> fetchRemoteSettings(
        @Path("appId") String appId,
        @Query("lang") String languageCode,
        @Query("ct") int clientTimestamp,
        @Query("appvn") String appVersionName);

}
