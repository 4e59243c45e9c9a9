// Stand-in for the USB MIDI library's (obfuscated a.a.a.*) detach listener: told when a USB device is detached.
package a.a.a.a.c;

import android.hardware.usb.UsbDevice;

public interface b {
    void b(UsbDevice device);
}
