package jp.co.solritec.BLE;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

/**
 * Bound service that holds the GATT connections to BLE MIDI devices, one per address, and tells
 * each connection change by a local broadcast with the device's address in the extra "address".
 */
public class CoreMIDIBLEDriver extends Service {

    // MIDI over Bluetooth LE の Service UUID
    public static final UUID CoreMIDI_BLE_SERVICE_UUID =
            UUID.fromString("03B80E5A-EDE8-4B33-A751-6CE34EC4C700");

    private static final String ACTION = "jp.co.solritec.CoreMIDIBLEDriver.";

    private final IBinder binder = new LocalBinder();

    private final HashMap<String, BluetoothGattConnection> connections = new HashMap<>();

    public class LocalBinder extends Binder {
        public CoreMIDIBLEDriver getService() {
            return CoreMIDIBLEDriver.this;
        }
    }

    /**
     * One GATT connection. It is held from connect until it drops; only a connected one is listed
     * by getCurrentConnections.
     */
    public class BluetoothGattConnection extends BluetoothGattCallback {
        private BluetoothGatt gatt;
        private boolean connected = false;

        public String getName() {
            return gatt.getDevice().getName();
        }

        public String getAddress() {
            return gatt.getDevice().getAddress();
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            String action;
            synchronized (CoreMIDIBLEDriver.this) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connected = true;
                    action = "ACTION_GATT_CONNECTED";
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    // A connection that drops before it was made failed.
                    action = connected ? "ACTION_GATT_DISCONNECTED" : "ACTION_GATT_CONNECT_FAILED";
                    connected = false;
                    connections.remove(getAddress());
                    g.close();
                } else {
                    return;
                }
            }
            Intent intent = new Intent(ACTION + action);
            intent.putExtra("address", getAddress());
            LocalBroadcastManager.getInstance(CoreMIDIBLEDriver.this).sendBroadcast(intent);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Opens a GATT connection to the device; the result comes as a broadcast. A device already
     * held is left alone.
     */
    public synchronized void connect(String address) {
        if (connections.containsKey(address)) {
            return;
        }
        BluetoothManager manager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothDevice device = manager.getAdapter().getRemoteDevice(address);

        BluetoothGattConnection connection = new BluetoothGattConnection();
        connections.put(address, connection);
        connection.gatt = device.connectGatt(this, false, connection);
    }

    /**
     * Closes the device's connection; ACTION_GATT_DISCONNECTED follows.
     */
    public synchronized void disconnect(String address) {
        BluetoothGattConnection connection = connections.get(address);
        if (connection != null) {
            connection.gatt.disconnect();
        }
    }

    public synchronized List<BluetoothGattConnection> getCurrentConnections() {
        List<BluetoothGattConnection> list = new ArrayList<>();
        for (BluetoothGattConnection connection : connections.values()) {
            if (connection.connected) {
                list.add(connection);
            }
        }
        return list;
    }
}
