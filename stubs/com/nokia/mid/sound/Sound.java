/*
 * Stand-in for the Nokia UI API's Sound, which no package registry serves. The emulator has no
 * ringing-tone speaker, so a tune is kept but playing and stopping it make no sound.
 */
package com.nokia.mid.sound;

public class Sound {
    private final byte[] data;

    public Sound(byte[] data, int type) {
        this.data = data;
    }

    public void play(int loop) {
    }

    public void stop() {
    }
}
