// Stand-in for the USB MIDI library's (obfuscated a.a.a.*) attach listener: told when a USB device is attached.
package a.a.a.a.c;

import android.hardware.usb.UsbDevice;

public interface a_2 {
    void a(UsbDevice device);
}
