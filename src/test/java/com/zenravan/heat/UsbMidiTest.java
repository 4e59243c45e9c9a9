/*
 * Attaches a simulated USB MIDI keyboard and a mass-storage stick to the running page. It then
 * feeds USB-MIDI packets into the keyboard's connection and checks the notes and pitch bend that
 * reach the engine. The devices are announced through the shadow UsbManager with attach and detach
 * broadcasts. The driver's connection is reached by reflection through AppController's
 * usbMidiDriver field.
 */
package com.zenravan.heat;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.zenravan.heat.activities.PageOSC;

import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A USB MIDI keyboard plugged in while the app runs plays the engine. */
public class UsbMidiTest extends HeatTestBase {
    /** A USB device with one interface of the class and subclass, and a bulk IN endpoint of 4-byte packets
     *  (audio class, MIDI-streaming subclass 3: a class-compliant USB MIDI keyboard). */
    private static UsbDevice usbDevice(String name, int interfaceClass, int subclass) {
        // Interface ID 1, alternate setting 0, with the given class and subclass and protocol 0.
        UsbInterface usbInterface = new UsbInterface(1, 0, "", interfaceClass, subclass, 0);
        // Address 0x81 is endpoint 1 with the IN direction bit set, so data flows from device to
        // host; bulk transfers with a 4-byte maximum packet, the size of one USB-MIDI event
        // packet.
        usbInterface.setEndpoints(new UsbEndpoint[] {new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 4, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "", 0, 0);
        config.setInterfaces(new UsbInterface[] {usbInterface});
        // The builder also needs a serial reader; this one returns the serial "1" to any package.
        return new UsbDevice.Builder(name, 0x1234, 0x5678, 0, 0, 0, "Maker", "Keys", "1.0",
                new UsbConfiguration[] {config}, "1", false, false, true, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "1";
                    }
                });
    }

    /**
     * Polls until the engine's held notes are exactly the given set.
     */
    private static void waitForHeldNotes(Integer... notes) throws InterruptedException {
        TreeSet<Integer> want = new TreeSet<>(Arrays.asList(notes));
        waitFor(() -> want.equals(engine().heldNotes()));
    }

    @Test
    public void notesFromAnAttachedUsbKeyboardReachTheEngine() throws Exception {
        PageOSC page = start(PageOSC.class);
        UsbManager usb = page.getSystemService(UsbManager.class);
        UsbDevice device = usbDevice("/dev/bus/usb/001/002", UsbConstants.USB_CLASS_AUDIO, 3);
        // a memory stick plugged in beside the keyboard leaves the keyboard's connection in place
        UsbDevice stick = usbDevice("/dev/bus/usb/001/003", UsbConstants.USB_CLASS_MASS_STORAGE, 6);
        for (UsbDevice d : new UsbDevice[] {device, stick}) {
            // Registers the device with permission granted before the attach broadcast announces
            // it.
            shadowOf(usb).addOrUpdateUsbDevice(d, true);
            page.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, d));
            // idle lets the broadcast's receiver run before the next device is attached.
            idle();
        }

        Object driver = ReflectionHelpers.getField(AppController.getInstance(), "usbMidiDriver");
        UsbDeviceConnection connection = ReflectionHelpers.getField(driver, "connection");
        // USB-MIDI event packets: code index, status, note, velocity
        shadowOf(connection).writeIncomingData(new byte[] {0x09, (byte) 0x90, 64, 100});
        // Note on 64 (code index 9, status 0x90 on channel 1, velocity 100) leaves only 64 held.
        waitForHeldNotes(64);
        shadowOf(connection).writeIncomingData(new byte[] {0x09, (byte) 0x90, 67, 90});
        // Note on 67, then note off 64 (code index 8, status 0x80): only 67 stays held.
        shadowOf(connection).writeIncomingData(new byte[] {0x08, (byte) 0x80, 64, 0});
        waitForHeldNotes(67);
        shadowOf(connection).writeIncomingData(new byte[] {0x0E, (byte) 0xE1, 0x00, 0x50});   // pitch bend on channel 2
        // Pitch bend is 14 bits, sent as LSB 0x00 then MSB 0x50: (0x50 << 7) | 0 = 10240, checked
        // at channel index 1.
        waitFor(() -> engine().pitchBend(1) == 0x50 << 7);

        // Detaching the keyboard clears the driver's connection field.
        page.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, device));
        idle();
        assertNull(ReflectionHelpers.getField(driver, "connection"));
    }
}
