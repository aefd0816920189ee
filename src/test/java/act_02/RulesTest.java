package act_02;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Rules the play jobs rest on, for the cases stage 0 does not show: every tile code the collision
 * tests know, and the rectangle tests at their edges.
 */
public class RulesTest {

    private Emu emu;

    @Before
    public void start() {
        emu = Emu.start();
    }

    @After
    public void stop() {
        emu.stop();
    }

    private Object make(String cls) throws ReflectiveOperationException {
        return emu.cls(cls).getDeclaredConstructor().newInstance();
    }

    /** Actor.isWalkableTile (landed on, by fall speed) and Actor.isPassable (blocks a body; its name says the opposite). */
    @Test
    public void tileCodesDecideWhatIsLandedOnAndWhatBlocks() throws ReflectiveOperationException {
        Class<?> actor = emu.cls("Actor");
        Object player = make("PlayerCharacter"), boss = make("Boss");
        int[] codes = {-6, -5, -2, -1, 0, 1, 2, 5};
        // falling or still, rising; blocks the player, blocks a boss
        boolean[][] want = {
                {false, false, true, false}, // -6 blocks all but bosses
                {true, false, false, false}, // -5 one-way floor (tryMove stops rightward moves at it)
                {true, true, true, true}, // -2 solid
                {false, false, true, true}, // -1 wall
                {false, false, true, true}, // 0 (and outside the map)
                {false, false, false, false}, // 1 air
                {true, true, false, false}, // 2 floor that is not a wall
                {true, false, false, false}, // 5 drop-through floor
        };
        for (int i = 0; i < codes.length; i++) {
            int t = codes[i];
            assertEquals("walkable falling " + t, want[i][0], Emu.call(actor, "isWalkableTile", t, 1));
            assertEquals("walkable still " + t, want[i][0], Emu.call(actor, "isWalkableTile", t, 0));
            assertEquals("walkable rising " + t, want[i][1], Emu.call(actor, "isWalkableTile", t, -1));
            assertEquals("blocks the player " + t, want[i][2], Emu.call(actor, "isPassable", t, player));
            assertEquals("blocks a boss " + t, want[i][3], Emu.call(actor, "isPassable", t, boss));
        }
    }

    /**
     * Sprite.overlaps (both forms) and GameScreen.rectsOverlap: touching edges and null never
     * overlap. Platform.intersect (GameLoader's clipped drawing) gives the shared rectangle.
     */
    @Test
    public void rectanglesOverlapOnlyWhenTheyShareArea() {
        Class<?> sprite = emu.cls("Sprite"), screen = emu.cls("GameScreen");
        int[] a = {10, 20, 16, 16};
        int[][] others = {{26, 20, 8, 8}, {25, 20, 8, 8}, {2, 20, 8, 8}, {3, 20, 8, 8},
                {10, 36, 8, 8}, {10, 35, 8, 8}, {10, 12, 8, 8}, {10, 13, 8, 8}, {0, 0, 50, 50}, null};
        boolean[] want = {false, true, false, true, false, true, false, true, true, false};
        for (int i = 0; i < others.length; i++) {
            int[] b = others[i];
            String at = java.util.Arrays.toString(b);
            assertEquals("overlaps " + at, want[i], Emu.call(sprite, "overlaps", a, b));
            assertEquals("overlaps reversed " + at, want[i], Emu.call(sprite, "overlaps", b, a));
            assertEquals("rectsOverlap " + at, want[i], Emu.call(screen, "rectsOverlap", a, b));
            if (b != null) {
                assertEquals("overlaps(x, y, w, h) " + at, want[i], Emu.call(sprite, "overlaps", b[0], b[1], b[2], b[3], a));
            }
        }
        Class<?> platform = emu.cls("Platform");
        short[] r = {10, 20, 16, 16};
        assertArrayEquals(new short[] {14, 20, 12, 10}, (short[]) Emu.call(platform, "intersect", r, new short[] {14, 10, 30, 20}));
        assertArrayEquals(r, (short[]) Emu.call(platform, "intersect", r, new short[] {0, 0, 50, 50}));
        assertEquals("apart: no width", true, ((short[]) Emu.call(platform, "intersect", r, new short[] {40, 20, 8, 8}))[2] <= 0);
    }
}
