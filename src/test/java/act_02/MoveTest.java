/*
 * Checks stage 0 movement with the player fields read through p.pl, starting each test from
 * OnStage0 with floor set to the player's standing y. The dir codes used are 0 standing, 1
 * walking, 3 falling, 4 leap, 5 jump and 15 roll. Bit 0 of flags gives the facing, where 1 means
 * right. Keys go through p.emu, frames are stepped one at a time or in batches, and x and y are
 * compared with floor, the first gate, or tile rows at 16 px a tile. Because y grows downward, a
 * smaller y is higher.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Play jobs 10-13 (jobs.md) on stage 0: walk (held LEFT/RIGHT), jump (UP), drop through a floor (DOWN), leap and roll ('1'/'3'). */
public class MoveTest extends OnStage0 {

    private int facing() {
        // Bit 0 of flags is 1 when facing right and 0 when facing left.
        return p.pl("flags") & 1;
    }

    /** Frames until the player stands again (dir 0), at most max. */
    private boolean landed(int max) {
        // Returns false if max frames pass without the player standing.
        return p.emu.until(max, () -> p.pl("dir") == 0);
    }

    @Test
    public void heldRightWalksUpToTheGateAndHeldLeftWalksBack() {
        int x = p.pl("x");
        Object gate = p.list("gates")[0];
        p.emu.press(Emu.RIGHT);
        p.emu.frames(3);
        assertEquals("walking (dir 1)", 1, p.pl("dir"));
        // Three frames at 8 px make x + 24.
        assertEquals("8 px a frame on the ground", x + 24, p.pl("x"));
        assertEquals("faces right", 1, facing());
        p.emu.frames(40);
        int stop = p.pl("x");
        // After 40 more frames the player must have stopped within 16 px to the left of the gate's
        // x.
        assertTrue("stopped by the gate at " + Stage0.i(gate, "x") + ", not at " + stop,
                stop < Stage0.i(gate, "x") && stop > Stage0.i(gate, "x") - 16);
        p.emu.release(Emu.RIGHT);
        p.emu.frames(1);
        assertEquals("standing once released", 0, p.pl("dir"));
        p.hold(Emu.LEFT, 2);
        // A two-frame LEFT hold is expected to move the player back 16 px, which is 8 px a frame.
        assertEquals(stop - 16, p.pl("x"));
        assertEquals("faces left", 0, facing());
        assertEquals(floor, p.pl("y"));
    }

    @Test
    public void upJumpsAndLandsAndHeldRightSteersInTheAir() {
        p.emu.tap(Emu.UP);
        assertEquals("jump (dir 5)", 5, p.pl("dir"));
        int top = floor;
        boolean fell = false;
        // The player is sampled each frame until standing, for at most 40 frames, recording
        // whether dir 3 appeared and the smallest y reached.
        for (int f = 0; f < 40 && p.pl("dir") != 0; f++) {
            fell |= p.pl("dir") == 3;
            top = Math.min(top, p.pl("y"));
            p.emu.frames(1);
        }
        assertTrue("rose at least 64 px, top " + top, top <= floor - 64);
        assertTrue("fell (dir 3)", fell);
        assertEquals("landed on the floor, standing", 0, p.pl("dir"));
        assertEquals(floor, p.pl("y"));

        p.emu.press(Emu.RIGHT);
        p.emu.frames(1);
        p.emu.tap(Emu.UP);
        p.emu.frames(1);
        // x is read one frame into the jump, so all 4 measured frames are airborne: 4 × 6 px = 24.
        int x = p.pl("x");
        p.emu.frames(4);
        assertTrue("in the air", p.pl("y") < floor - 32);
        assertEquals("6 px a frame in the air", x + 24, p.pl("x"));
        p.emu.release(Emu.RIGHT);
        assertTrue(landed(40));
        assertEquals(floor, p.pl("y"));
    }

    /** The drop-through floor is the run of collision-5 tiles; the player is set under it. */
    @Test
    public void upJumpsOntoADropThroughFloorAndDownDropsThroughIt() {
        Object game = p.emu.screen();
        int col = -1, row = -1;
        // Scans row by row for the first tile with collision 5, and the col < 0 conditions end
        // both loops once it is found.
        for (int r = 0; r < p.game("mapRows") && col < 0; r++) {
            for (int c = 0; c < p.game("mapCols") && col < 0; c++) {
                if ((Byte) Emu.call(game, "tileAt", c, r) == 5) {
                    col = c;
                    row = r;
                }
            }
        }
        assertTrue("stage 0 has a drop-through floor", col >= 0);
        // Tile column to pixels: col 10, for example, gives 10 × 16 + 24 = 184.
        p.place(col * 16 + 24, floor);
        p.emu.tap(Emu.UP);
        assertTrue(landed(40));
        // The landing y is row × 16, the top edge of the tile row.
        assertEquals("jumped up through it and landed on it", row * 16, p.pl("y"));
        p.emu.frames(5);
        assertEquals("it holds", row * 16, p.pl("y"));
        assertEquals(0, p.pl("dir"));

        p.emu.tap(Emu.DOWN);
        assertEquals("DOWN drops (dir 3)", 3, p.pl("dir"));
        assertTrue(landed(30));
        assertEquals("down on the floor below", floor, p.pl("y"));
        // DOWN on a solid floor must not start a drop, so y and dir stay put.
        p.emu.tap(Emu.DOWN);
        p.emu.frames(3);
        assertEquals("the solid floor holds", floor, p.pl("y"));
        assertEquals(0, p.pl("dir"));
    }

    @Test
    public void threeLeapsAndRollsRightAndOneLeftBack() {
        // A one-frame LEFT hold turns the player left, so the leap right must flip the facing.
        p.hold(Emu.LEFT, 1);
        p.emu.frames(1);
        assertEquals("standing", 0, p.pl("dir"));
        assertEquals("facing left", 0, facing());
        int x = p.pl("x");
        // '3' leaps and rolls right, and '1' leaps and rolls left.
        p.emu.tap('3');
        assertEquals("leap (dir 4)", 4, p.pl("dir"));
        assertEquals("faces right", 1, facing());
        assertTrue("then the roll (dir 15)", p.emu.until(20, () -> p.pl("dir") == 15));
        assertTrue(landed(30));
        assertEquals(floor, p.pl("y"));
        int right = p.pl("x");
        // The leap plus the roll must cover at least 100 px.
        assertTrue("went right from " + x + " to " + right, right >= x + 100);

        p.emu.tap('1');
        assertEquals("leap (dir 4)", 4, p.pl("dir"));
        assertEquals("faces left", 0, facing());
        assertTrue("then the roll (dir 15)", p.emu.until(20, () -> p.pl("dir") == 15));
        assertTrue(landed(30));
        assertEquals(floor, p.pl("y"));
        assertTrue("went left from " + right + " to " + p.pl("x"), p.pl("x") <= right - 100);
    }
}
