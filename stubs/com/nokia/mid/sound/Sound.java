/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. The emulator has no
 * ringing-tone speaker, so playing and stopping a tune make no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    /**
     * Data and type go unchecked here; Nokia's Sound rejects unsupported ones.
     */
    public Sound(byte[] data, int type) {
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
