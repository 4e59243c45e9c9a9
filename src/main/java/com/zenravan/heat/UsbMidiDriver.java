/*
 * Opens a USB device when the attach listener receives one and no device is held, keeping its
 * connection and one input and one output endpoint. The detach listener releases them, clears the
 * device so another can be opened, and posts the device to a handler. Attach, detach and release
 * share these four fields. Several callback overrides forward their channel and data values to
 * sendMidi as a MIDI message whose status byte is the message type plus the channel, and the
 * others do nothing.
 */
package com.zenravan.heat;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.List;
import java.util.Set;

@TargetApi(12)
class UsbMidiDriver extends MidiSender implements a.a.a.a.c.a_2, a.a.a.a.c.b, a.a.a.a.c.c {
	private a.a.a.a.d.a_2 attachWatcher;

	/**
	 * Null means no device is held; attach acts only then, so any further device is ignored until
	 * the held one is detached.
	 */
	private UsbDevice attachedDevice = null;
	private UsbDeviceConnection connection = null;
	private a.a.a.a.a.a_2 inputEndpoint = null;
	private a.a.a.a.a.b outputEndpoint = null;

	private Handler handler = null;

	private final class DetachListener implements a.a.a.a.c.b {
		
	    @Override public synchronized void b(UsbDevice device) {
			if(inputEndpoint != null) {
				inputEndpoint.a();
				inputEndpoint = null;
			}
			if(outputEndpoint != null) {
				outputEndpoint.a();
				outputEndpoint = null;
			}
			if(connection != null) {
				connection.close();
				connection = null;
			}
			attachedDevice = null;
			Log.d("MIDIDriver", "Device " + device.getDeviceName() +  " has been detached.");
			// The device is posted only after endpoints and connection are cleared, so the
			// handler's callback runs with the teardown already complete.
			Message msg = new Message();
			msg.obj = device;
			handler.sendMessage(msg);
		}
	}

	private final class AttachListener implements a.a.a.a.c.a_2 {
		private final UsbManager usbManager;
		
		AttachListener(UsbManager usbManager) {
			this.usbManager = usbManager;
		}
		
	    @Override public synchronized void a(UsbDevice device) {
			if (attachedDevice == null) {
				connection = usbManager.openDevice(device);

				// If openDevice returns null, nothing is recorded and attachedDevice stays null,
				// so a later attach can try again.
				if (connection != null) {
					attachedDevice = device;
					List<a.a.a.b.a.a_2> db = a.a.a.b.a.a_2.a(AppController.getInstance().getContext());

					Set<a.a.a.a.a.a_2> inputEndpoints = a.a.a.a.e.a_2.a(device, connection, db, UsbMidiDriver.this);
					if(inputEndpoints.size() > 0) {
						// Only the first element of each set is kept; an empty set leaves that
						// endpoint null.
						inputEndpoint = (a.a.a.a.a.a_2)inputEndpoints.toArray()[0];
					}
					Set<a.a.a.a.a.b> outputEndpoints = a.a.a.a.e.a_2.a(device, connection, db);
					if(outputEndpoints.size() > 0) {
						outputEndpoint = (a.a.a.a.a.b)outputEndpoints.toArray()[0];
					}
					Log.d("MIDIDriver", "Device " + device.getDeviceName() +  " has been attached.");
					// Called after both endpoints are assigned, so the attached state is complete
					// by then.
					UsbMidiDriver.this.a(device);
				}
			}
		}
	}

	UsbMidiDriver(Context context) {
		final UsbManager usbManager = (UsbManager)context.getApplicationContext().getSystemService(Context.USB_SERVICE);
		final AttachListener attachListener = new AttachListener(usbManager);
		final DetachListener detachListener = new DetachListener();

		// detach notifications are forwarded to the handler's thread
		handler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message message) {
				// new Handler(Callback) binds to the Looper of the thread that built the driver,
				// so this call runs on that thread.
				b((UsbDevice)message.obj);
				return true;
			}
		});

		attachWatcher = new a.a.a.a.d.a_2(context.getApplicationContext(), usbManager, attachListener, detachListener);
	}
	
	@Override public void release() {
		if(attachWatcher != null) {
			attachWatcher.a();
			attachWatcher = null;
		}
		if(inputEndpoint != null) {
			inputEndpoint.a();
			inputEndpoint = null;
		}
		if(outputEndpoint != null) {
			outputEndpoint.a();
			outputEndpoint = null;
		}
		if(connection != null) {
			connection.close();
		}
		// The connection field is cleared whether or not a connection was open.
		connection = null;
        super.release();
	}

	@Override public void a(a.a.a.a.a.a_2 endpoint, int cable, int destination) {
	}

	@Override public void a(a.a.a.a.a.a_2 endpoint, int cable, int channel, int program) {
		// 0xC0 plus channel is the MIDI program-change status; the third byte is 0.
		sendMidi(0xC0 + channel, program, 0);
	}

	@Override public void a(a.a.a.a.a.a_2 endpoint, int cable, int destination, int type, int value) {
	}

	@Override public void a(a.a.a.a.a.a_2 endpoint, int cable, byte[] data) {
	}

	@Override public void b(a.a.a.a.a.a_2 endpoint, int cable, int channel, int data1) {
		// 0xD0 plus channel is MIDI channel pressure, carrying one data byte.
		sendMidi(0xD0 + channel, data1, 0);
	}

	@Override public void b(a.a.a.a.a.a_2 endpoint, int cable, int group, int data1, int data2) {
	}

	@Override public void b(a.a.a.a.a.a_2 endpoint, int cable, byte[] data) {
	}

	@Override public void a(UsbDevice device) {
		
	}

	@Override public void b(UsbDevice device) {
		
	}

	@Override public void c(a.a.a.a.a.a_2 endpoint, int cable, int channel, int value) {
		// Pitch bend takes a 14-bit value split into low then high 7 bits, e.g. the centre 8192 is
		// sent as 0 and 64.
		sendMidi(0xE0 + channel, value & 0x7F, (value >> 7) & 0x7F);
	}

	@Override 
	public void c(a.a.a.a.a.a_2 endpoint, int cable, int channel, int note, int velocity) {
		// 0x80 plus channel is MIDI note-off.
		sendMidi(0x80 + channel, note, velocity);
	}
	@Override
	public void d(a.a.a.a.a.a_2 endpoint, int cable, int channel, int note, int velocity) {
		// 0x90 plus channel is MIDI note-on.
		sendMidi(0x90 + channel, note, velocity);
	}
	@Override
	public void e(a.a.a.a.a.a_2 endpoint, int cable, int channel, int polyAftertouch, int velocity) {
		// 0xA0 plus channel is MIDI polyphonic key pressure, sent as note then pressure.
		sendMidi(0xA0 + channel, polyAftertouch, velocity);

	}
	@Override
	public void f(a.a.a.a.a.a_2 endpoint, int cable, int channel,int controller, int value) {
		// 0xB0 plus channel is MIDI control change, sent as controller number then value.
		sendMidi(0xB0 + channel, controller, value);
	}
}
