/*
 * Passes MIDI status and data bytes straight to the application engine; release does nothing.
 */
package com.zenravan.heat;

class MidiSender {
    void sendMidi(int status, int data1, int data2) {
        AppController.getInstance().getEngine().sendMidi(status, data1, data2);
    }

    void release()  {
    }
}
