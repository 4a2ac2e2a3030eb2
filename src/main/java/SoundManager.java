/*
 * Loads eight tone resources into static Sound objects and plays them while sound is enabled. The
 * last sound started is remembered in currentSound, so setEnabled(false) or stopSound can stop it.
 * loadSounds has to run before any play method, because each play method uses the loaded Sound
 * objects.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;

import javax.microedition.midlet.MIDlet;

public class SoundManager {
    private static boolean enabled = true;
    private static Sound titleSound = null;
    private static Sound badSound = null;
    private static Sound medSound = null;
    private static Sound goodSound = null;
    private static Sound jumperSound = null;
    private static Sound kaatoSound = null;
    private static Sound piip1Sound = null;
    private static Sound piip2Sound = null;
    private static Sound currentSound = null;

    /**
     * Takes what one read call returns, at most buffer.length bytes, and copies exactly that many
     * into a new array, so the shared buffer can be reused by the next load.
     */
    public static Sound loadSound(MIDlet midlet, String path, byte[] buffer) throws Exception {
        DataInputStream dataInputStream = new DataInputStream(midlet.getClass().getResourceAsStream(path));
        byte[] data = new byte[dataInputStream.read(buffer)];
        System.arraycopy(buffer, 0, data, 0, data.length);
        Sound sound = new Sound(data, 1);
        dataInputStream.close();
        return sound;
    }

    public static void loadSounds(MIDlet midlet) {
        try {
            // One 1000-byte buffer serves all the loads; a failed load stops the sequence, leaving
            // that sound and the later ones null.
            byte[] buffer = new byte[1000];
            badSound = SoundManager.loadSound(midlet, "/downhillski_fanf_bad.ott", buffer);
            goodSound = SoundManager.loadSound(midlet, "/downhillski_fanf_good.ott", buffer);
            medSound = SoundManager.loadSound(midlet, "/downhillski_fanf_med.ott", buffer);
            jumperSound = SoundManager.loadSound(midlet, "/downhillski_jumper.ott", buffer);
            kaatoSound = SoundManager.loadSound(midlet, "/downhillski_kaato.ott", buffer);
            piip1Sound = SoundManager.loadSound(midlet, "/downhillski_piip1.ott", buffer);
            piip2Sound = SoundManager.loadSound(midlet, "/downhillski_piip2.ott", buffer);
            titleSound = SoundManager.loadSound(midlet, "/downhillski_title.ott", buffer);
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    public static void setEnabled(boolean bl) {
        enabled = bl;
        // Disabling stops the current sound but keeps the reference; enabling plays nothing until
        // a play method is called.
        if (!bl && currentSound != null) {
            currentSound.stop();
        }
    }

    public static void stopSound() {
        if (currentSound != null) {
            currentSound.stop();
            currentSound = null;
        }
    }

    public static void playTitle() {
        if (enabled) {
            // The title tune is played with a repeat count of 20, and the other sounds once.
            titleSound.play(20);
            currentSound = titleSound;
        }
    }

    public static void pauseSounds() {
    }

    public static void resumeSounds() {
    }

    public static void playBad() {
        if (enabled) {
            badSound.play(1);
            currentSound = badSound;
        }
    }

    public static void playGood() {
        if (enabled) {
            goodSound.play(1);
            currentSound = goodSound;
        }
    }

    public static void playMed() {
        if (enabled) {
            medSound.play(1);
            currentSound = medSound;
        }
    }

    public static void playKaato() {
        if (enabled) {
            kaatoSound.play(1);
            currentSound = kaatoSound;
        }
    }

    public static void playJumper() {
        if (enabled) {
            jumperSound.play(1);
            currentSound = jumperSound;
        }
    }

    public static void playPiip1() {
        if (enabled) {
            piip1Sound.play(1);
            currentSound = piip1Sound;
        }
    }

    public static void playPiip2() {
        if (enabled) {
            piip2Sound.play(1);
            currentSound = piip2Sound;
        }
    }
}
