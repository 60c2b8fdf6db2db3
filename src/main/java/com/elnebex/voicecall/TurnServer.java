/*
 * Retrofit call that posts a ClientKey and returns the ICE server list.
 */
package com.elnebex.voicecall;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface TurnServer {
        @POST("iceserver/secret")
    Call<TurnServerPojo> getIceServers(@Body ClientKey clientKey);
}
