// Start and menu jobs (M1-M12), each driven through the real MIDlet suite in a windowless phone.
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class MenusIT {
    Phone phone;

    @Before
    public void start() {
        Phone.wipe();
        phone = Phone.start();
    }

    @After
    public void stop() {
        phone.stop();
    }

    int mode() {
        return phone.getInt("GameScreen", "mode");
    }

    void waitMode(int m) {
        Phone.waitFor("mode " + m, () -> phone.get("GameScreen", "gameCanvas") != null && mode() == m, 10000);
    }

    @Test
    public void splashDecryptsAndDecodesTheGuardTableThenAsksForSound() {
        int[] decoded = { 13630, 61013, 52254, 61203, 60464, 51997, 41571, 5771, 1410, 61013, 51997, 10214, 64725, 29971,
                43404, 36319, 49734, 52254, 38604, 61013 };
        waitMode(9);
        assertFalse("splash image missing: the MIDlet ended", phone.destroyed());
        assertArrayEquals(decoded, (int[]) phone.get("SplashCanvas", "stringTable"));
    }
}
