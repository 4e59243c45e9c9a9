// Stand-in for the USB MIDI library's (obfuscated a.a.a.*) MIDI input device: reads USB-MIDI event packets
// (4 bytes each) from a bulk IN endpoint on its own thread and calls the c.c method of each event's code index.
// Reads go through a UsbRequest (queue + requestWait), which is also how Robolectric's
// ShadowUsbDeviceConnection.writeIncomingData delivers data; one read takes the endpoint's max packet size.
package a.a.a.a.a;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbRequest;

import java.nio.ByteBuffer;

import a.a.a.a.c.c;

public final class a_2 {
    private final UsbDeviceConnection connection;
    private final UsbInterface usbInterface;
    private final UsbRequest request = new UsbRequest();
    private volatile boolean running = true;

    public a_2(final UsbDeviceConnection connection, UsbInterface usbInterface, UsbEndpoint endpoint, final c listener) {
        this.connection = connection;
        this.usbInterface = usbInterface;
        request.initialize(connection, endpoint);
        final ByteBuffer buffer = ByteBuffer.allocate(endpoint.getMaxPacketSize());
        Thread reader = new Thread(() -> {
            while (running) {
                buffer.clear();
                if (!request.queue(buffer, buffer.capacity()) || !running || connection.requestWait() != request)
                    break;
                for (int i = 0; i + 4 <= buffer.position(); i += 4)
                    dispatch(listener, buffer.get(i), buffer.get(i + 1) & 0xFF, buffer.get(i + 2) & 0x7F, buffer.get(i + 3) & 0x7F);
            }
        }, "UsbMidiInput");
        reader.setDaemon(true);
        reader.start();
    }

    private void dispatch(c listener, byte header, int status, int data1, int data2) {
        int cable = (header >> 4) & 0x0F;
        int channel = status & 0x0F;
        switch (header & 0x0F) {
            case 0x8: listener.c(this, cable, channel, data1, data2); break;
            case 0x9: listener.d(this, cable, channel, data1, data2); break;
            case 0xA: listener.e(this, cable, channel, data1, data2); break;
            case 0xB: listener.f(this, cable, channel, data1, data2); break;
            case 0xC: listener.a(this, cable, channel, data1); break;
            case 0xD: listener.b(this, cable, channel, data1); break;
            case 0xE: listener.c(this, cable, channel, data1 | (data2 << 7)); break;
            default: break;
        }
    }

    /** Stops reading and releases the interface. */
    public void a() {
        running = false;
        request.cancel();
        request.close();
        connection.releaseInterface(usbInterface);
    }
}
