/*
 * Runs TurnServer's Retrofit interface against a local IceCredentialServer on a free loopback
 * port. It checks how the JSON answer maps onto TurnServerPojo and IceServer, and that an empty
 * client key is refused. Each test gets a fresh server in setUp and stops it in tearDown.
 */
package com.elnebex.voicecall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import standin.IceCredentialServer;

public class TurnServerTest {

    private IceCredentialServer server;
    private TurnServer turnServer;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a port, read back with getPort; with a one-hour lifetime the
        // expiry lies in the future.
        server = new IceCredentialServer(0, "test-secret",
                new String[] {"turn:127.0.0.1:3478?transport=udp", "turn:127.0.0.1:3478?transport=tcp"}, 3600);
        turnServer = new Retrofit.Builder()
                .baseUrl("http://127.0.0.1:" + server.getPort() + "/")
                .addConverterFactory(GsonConverterFactory.create(new Gson()))
                .build()
                .create(TurnServer.class);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void getIceServersMapsTheAnswer() throws Exception {
        // execute() runs the call synchronously on the test thread.
        TurnServerPojo answer = turnServer.getIceServers(new ClientKey("trip-7")).execute().body();
        assertNotNull(answer);
        assertEquals(2, answer.iceServerList.size());
        IceServer first = answer.iceServerList.get(0);
        assertEquals("turn:127.0.0.1:3478?transport=udp", first.url);
        // The username is the expiry in seconds, a colon and the client key.
        assertEquals(answer.expiry + ":trip-7", first.username);
        assertFalse(first.credential.isEmpty());
        assertTrue(answer.expiry > System.currentTimeMillis() / 1000);
    }

    @Test
    public void emptyKeyIsRefused() throws Exception {
        Response<TurnServerPojo> response = turnServer.getIceServers(new ClientKey("")).execute();
        // The server answers 400 for an empty key, which Retrofit reports as unsuccessful.
        assertFalse(response.isSuccessful());
    }
}
