/*
 * Manages one Bluetooth LE board connection. It connects over GATT, finds a notify characteristic,
 * and then trades short framed packets with a master board, a slave board and a blink board id.
 * Outbound packets are built by assemblePacket from the next* fields. They are written through a
 * single-thread executor, so GATT writes run one after another, and the Timer-driven HeartbeatTask
 * and the setMovement methods are the callers. Each inbound notification goes through receive,
 * which parses it into the master, slave or blink values, resets the next* fields and then tells
 * the listener. Every listener call is posted to the main looper's handler.
 */
package com.melnetix.r.sdk;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Instances are made only inside this package, since the constructor is package-private, and each
 * wraps one BluetoothDevice.
 */
public class Skate {

    /**
     * Values of status. changeStatus passes both the old and the new value to the listener.
     */
    public static final int STATUS_DISCONNECTED = 0;
    public static final int STATUS_CONNECTING = 1;
    public static final int STATUS_DISCONNECTING = 2;
    public static final int STATUS_CONNECTED = 3;

    /**
     * Tag for most log lines. Some lines use their own tags, such as "Skate_status" or "***
     * sending".
     */
    private static final String TAG = "Skate";

    /**
     * Service and characteristic looked up in onServicesDiscovered. The same characteristic gets
     * notifications and is the target of every write in send.
     */
    private static final UUID UUID_SERVICE = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID UUID_NOTIFY = UUID.fromString("0000ffe1-0000-1000-8000-00805f9b34fb");
    /**
     * Heartbeat base periods in ms. onServicesDiscovered schedules QUERY_INTERVAL * 2 = 1500 ms
     * directly, while setControl passes 1500 or 500 to setHeartbeatInterval, which doubles them
     * again to 3000 or 1000 ms. QUERY_INTERVAL also spaces each slave packet 750 ms after its
     * master packet.
     */
    private static long QUERY_INTERVAL = 750;
    private static long REMOTE_INTERVAL = 500;
    /**
     * Static, so it is shared by every Skate instance. It is set true when a mileage reply is
     * parsed and flipped by tansIsInsert.
     */
    private static Boolean isInsert = false;

    // 数据包中各段的固定值
    private static final String INBOUND_PACKET_HEADER = "SS";
    /**
     * processPacket accepts only packets that start with SS and end with SE. Outbound packets are
     * framed by AS and AE.
     */
    private static final String INBOUND_PACKET_FOOTER = "SE";
    private static final String OUTBOUND_PACKET_HEADER = "AS";
    private static final String OUTBOUND_PACKET_FOOTER = "AE";
    /**
     * Trailer byte placed before the footer: V on the first outbound packet, M on the second, then
     * P from the speed/angle overload or R from the remote overload.
     */
    private static final String MODEL_BYTES = "V";
    private static final String FIRST_MILEAGE_BYTES = "M";
    private static final String REMOTE_CONTROLLER_BYTES = "R";
    private static final String RESERVED_PADDING_BYTES = "P";

    /**
     * Multipliers applied to the raw master or slave RPM in getSpeed. The blink board uses its own
     * factor in getBlinkSpeed.
     */
    private static final double RPM_TO_MPH = 0.011049;
    private static final double RPM_TO_KPH = 0.017781;
    private static final double RPM_TO_MPS = 0.00307;

    private BluetoothDevice device;
    /**
     * Stored only once a connection succeeds, and cleared when the disconnect callback runs.
     * disconnect does nothing while it is null.
     */
    private BluetoothGatt gatt;
    /**
     * Set on the executor after service discovery and cleared on disconnect. send and
     * HeartbeatTask do nothing while it is null.
     */
    private BluetoothGattCharacteristic characteristic;
    /**
     * setHeartbeatInterval cancels the task referenced here before replacing it, and disconnect
     * cancels it too.
     */
    private HeartbeatTask heartbeatTask;
    /**
     * One Timer for the object's lifetime. Cancelling a task leaves the Timer free to run the next
     * one.
     */
    private Timer heartbeatTimer;
    private Handler handler;
    private int status = STATUS_DISCONNECTED;
    /**
     * Single-thread executor that runs GATT work in order. shutdownNow in disconnect and
     * setControl drops writes still queued, and connect or setControl then creates a fresh one.
     */
    private ExecutorService gattQueue;
    private SkateStateListener stateListener;

    /**
     * Counts writes issued in send. assemblePacket reads it to choose the V packet at 0 and the M
     * packet at 1.
     */
    private int outboundCount = 0;
    /**
     * Counts packets with a valid header and footer, including those that match no board branch.
     */
    private int inboundCount = 0;

    // For logging purposes
    private String lastInboundMasterPacket = "";
    private String lastOutboundMasterPacket = "";
    private String lastInboundSlavePacket = "";
    private String lastOutboundSlavePacket = "";

    /**
     * Stays empty until a V-type reply is parsed. It decides how master voltage is scaled and
     * whether later packets take the B1/B2 shape.
     */
    private String model = "";
    /**
     * Taken from byte 10 of a blink packet. It holds a space until one arrives.
     */
    private char rePairing = ' ';
    // Values parsed from inbound packets
    private int masterRPM;
    /**
     * Each master, slave and blink field keeps its last parsed value. It stays 0 or null until
     * that board replies.
     */
    private int masterBatteryTemp;
    private int masterBatteryCapacity;
    private float masterDrain;
    private float masterVoltage;
    /**
     * Shared by master and blink packets. Master packets fill 24 bits from bytes 9 to 11, blink
     * packets one byte from byte 9, and the last packet parsed wins.
     */
    private int faults;
    /**
     * Also shared: byte 14 of either a master or a blink packet.
     */
    private int weight;
    private float mileage;
    /**
     * The control the master last reported. The setMovement methods check it to decide whether to
     * also send a slave packet.
     */
    private SkateControl masterSkateControl;
    private SkateMode masterSkateMode;

