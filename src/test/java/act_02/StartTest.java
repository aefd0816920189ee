/*
 * Checks that the game opens on GameScreen in state 0 and reaches state 3 within 80 frames with no
 * errors recorded.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Start: Twin shows GameScreen, whose splash (state 0) moves on to the main menu (state 3). */
public class StartTest {

    private Emu emu;

    @After
    public void stop() {
        // emu stays null if Emu.start fails, so stop is skipped then.
        if (emu != null) {
            emu.stop();
        }
    }

    @Test
    public void splashLeadsToMenu() {
        emu = Emu.start();
        assertEquals("act_02.GameScreen", emu.screen().getClass().getName());
        assertEquals(0, Emu.getInt(emu.screen(), "state"));
        assertTrue("menu within 80 frames", emu.until(80, () -> Emu.getInt(emu.screen(), "state") == 3));
        assertEquals(emu.errors().toString(), 0, emu.errors().size());
    }
}
