package act_02;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * Key mapping (getKeyCode through keyPressed/keyReleased): the number keys and the other soft-key
 * codes set the same key bit as the device keys the other tests use.
 */
public class KeyMapTest {

    private Emu emu;

    @After
    public void stop() {
        emu.stop();
    }

    @Test
    public void numberKeysAndSoftKeyCodesSetTheirKeyBits() {
        emu = Emu.start();
        int[][] codeBit = {
            {'2', 1}, {'8', 2}, {'4', 4}, {'6', 8}, {'5', 16}, // up, down, left, right, fire
            {'1', 64}, {'3', 128}, // roll left, roll right
            {-21, 4096}, {21, 4096}, {-22, 8192}, {22, 8192}, // the other LSK / RSK codes
        };
        Class<?> screen = emu.cls("GameScreen");
        for (int[] cb : codeBit) {
            emu.press(cb[0]);
            assertEquals("key " + cb[0], cb[1], Emu.getInt(screen, "keyState"));
            emu.release(cb[0]);
            assertEquals("released " + cb[0], 0, Emu.getInt(screen, "keyState"));
        }
    }
}
