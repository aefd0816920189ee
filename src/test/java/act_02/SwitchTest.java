/*
 * Plays stage 0 from a new game by keys: the closed gate halts the player, who walks back, faces
 * the switch and does the combo, after which the gate is turning and the player gets past x 300.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Stage 0's switch (switchTable row at x 208, Mover type 1) opens the gate at x 256 (gateTable row 0). */
public class SwitchTest {

    private Emu emu;

    @After
    public void stop() {
        emu.stop();
    }

    @Test
    public void comboOnTheSwitchOpensTheGate() {
        emu = PlayKeys.newGame();
        assertTrue("walks up to the closed gate", PlayKeys.walkRightTo(emu, 240));
        // Pushing right for 10 more frames makes the x read next the spot where the gate holds the
        // player.
        PlayKeys.walk(emu, Emu.RIGHT, 10, () -> false);
        int blocked = PlayKeys.x(emu);
        assertTrue("the gate stops the player", blocked < 256);

        // Backs off to x 190 or less, left of the switch at 208.
        assertTrue(PlayKeys.walk(emu, Emu.LEFT, 20, () -> PlayKeys.x(emu) <= 190));
        PlayKeys.walk(emu, Emu.RIGHT, 1, () -> false); // face the switch
        Object gate = ((Object[]) Emu.get(emu.screen(), "gates"))[0];
        PlayKeys.combo(emu);
        assertEquals("opening", true, Emu.get(gate, "turning"));
        assertTrue("the player walks through", PlayKeys.walk(emu, Emu.RIGHT, 60, () -> PlayKeys.x(emu) > 300));
        assertEquals(emu.errors().toString(), 0, emu.errors().size());
    }
}
