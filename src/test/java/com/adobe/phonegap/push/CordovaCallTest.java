/*
 * Checks, under Robolectric, how CordovaCall and MyConnectionService handle calls through the
 * app's phone account. It covers registration under the app's label, the settings screen shown
 * while the account is disabled, an incoming call that rings, ignores a second one and ends on
 * reject or answer, and an outgoing call placed through the account. Each test starts from a fresh
 * CordovaCall. The tests read the live connection from MyConnectionService's static field and end
 * their calls, so that field is null again.
 */
package com.adobe.phonegap.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import com.elnebex.smarttrips.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTelecomManager.CallRequestMode;

@RunWith(RobolectricTestRunner.class)
public class CordovaCallTest {

    private Application app;
    private ShadowTelecomManager telecom;
    private PhoneAccountHandle handle;
    private CordovaCall cordovaCall;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        TelecomManager tm = app.getSystemService(TelecomManager.class);
        telecom = shadowOf(tm);
        // ALLOW_ALL makes the shadow telecom manager accept incoming and outgoing call requests at
        // once, so the connection service is asked for its connection during the call to
        // CordovaCall.
        telecom.setCallRequestMode(CallRequestMode.ALLOW_ALL);
        // The account that registersAccountUnderAppName reads back is registered during this
        // construction, as setUp does nothing else to telecom afterwards.
        cordovaCall = new CordovaCall(app);
        // The same account the tests enable and compare the outgoing call against:
        // MyConnectionService under the id SmartTrips.
        handle = new PhoneAccountHandle(new ComponentName(app, MyConnectionService.class), "SmartTrips");
    }

    @Test
    public void registersAccountUnderAppName() {
        assertEquals("SmartTrips", app.getSystemService(TelecomManager.class).getPhoneAccount(handle).getLabel());
    }

    @Test
    public void disabledAccountOpensPhoneAccountSettings() {
        // The account is still disabled here, so no call may reach telecom; the user is sent to
        // the phone-account settings instead.
        cordovaCall.preSetCall("+4930111", new Bundle());
        assertEquals(TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS, shadowOf(app).getNextStartedActivity().getAction());
        assertTrue(telecom.getAllIncomingCalls().isEmpty());
    }

    @Test
    public void incomingCallRingsIgnoresASecondAndIsRejectedOrAnswered() {
        // With the account enabled, preSetCall hands the call to telecom instead of opening
        // settings.
        telecom.enablePhoneAccount(handle, true);
        cordovaCall.preSetCall("+4930111", new Bundle());
        Connection ringing = MyConnectionService.getConnection();
        assertEquals(Connection.STATE_RINGING, ringing.getState());
        assertEquals("+4930111", ringing.getAddress().getSchemeSpecificPart());
        // A second call while the first still rings must be ignored, so telecom keeps a single
        // incoming call.
        cordovaCall.preSetCall("+4930222", new Bundle());
        assertEquals(1, telecom.getAllIncomingCalls().size());
        // Rejecting disconnects the connection and clears the static field, which lets the next
        // call through.
        ringing.onReject();
        assertEquals(Connection.STATE_DISCONNECTED, ringing.getState());
        assertNull(MyConnectionService.getConnection());

        Bundle info = new Bundle();
        info.putString("tripId", "42");
        // The bundle given here is what onAnswer later puts on the launch intent, as the tripId
        // check below shows.
        cordovaCall.preSetCall("+4930222", info);
        Connection answered = MyConnectionService.getConnection();
        answered.onAnswer();
        assertEquals(Connection.STATE_ACTIVE, answered.getState());
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("42", started.getStringExtra("tripId"));
        answered.onDisconnect();
        assertNull(MyConnectionService.getConnection());
    }

    @Test
    public void outgoingCallIsPlacedThroughTheAppsAccount() {
        telecom.enablePhoneAccount(handle, true);
        // Placed through the app's account; the service makes the connection active at once.
        cordovaCall.preSetSendCall("+4930333");
        assertEquals(handle, telecom.getOnlyOutgoingCall().phoneAccount);
        Connection outgoing = MyConnectionService.getConnection();
        assertEquals("+4930333", outgoing.getAddress().getSchemeSpecificPart());
        outgoing.onDisconnect();
        assertEquals(Connection.STATE_DISCONNECTED, outgoing.getState());
        assertNull(MyConnectionService.getConnection());
    }
}
