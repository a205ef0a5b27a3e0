package com.pridanor.rocketskates.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.os.SystemClock;

import java.io.ByteArrayOutputStream;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the skate itself (a BLE peripheral, not rebuilt here), played through Robolectric's
 * Bluetooth shadows. It is found by a scan under its name, offers the serial service the SDK looks
 * up, and answers each command frame the SDK writes ("AS", board, control, mode, weight, speed,
 * angle, marker, "AE") with the frame the SDK reads ("SS", board, readings, "SE"): its model for
 * marker V, its mileage for M, else the board's status, where control, mode, weight and speed
 * follow what was commanded (the speed of remote control frames, or of the remote controller's
 * R frames until another control is set).
 */
public final class SkateStandIn {
    private static final UUID SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID SERIAL = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    private static final int RPM_PER_SPEED_STEP = 40;

    public final String name;
    private final char modelLetter;
    private final int modelNumber;
    private volatile char control = 'U';
    private volatile char mode = 'N';
    private volatile int weight = 150;
    private final int[] rpm = new int[2];
    private volatile int battery = 80;
    private volatile int mileageHundreds = 12;
    private volatile byte[] lastCommand;
    private volatile int statusFrames;
    private BluetoothGatt gatt;
    private boolean linked;

    private SkateStandIn(String name) {
        this.name = name;
        Matcher model = Pattern.compile("^([A-Z])\\D*(\\d+)").matcher(name);
        if (!model.find()) {
            throw new IllegalArgumentException("not a skate name: " + name);
        }
        modelLetter = model.group(1).charAt(0);
        modelNumber = Integer.parseInt(model.group(2)) & 0xFF;
    }

    /** Turns the phone's Bluetooth on. */
    public static void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    /** A skate that a scan from now on finds, e.g. "R1-0042" or "B2-0007". */
    public static SkateStandIn appear(String name, String address) {
        return named(name).at(address);
    }

    /** A skate not yet in reach of the phone. */
    public static SkateStandIn named(String name) {
        return new SkateStandIn(name);
    }

    /** The skate comes in reach under this address: a scan from now on finds it. */
    public SkateStandIn at(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        shadowOf(adapter.getBluetoothLeScanner()).addScanResult(
                new ScanResult(device, null, -50, SystemClock.elapsedRealtimeNanos()));
        return this;
    }

    public char control() {
        return control;
    }

    public char mode() {
        return mode;
    }

    /** The first (master) board's wheel speed, in RPM. */
    public int rpm() {
        return rpm[0];
    }

    public byte[] lastCommand() {
        return lastCommand;
    }

    /** How many status frames it has answered. */
    public int statusFrames() {
        return statusFrames;
    }

    /** The skate drops the connection, as when it is switched off. */
    public void switchOff() {
        if (gatt != null) {
            shadowOf(gatt).notifyDisconnection(gatt.getDevice().getAddress());
        }
    }

    private void connected(BluetoothGatt newGatt) {
        gatt = newGatt;
        final BluetoothGattCallback app = shadowOf(newGatt).getGattCallback();
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic serial = new BluetoothGattCharacteristic(SERIAL,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(serial);
        shadowOf(newGatt).addDiscoverableService(service);
        shadowOf(newGatt).allowCharacteristicNotification(serial);
        shadowOf(newGatt).setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // A link is lost once: a disconnect asked for after that goes unanswered.
                if (newState == BluetoothProfile.STATE_CONNECTED || linked) {
                    linked = newState == BluetoothProfile.STATE_CONNECTED;
                    app.onConnectionStateChange(g, status, newState);
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                byte[] answer = answer(c.getValue());
                if (answer != null) {
                    c.setValue(answer);
                    app.onCharacteristicChanged(g, c);
                }
            }
        });
        shadowOf(newGatt).notifyConnection(newGatt.getDevice().getAddress());
    }

    private byte[] answer(byte[] command) {
        int n = command.length;
        if (n < 9 || command[0] != 'A' || command[1] != 'S' || command[n - 2] != 'A' || command[n - 1] != 'E') {
            return null;
        }
        lastCommand = command;
        char marker = (char) command[n - 3];
        char board = (char) command[2];
        obey((char) command[3], (char) command[4], command[5] & 0xFF);
        int speed = command[6] & 0xFF;
        int index = board == '2' ? 1 : 0;
        if (marker == 'R') {
            // A remote controller frame: its speed, unless it brakes.
            rpm[index] = (command[7] & 0xFF) == 0 ? speed * RPM_PER_SPEED_STEP : 0;
        } else if (control == 'R') {
            rpm[index] = speed * RPM_PER_SPEED_STEP;
        } else if (command[3] != 'Q') {
            rpm[index] = 0;
        }
        if (marker == 'V') {
            return frame('V', modelLetter, modelNumber);
        }
        if (marker == 'M') {
            return frame('M', mileageHundreds & 0xFF, mileageHundreds >> 8);
        }
        int rpm = this.rpm[index];
        statusFrames++;
        int voltage = modelLetter == 'R' ? 200 : 250;
        if (board == '3') {
            return frame('3', voltage, 12, battery, 30, rpm & 0xFF, rpm >> 8, 0, 'N', 0, 0, mode, weight, 'x', 'x');
        }
        if (board == '2') {
            return frame('2', voltage, 12, battery, 75, rpm & 0xFF, rpm >> 8, control, mode, weight, 'x', 'x');
        }
        return frame('1', voltage, 12, battery, 75, rpm & 0xFF, rpm >> 8, 0, 0, 0, control, mode, weight, 'x', 'x');
    }

    /** Q (query) leaves a setting as it is; a weight of 1 is the SDK's "no weight". */
    private void obey(char newControl, char newMode, int newWeight) {
        if ("LURCPGB".indexOf(newControl) >= 0) {
            control = newControl;
        }
        if ("BNP".indexOf(newMode) >= 0) {
            mode = newMode;
        } else if (newMode == 'R') {
            mode = 'N';
        }
        if (newWeight > 1) {
            weight = newWeight;
        }
    }

    private static byte[] frame(int... fields) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('S');
        out.write('S');
        for (int field : fields) {
            out.write(field);
        }
        out.write('S');
        out.write('E');
        return out.toByteArray();
    }
}
