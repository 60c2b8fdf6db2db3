/*
 * One ICE server entry parsed by Gson from the server response, carrying a URL, a username and a
 * credential; toString prints all three fields.
 */
package com.elnebex.voicecall;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class IceServer {

    @Expose
    @SerializedName("url")
    public String url;

    @Expose
    @SerializedName("username")
    public String username;

    @Expose
    @SerializedName("credential")
    public String credential;

    public IceServer() {
    }

    @Override
    public String toString() {
        return "IceServer{" +
                "url='" + url + '\'' +
                ", username='" + username + '\'' +
                ", credential='" + credential + '\'' +
                '}';
    }
}
