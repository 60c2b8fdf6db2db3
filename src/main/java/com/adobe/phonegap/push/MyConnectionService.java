package com.adobe.phonegap.push;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

/**
 * The app's connection service: telecom asks it for the connection of each call that CordovaCall
 * announces or places through the app's phone account. It keeps the live connection, so that
 * CordovaCall can ignore a new incoming call while one is live.
 */
public class MyConnectionService extends ConnectionService {

    /**
     * The one live connection, shared through getConnection(). Each create overwrites it without
     * ending the previous one, and only end() resets it to null.
     */
    private static Connection conn;

    public static Connection getConnection() {
        return conn;
    }

    @Override
    public Connection onCreateIncomingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        // The extras must carry a "from" number. Uri.fromParts in CallConnection throws on a null
        // one.
        conn = new CallConnection(request.getExtras().getString("from"));
        // Ringing is the state telecom needs to show the incoming call, and it stays until
        // onAnswer or onReject.
        conn.setRinging();
        return conn;
    }

    @Override
    public Connection onCreateOutgoingConnection(PhoneAccountHandle connectionManagerPhoneAccount, ConnectionRequest request) {
        conn = new CallConnection(request.getExtras().getString("to"));
        // The voice itself goes through the web view, so the call is live as soon as it is placed.
        conn.setActive();
        return conn;
    }

    private static class CallConnection extends Connection {

        CallConnection(String number) {
            setAddress(Uri.fromParts("tel", number, null), TelecomManager.PRESENTATION_ALLOWED);
        }

        @Override
        public void onAnswer() {
            setActive();
            // Brings the app up with the bundle of the incoming call.
            Context context = CordovaCall.getContext();
            Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            // This flag is required when the context is not an activity, or startActivity throws.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtras(CordovaCall.callInfoMessage);
            context.startActivity(intent);
        }

        @Override
        public void onReject() {
            end(DisconnectCause.REJECTED);
        }

        @Override
        public void onDisconnect() {
            end(DisconnectCause.LOCAL);
        }

        /**
         * Marked disconnected before destroy(). Clearing conn lets CordovaCall accept the next
         * incoming call.
         */
        private void end(int cause) {
            setDisconnected(new DisconnectCause(cause));
            destroy();
            conn = null;
        }
    }
}
