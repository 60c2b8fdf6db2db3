/*
 * Bridges the app to Android's Telecom framework so that calls can be announced as incoming or
 * placed as outgoing through an app-owned phone account. The constructor registers that account.
 * preSetCall and preSetSendCall store the caller or callee in instance fields, set a pending
 * action, and run checkCallPermission. That method dispatches to receiveCall or sendCall once the
 * account is enabled, and otherwise opens the system screen where the user can enable it. The
 * context passed to the most recent constructor is kept in a static field, so getContext and the
 * audio helpers use it.
 */
package com.adobe.phonegap.push;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.drawable.Icon;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

public class CordovaCall {

    private static Icon icon;
    private static Context context;

    private PhoneAccountHandle handle;
    private TelecomManager tm;
    private String appName;
    private PhoneAccount phoneAccount;


    private String pendingAction;
    private int permissionCounter = 0;
    public String to;
    public String from;
    public static Bundle callInfoMessage;





    /**
     * The account handle pairs MyConnectionService with the app label, so Telecom routes this
     * account's calls to that service. On API 26 and up both blocks run in turn with the same
     * handle, the second registering it as a call provider.
     */
    public CordovaCall(Context context) {
        this.context = context;
        this.appName = getApplicationName(context);
        this.handle = new PhoneAccountHandle(new ComponentName(context, MyConnectionService.class), this.appName);
        tm = ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE));

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            phoneAccount = new PhoneAccount.Builder(this.handle, this.appName).setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED).build();
            tm.registerPhoneAccount(phoneAccount);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            phoneAccount = new PhoneAccount.Builder(this.handle, this.appName).setCapabilities(PhoneAccount.CAPABILITY_CALL_PROVIDER).build();
            tm.registerPhoneAccount(phoneAccount);
        }
    }

    public static Icon getIcon() {
        return icon;
    }

    public static Context getContext() { return context; }

    /** SET RECEIVE CALL **/
    public void preSetCall(String from, Bundle bundle) {

        // Nothing happens while MyConnectionService already holds a connection, so a second
        // incoming request during a call is dropped.
        Connection conn = MyConnectionService.getConnection();
        if (conn == null) {
            this.from = from;
            this.callInfoMessage = bundle;
            // Starting at 2 marks this as the first check, which is the only one allowed to open
            // the settings screen.
            this.permissionCounter = 2;
            this.pendingAction = "receiveCall";
            checkCallPermission();
        }
    }

    /** SET SEND CALL **/
    public void preSetSendCall(String to) {
        this.to = to;
        this.permissionCounter = 2;
        this.pendingAction = "sendCall";
        checkCallPermission();
    }


    private void checkCallPermission() {

        // Trace from 2: if the account is enabled, the call goes out and the counter is set to 0,
        // then decremented to -1. If it is disabled, the settings screen opens and the counter
        // drops to 1.
        if (this.permissionCounter >= 1) {
            PhoneAccount phoneAccount = tm.getPhoneAccount(this.handle);
            if (phoneAccount.isEnabled()) {
                if(this.pendingAction == "receiveCall") {
                    receiveCall();
                } else if(this.pendingAction == "sendCall") {
                    sendCall();
                }
            } else {
                if (this.permissionCounter == 2) {
                    Intent intent = new Intent(android.telecom.TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    context.startActivity(intent);
                }
            }
        }
        this.permissionCounter--;
    }

    private void receiveCall() {
        Bundle extras = new Bundle();
        extras.putString("from", this.from);
        // The "from" extra is what the connection service receives when Telecom asks it to create
        // the incoming connection.
        tm.addNewIncomingCall(this.handle, extras);
        this.permissionCounter = 0;
    }

    private void sendCall() {
        Uri handleNumberUri = Uri.fromParts("tel", this.to, null);
        Bundle callInfo = new Bundle();
        Bundle outgoingExtras = new Bundle();
        outgoingExtras.putString("to", this.to);
        callInfo.putParcelable(TelecomManager.EXTRA_OUTGOING_CALL_EXTRAS, outgoingExtras);

        // Naming this account's handle makes Telecom place the call through MyConnectionService
        // instead of the default dialer.
        callInfo.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, this.handle);
        callInfo.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_VIDEO_STATE, true);
        tm.placeCall(handleNumberUri, callInfo);
        this.permissionCounter = 0;
    }

    private void mute() {
        AudioManager am = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        am.setMicrophoneMute(true);
    }

    private void unmute() {
        AudioManager am = (AudioManager) context.getSystemService(context.AUDIO_SERVICE);
        am.setMicrophoneMute(false);
    }

    private void speakerOn() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(true);
    }

    private void speakerOff() {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        am.setSpeakerphoneOn(false);
    }

    public static String getApplicationName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // A labelRes of 0 means the manifest label is a literal string, held in nonLocalizedLabel,
        // instead of a resource.
        return stringId == 0 ? applicationInfo.nonLocalizedLabel.toString() : context.getString(stringId);
    }

}
