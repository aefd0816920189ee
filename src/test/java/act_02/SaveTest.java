/*
 * Checks that each save record the game's loader writes through the RMS reads back with every
 * value intact. Each test puts known values into live state, saves, then clears that state or
 * builds a fresh player, loads, and compares. Scene info carries the screen's stage and
 * GameLoader's static skill levels; person info carries position, flags, health, max health, kind
 * and the shared stats; point info carries a checkpoint position with flags.
 */
package act_02;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The saves Continue and respawning rest on, through the running game's loader and the RMS: each
 * record must give back every value written (NewGameTest checks only what Continue shows).
 */
public class SaveTest {

    private Emu emu;

    private Object loader;

    @Before
    public void start() {
        emu = Emu.start();
        loader = emu.loader();
    }

    @After
    public void stop() {
        emu.stop();
    }

    /** A new PlayerCharacter (its constructor also resets the shared stats). */
    private Object newPlayer() {
        try {
            return emu.cls("PlayerCharacter").getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private int[] stats() {
        return (int[]) Emu.get(emu.cls("PlayerCharacter"), "stats");
    }

    private static void place(Object p, int x, int y, int flags) {
        Emu.set(p, "x", x);
        Emu.set(p, "y", y);
        Emu.set(p, "flags", flags);
    }

    private static int[] where(Object p) {
        return new int[] {Emu.getInt(p, "x"), Emu.getInt(p, "y"), Emu.getInt(p, "flags")};
    }

    @Test
    public void sceneRoundTripKeepsStageAndSkillLevels() {
        // This is the live static array, so filling it sets what saveSceneInfo writes, and the
        // final comparison sees what loadSceneInfo wrote back.
        byte[] skills = (byte[]) Emu.get(emu.cls("GameLoader"), "skillLevels");
        Emu.set(emu.screen(), "stage", 7);
        byte[] written = {1, 2, 3, 4, 5};
        System.arraycopy(written, 0, skills, 0, 5);
        Emu.call(loader, "saveSceneInfo");
        // Stage and skills are zeroed before loading so the checks pass only if loadSceneInfo
        // restores them.
        Emu.set(emu.screen(), "stage", 0);
        System.arraycopy(new byte[5], 0, skills, 0, 5);
        assertEquals(true, Emu.call(loader, "loadSceneInfo"));
        assertEquals(7, Emu.getInt(emu.screen(), "stage"));
        assertArrayEquals(written, skills);
    }

    @Test
    public void personRoundTripKeepsEveryField() {
        Object a = newPlayer();
        place(a, 1234, 567, 1);
        Emu.set(a, "health", 77);
        Emu.set(a, "maxHealth", 160);
        Emu.set(a, "kind", 2);
        int[] s = stats();
        // Only these twelve slots are filled and compared; the other stats slots are left as the
        // constructor set them.
        int[] slots = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 13, 15};
        for (int i : slots) {
            s[i] = 10 + i;
        }
        // 1300 does not fit in a byte, so this slot checks that a wider value survives the round
        // trip.
        s[13] = 1300;
        // Copied now because b's constructor resets the shared stats, which would otherwise change
        // the expected values too.
        int[] saved = s.clone();
        // The person record is 23 bytes long.
        assertEquals(23, ((byte[]) Emu.call(loader, "savePersonInfo", a)).length);

        Object b = newPlayer();
        assertEquals(true, Emu.call(loader, "loadPersonInfo", b));
        assertArrayEquals(new int[] {1234, 567, 1}, where(b));
        assertEquals(77, Emu.getInt(b, "health"));
        assertEquals(160, Emu.getInt(b, "maxHealth"));
        assertEquals(2, Emu.getInt(b, "kind"));
        for (int i : slots) {
            assertEquals("stats[" + i + "]", saved[i], stats()[i]);
        }
    }

    @Test
    public void checkpointRoundTripKeepsPositionAndFacing() {
        Object a = newPlayer();
        place(a, 300, 1100, 1);
        Emu.call(loader, "savePointInfo", a);
        // Saving a checkpoint leaves exactly one savePoint record.
        assertTrue(emu.records("savePoint").length == 1);
        Object b = newPlayer();
        assertEquals(true, Emu.call(loader, "loadPointInfo", b));
        assertArrayEquals(new int[] {300, 1100, 1}, where(b));
    }
}
