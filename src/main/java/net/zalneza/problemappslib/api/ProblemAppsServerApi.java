/*
 * Declares the upload call. The result list goes as the request body, serialized by the manager's
 * Gson converter, and appId is placed in the path.
 */
package net.zalneza.problemappslib.api;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface ProblemAppsServerApi {

    @POST("api/puzzle-data/{appId}")
    Call<ResponseBody> postResultList(
            @Body ApiResultList results,
            @Path("appId") String appId);

}
