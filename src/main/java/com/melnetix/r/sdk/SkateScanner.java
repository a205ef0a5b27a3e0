/*
 * Finds nearby skates over Bluetooth LE for a fixed five-second window and keeps them as Skate
 * objects in a shared list. startScan clears the list, starts either the platform LE scanner or
 * the older adapter scan, and schedules stopScan on the handler. Each scan result goes to a
 * single-thread queue that checks the device name and address before adding a Skate.
 * onSkateDiscovered and the timed stop run on the handler's thread, and onScanEnded receives the
 * same list that getSkateList returns. The instance is reached through get().
 */
package com.melnetix.r.sdk;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Build;
import android.os.Handler;
import android.os.ParcelUuid;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SkateScanner {
    private static final String TAG = "SkateScanner";

    /**
     * Created lazily by get() on its first call and returned by every later call.
     */
    private static SkateScanner instance;

    private static final UUID[] VALID_SERVICE_IDS = new UUID[]{
            UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb")
    };

    /**
     * Accepts names that start with R, B, TS or nothing, then a digit. String.matches needs the
     * whole name to fit, so "R12" and "7A" pass but "X1" and "RX1" fail.
     */
    private static final String DEVICE_NAME_PATTERN = "^(R|B|TS|)\\d+.*";

    /**
     * Milliseconds from startScan to the timed stopScan.
     */
    private static final long SCAN_PERIOD = 5000;

    /**
     * Null on hardware without Bluetooth, which is the case hasBluetooth reports.
     */
    private BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
    private boolean scanning = false;
    private List<Skate> skateList;
    /**
     * One thread for every scan result, so name checks and list lookups run one at a time.
     */
    private final ExecutorService resultQueue = Executors.newSingleThreadExecutor();
    private SkateScanListener scanListener;

    /**
     * Created once by getLollipopScanCallback and reused, so stopScan hands the scanner the same
     * callback instance that started the scan. It is typed as Object and cast back on use.
     */
    private Object mScanCallback;

    private boolean isLollipop = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;

    /**
     * Singleton constructor.
     */
    private SkateScanner() {
        // Synchronized because the result queue adds to it while other threads read it. Iterating
        // still needs a lock on the list, which isConnected takes.
        skateList = Collections.synchronizedList(new ArrayList<Skate>());
    }

    public void setScanListener(SkateScanListener scanListener) {
        this.scanListener = scanListener;
    }

    public boolean hasBluetooth() {
        return btAdapter != null;
    }

    public boolean isBluetoothEnabled() {
        return btAdapter != null && btAdapter.isEnabled();
    }

    public boolean isConnected(){
        synchronized (skateList) {
            for(Skate s: skateList){
                if(s.isConnected()) return true;
            }
        }
        return false;
    }


    private Runnable delayedStop = new Runnable() {
        @Override
        public void run() {
            stopScan();
        }
    };

    private BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Name checks and list lookups run off the scan callback thread, on the result queue.
            resultQueue.submit(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "device found: " + device.getName() + "(" + device.getAddress() + ")");
                    if (isValidDevice(device) && isNewDevice(device)) {
                        addDevice(device);
                    }
                }
            });
        }
    };

    /**
     * Bound to the Looper of the thread that first calls get(), so the timed stop and
     * onSkateDiscovered run on that thread.
     */
    private Handler handler = new Handler();

    /**
     * start scanning
     */
    public void startScan() {
        if (!hasBluetooth()) {
            if (scanListener != null) {
                scanListener.onError();
            }
        } else if (!isBluetoothEnabled()) {
            if (scanListener != null) {
                scanListener.onError();
            }
        } else {
            // Results from an earlier scan are dropped before the new one starts.
            skateList.clear();
            // On Lollipop and later the LE scanner runs without filters, and the name check
            // happens for each result instead.
            if (isLollipop) {
                startScanLollipop();
            } else {
                btAdapter.startLeScan(scanCallback);
            }
            scanning = true;
            if (scanListener != null) {
                scanListener.onScanStarted();
            }
            // Schedules stopScan SCAN_PERIOD ms later, which is 5 s.
            handler.postDelayed(delayedStop, SCAN_PERIOD);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScanLollipop() {
        btAdapter.getBluetoothLeScanner().startScan(getLollipopScanCallback());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void startScanLollipop(UUID[] serviceId){
        List<ScanFilter> filterList = new ArrayList<ScanFilter>();
        for(UUID id: serviceId){

            ParcelUuid filterID = new ParcelUuid(id);
            filterList.add(new ScanFilter.Builder().setServiceUuid(filterID).build());

        }
        ScanSettings settings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
        btAdapter.getBluetoothLeScanner().startScan(filterList, settings, getLollipopScanCallback());
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private ScanCallback getLollipopScanCallback(){
        if(mScanCallback == null){
            mScanCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    final BluetoothDevice device = result.getDevice();
                    resultQueue.submit(new Runnable() {
                        @Override
                        public void run() {
                            Log.d(TAG, "device found: " + device.getName() + "(" + device.getAddress() + ")");
                            if (isValidDevice(device) && isNewDevice(device)) {
                                addDevice(device);
                            }
                        }
                    });
                }
            };
        }
        return (ScanCallback)mScanCallback;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void stopScanLollipop() {
        // With Bluetooth off there is no scanner, and no scan left to stop.
        BluetoothLeScanner scanner = btAdapter.getBluetoothLeScanner();
        if (scanner != null) {
            scanner.stopScan(getLollipopScanCallback());
        }
    }

    /**
     * stopping scanning
     */
    public void stopScan() {
        if (isLollipop) {
            stopScanLollipop();
        } else {
            btAdapter.stopLeScan(scanCallback);
        }
        // Cancels a pending timed stop, so a manual stop does not lead to a second onScanEnded.
        handler.removeCallbacks(delayedStop);
        scanning = false;
        if (scanListener != null) {
            // Passes the live list itself, not a snapshot.
            scanListener.onScanEnded(skateList);
        }
    }

    public boolean isScanning() {
        return scanning;
    }

    private boolean isValidDevice(BluetoothDevice device) {
        if (device.getName() == null)
            return false;

        return device.getName().matches(DEVICE_NAME_PATTERN);
    }

    /**
     * Matches by MAC address. It runs only on the result queue, together with addDevice, so two
     * results for one device cannot both pass before either is added.
     */
    private boolean isNewDevice(BluetoothDevice device) {
        for (Skate skate : skateList) {
            if (skate.getAddress().equals(device.getAddress())) {
                return false;
            }
        }
        return true;
    }

    private void addDevice(BluetoothDevice device) {
        final Skate skate = new Skate(device);
        skateList.add(skate);
        if (scanListener != null) {
            // The listener hears of the skate on the handler's thread, not on the result queue.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    scanListener.onSkateDiscovered(skate);
                }
            });
        }
    }

    public List<Skate> getSkateList() {
        return skateList;
    }

    /**
     * Creates a Skate object based on the MAC address.
     * @param macAddr Provided MAC address of the desired Skate.
     * @return Skate
     */
    public Skate obtainSkate(String macAddr) {
        // Returns null when Bluetooth is missing or off; the new Skate is not added to the scan
        // list.
        return hasBluetooth() && isBluetoothEnabled() ? new Skate(btAdapter.getRemoteDevice(macAddr)) : null;
    }

    public static SkateScanner get() {
        if (instance == null) {
            instance = new SkateScanner();
        }
        return instance;
    }
}
