// Stand-in for the USB MIDI library's (obfuscated a.a.a.*) device filter list: this replacement knows one filter,
// the class-compliant USB MIDI interface (audio class, MIDI-streaming subclass 3).
package a.a.a.b.a;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbInterface;

import java.util.Collections;
import java.util.List;

public final class a_2 {
    private final int interfaceClass;
    private final int interfaceSubclass;

    private a_2(int interfaceClass, int interfaceSubclass) {
        this.interfaceClass = interfaceClass;
        this.interfaceSubclass = interfaceSubclass;
    }

    public static List<a_2> a(Context context) {
        return Collections.singletonList(new a_2(UsbConstants.USB_CLASS_AUDIO, 3));
    }

    /** Whether the interface matches this filter. */
    public boolean a(UsbInterface usbInterface) {
        return usbInterface.getInterfaceClass() == interfaceClass && usbInterface.getInterfaceSubclass() == interfaceSubclass;
    }
}
