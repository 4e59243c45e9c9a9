// Stand-in for the Samsung Professional Audio SDK's ApaIsAudioUsbDeviceAttachedCommand: command "isaudiousbdeviceattached" (asks whether a USB audio device is attached (result 1 = attached)).
package com.samsung.android.sdk.professionalaudio;

final class ApaIsAudioUsbDeviceAttachedCommand extends ApaCommand {

	public ApaIsAudioUsbDeviceAttachedCommand() {
		super("isaudiousbdeviceattached");
	}
}
