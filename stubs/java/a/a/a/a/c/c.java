// Stand-in for the USB MIDI library's (obfuscated a.a.a.*) MIDI input callback: one method per USB-MIDI event kind,
// with the names and parameters UsbMidiDriver overrides. The input device a.a.a.a.a.a_2 calls the channel-message
// methods; the others are declared for implementers and not called by this replacement.
package a.a.a.a.c;

import a.a.a.a.a.a_2;

public interface c {
    void a(a_2 device, int cable, int destination);

    /** Program change (code index 0xC). */
    void a(a_2 device, int cable, int channel, int program);

    void a(a_2 device, int cable, int destination, int type, int value);

    void a(a_2 device, int cable, byte[] data);

    /** Channel pressure (code index 0xD). */
    void b(a_2 device, int cable, int channel, int pressure);

    void b(a_2 device, int cable, int group, int data1, int data2);

    void b(a_2 device, int cable, byte[] data);

    /** Pitch bend (code index 0xE), value = lsb | msb << 7. */
    void c(a_2 device, int cable, int channel, int value);

    /** Note off (code index 0x8). */
    void c(a_2 device, int cable, int channel, int note, int velocity);

    /** Note on (code index 0x9). */
    void d(a_2 device, int cable, int channel, int note, int velocity);

    /** Polyphonic key pressure (code index 0xA). */
    void e(a_2 device, int cable, int channel, int note, int pressure);

    /** Control change (code index 0xB). */
    void f(a_2 device, int cable, int channel, int controller, int value);
}
