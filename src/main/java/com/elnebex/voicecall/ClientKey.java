/*
 * Request body holding the client key, serialized by Gson as "clientKey".
 */
package com.elnebex.voicecall;

import com.google.gson.annotations.SerializedName;

public class ClientKey {

    @SerializedName("clientKey")
    String clientKey;

    public ClientKey(String key) {
        this.clientKey = key;
    }
}
