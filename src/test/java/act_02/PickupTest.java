/*
 * Checks stage 0 pickups, the checkpoint save and the moving platform. Objects are found in the
 * GameScreen lists through p.list, and their fields are read with Stage0.i. Pickups are told apart
 * by dir, with 0 the heal and 1 the coin. The savePoint store must hold one record made of a short
 * x, a short y and a byte facing, and savePoint reads it back in that order. Tests set health or
 * position, walk or jump with keys, then compare health, coin count stats[0], the record and
 * positions.
 */
package act_02;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import org.junit.Test;

/** Play jobs 21, 22 and 24 (jobs.md) on stage 0: pickups (heal, coin), the checkpoint's save, the moving platform. */
public class PickupTest extends OnStage0 {

    /** The pickup (Mover type 5 in GameScreen.pickups) of the given dir. */
    private Object pickup(int dir) {
        for (Object c : p.list("pickups")) {
            if (Stage0.i(c, "dir") == dir) {
                return c;
            }
        }
        // Fails the test when no pickup has this dir.
        throw new AssertionError("stage 0 has no pickup of dir " + dir);
    }

    /** The savePoint record: x, y, facing. */
    private int[] savePoint() throws IOException {
        byte[][] r = p.emu.records("savePoint");
        // Exactly one savePoint record is expected.
        assertTrue("a savePoint record", r != null && r.length == 1);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(r[0]));
        // DataInputStream reads big-endian, in the record's order: x as a short, y as a short,
        // facing as a byte.
        return new int[] {in.readShort(), in.readShort(), in.readByte()};
    }

    @Test
    public void walkingOverPickupsHealsAThirdAndAddsACoin() {
        Object heal = pickup(0), coin = pickup(1);
        int max = p.pl("maxHealth");
        // Health is set to 60 so the heal is visible below the maximum: with maxHealth 150 it
        // becomes 60 + 50 = 110.
        Emu.set(p.emu.player(), "health", 60);
        p.emu.press(Emu.RIGHT);
        assertTrue("walked over the heal", p.emu.until(30, () -> p.pl("x") > Stage0.i(heal, "x") + 16));
        assertEquals("heals maxHealth / 3", 60 + max / 3, p.pl("health"));
        assertEquals("used up", 0, Stage0.i(heal, "alive"));
        assertTrue("walked over the coin", p.emu.until(30, () -> p.pl("x") > Stage0.i(coin, "x") + 16));
        p.emu.release(Emu.RIGHT);
        // The coin first flies off in subState 2, and the count stays 0 until the coin reaches the
        // HUD and its alive becomes 0.
        assertEquals("the coin flies off (subState 2)", 2, Stage0.i(coin, "subState"));
        assertEquals(0, p.stats()[0]);
        assertTrue("reaches the HUD", p.emu.until(30, () -> Stage0.i(coin, "alive") == 0));
        assertEquals("one coin", 1, p.stats()[0]);
    }

    @Test
    public void walkingThroughTheCheckpointSavesItsPosition() throws IOException {
        Object cp = p.list("checkpoints")[0];
        int start = p.pl("x");
        // Right after entry the record holds the start x, the floor and facing 1.
        assertArrayEquals("entering the stage saved the start", new int[] {start, floor, 1}, savePoint());
        // The player starts 27 px left of the checkpoint and six frames at 8 px add 48, ending 21
        // px past it. The record keeps the checkpoint's own x and y, not the player's.
        p.place(Stage0.i(cp, "x") - 27, floor);
        p.hold(Emu.RIGHT, 6);
        assertArrayEquals(new int[] {Stage0.i(cp, "x"), Stage0.i(cp, "y"), 1}, savePoint());
        assertEquals("walked on through it, not held there", Stage0.i(cp, "x") - 27 + 48, p.pl("x"));
    }

    /** The player is set on the floor under the platform and jumps onto it. */
    @Test
    public void movingPlatformCarriesThePlayer() {
        Object plat = p.list("movingPlats")[0];
        p.place(Stage0.i(plat, "x"), floor);
        p.emu.tap(Emu.UP);
        // parent must be the very platform object, compared by identity.
        assertTrue("landed on the platform", p.emu.until(40, () -> Emu.get(p.emu.player(), "parent") == plat));
        p.emu.frames(1);
        // The gap is measured one frame after landing and must then stay the same on every later
        // frame.
        int gap = p.pl("y") - Stage0.i(plat, "y");
        int low = 1000, high = -1000;
        for (int f = 0; f < 40; f++) {
            p.emu.frames(1);
            assertEquals("rides on top", gap, p.pl("y") - Stage0.i(plat, "y"));
            low = Math.min(low, p.pl("y"));
            high = Math.max(high, p.pl("y"));
        }
        // Over 40 frames the ridden y must span at least 30 px, staying above the floor while the
        // player's x matches the platform's.
        assertTrue("carried up and down over " + (high - low) + " px", high - low >= 30);
        assertTrue("above the floor", high < floor);
        assertEquals(Stage0.i(plat, "x"), p.pl("x"));
    }
}
