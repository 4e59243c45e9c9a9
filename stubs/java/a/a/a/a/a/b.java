// Stand-in for the USB MIDI library's (obfuscated a.a.a.*) MIDI output device on a bulk OUT endpoint
// (the app sends nothing through it; a() closes it).
package a.a.a.a.a;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;

public final class b {
    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;

    public b(UsbDeviceConnection connection, UsbInterface usbInterface) {
        this.connection = connection;
        this.usbInterface = usbInterface;
    }

    /** Releases the interface. */
    public void a() {
        connection.releaseInterface(usbInterface);
    }
}
