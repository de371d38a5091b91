// Sound effect ids: each is the MIDI note SoundPlayer sounds for it.
public class Sounds {

    public static int hurt = 40;
}