    private int slaveRPM;
    private int slaveBatteryTemp;
    private int slaveBatteryCapacity;
    private int weightSlave;
    private float slaveDrain;
    private float slaveVoltage;
    private SkateControl slaveSkateControl;
    private SkateMode slaveSkateMode;

    private int blinkRPM;
    private int blinkBatteryTemp;
    private int blinkBatteryCapacity;
    private float blinkDrain;
    private float blinkVoltage;
    private int blinkDirectionState;
    private int blinkLedState;
    private SkateMode blinkMode;

    // Values for the next outbound packet
    private SkateControl nextControl;
    /**
     * packetReset sets these defaults at construction and after every reply, and it keeps only a
     * REMOTE control.
     */
    private SkateMode nextMode;
    private int nextWeight;
    private int nextSpeed;
    private int nextAngle;
    // The last power and turn given to setMovement(int, int), which its packets carry. packetReset
    // leaves them alone, so a reply in between neither hides a change nor clears what is sent.
    private int movementPower;
    private int movementTurn;
    /**
     * Starts at -1. setMovement(int) sets it to power when positive and to 0 otherwise, and
     * setBLinkMovement sets it to 0.
     */
    private int nextRemoteSpeed = -1;
    /**
     * Set to 100 while setMovement(int) gets a negative power. setBLinkMovement stores its angle
     * here.
     */
    private int nextBrake;

    // For testing purposes
    private long lastResponseTime = 0l;
    /**
     * Both values only time the 50 ms pause before service discovery, for a log line.
     */
    private long time1 = 0l;


    Skate(BluetoothDevice device) {
        this.device = device;
        // Main-thread handler for listener calls and the delayed master and slave sends.
        handler = new Handler(Looper.getMainLooper());
        heartbeatTimer = new Timer("skate_heartbeat");
        // Runs before the queue exists and turns the initial null control into QUERY, so packets
        // built before any setter call have a non-null control and mode.
        packetReset();
        // Start GATT queue for serial operations.
        gattQueue = Executors.newSingleThreadExecutor();
    }

    /* ========== PUBLIC METHODS ========== */

    public void setSkateStateListener(SkateStateListener listener) {
        // changeStatus and receive test for a listener before posting, so a null one just turns
        // notifications off.
        this.stateListener = listener;
    }

    public String getAddress() {
        return device.getAddress();
    }

    public String getName() {
        return device.getName();
    }

    public void connect(Context context) {
        // Only acts from DISCONNECTED, so repeated calls during a connection are ignored. A GATT
        // left from an earlier session is closed first. Scanning is stopped before a direct
        // (non-auto) connect. A queue that a disconnect shut down is replaced.
        if (status == STATUS_DISCONNECTED) {
            if (gatt != null) {
                gatt.close();
            }
            if (gattQueue.isShutdown()) {
                gattQueue = Executors.newSingleThreadExecutor();
            }
            changeStatus(STATUS_CONNECTING);
            SkateScanner.get().stopScan();
            // autoConnect is false. The returned GATT is not kept here; onConnectionStateChange
            // stores its own argument only when the connection succeeds.
            device.connectGatt(context, false, gattCallback);
        }
    }

    /**
     * Takes effect only after a successful connection, since gatt is stored only then. Status goes
     * to DISCONNECTING here, and DISCONNECTED arrives later from the callback.
     */
    public void disconnect() {
        Log.w(TAG, "disconnect");
        if (gatt != null) {
            changeStatus(STATUS_DISCONNECTING);
            if (heartbeatTask != null) {
                heartbeatTask.cancel();
            }
            // The queue is not recreated here: connect makes a new one, and setControl one when
            // the control changes.
            gattQueue.shutdownNow();
            // The queue is already shut down at this point, so sends that were not yet run are
            // dropped before the link closes.
            gatt.disconnect();
        }
    }

    public boolean isConnected() {
        return status == STATUS_CONNECTED;
    }

