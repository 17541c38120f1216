/*
 * Finds Bluetooth LE MIDI devices for MainActivity and connects or disconnects them through the
 * bound CoreMIDIBLEDriver service, keeping one shared list of DeviceItem entries with a connection
 * state each. A scan first makes sure Bluetooth is on and fine location is granted, asking the
 * activity when either check fails and rerunning itself from the result callbacks. When both hold,
 * it refills the list with the driver's current connections, starts a filtered LE scan and runs
 * the caller's runnable 4500 ms later. Scan results add new addresses, local broadcasts from the
 * driver update states, and getDeviceListJSON and toggleConnect share the address as the device
 * key. getInstance must be called before destroy.
 */
package jp.co.solritec.quattro;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.ParcelUuid;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import jp.co.solritec.BLE.CoreMIDIBLEDriver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BLEDeviceListService implements MainActivity.OnActivityResultCallback,
        ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Single shared instance; only the activity passed on the first getInstance call is used, and
     * later arguments are ignored until destroy clears this.
     */
    private static BLEDeviceListService instance;

    private static final int REQUEST_LOCATION = 1002;

    /**
     * True only after a scan has passed both the Bluetooth and the location checks; set false
     * while a permission request is pending or after it is denied.
     */
    private boolean isRequestLocationPermitted = false;

    /**
     * The caller's runnable, used both as the delayed end-of-scan notice and as the failure
     * listener; stop() removes it from the handler and clears it.
     */
    private Runnable mOnScanFinished;
    /**
     * Built with the no-argument constructor, so it is bound to the looper of the thread that
     * creates this object, and the end-of-scan runnable runs on that thread.
     */
    private Handler mScanWaitHandler = new Handler();

    private static final int STATE_IDLE = 0;
    private static final int STATE_SCANNING = 1;

    /**
     * Tracks only whether an LE scan is running; device connection states are kept separately in
     * each DeviceItem.
     */
    private int state = STATE_IDLE;

    // BluetoothLEの接続を行うService
    private CoreMIDIBLEDriver service = null;

    // MainActivity
    private MainActivity mainActivity;

    // CoreMIDIBLEDriverへの接続を管理するServiceConnection
    private ServiceConnection serviceConnection = new ServiceConnection() {

        // service stays null until this callback arrives, so until then toggleConnect returns
        // false and scan adds no already-connected devices.
        public void onServiceConnected(ComponentName className, IBinder rawBinder) {
            service = ((CoreMIDIBLEDriver.LocalBinder) rawBinder).getService();
        }

        public void onServiceDisconnected(ComponentName className) {
            service = null;
        }
    };

    // 接続時の状態
    private static final int STATE_DISCONNECTED = 0;
    private static final int STATE_CONNECTING = 1;
    private static final int STATE_CONNECTED = 2;

    /**
     * 接続できるデバイスの項目
     */
    public class DeviceItem {
        private String name;
        private String address;

        /**
         * Starts disconnected; connect() sets CONNECTING, and the broadcast receiver, or a scan
         * that finds an existing connection, sets CONNECTED or DISCONNECTED.
         */
        private int state;

        DeviceItem(String name, String address) {
            this.name = name;
            this.address = address;
            this.state = STATE_DISCONNECTED;
        }

        /**
         * An unknown state falls through to the default branch and shows only the name; for a
         * device named X the three states show as X, X (Connecting ...) and X *.
         */
        @Override
        public String toString() {
            switch (state) {
                default:
                case STATE_DISCONNECTED:
                    return name;

                case STATE_CONNECTING:
                    return name + " (Connecting ...)";

                case STATE_CONNECTED:
                    return name + " *";
            }
        }

        public String getName() {
            return name;
        }

        public String getAddress() {
            return address;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }
    }

    /**
     * Shared by the scan callback, the broadcast receiver, toggleConnect and the JSON export; a
     * scan that passes its checks clears it, and addresses are kept unique by the scan callback.
     */
    private List<DeviceItem> deviceList;

    private BluetoothAdapter bluetoothAdapter;
    /**
     * Created on the first scan that passes the permission checks and reused afterwards.
     */
    private BleScanner bleScanner = null;

    private static final int REQUEST_ENABLE_BT = 1001;

    /**
     * Private so instances come only from getInstance. BIND_AUTO_CREATE starts the driver service
     * if it is not already running. A missing adapter only shows a toast, and the object is still
     * built.
     */
    private BLEDeviceListService(MainActivity activity) {

        mainActivity = activity;

        mainActivity.setOnActivityResultListener(this);
        mainActivity.setOnRequestPermissionsResultListener(this);

        deviceList = new ArrayList<>();

        registerReceiver();

        Intent serviceIntent = new Intent(activity, CoreMIDIBLEDriver.class);
        activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

        BluetoothManager bluetoothManager =
                (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        if (bluetoothAdapter == null) {
            Toast.makeText(activity, R.string.ble_not_supported, Toast.LENGTH_SHORT).show();
        }
    }
    public boolean getRequestLocationPermitted()
    {
        return isRequestLocationPermitted;
    }

    public String getRequestLocationErrorMessage()
    {
        // Returns the same string resource that the constructor shows when no Bluetooth adapter
        // exists.
        return mainActivity.getString(R.string.ble_not_supported);
    }

    public static BLEDeviceListService getInstance(MainActivity activity) {

        if (instance == null) {
            instance = new BLEDeviceListService(activity);
        }

        return instance;
    }

    /**
     * Must be called only while an instance exists, because instance is dereferenced without a
     * check.
     */
    public static void destroy() {

        instance.onDestroy();
        instance = null;
    }

    /**
     * Releases the broadcast receiver and the driver binding taken in the constructor.
     */
    public void onDestroy() {
        unregisterReceiver();
        mainActivity.unbindService(serviceConnection);
    }

    /**
     * uid is one JSON object as produced by getDeviceListJSON, matched on MIDIEndpointIndexKey,
     * which holds the device address. Returns false if no device matches, the driver is not bound,
     * or the JSON is invalid or lacks a key. A device that is still connecting is left alone.
     */
    public boolean toggleConnect(String uid) {
        try {
            // map requires all four keys to be present, although only MIDIEndpointIndexKey is used
            // for matching.
            HashMap<String, Object> hashMap = map(uid);

            Log.d("toggleConnect", "Device count: " + deviceList.size());

            for (int i = 0; i < deviceList.size(); i++) {
                DeviceItem item = deviceList.get(i);

                if (item.address.equals(hashMap.get("MIDIEndpointIndexKey"))) {

                    if (service == null) {
                        Log.w("toggleConnect", "CoreMIDIBLEDriver is not bound.");
                        return false;
                    }

                    // Disconnecting only asks the driver; the item stays CONNECTED until an
                    // ACTION_GATT_DISCONNECTED broadcast for its address arrives.
                    switch (item.state) {

                        case STATE_DISCONNECTED: {
                            connect(i);
                            return true;
                        }

                        case STATE_CONNECTING:
                            return true;

                        case STATE_CONNECTED:
                            disconnect(i);
                            return true;

                        default:
                            break;

                    }
                }
            }

            Log.w("toggleConnect", "Device not found. " + uid);

            return false;
        } catch (JSONException e) {
            e.printStackTrace();

            return false;
        }
    }

    /**
     * The state is set to CONNECTING after the request; the receiver later changes it to
     * CONNECTED, or back to DISCONNECTED when the connection fails.
     */
    private void connect(int deviceIndex) {
        service.connect(deviceList.get(deviceIndex).getAddress());

        deviceList.get(deviceIndex).setState(STATE_CONNECTING);
    }

    /**
     * No local state change here; the list follows the driver's disconnect broadcast.
     */
    private void disconnect(int deviceIndex) {
        service.disconnect(deviceList.get(deviceIndex).getAddress());
    }

    /**
     * Wraps the platform LE scanner. The filter limits results to devices that advertise the
     * CoreMIDI BLE service UUID.
     */
    private class BleScanner {

        void start() {
            ParcelUuid pUuid = new ParcelUuid(CoreMIDIBLEDriver.CoreMIDI_BLE_SERVICE_UUID);
            ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(pUuid).build();

            List<ScanFilter> filters = new ArrayList<>();
            filters.add(scanFilter);

            // ALL_MATCHES reports every matching advertisement, so the same device arrives many
            // times and the callback drops repeats by address.
            ScanSettings.Builder builder = new ScanSettings.Builder().setCallbackType(
                    ScanSettings.CALLBACK_TYPE_ALL_MATCHES);

            builder.setNumOfMatches(ScanSettings.MATCH_NUM_MAX_ADVERTISEMENT);
            builder.setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE);

            ScanSettings settings = builder.build();

            // The scanner is fetched from the adapter each time, because isBluetoothEnabled may
            // have replaced the adapter, and getBluetoothLeScanner returns null while Bluetooth is
            // off.
            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

            if (bluetoothLeScanner != null) {
                bluetoothLeScanner.startScan(filters, settings, scanCallback);
            } else {
                Log.w("scan", "bluetoothLeScanner is null.");
            }
        }

        void stop() {

            BluetoothLeScanner bluetoothLeScanner = bluetoothAdapter.getBluetoothLeScanner();

            if (bluetoothLeScanner != null) {
                // stopScan must receive the same callback object that startScan got, which is why
                // the callback is held in a field.
                bluetoothLeScanner.stopScan(scanCallback);
            } else {
                Log.w("scan", "bluetoothLeScanner is null.");
            }
        }

        private ScanCallback scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                // Linear search by address; devices added earlier as connected are found here too,
                // so they keep their CONNECTED state.
                for (DeviceItem item : deviceList) {
                    if (item.getAddress().equals(result.getDevice().getAddress()))
                        return;       //新しく見つかったアドレスが既にリストにある場合は無視
                }

                DeviceItem item =
                        new DeviceItem(result.getScanRecord().getDeviceName(), result.getDevice()
                                .getAddress());
                deviceList.add(item);
            }
        };
    }

    /**
     * onScanFinished runs once, either when a check fails or 4500 ms after the scan starts.
     */
    public void scan(Runnable onScanFinished) {

        // stop() clears mOnScanFinished, so the new runnable is stored only afterwards; reentrant
        // calls such as scan(mOnScanFinished) still work because the argument is read before stop
        // runs.
        stop();

        mOnScanFinished = onScanFinished;

        if (!isBluetoothEnabled()) {
            Log.d("scan", "Bluetooth is off. Try to request permission.");

            Intent enableBlueToothIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);

            // The result comes back through onActivityResult, which calls scan again when
            // Bluetooth is now on.
            mainActivity.startActivityForResult(enableBlueToothIntent, REQUEST_ENABLE_BT);
        } else if (mainActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) !=
                PackageManager.PERMISSION_GRANTED) {

            Log.d("scan", "ACCESS_FINE_LOCATION is not granted. Try to request permission.");

            isRequestLocationPermitted = false;
            // The answer comes back through onRequestPermissionsResult, which either rescans or
            // runs the failure listener.
            mainActivity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        } else {
            isRequestLocationPermitted = true;
            // The list is cleared first and then seeded with live driver connections, so already
            // connected devices show as CONNECTED even if they are not advertising.
            deviceList.clear();

            if (service != null) {
                List<CoreMIDIBLEDriver.BluetoothGattConnection> currentConnectedList =
                        service.getCurrentConnections();

                // 接続済みデバイスをリストへ追加
                for (CoreMIDIBLEDriver.BluetoothGattConnection connection : currentConnectedList) {
                    DeviceItem item = new DeviceItem(connection.getName(), connection.getAddress());
                    item.setState(STATE_CONNECTED);
                    deviceList.add(item);
                }
            }

            if (bleScanner == null) {

                bleScanner = new BleScanner();

                // On this failure path the runnable runs immediately, and the method returns
                // before state becomes SCANNING and before any delay is posted.
                if (bluetoothAdapter == null || bluetoothAdapter.getBluetoothLeScanner() == null) {

                    Log.w("scan", "bluetoothAdapter or scanner is null.");

                    // 失敗時リスナーを呼び出し
                    mOnScanFinished.run();

                    return;
                }
            }

            bleScanner.start();

            state = STATE_SCANNING;

            Log.d("scan", "Start scan.");

            // The runnable only tells the caller that time is up; the scan keeps running until
            // stop() is called. For example, a scan started at 0 ms reports at 4500 ms.
            mScanWaitHandler.postDelayed(mOnScanFinished, 4500);
        }
    }

    /**
     * Cancels the pending end-of-scan runnable, stops the LE scan only if one is running, and
     * always leaves the state IDLE, so repeated calls are harmless.
     */
    public void stop() {

        if (mOnScanFinished != null) {
            // Scanの待ち時間を取りやめる
            mScanWaitHandler.removeCallbacks(mOnScanFinished);
            mOnScanFinished = null;
        }

        if (state == STATE_SCANNING) {
            if (bleScanner != null) {
                bleScanner.stop();
            }
        }

        state = STATE_IDLE;
    }

    /**
     * Both UIDKey and IndexKey hold the address, and toggleConnect matches on IndexKey. A device
     * named X is exported as an object with MIDIDeviceNameKey X, MIDIEntityNameKey "X (Bluetooth)"
     * and both endpoint keys set to its address. Connection state is not included.
     */
    public String getDeviceListJSON() {

        ArrayList arrayList = new ArrayList();

        for (DeviceItem item : deviceList) {
            HashMap map = new HashMap();
            map.put("MIDIDeviceNameKey", item.name);
            map.put("MIDIEntityNameKey", item.name + " (Bluetooth)");
            map.put("MIDIEndpointUIDKey", item.address);
            map.put("MIDIEndpointIndexKey", item.address);

            arrayList.add(map);
        }

        JSONArray jsonArray = new JSONArray(arrayList);

        return jsonArray.toString();
    }

    /**
     * Also refreshes the bluetoothAdapter field as a side effect, so later scans use the current
     * adapter.
     */
    public boolean isBluetoothEnabled() {

        BluetoothManager bluetoothManager =
                (BluetoothManager) mainActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        bluetoothAdapter = bluetoothManager.getAdapter();

        return bluetoothAdapter != null && bluetoothAdapter.isEnabled();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is ignored, and the adapter is checked again instead, so the outcome depends
        // only on whether Bluetooth is actually on now.
        if (requestCode == REQUEST_ENABLE_BT) {
            if (!isBluetoothEnabled()) {
                Log.w("onRequestPermissionsResult", "Bluetooth is off.");

                // 失敗時リスナーを呼び出し
                mOnScanFinished.run();

            } else {
                Log.d("onRequestPermissionsResult", "Bluetooth turned on.");
                scan(mOnScanFinished);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // An empty grantResults array, which happens when the request is interrupted, is ignored,
        // and then no listener runs.
        if (requestCode == REQUEST_LOCATION &&
                grantResults.length > 0) {

            if (grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Log.w("onRequestPermissionsResult", "REQUEST_LOCATION is not granted.");

                isRequestLocationPermitted = false;

                // 失敗時リスナーを呼び出し
                mOnScanFinished.run();

            } else {
                Log.d("onRequestPermissionsResult", "REQUEST_LOCATION is granted.");

                scan(mOnScanFinished);
            }
        }
    }

    /**
     * These are local broadcasts from the driver; the receiver expects the device address in the
     * string extra address.
     */
    private void registerReceiver() {

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECTED");
        intentFilter.addAction("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED");

        LocalBroadcastManager.getInstance(mainActivity).registerReceiver(serviceReceiver,
                intentFilter);
    }

    private void unregisterReceiver() {
        try {
            LocalBroadcastManager.getInstance(mainActivity).unregisterReceiver(serviceReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private final BroadcastReceiver serviceReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            String address = intent.getStringExtra("address");

            // An address that is not in the list is ignored, so the list changes only for devices
            // that are already listed.
            DeviceItem item = null;
            for (DeviceItem i : deviceList) {
                if (i.getAddress().equals(address)) {
                    item = i;
                    break;
                }
            }

            if (item != null) {
                if (action.equals("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECTED")) {
                    item.setState(STATE_CONNECTED);
                } else if (action.equals("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_DISCONNECTED")) {
                    item.setState(STATE_DISCONNECTED);
                } else if (action.equals("jp.co.solritec.CoreMIDIBLEDriver.ACTION_GATT_CONNECT_FAILED")) {
                    item.setState(STATE_DISCONNECTED);
                }
            }
        }
    };

    /**
     * Reads the four keys that getDeviceListJSON writes; getString throws JSONException when any
     * key is missing, and invalid JSON also throws here.
     */
    static HashMap<String, Object> map(String json) throws JSONException {
        HashMap<String, Object> resultMap = new HashMap<>();

        JSONObject jsonObject = new JSONObject(json);

        resultMap.put("MIDIDeviceNameKey", jsonObject.getString("MIDIDeviceNameKey"));
        resultMap.put("MIDIEntityNameKey", jsonObject.getString("MIDIEntityNameKey"));
        resultMap.put("MIDIEndpointUIDKey", jsonObject.getString("MIDIEndpointUIDKey"));
        resultMap.put("MIDIEndpointIndexKey", jsonObject.getString("MIDIEndpointIndexKey"));

        return resultMap;
    }
}
