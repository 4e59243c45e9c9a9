// Stand-in for the USB MIDI library's (obfuscated a.a.a.*) attach watcher: reports the already attached USB devices
// (posted on the main looper) and the USB attach/detach broadcasts to its listeners; attach only for devices the
// app has permission for.
package a.a.a.a.d;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;

import a.a.a.a.c.b;

public final class a_2 {
    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final BroadcastReceiver receiver;

    public a_2(Context context, final UsbManager usbManager, final a.a.a.a.c.a_2 attachListener, final b detachListener) {
        this.context = context;
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context ctx, Intent intent) {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (device == null)
                    return;
                if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(intent.getAction()))
                    detachListener.b(device);
                else if (usbManager.hasPermission(device))
                    attachListener.a(device);
            }
        };
        IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        context.registerReceiver(receiver, filter);
        handler.post(() -> {
            for (UsbDevice device : usbManager.getDeviceList().values()) {
                if (usbManager.hasPermission(device))
                    attachListener.a(device);
            }
        });
    }

    /** Stops watching. */
    public void a() {
        handler.removeCallbacksAndMessages(null);
        context.unregisterReceiver(receiver);
    }
}
