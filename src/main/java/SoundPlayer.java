// Plays a sound effect as a short tone; never throws.
import javax.microedition.media.Manager;

public class SoundPlayer {

    public static void play(int sound) {
        try {
            Manager.playTone(sound, 80, 60);
        } catch (Throwable t) {
        }
    }
}
