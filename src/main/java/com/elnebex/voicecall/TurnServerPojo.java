/*
 * Gson-mapped server response holding the ICE servers and an expiry time; expiry is a boxed Long,
 * so it stays null when absent.
 */
package com.elnebex.voicecall;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

public class TurnServerPojo {

        @Expose
        @SerializedName("iceServers")
        public ArrayList<IceServer> iceServerList;

        @Expose
        @SerializedName("expiryTime")
        public Long expiry;

        public TurnServerPojo() {
            }
    }
