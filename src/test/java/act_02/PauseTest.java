/*
 * Starts a new game, skips the story and waits until play is idle: state 9, mode 0 and no pending
 * command. It then pauses through emu.pause and hideNotify, which is called on the event thread.
 * State 16 must draw only the three pause items and freeze the player even with RIGHT held. LSK
 * must restore state 9 in mode 0, and RSK must destroy the midlet.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

/** System pause (state 16): pauseApp or hideNotify stops the game; LSK resumes where it was, RSK exits. */
public class PauseTest {

    private Emu emu;

    @After
    public void stop() {
        emu.stop();
    }

    private int get(String field) {
        return Emu.getInt(emu.screen(), field);
    }

    private int playerX() {
        return Emu.getInt(emu.player(), "x");
    }

    @Test
    public void pauseInPlayResumesWithLskAndExitsWithRsk() {
        emu = Emu.start();
        assertTrue("menu", emu.until(80, () -> get("state") == 3));
        emu.tap(Emu.FIRE);
        assertTrue("story", emu.until(12, () -> get("state") == 10));
        emu.tap(Emu.RSK);
        // Up to 300 frames, so the opening script has ended and no command is pending before
        // pausing.
        assertTrue("play, after the stage's opening script",
                emu.until(300, () -> get("state") == 9 && get("mode") == 0 && get("pendingCommand") == -1));
        String[] items = (String[]) Emu.get(emu.cls("GameLoader"), "itemStrings");

        emu.pause();
        emu.frames(1);
        assertEquals(16, get("state"));
        // The pause screen draws exactly itemStrings 0 to 2.
        assertEquals(Arrays.asList(items[0], items[1], items[2]), emu.texts());
        // hideNotify is sent on the event thread while already paused, and LSK must still return
        // to play rather than to state 16.
        emu.onEventThread(() -> Emu.call(emu.screen(), "hideNotify")); // a second pause keeps the saved state
        int x = playerX();
        emu.press(Emu.RIGHT);
        emu.frames(3);
        assertEquals("nothing moves while paused", x, playerX());
        emu.tap(Emu.LSK);
        assertEquals("LSK resumes play", 9, get("state"));
        assertEquals(0, get("mode"));
        emu.frames(1);
        // RIGHT was never released, so the first frame after resuming moves the player without a
        // new press.
        assertTrue("the held key walks again", playerX() > x);
        emu.release(Emu.RIGHT);

        emu.onEventThread(() -> Emu.call(emu.screen(), "hideNotify"));
        emu.frames(1);
        assertEquals(16, get("state"));
        emu.tap(Emu.RSK);
        assertTrue("RSK exits", emu.until(20, emu::destroyed));
    }
}
