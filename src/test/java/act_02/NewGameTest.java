package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** New game (story scroll, skip, loading, stage 0) and Continue from the save that entering a stage writes. */
public class NewGameTest {

    private Emu emu;

    @Before
    public void toMenu() {
        emu = Emu.start();
        assertTrue("menu", emu.until(80, () -> get("state") == 3));
    }

    @After
    public void stop() {
        emu.stop();
    }

    private int get(String field) {
        return Emu.getInt(emu.screen(), field);
    }

    private int[] stats() {
        return (int[]) Emu.get(emu.cls("PlayerCharacter"), "stats");
    }

    /** Waits out the loading screen (state 15) until the stage is in play (state 9). */
    private void loadStage() {
        assertEquals("loading", 15, get("state"));
        assertTrue("stage in play", emu.until(120, () -> get("state") == 9));
        assertEquals(emu.errors().toString(), 0, emu.errors().size());
    }

    /** From the menu, start a new game and skip the story: stage 0 in play. */
    private void newGame() {
        emu.tap(Emu.FIRE);
        assertTrue("story scroll", emu.until(12, () -> get("state") == 10));
        emu.tap(Emu.RSK);
        assertEquals(0, get("stage"));
        loadStage();
    }

    @Test
    public void newGameScrollsStorySkipsAndPlaysStageZero() {
        emu.tap(Emu.FIRE);
        assertTrue("story scroll", emu.until(12, () -> get("state") == 10));
        String[] names = (String[]) Emu.get(emu.cls("GameLoader"), "nameStrings");
        String skip = ((String[]) Emu.get(emu.cls("GameLoader"), "itemStrings"))[25];
        assertTrue("story and blinking skip prompt",
                emu.until(10, () -> emu.texts().contains(names[0]) && emu.texts().contains(skip)));
        int y = get("listY");
        emu.frames(3);
        assertEquals("the story scrolls up", y - 3, get("listY"));
        emu.tap(Emu.RSK);
        assertEquals(0, get("stage"));
        loadStage();
        assertEquals(0, get("stage"));
        assertTrue("stage 0's map", get("mapCols") > 0);
        Object player = emu.player();
        int spawn = ((int[]) Emu.get(emu.cls("GameLoader"), "playerSpawns"))[0];
        assertEquals(spawn >> 21 & 0x7FF, Emu.getInt(player, "x"));
        assertEquals(150, Emu.getInt(player, "health"));
        assertTrue("HUD", emu.texts().contains("\u751f\u547d:"));
    }

    /**
     * The save is written by enterStage. To save a stage other than 0, stage 0 is completed: mode 12
     * is entered by the call the stage goal makes (setState(12); clearing the stage by fighting
     * is the stage-goal job), and the key that follows plays ++stage, loading and enterStage(1).
     */
    @Test
    public void continueLoadsTheSavedStageAndPlayer() {
        newGame();
        int stage0X = Emu.getInt(emu.player(), "x");
        assertTrue("opening script over", emu.until(100, () -> get("mode") == 0));
        int[] stats = stats();
        stats[0] = 42; // coins
        stats[5] = 2; // lives
        stats[13] = 321; // experience
        Emu.set(emu.player(), "maxHealth", 180);
        Emu.call(emu.screen(), "setState", 12);
        emu.frames(6);
        emu.tap(Emu.FIRE);
        loadStage();
        assertEquals(1, get("stage"));
        byte[][] save = emu.records("saveScene");
        assertNotNull("entering the stage saved it", save);
        assertEquals("the save holds stage 1", 1, save[0][0]);
        int stage1X = Emu.getInt(emu.player(), "x");
        assertNotEquals("stages 0 and 1 start at different x", stage0X, stage1X);

        emu = emu.restart();
        assertTrue("menu", emu.until(80, () -> get("state") == 3));
        emu.tap(Emu.LEFT);
        emu.frames(14);
        emu.tap(Emu.FIRE);
        assertTrue("loading", emu.until(12, () -> get("state") == 15));
        loadStage();
        assertEquals("the saved stage is loaded", 1, get("stage"));
        assertEquals("stage 1's start", stage1X, Emu.getInt(emu.player(), "x"));
        assertEquals(42, stats()[0]);
        assertEquals(2, stats()[5]);
        assertEquals(321, stats()[13]);
        assertEquals(180, Emu.getInt(emu.player(), "maxHealth"));
        assertEquals(180, Emu.getInt(emu.player(), "health"));
    }
}
