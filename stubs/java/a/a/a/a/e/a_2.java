// Stand-in for the USB MIDI library's (obfuscated a.a.a.*) device opener: opens the bulk IN / OUT endpoints of the
// device's interfaces that match a device filter (claiming the interface) as MIDI input / output devices.
package a.a.a.a.e;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import a.a.a.a.a.b;
import a.a.a.a.c.c;

public final class a_2 {
    public static Set<a.a.a.a.a.a_2> a(UsbDevice device, UsbDeviceConnection connection, List<a.a.a.b.a.a_2> filters, c listener) {
        Set<a.a.a.a.a.a_2> inputs = new LinkedHashSet<a.a.a.a.a.a_2>();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            UsbEndpoint endpoint = bulkEndpoint(usbInterface, filters, UsbConstants.USB_DIR_IN);
            if (endpoint != null && connection.claimInterface(usbInterface, true))
                inputs.add(new a.a.a.a.a.a_2(connection, usbInterface, endpoint, listener));
        }
        return inputs;
    }

    public static Set<b> a(UsbDevice device, UsbDeviceConnection connection, List<a.a.a.b.a.a_2> filters) {
        Set<b> outputs = new LinkedHashSet<b>();
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            UsbInterface usbInterface = device.getInterface(i);
            if (bulkEndpoint(usbInterface, filters, UsbConstants.USB_DIR_OUT) != null && connection.claimInterface(usbInterface, true))
                outputs.add(new b(connection, usbInterface));
        }
        return outputs;
    }

    private static UsbEndpoint bulkEndpoint(UsbInterface usbInterface, List<a.a.a.b.a.a_2> filters, int direction) {
        for (a.a.a.b.a.a_2 filter : filters) {
            if (!filter.a(usbInterface))
                continue;
            for (int i = 0; i < usbInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = usbInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK && endpoint.getDirection() == direction)
                    return endpoint;
            }
        }
        return null;
    }
}
