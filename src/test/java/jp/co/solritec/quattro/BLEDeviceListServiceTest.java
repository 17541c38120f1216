/*
 * Runs midiPanel scans and MIDIServer.toggleConnect against Robolectric's Bluetooth shadows.
 * advertise() queues scan results on the shadow LE scanner, and midiPanel() calls the page
 * command, idles, then advances the main looper 4.5 s so the scan's completion posts its event,
 * which it returns. The Bluetooth enable request and the location request are answered through the
 * activity. The last test fakes GATT state changes and checks that each toggle connects or
 * disconnects according to what the driver broadcast.
 */
package jp.co.solritec.quattro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import java.time.Duration;
import java.util.List;

import jp.co.solritec.MIDIClient.MIDIServer;

/**
 * midiPanel scans and MIDIServer connects, as the page runs them. The host's Bluetooth
 * is Robolectric's.
 */
@RunWith(RobolectricTestRunner.class)
public class BLEDeviceListServiceTest extends MainActivityTestBase {

    /**
     * The addresses differ only in their last byte; ORGAN is never advertised in the connection
     * test, so a uid naming it must be refused.
     */
    private static final String PIANO = "00:11:22:33:44:55";
    private static final String ORGAN = "00:11:22:33:44:66";

    private BluetoothAdapter adapter() {
        return ((BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /** An advertisement of the BLE MIDI service under the given name. */
    private void advertise(String address, String name, int rssi) {
        // Each advertisement structure is a length byte counting the type byte plus data, then a
        // type byte, then the data: the 16-byte UUID gets 17, and a five-letter name such as Piano
        // gets 6, making a 25-byte record.
        byte[] uuid = {0x00, (byte) 0xC7, (byte) 0xC4, 0x4E, (byte) 0xE3, 0x6C, 0x51, (byte) 0xA7,
                0x33, 0x4B, (byte) 0xE8, (byte) 0xED, 0x5A, 0x0E, (byte) 0xB8, 0x03};
        byte[] record = new byte[2 + 16 + 2 + name.length()];
        record[0] = 17;
        record[1] = 0x07;
        System.arraycopy(uuid, 0, record, 2, 16);
        record[18] = (byte) (1 + name.length());
        record[19] = 0x09;
        System.arraycopy(name.getBytes(), 0, record, 20, name.length());
        BluetoothDevice device = adapter().getRemoteDevice(address);
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, ScanRecord.parseFromBytes(record), rssi, 0));
    }

    private String midiPanel() {
        page.midiPanel();
        idle();
        // Advances the looper clock 4.5 s so the scan's delayed completion runs and its event is
        // queued.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        return page.getEvent();
    }

    private void grantLocation() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @Test
    public void midiPanelListsEachAdvertisedInstrumentOnce() throws Exception {
        shadowOf(adapter()).setEnabled(true);
        grantLocation();
        advertise(PIANO, "Piano", -40);
        // PIANO is advertised twice with different signal strengths, yet the list must hold it
        // once.
        advertise(PIANO, "Piano", -50);
        advertise(ORGAN, "Organ", -60);

        String event = midiPanel();
        assertTrue(event, event.startsWith("midiPanel:"));
        JSONArray list = new JSONArray(event.substring("midiPanel:".length()));
        assertEquals(2, list.length());
        // The list order isn't fixed, so the Piano entry is picked by name.
        JSONObject piano = list.getJSONObject(0).getString("MIDIDeviceNameKey").equals("Piano")
                ? list.getJSONObject(0) : list.getJSONObject(1);
        // The entity name gets " (Bluetooth)" appended, and both the uid and the index carry the
        // address.
        assertEquals("Piano (Bluetooth)", piano.getString("MIDIEntityNameKey"));
        assertEquals(PIANO, piano.getString("MIDIEndpointUIDKey"));
        assertEquals(PIANO, piano.getString("MIDIEndpointIndexKey"));
    }

    @Test
    public void midiPanelAsksToTurnBluetoothOnAndResumes() {
        // With the adapter off, midiPanel first asks to enable it; turning it on and answering OK
        // resumes the scan.
        shadowOf(adapter()).setEnabled(false);
        grantLocation();
        advertise(PIANO, "Piano", -40);

        page.midiPanel();
        idle();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, asked.getAction());

        shadowOf(adapter()).setEnabled(true);
        shadowOf(activity).receiveResult(asked, Activity.RESULT_OK, null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertTrue(page.getEvent().contains(PIANO));
    }

    @Test
    public void midiPanelReportsFailureWithoutBluetooth() {
        // Without Bluetooth, cancelling the enable request posts the ble_not_supported text as the
        // event.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        grantLocation();

        page.midiPanel();
        idle();
        Intent asked = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(asked, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals("midiPanel:" + activity.getString(R.string.ble_not_supported), page.getEvent());
    }

    @Test
    public void midiPanelAsksForLocationAndReportsARefusal() {
        shadowOf(adapter()).setEnabled(true);
        advertise(PIANO, "Piano", -40);
        String[] location = {Manifest.permission.ACCESS_FINE_LOCATION};

        page.midiPanel();
        idle();
        // Without the location grant the command requests ACCESS_FINE_LOCATION; the test answers
        // with request code 1002.
        assertEquals(location[0], shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        activity.onRequestPermissionsResult(1002, location, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals("midiPanel:" + activity.getString(R.string.ble_not_supported), page.getEvent());

        // After a grant the second run resumes the scan and lists the piano.
        page.midiPanel();
        idle();
        grantLocation();
        activity.onRequestPermissionsResult(1002, location, new int[]{PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4500));
        assertTrue(page.getEvent().contains(PIANO));
    }

    @Test
    public void midiServerTogglesTheConnectionAsTheDriverReportsIt() throws Exception {
        shadowOf(adapter()).setEnabled(true);
        grantLocation();
        advertise(PIANO, "Piano", -40);
        // piano is the first object of the listed array as a JSON string, the form toggleConnect
        // takes.
        String piano = new JSONArray(midiPanel().substring("midiPanel:".length())).getString(0);
        MIDIServer midi = (MIDIServer) shadowOf(webView).getJavascriptInterface("midi");
        // The list is live: each toggle that connects adds the GATT that the shadow device handed
        // out.
        List<BluetoothGatt> gatts = shadowOf(adapter().getRemoteDevice(PIANO)).getBluetoothGatts();

        // a connection that fails leaves the instrument to be connected again
        assertTrue(midi.toggleConnect(piano));
        // A DISCONNECTED state before any connect makes the driver broadcast a failed connect and
        // drop its entry, so the next toggle opens a second GATT.
        shadowOf(adapter().getRemoteDevice(PIANO)).simulateGattConnectionChange(
                BluetoothGatt.GATT_FAILURE, BluetoothProfile.STATE_DISCONNECTED);
        idle();
        assertTrue(midi.toggleConnect(piano));
        assertEquals(2, gatts.size());

        // the broadcast marks it connected, so the next toggle disconnects
        shadowOf(gatts.get(1)).notifyConnection(PIANO);
        idle();
        assertTrue(midi.toggleConnect(piano));
        assertFalse(shadowOf(gatts.get(1)).isConnected());
        idle();

        // a connection that the driver holds is listed as connected on the next scan
        assertTrue(midi.toggleConnect(piano));
        shadowOf(gatts.get(2)).notifyConnection(PIANO);
        idle();
        // A fresh scan while connected still lets the toggle disconnect, so the listing kept the
        // instrument as connected.
        midiPanel();
        assertTrue(midi.toggleConnect(piano));
        assertFalse(shadowOf(gatts.get(2)).isConnected());

        // Malformed JSON and an address that was never listed both return false.
        assertFalse(midi.toggleConnect("{"));
        assertFalse(midi.toggleConnect(piano.replace(PIANO, ORGAN)));

        // with the driver gone, a listed instrument can't be connected
        idle();
        // Simulates the driver's service going away; afterwards toggling fails.
        shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0)
                .onServiceDisconnected(null);
        assertFalse(midi.toggleConnect(piano));
    }
}
