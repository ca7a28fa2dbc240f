/*
 * Exercises the PosPrinter connection methods end to end through DriverHost: status, the paired
 * list, connect and disconnect, address checks and the runtime permission flow. Each test starts
 * its own host, so permission and the bonded set never carry over between tests. printer() and
 * error() are imported statically by the other print tests. error asserts a failed answer and
 * returns its error code.
 */
package com.obrilio.driver;

import static com.obrilio.driver.DriverHost.PRINTER_ADDRESS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.pm.PackageManager;
import android.os.Looper;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class PosPrinterConnectionTest {

    private static final JSONObject NONE = new JSONObject();

    static JSONObject printer() throws Exception {
        return new JSONObject().put("address", PRINTER_ADDRESS);
    }

    static String error(JSONObject answer) throws Exception {
        // The whole answer is the failure message, so an unexpected success shows its data.
        assertFalse(answer.toString(), answer.getBoolean("success"));
        return answer.getJSONObject("error").getString("code");
    }

    @Test
    public void getStatusReportsAdapterPermissionAndConnection() throws Exception {
        DriverHost host = DriverHost.start(true);
        JSONObject status = host.call("PosPrinter", "getStatus", NONE).getJSONObject("data");
        assertTrue(status.getBoolean("bluetoothAvailable"));
        assertTrue(status.getBoolean("bluetoothEnabled"));
        assertEquals("granted", status.getString("permission"));
        assertFalse(status.getBoolean("connected"));
        // While disconnected, the address key is absent rather than empty.
        assertFalse(status.has("address"));

        host.call("PosPrinter", "connect", printer());
        status = host.call("PosPrinter", "getStatus", NONE).getJSONObject("data");
        assertTrue(status.getBoolean("connected"));
        assertEquals(PRINTER_ADDRESS, status.getString("address"));
    }

    @Test
    public void getStatusWithoutPermissionReportsPromptAndDoesNotAskTheAdapter() throws Exception {
        DriverHost host = DriverHost.start(false);
        JSONObject status = host.call("PosPrinter", "getStatus", NONE).getJSONObject("data");
        assertEquals("prompt", status.getString("permission"));
        // The shadow adapter is enabled, so a false here shows that getStatus skips the adapter
        // when permission is missing.
        assertFalse(status.getBoolean("bluetoothEnabled"));
    }

    @Test
    public void listPairedSortsByNameAndFlagsLikelyPrinters() throws Exception {
        DriverHost host = DriverHost.start(true);
        // Copied so a named phone and an unnamed device can be added next to the printer.
        Set<BluetoothDevice> bonded = new HashSet<>(host.adapter.getBondedDevices());
        BluetoothDevice phone = host.adapter.getRemoteDevice("AA:BB:CC:DD:EE:01");
        shadowOf(phone).setName("alpha phone");
        // Given no name, so it is listed under the fallback label.
        BluetoothDevice unnamed = host.adapter.getRemoteDevice("AA:BB:CC:DD:EE:02");
        bonded.add(phone);
        bonded.add(unnamed);
        shadowOf(host.adapter).setBondedDevices(bonded);
        host.call("PosPrinter", "connect", printer());

        JSONObject paired = host.call("PosPrinter", "listPaired", NONE).getJSONObject("data");
        JSONArray devices = paired.getJSONArray("devices");
        String[] names = new String[devices.length()];
        for (int index = 0; index < names.length; index++) {
            names[index] = devices.getJSONObject(index).getString("name");
        }
        // "alpha phone" sorting before the capitalised names shows the ordering ignores case. The
        // unnamed device sorts by its fallback label.
        assertArrayEquals(new String[] { "alpha phone", "Bluetooth-пристрій", DriverHost.PRINTER_NAME }, names);
        assertFalse(devices.getJSONObject(0).getBoolean("likelyPrinter"));
        assertTrue(devices.getJSONObject(2).getBoolean("likelyPrinter"));
        assertEquals(PRINTER_ADDRESS, paired.getString("connectedAddress"));

        // With the adapter disabled, the same call fails with BLUETOOTH_OFF.
        shadowOf(host.adapter).setEnabled(false);
        assertEquals("BLUETOOTH_OFF", error(host.call("PosPrinter", "listPaired", NONE)));
    }

    @Test
    public void connectReusesTheConnectionAndDisconnectClosesIt() throws Exception {
        DriverHost host = DriverHost.start(true);
        // A lower-case address with surrounding spaces under the macAddress key still connects and
        // reports the upper-case form, so the plugin trims and normalises the address and accepts
        // either key.
        JSONObject connected = host.call("PosPrinter", "connect", new JSONObject().put("macAddress", " 00:11:22:33:44:55 ".toLowerCase()));
        assertTrue(connected.getJSONObject("data").getBoolean("connected"));
        assertEquals(PRINTER_ADDRESS, connected.getJSONObject("data").getString("address"));
        // Connecting again to the already connected printer still reports connected.
        assertTrue(host.call("PosPrinter", "connect", printer()).getJSONObject("data").getBoolean("connected"));

        JSONObject disconnected = host.call("PosPrinter", "disconnect", NONE).getJSONObject("data");
        assertFalse(disconnected.getBoolean("connected"));
        assertFalse(host.call("PosPrinter", "getStatus", NONE).getJSONObject("data").getBoolean("connected"));
    }

    @Test
    public void connectRejectsMissingMalformedAndUnpairedAddresses() throws Exception {
        DriverHost host = DriverHost.start(true);
        // A blank address gives ADDRESS_REQUIRED, three octets give INVALID_ADDRESS, and a
        // well-formed but non-bonded address gives DEVICE_NOT_PAIRED.
        assertEquals("ADDRESS_REQUIRED", error(host.call("PosPrinter", "connect", new JSONObject().put("address", " "))));
        assertEquals("INVALID_ADDRESS", error(host.call("PosPrinter", "connect", new JSONObject().put("address", "00:11:22"))));
        assertEquals("DEVICE_NOT_PAIRED", error(host.call("PosPrinter", "connect", new JSONObject().put("address", "00:11:22:33:44:66"))));
    }

    @Test
    public void withoutBluetoothConnectAMethodAsksForItAndGoesOnOnlyWhenGranted() throws Exception {
        String[] permissions = { Manifest.permission.BLUETOOTH_CONNECT };
        JSONObject[] answers = new JSONObject[2];
        // Two rounds, each on a fresh host without the permission: round 0 denies and round 1
        // grants.
        for (int granted = 0; granted < 2; granted++) {
            DriverHost host = DriverHost.start(false);
            // send rather than call, because the answer only arrives after the permission result
            // is delivered.
            String callbackId = host.send("PosPrinter", "listPaired", NONE);
            ShadowActivity.PermissionsRequest request = awaitPermissionRequest(host);
            assertArrayEquals(permissions, request.requestedPermissions);
            if (granted == 1) {
                // The grant is recorded before the result is delivered, so a later permission
                // check by the plugin sees it.
                shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permissions);
            }
            int result = granted == 1 ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED;
            // Robolectric shows no dialog, so the result is delivered to the activity by hand with
            // the request's own code.
            host.activity.onRequestPermissionsResult(request.requestCode, permissions, new int[] { result });
            answers[granted] = host.answer(callbackId);
        }
        assertEquals("BLUETOOTH_PERMISSION_DENIED", error(answers[0]));
        // Once granted, the pending listPaired finishes and lists the single device bonded by
        // start.
        assertEquals(1, answers[1].getJSONObject("data").getJSONArray("devices").length());
    }

    private static ShadowActivity.PermissionsRequest awaitPermissionRequest(DriverHost host) throws Exception {
        // Polls for about 5 seconds, idling the main looper so the plugin's request gets posted.
        for (int wait = 0; wait < 500; wait++, Thread.sleep(10)) {
            shadowOf(Looper.getMainLooper()).idle();
            if (shadowOf(host.activity).getLastRequestedPermission() != null) {
                return shadowOf(host.activity).getLastRequestedPermission();
            }
        }
        throw new AssertionError("No permission request");
    }
}
