/*
 * Tests the skate SDK's frame parsing under Robolectric. Frames are built by hand as 'S','S', a
 * type byte, the fields, then 'S','E', and passed to the private processPacket through reflection.
 * The parsed values are then read back through Skate's getters. The tests cover master status,
 * model and mileage frames, malformed frames, speed units, and the letter codes for mode and
 * control.
 */
package com.melnetix.r.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.bluetooth.BluetoothAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Method;

/** The SDK's rules for the frames a skate sends: parsing, units, mode and control codes. */
@RunWith(RobolectricTestRunner.class)
public class SkateProtocolTest {

    /**
     * Each test builds its own Skate, so no parsed state carries over from another test.
     */
    private static Skate skate() {
        return new Skate(BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:99"));
    }

    /**
     * ByteArrayOutputStream.write keeps only the low byte of each int, so every field must fit in
     * 0..255.
     */
    private static void receive(Skate skate, int... fields) throws Exception {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write('S');
        frame.write('S');
        for (int field : fields) {
            frame.write(field);
        }
        frame.write('S');
        frame.write('E');
        Method process = Skate.class.getDeclaredMethod("processPacket", byte[].class);
        process.setAccessible(true);
        process.invoke(skate, (Object) frame.toByteArray());
    }

    /** A master status frame: voltage, drain, battery, temperature, RPM, faults, control, mode, weight. */
    private static void master(Skate skate, int voltage, int rpm, char control, char mode) throws Exception {
        // RPM is sent low byte first, so 1000 becomes 232 then 3.
        receive(skate, '1', voltage, 25, 64, 80, rpm & 0xFF, rpm >> 8, 0, 0, 0, control, mode, 150, 'x', 'x');
    }

    @Test
    public void masterFrameIsParsedAndItsVoltageScaleFollowsTheModel() throws Exception {
        Skate skate = skate();
        master(skate, 250, 1000, 'L', 'P');
        // With no model known yet, voltage byte 250 reads as 25.0 and drain byte 25 as 2.5.
        // Temperature byte 80 reads as 30, which is 50 less.
        assertEquals(25.0f, skate.getVoltage(SkateID.MASTER), 1e-6);
        assertEquals(2.5f, skate.getDrain(SkateID.MASTER), 1e-6);
        assertEquals(64, skate.getBatteryCapacity(SkateID.MASTER));
        assertEquals(30, skate.getBatteryTemp(SkateID.MASTER));
        assertEquals(SkateControl.LOCK, skate.getControl(SkateID.MASTER));
        assertEquals(SkateMode.PERFORMANCE, skate.getMode(SkateID.MASTER));
        assertEquals(150, skate.getWeight());

        // A 'V' frame sets the model to its letter followed by the number. After that, the same
        // voltage byte 250 reads as 50.0, a fifth of it instead of a tenth.
        receive(skate, 'V', 'R', 1);
        assertEquals("R1", skate.getModel());
        master(skate, 250, 1000, 'U', 'N');
        assertEquals(50.0f, skate.getVoltage(SkateID.MASTER), 1e-6);

        // The bytes 10, 0 give mileage 1000: a low-byte-first value of 10, times 100.
        receive(skate, 'M', 10, 0);
        assertEquals(1000f, skate.getMileage(), 1e-6);
    }

    @Test
    public void framesWithoutHeaderFooterOrLengthAreIgnored() throws Exception {
        Skate skate = skate();
        Method process = Skate.class.getDeclaredMethod("processPacket", byte[].class);
        process.setAccessible(true);
        // The first frame lacks the SS header, and the second is far too short for a master frame.
        // Neither one moves the battery capacity from 0.
        process.invoke(skate, (Object) "XS1abcdefghijklmnoSE".getBytes("ISO-8859-1"));
        process.invoke(skate, (Object) "SS1abcSE".getBytes("ISO-8859-1"));
        assertEquals(0, skate.getBatteryCapacity(SkateID.MASTER));
    }

    @Test
    public void speedIsRpmInTheUnitAsked() throws Exception {
        Skate skate = skate();
        master(skate, 250, 1000, 'U', 'N');
        double mph = skate.getSpeed(SkateID.MASTER, SpeedUnit.MPH);
        double kph = skate.getSpeed(SkateID.MASTER, SpeedUnit.KPH);
        // RPM is passed through unchanged. KPH over MPH is the 1.609 km in a mile, and 1000 RPM
        // gives exactly 3.07 m/s.
        assertEquals(1000, skate.getSpeed(SkateID.MASTER, SpeedUnit.RPM), 1e-9);
        assertEquals(1.609, kph / mph, 0.001);
        assertEquals(3.07, skate.getSpeed(SkateID.MASTER, SpeedUnit.MPS), 1e-9);
    }

    @Test
    public void controlCanBeSetBeforeTheServicesAreFound() {
        // The remote switch of a skate still connecting: its heartbeat starts once they are found.
        skate().setControl(SkateControl.REMOTE);
    }

    @Test
    public void modeAndControlCodesAreTheirLetters() {
        assertEquals(SkateMode.BEGINNER, SkateMode.fromInt('B'));
        assertEquals(SkateMode.NORMAL, SkateMode.fromInt('N'));
        assertEquals(SkateControl.REMOTE_CONTROLLER, SkateControl.fromInt('C'));
        assertEquals(SkateControl.UNLOCK, SkateControl.fromInt('U'));
        // A letter with no matching constant gives null rather than throwing.
        assertNull(SkateMode.fromInt('Z'));
        assertNull(SkateControl.fromInt('Z'));
    }
}