    /**
     * Sets the field at once on the caller's thread, but the listener runs later on the main
     * thread. By then status may already have moved on, so prevStatus and value are captured for
     * the runnable.
     */
    private void changeStatus(int value) {
        int prevStatus = status;
        status = value;
        Log.i("Skate_status",prevStatus + "->" + value + (stateListener != null ? " (notified)" : ""));
        if (stateListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onSkateStatusChanged(prevStatus, value);
                }
            });
        }
    }

    public int getStatus() {
        return status;
    }

    /**
     * Receives connection, discovery and notification events. Each branch may update state that
     * the senders read.
     */
    private BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.e("onConnectionStateChange", "status = " + String.valueOf(status));

            // A non-success status together with STATE_CONNECTED falls to the last branch and is
            // reported as DISCONNECTED.
            if(status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                Skate.this.gatt = gatt;
                // Discover services on the GATT queue after a short delay.
                if(Skate.this.gattQueue != null && !gattQueue.isShutdown()) {
                    // The queue check skips discovery when a disconnect has shut the queue down
                    // since connect. In that case no discovery starts for this connection.
                    Skate.this.gattQueue.execute(new Runnable() {
                        @Override
                        public void run() {
                            time1 = SystemClock.elapsedRealtime();
                            try {
                                Thread.sleep(50);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            lastResponseTime = SystemClock.elapsedRealtime() - time1;
                            Log.w("时间22222",lastResponseTime+"");
                            Skate.this.gatt.discoverServices();
                        }

                    });
                }
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED) {
                Log.e("onConnectionStateChange", "status = " + String.valueOf(status));
                Log.e("onConnectionStateChange", "newState = " + String.valueOf(newState));
                Log.e("onConnectionStateChange", "BluetoothProfile.STATE_DISCONNECTED");

                // disconnect is reached only if this connection had succeeded. It sets
                // DISCONNECTING, cancels the heartbeat and shuts down the queue before the GATT is
                // closed below.
                if(Skate.this.gatt != null)
                {
                    disconnect();
                }
                // The callback's own GATT, also when the attempt failed before it was kept.
                gatt.close();
                // Clearing gatt and characteristic makes later sends and heartbeats skip their
                // work.
                Skate.this.gatt = null;
                Skate.this.characteristic = null;
                if(heartbeatTask != null)
                {
                    heartbeatTask.cancel();
                }
                // For status 133 the listener gets no call. The field is still set to DISCONNECTED
                // on the next line, so connect can run again.
                if(status != 133)
                {
                    changeStatus(STATUS_DISCONNECTED);
                }
                Skate.this.status = STATUS_DISCONNECTED;
            }
            else {
                Log.w(TAG+"_status", "unhandled gatt state change: status="+status+", newState="+newState+" (status set to DISCONNECTED)");
                changeStatus(STATUS_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            Log.e("onServicesDiscovered",String.valueOf(status));
            // On failure nothing changes: status stays CONNECTING and no heartbeat starts.
            if(status == BluetoothGatt.GATT_SUCCESS) {
                changeStatus(STATUS_CONNECTED);
                // The listener sees CONNECTED before the characteristic is fetched on the queue.
                // Any send queued after this runnable runs after it, since the queue has one
                // thread.
                Skate.this.gattQueue.submit(new Runnable() {
                    @Override
                    public void run() {
                        BluetoothGattService service = gatt.getService(UUID_SERVICE);
                        characteristic = service.getCharacteristic(UUID_NOTIFY);
                        Skate.this.characteristic = characteristic;
                        gatt.setCharacteristicNotification(characteristic, true);
                    }
                });
                // The first heartbeat starts 1 s later with a 1500 ms period. A task that still
                // finds no characteristic cancels itself.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        heartbeatTask = new HeartbeatTask();
                        heartbeatTimer.scheduleAtFixedRate(heartbeatTask, 0, QUERY_INTERVAL * 2);
                    }
                },1000);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Log.w("onCharacteristicChanged", "=========已收到数据");
            final byte[] values = characteristic.getValue();
            // receive() tells the listener.
            Skate.this.receive(values);

        }
    };

    /**
     * Timestamp and results of the latest write. receive logs the time since _lastSentTime as its
     * response time.
     */
    private long _lastSentTime = 0;
    private Boolean writeSucceed = false;
    private Boolean setValueSucceed = false;
    private long _lastResponseTime = 0l;

    /**
     * Each char becomes one byte holding its low 8 bits. Fields cast from 0 to 255 therefore go
     * out unchanged; for example, weight 200 is sent as 0xC8. The write is dropped if the queue is
     * shut down, or if the GATT or characteristic is missing when it runs.
     */
    private void send(final String payload) {
        if(gattQueue != null && !gattQueue.isShutdown()) {
            gattQueue.execute(new Runnable() {
                @Override
                public void run() {
                    if(Skate.this.gatt != null && characteristic != null) {
                        byte[] sent = new byte[payload.length()];
                        for (int i = 0; i < payload.length(); i++) {
                            sent[i] = (byte) payload.charAt(i);
                        }
                        setValueSucceed = Skate.this.characteristic.setValue(sent);
                        // outboundCount advances even when writeCharacteristic returns false. The
                        // V and M packets are therefore counted once they are issued, not once
                        // they are delivered.
                        writeSucceed = Skate.this.gatt.writeCharacteristic(characteristic);
                        outboundCount++;
                        _lastSentTime = SystemClock.elapsedRealtime();
                    }
                }
            });
        }
    }


    /**
     * Assembles the byte packet used to send a command to the Skate. Some fields have a specific
     * order of values, while others are arbitrary.
     * @return The byte packet used to send a command to the Skate.
     */
    private String assemblePacket(SkateID boardId, SkateControl control, SkateMode mode, int weight, int speed, int angle) {
        // Builds AS, board id, control, mode, weight, speed, two angle bytes, trailer, AE. Values
        // above 255 keep only their low byte once send casts them.
        String id, control_byte, mode_byte, weight_byte, speed_byte, angle_byte, value;
        id = OUTBOUND_PACKET_HEADER + (char) boardId.value;
        control_byte = "" + (char) control.value;
        mode_byte = "" + (char) mode.value;
        weight_byte = "" + (char) weight;
        speed_byte = "" + (char) speed;
        // Angle goes out little endian. For example, -2 (0xFFFE) becomes 0xFE and then 0xFF after
        // send's byte cast.
        angle_byte = "" + (char) (byte) (angle & 0xFF);
        angle_byte += (char) (byte) ((angle >> 8) & 0xFF);
        String packet = "";
        // On the first two OBPs, send initial packet to set up the Skate's model then
        // query the mileage.
        if (outboundCount == 0) {
            packet = id + control_byte + mode_byte + weight_byte + speed_byte + angle_byte
                    + MODEL_BYTES + OUTBOUND_PACKET_FOOTER;
            value = MODEL_BYTES;
            if (boardId == SkateID.MASTER) {
                lastOutboundMasterPacket = packet;
            } else {
                lastOutboundSlavePacket = packet;
            }
        } else if(outboundCount == 1) {
            packet = id + control_byte + mode_byte + weight_byte + speed_byte + angle_byte
                    + FIRST_MILEAGE_BYTES + OUTBOUND_PACKET_FOOTER;
            value = FIRST_MILEAGE_BYTES;
            if (boardId == SkateID.MASTER) {
                lastOutboundMasterPacket = packet;
            } else {
                lastOutboundSlavePacket = packet;
            }
        }else if("B1".equals(model) || "B2".equals(model)) {
            // After the first two packets, a B1 or B2 model uses board id '3' and the text 000 in
            // place of the speed and angle bytes, whatever boardId was given.
            Log.e("B1","model");
            id = OUTBOUND_PACKET_HEADER + "3";
            packet = id + control_byte + mode_byte + weight_byte + "000" + RESERVED_PADDING_BYTES + OUTBOUND_PACKET_FOOTER;
            value = RESERVED_PADDING_BYTES;
        } else {
            // Padding bytes to make the packet size constant is one of the previous two modes are used.
            packet = id + control_byte + mode_byte + weight_byte + speed_byte + angle_byte
                    + RESERVED_PADDING_BYTES + OUTBOUND_PACKET_FOOTER;
            value = RESERVED_PADDING_BYTES;
            if (boardId == SkateID.MASTER) {
                lastOutboundMasterPacket = packet;
            } else {
                lastOutboundSlavePacket = packet;
            }
        }


        Log.w("*** sending", OUTBOUND_PACKET_HEADER+((char) boardId.value)+" | "
                + (char) control.value + " | " + (char) mode.value + " | " + weight + " | "
                + speed + " | " + angle + " | " + value + " | " + OUTBOUND_PACKET_FOOTER);

        return packet;
    }

    /**
     * Assembles the byte packet used to send a command to the Skate. Some fields have a specific
     * order of values, while others are arbitrary.
     * @return The byte packet used to send a command to the Skate.
     */
    private String assemblePacket(SkateID boardId, SkateControl control, SkateMode mode, int weight, int remoteSpeed, int remoteBrake, int blinkiesHead) {
        // Same frame as the other overload, with remote power, brake and a third value in place of
        // speed and angle, and the R trailer after the first two packets. For B1/B2 models the id
        // becomes SkateID.BLINK's value and the three values become 000.
        String id, control_byte, mode_byte, weight_byte ,remotepower_byte ,remoteBrake_byte ,blinkieshead_byte ,value;
        id = OUTBOUND_PACKET_HEADER + (char) boardId.value;
        control_byte = "" + (char) control.value;
        mode_byte = "" + (char) mode.value;
        weight_byte = "" + (char) weight;
        remotepower_byte = "" + (char) remoteSpeed;//Remote power
        remoteBrake_byte = "" + (char) remoteBrake;
        blinkieshead_byte = "" + (char) blinkiesHead;
        String packet = "";
        // On the first two OBPs, send initial packet to set up the Skate's model then
        // query the mileage.
        if (outboundCount == 0) {
            packet = id + control_byte + mode_byte + weight_byte + remotepower_byte + remoteBrake_byte + blinkieshead_byte
                    + MODEL_BYTES + OUTBOUND_PACKET_FOOTER;
            value = MODEL_BYTES;
        } else if(outboundCount == 1) {
            packet = id + control_byte + mode_byte + weight_byte + remotepower_byte + remoteBrake_byte + blinkieshead_byte
                    + FIRST_MILEAGE_BYTES + OUTBOUND_PACKET_FOOTER;
            value = FIRST_MILEAGE_BYTES;
        }else if("B1".equals(model) || "B2".equals(model)) {
            // Padding bytes to make the packet size constant is one of the previous two modes are used.
            id = OUTBOUND_PACKET_HEADER + (char) SkateID.BLINK.value;
            // The 000 keeps the packet the same length as the other branches, since it takes the
            // place of three one-byte fields.
            packet = id + control_byte + mode_byte + weight_byte + "000" + REMOTE_CONTROLLER_BYTES + OUTBOUND_PACKET_FOOTER;
            value = REMOTE_CONTROLLER_BYTES;
        } else {
            packet = id + control_byte + mode_byte + weight_byte + remotepower_byte + remoteBrake_byte + blinkieshead_byte
            + REMOTE_CONTROLLER_BYTES + OUTBOUND_PACKET_FOOTER;
            value = REMOTE_CONTROLLER_BYTES;
        }
        if (boardId == SkateID.MASTER) {
            lastOutboundMasterPacket = packet;
        } else {
            lastOutboundSlavePacket = packet;
        }

        Log.w("*** sending", OUTBOUND_PACKET_HEADER+((char) boardId.value)+" | "
                + (char) control.value + " | " + (char) mode.value + " | " + weight + " | "
                + remoteSpeed + " | " + remoteBrake + " | "+blinkiesHead+" | "+value+" | "+OUTBOUND_PACKET_FOOTER);

        return packet;
    }


    /**
     * The order matters. The reply is parsed first, then packetReset makes the next heartbeat
     * start from defaults, then the listener is told. The response time is measured from the
     * latest write to either board.
     */
    private void receive(byte[] value) {
        processPacket(value);
        _lastResponseTime = SystemClock.elapsedRealtime() - _lastSentTime;
        Log.w(TAG, "*** received *** (" + _lastResponseTime + "ms)");
        packetReset(); // reset after receiving, so the next packet starts from the default values
        if (stateListener != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    stateListener.onSkateDataReceived();
                }
            });
        }
    }

    /**
     * Sets the Skate control.
     * @param skateControl
     */
    public void setControl(SkateControl skateControl) {
        // Readonly controls are ignored. A control other than REMOTE lasts only until the next
        // reply, when packetReset sets QUERY again. The heartbeat is rescheduled on every call,
        // changed or not: REMOTE gets a 1000 ms period that sends nothing, others a 3000 ms
        // period.
        if(!skateControl.readonly) {
            if (nextControl != skateControl) { // changed
                // Replacing the queue drops writes that have not run yet, so packets built for the
                // old control are not sent after the change.
                gattQueue.shutdownNow();
                gattQueue = Executors.newSingleThreadExecutor();
            }
            nextControl = skateControl;
            if (nextControl == SkateControl.REMOTE )
            {
                setHeartbeatInterval(REMOTE_INTERVAL);
            }else
            {
                setHeartbeatInterval(QUERY_INTERVAL * 2);
            }
        }
    }


    /**
     * Sets the Skate mode.
     * @param skateMode
     */
    public void setMode(SkateMode skateMode) {
        // Like setWeight, setSpeed and setAngle, this holds only until packetReset runs on the
        // next reply.
        nextMode = skateMode;
    }

    /**
     * Sets weight on the Skate.
     * @param newWeight
     */
    public void setWeight(int newWeight) {
        nextWeight = newWeight;
    }

    /**
     * Sets speed of the Skate.
     * @param newSpeed
     */
    public void setSpeed(int newSpeed) {
        nextSpeed = newSpeed;
    }

    /**
     * Sets turning angle of the Skate.
     * @param newAngle
     */
    public void setAngle(int newAngle) {
        nextAngle = newAngle;
    }

    /**
     * Sends only when power or turn has changed. After 100 ms it sends a master packet, and 750 ms
     * later a slave packet unless the last master reply reported REMOTE. The runnables read
     * movementPower and movementTurn when they run, so a newer call within those delays sends its
     * newer values.
     */
    public void setMovement(final int power, final int turn) {
        if (movementPower != power || movementTurn != turn) {
            movementPower = power;
            movementTurn = turn;
            nextSpeed = power;
            nextAngle = turn;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    send(assemblePacket(SkateID.MASTER, nextControl, nextMode, nextWeight, movementPower, movementTurn));
                    Log.w("postDelayed","1111111111111");
                    if (masterSkateControl != SkateControl.REMOTE )
                    {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                send(assemblePacket(SkateID.SLAVE, nextControl, nextMode, nextWeight, movementPower, movementTurn));
                                Log.w("postDelayed","2222222222");
                            }
                        },QUERY_INTERVAL);
                    }
                }
            }, 100);
        }
    }

    /**
     * Maps power to remote speed and brake: 40 gives (40, 0), -5 gives (0, 100), 0 gives (0, 0).
     * It sends on every call with control QUERY, whatever nextControl holds. The master packet
     * goes after 100 ms, and the slave packet 750 ms later unless the master last reported GO.
     */
    public void setMovement(final int power){
        if (power > 0) {
            nextRemoteSpeed = power;
            nextBrake = 0;
        } else if (power < 0) {
            nextRemoteSpeed = 0;
            nextBrake = 100;
        } else {
            nextRemoteSpeed = 0;
            nextBrake = 0;
        }

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                if (nextRemoteSpeed != -1)
                {
                    send(assemblePacket(SkateID.MASTER, SkateControl.QUERY, nextMode, nextWeight, nextRemoteSpeed, nextBrake, 0));
                    if (masterSkateControl != SkateControl.GO )
                    {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                send(assemblePacket(SkateID.SLAVE, SkateControl.QUERY, nextMode, nextWeight, nextRemoteSpeed, nextBrake, 0));
                                Log.w("postDelayed","2222222222");
                            }
                        },QUERY_INTERVAL);
                    }
                }

            }
        }, 100);
    }

    /**
     * Sends speed 0 with angle in the brake slot. The master packet goes after 50 ms, and the
     * slave packet 750 ms later unless the master reported REMOTE.
     */
    public void setBLinkMovement(final int power,final int angle) {
        nextRemoteSpeed = 0;
        nextBrake = angle;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {

                send(assemblePacket(SkateID.MASTER, SkateControl.QUERY, nextMode, nextWeight, nextRemoteSpeed, nextBrake, 0));
                if (masterSkateControl != SkateControl.REMOTE) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            send(assemblePacket(SkateID.SLAVE, SkateControl.QUERY, nextMode, nextWeight, nextRemoteSpeed, nextBrake, 0));
                            Log.w("postDelayed", "2222222222");
                        }
                    }, QUERY_INTERVAL);
                }

            }
        }, 50);
    }

    /**
     * REMOTE is the only control kept; anything else, including null at construction, becomes
     * QUERY. movementPower, movementTurn, nextRemoteSpeed and nextBrake are left unchanged.
     */
    private void packetReset() {
        if(nextControl== SkateControl.REMOTE ) {
            nextControl = SkateControl.REMOTE;
        } else {
            nextControl = SkateControl.QUERY;
        }
        nextMode = SkateMode.QUERY;
        nextWeight = 1;
        nextSpeed = 0;
        nextAngle = 0;
    }

    /**
     * The new task runs at once (delay 0) and then every interval * 2 ms; before
     * onServicesDiscovered has made the first task, it finds no characteristic and ends.
     */
    public void setHeartbeatInterval(long interval) {
        // Cancelling stops only future runs of the old task. A slave packet it already posted to
        // the handler still goes out.
        if (heartbeatTask != null) {
            heartbeatTask.cancel();
        }
        heartbeatTask = new HeartbeatTask();
        heartbeatTimer.scheduleAtFixedRate(heartbeatTask, 0, interval * 2);
    }

    /**
     * Runs on the Timer thread and builds the master packet there. The slave packet is posted to
     * the main thread 750 ms later, and each reads the next* fields when it runs, so a reply in
     * between can change what the slave packet carries.
     */
    private class HeartbeatTask extends TimerTask {
        @Override
        public void run() {
            // In REMOTE or REMOTE_CONTROLLER control the task keeps running but sends nothing,
            // leaving packets to the movement methods.
            if(Skate.this.gatt != null && Skate.this.characteristic != null) {
                if(nextControl != SkateControl.REMOTE && nextControl != SkateControl.REMOTE_CONTROLLER) {
                    // Query the master now and the slave shortly after, both through the single queue.
                    Log.d(TAG, "heartbeat");
                    Log.w("HeartbeatTask","MASTER");
                    send(assemblePacket(SkateID.MASTER, nextControl, nextMode, nextWeight, nextSpeed, nextAngle));
                    Log.w("outboundCount",String.valueOf(outboundCount));
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            Log.w("HeartbeatTask","SLAVE");
                            send(assemblePacket(SkateID.SLAVE, nextControl, nextMode, nextWeight, nextSpeed, nextAngle));
                            Log.w("outboundCount",String.valueOf(outboundCount));
                        }
                    },QUERY_INTERVAL);

                }
            } else {
                // With no GATT or characteristic the task ends itself. After a disconnect the
                // heartbeat therefore stays stopped until discovery or setHeartbeatInterval
                // schedules a new one.
                cancel();
            }
        }
    }
    /**
     * Process the inbound packets and get the data.
     * @param payload
     */
    private void processPacket(byte[] payload) {
        // The string form is used only for the header and footer check; every field is read from
        // the raw bytes. payload[2] picks the branch, and each branch needs its own minimum
        // length.
        String packet = new String(payload);
        // First validate the packet. If valid then parse it.
        if (payload.length > 2 && packet.startsWith(INBOUND_PACKET_HEADER) && packet.endsWith(INBOUND_PACKET_FOOTER)) {
            // Board ID is a SkateID (master, slave, blinkie all the time)
            if(payload[2] == SkateID.BLINK.value && payload.length > 16) {
                // Blink voltage and drain are byte / 5, so 210 gives 42.0. Its temperature has no
                // offset, unlike the master and slave.
                blinkVoltage = (payload[3] & 0xFF) / 5.0f;
                blinkDrain = (payload[4] & 0xFF) / 5.0f;
                blinkBatteryCapacity = (payload[5] & 0xFF);
                blinkBatteryTemp = (payload[6] & 0xFF);
                blinkRPM = (((payload[7] & 0xFF)) + ((payload[8] & 0xFF) << 8));
                faults = ((payload[9] & 0xFF));
                rePairing = (char) (payload[10] & 0xFF);
                blinkDirectionState = (payload[11] & 0xFF);
                blinkLedState = (payload[12] & 0xFF);
                blinkMode = SkateMode.fromInt(payload[13] & 0xFF);
                weight = (payload[14] & 0xFF);
                Log.w("*** received",                    String.valueOf((char) payload[0])+String.valueOf((char) payload[1])+String.valueOf((char) payload[2])+" | "
                        + blinkVoltage + " | " + blinkDrain + " | "
                        + blinkBatteryCapacity + " | " + blinkBatteryTemp + " | " + blinkRPM + " | "
                        + faults + " | " + blinkDirectionState + " | "+blinkLedState+" | "+ blinkMode + " | " + weight + " | " + String.valueOf((char) payload[15])+String.valueOf((char) payload[16]));

            } else if(payload[2] == SkateID.MASTER.value && payload.length > 16) {
                // Before any model is known, voltage is byte / 10. For R1 or R2 it is byte / 5,
                // and for any other model it keeps its previous value; byte 210 gives 21.0 or
                // 42.0.
                if(model.equals("")) {
                    masterVoltage = (payload[3] & 0xFF) / 10.0f;  //Voltage
                } else if ("R1".equals(model) || "R2".equals(model)){
                    masterVoltage = (payload[3] & 0xFF) / 5.0f;
                }
                masterDrain = (payload[4] & 0xFF) / 10.0f;  //Current
                masterBatteryCapacity = (payload[5] & 0xFF);
                // The temperature byte is offset by 50, so 75 means 25. Drain is byte / 10.
                masterBatteryTemp = ((payload[6] & 0xFF) - 50);
                // Little endian: bytes 0xE8 and 0x03 give 1000 RPM.
                masterRPM = (((payload[7] & 0xFF)) + ((payload[8] & 0xFF) << 8));
                // Three bytes little endian: 0x01, 0x02 and 0x03 give 0x030201.
                faults = (((payload[9] & 0xFF)) + ((payload[10] & 0xFF) << 8) + ((payload[11] & 0xFF) << 16));
                masterSkateControl = SkateControl.fromInt(payload[12] & 0xFF);
                masterSkateMode = SkateMode.fromInt(payload[13] & 0xFF);
                weight = payload[14] & 0xFF;
                lastInboundMasterPacket = new String(payload);
                Log.w("*** received", String.valueOf((char) payload[0])+String.valueOf((char) payload[1])+String.valueOf((char) payload[2])+" | "
                        + masterVoltage + " | " + masterDrain + " | " + masterBatteryCapacity + " | "
                        + masterBatteryTemp + " | " + masterRPM + " | " + faults + " | "
                        + masterSkateControl + " | " + masterSkateMode + " | " + weight + " | "+String.valueOf((char) payload[15])+String.valueOf((char) payload[16])+"");
            } else if(payload[2] == SkateID.SLAVE.value && payload.length > 13) {
                // Slave packets are shorter: control, mode and weight sit at bytes 9 to 11, there
                // are no fault bytes, and at least 14 bytes are needed.
                slaveVoltage = (payload[3] & 0xFF) / 10.0f;
                slaveDrain = (payload[4] & 0xFF) / 10.0f;
                slaveBatteryCapacity = (payload[5] & 0xFF);
                slaveBatteryTemp = ((payload[6] & 0xFF) - 50);
                slaveRPM = (((payload[7] & 0xFF)) + ((payload[8] & 0xFF) << 8));
                slaveSkateControl = SkateControl.fromInt(payload[9] & 0xFF);
                slaveSkateMode = SkateMode.fromInt(payload[10] & 0xFF);
                weightSlave = payload[11] & 0xFF;
                lastInboundSlavePacket = new String(payload);
                Log.w("*** received",                    String.valueOf((char) payload[0])+String.valueOf((char) payload[1])+String.valueOf((char) payload[2])+" | "
                        + slaveVoltage + " | " + slaveDrain + " | " + slaveBatteryCapacity + " | "
                        + slaveBatteryTemp + " | " + slaveRPM + " | " + slaveSkateControl + " | "
                        + slaveSkateMode + " | " + weightSlave + " | " + String.valueOf((char) payload[12])+String.valueOf((char) payload[13]));
            } else if(payload[2] == 0x4d && payload.length > 6) {//新增初始返回值
                // Little endian and then times 100: bytes 0x10 and 0x00 give 16, which becomes
                // 1600.0.
                mileage = ((payload[4] & 0xFF)<<8) + (payload[3] & 0xFF);
                mileage = mileage*100;
                isInsert = true;
                Log.w("mileage",String.valueOf(mileage));
                Log.w("*** received",                    String.valueOf((char) payload[0])+String.valueOf((char) payload[1])+String.valueOf((char) payload[2])+" | "
                        + mileage + " | " +String.valueOf((char) payload[5])+String.valueOf((char) payload[6]));
                lastInboundMasterPacket = new String(payload);
            } else if(payload[2] == 0x56 && payload.length > 6) {//新增初始返回值
                // The first byte is read as a character and the second as a decimal number, so the
                // character R followed by byte value 1 gives R1.
                model = String.valueOf((char) (payload[3] & 0xFF))+String.valueOf(payload[4] & 0xFF);
                Log.w("*** received",                    String.valueOf((char) payload[0])+String.valueOf((char) payload[1])+String.valueOf((char) payload[2])+" | "
                        + model + " | " +String.valueOf((char) payload[5])+String.valueOf((char) payload[6]));
            }
            // The count advances for any framed packet, even one too short for its branch or with
            // an unknown id.
            inboundCount++;
        }
    }

    /**
     * Returns the report as a string.
     * @return the report as a string
     */
    public String getReport() {
        // Values come from the last parsed packets, and boards that have not replied show 0.
        String report = "";

        report += "Sent: " + outboundCount + "\t\t\tReceived:" + inboundCount + "\n\n";
        report += "Last outbound (M/S): " + lastOutboundMasterPacket + "\n" +
                lastOutboundSlavePacket + "\n";
        report += "Last inbound (M/S): " + lastInboundMasterPacket + "\n" + lastInboundSlavePacket + "\n";
        report += "Last response time=" + _lastResponseTime + "\n\n";

        report += "Voltage: \t\t" + masterVoltage + "V / " + slaveVoltage + "V\n";
        report += "Drain: \t\t" + masterDrain + "A / " + slaveDrain + "A\n";
        report += "Battery: \t\t" + masterBatteryCapacity + "% / " + slaveBatteryCapacity + "%\n";
        report += "Battery Temp: \t" + masterBatteryTemp + "°C / " + slaveBatteryTemp + "°C\n";
        report += "RPM: \t\t" + masterRPM + " / " + slaveRPM + "\n";
        report += "Weight: \t\t" + weight + " / " + weightSlave + "\n\n";

        // Faults 0x030201 give hex 30201, padded to 030201, and print as 0x03 - 0x02 - 0x01.
        report += "Fault Code: \t" + addSpace(padLeft(Integer.toHexString(faults).toUpperCase(), 6, '0'));

        return report;
    }

    /**
     * Prepends val until the length is reached, so "ABC" with 6 and '0' gives "000ABC". Longer
     * strings come back unchanged.
     */
    private String padLeft(String i, int length, char val) {
        String result = i;
        if (i.length() < length) {
            while (result.length() < length) {
                result = val + result;
            }
        }
        return result;
    }

    /**
     * Needs at least 4 characters. With the 6 from padLeft it splits into three byte pairs, and
     * any extra characters stay in the last group.
     */
    private String addSpace(String s) {
        return "0x" + s.substring(0,2) + " - 0x" + s.substring(2,4) + " - 0x" + s.substring(4);
    }

    /************************************************************************
     * Battery data getters
     ************************************************************************/

    /**
     * Gets the voltage of a specific board.
     * @return The voltage of the Skate in float format.
     */
    public float getVoltage(SkateID boardId) {
        // Any id other than MASTER returns the slave value, the blink id included. The other
        // per-board getters do the same.
        return boardId == SkateID.MASTER ? masterVoltage : slaveVoltage;
    }

    public float getBlinkVoltage() { return blinkVoltage; }

    /**
     * Gets the drain of a specific board.
     * @return The drain of the Skate in float format.
     */
    public float getDrain(SkateID boardId) {
        return boardId == SkateID.MASTER ? masterDrain : slaveDrain;
    }

    public float getBlinkDrain() { return blinkDrain; }

    /**
     * Gets the battery life left of a specific board.
     * @return The battery life left of the Skate in integer format.
     */
    public int getBatteryCapacity(SkateID boardId) {
        return boardId == SkateID.MASTER ? masterBatteryCapacity : slaveBatteryCapacity;
    }

    public int getBlinkBatteryCapacity() { return blinkBatteryCapacity; }

    /**
     * Returns the lower of the master and slave capacities: 80 and 65 give 65. A board that has
     * not replied counts as 0.
     */
    public int getOverallBatteryCapacity(){
        return (masterBatteryCapacity > slaveBatteryCapacity) ? slaveBatteryCapacity : masterBatteryCapacity;
    }

    /**
     * Gets the battery temperature of a specific board.
     * @return The battery temperature of the Skate in integer format.
     */
    public int getBatteryTemp(SkateID boardId) {
        return boardId == SkateID.MASTER ? masterBatteryTemp : slaveBatteryTemp;
    }

    public int getR5BatteryCapacity() { return masterBatteryCapacity; }

    public int getBlinkBatteryTemp() { return blinkBatteryTemp; }

    public float getMileage() {
        return mileage;
    }
    public String getModel() {
        return model;
    }
    public Boolean getIsInsert() {
        return isInsert;
    }
    /**
     * Flips the static flag and returns its new value, so true becomes false. The flag is static,
     * so every Skate sees the change.
     */
    public Boolean tansIsInsert() {
        isInsert = !isInsert;
        return isInsert;
    }

    /************************************************************************
     * Movement data getters
     ************************************************************************/

    /**
     * Gets the speed of a specific board based on the last received packet.
     * @param speedUnit The unit to use for calculating the speed.
     * @return The speed of the Skate in MPS / MPH / KPH.
     */
    public double getSpeed(SkateID boardId, SpeedUnit speedUnit) {
        // 1000 RPM gives 11.049 mph, 17.781 km/h or 3.07 m/s. Any other unit returns the raw RPM.
        double speed = boardId == SkateID.MASTER ? masterRPM : slaveRPM;
        // The raw RPM is not smoothed, so the result follows the last packet parsed for that
        // board.
        switch (speedUnit) {
            case MPH:
                speed = speed * RPM_TO_MPH;
                break;
            case KPH:
                speed = speed * RPM_TO_KPH;
                break;
            case MPS:
                speed = speed * RPM_TO_MPS;
                break;
            default:
                break;
        }
        return speed;
    }

    /**
     * Km/h is RPM × 0.0052124 and mph that value / 1.6, so 1000 RPM gives about 5.21 km/h or 3.26
     * mph. At 102 RPM or below, or for any other unit, it returns 0.
     */
    public double getBlinkSpeed(SpeedUnit speedUnit) {
        double speed = 0;
        // Low RPM readings are treated as standing still
        if (blinkRPM > 102) {
            switch(speedUnit) {
                case MPH:
                    speed = blinkRPM * 0.0052124 / 1.6;
                    break;
                case KPH:
                    speed = blinkRPM * 0.0052124;
                    break;
                default:
                    // do nothing, speed will equal 0
            }
        }
        return speed;
    }


    /************************************************************************
     * Control/Mode getters
     ************************************************************************/

    /**
     * Gets the Skate control of a specific board.
     * @return The Skate control.
     */
    public SkateControl getControl(SkateID boardId) {
        // Null until a packet from that board has been parsed.
        return boardId == SkateID.MASTER ? masterSkateControl : slaveSkateControl;
    }


    public int getBlinkLedState() {
        return blinkLedState;
    }

    public int getBlinkDirectionState() {
        return blinkDirectionState;
    }

    /**
     * Gets the Skate mode of a specific board.
     * @return The Skate mode.
     */
    public SkateMode getMode(SkateID boardId) {
        // Null until a packet from that board has been parsed. SkateMode.fromInt decides what an
        // unknown byte maps to.
        return boardId == SkateID.MASTER ? masterSkateMode : slaveSkateMode;
    }

    public SkateMode getBlinkMode() { return blinkMode; }

    /************************************************************************
     * Fault getters
     ************************************************************************/
    public char getRePairing() {
        // Holds a space until a blink packet is parsed, then that packet's byte 10.
        return rePairing;
    }
    public int getFaults() {
        // Returns whichever master or blink packet was parsed last, so the bit width depends on
        // the source.
        return faults;
    }

    public int getWeight() {
        // Returns the weight byte from the last master or blink packet. The slave's weight is kept
        // separately and shown only in getReport.
        return weight;
    }
}
