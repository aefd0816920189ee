package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Zone scripts (scriptZoneTable row {320, 0, 32, 160}; GameScreen.checkAdvanceZone). Stage 0's zone has
 * no script, so these play on stages 12 (script 12 shows introStrings[0]) and 14 (script 7, the
 * ending). No key path reaches those stages short of clearing every stage before them, so as
 * setup, once New game is in play, the stage is set and its loading asked for (pendingAction 0,
 * which GameScreen.checkPendingAction turns into the loading screen); the job is then played
 * with keys.
 */
public class ScriptTest {

    private Emu emu;

    @After
    public void stop() {
        emu.stop();
    }

    private int get(String field) {
        return PlayKeys.get(emu, field);
    }

    private void playStage(int stage) {
        emu = PlayKeys.newGame();
        Emu.set(emu.screen(), "stage", stage);
        Emu.set(emu.screen(), "pendingAction", 0);
        assertTrue("loading", emu.until(3, () -> get("state") == 15));
        assertTrue("stage " + stage + " in play", emu.until(150, () -> get("state") == 9 && get("mode") == 0));
        assertEquals(stage, get("stage"));
    }

    @Test
    public void zoneCutsceneShowsTextThatFirePages() {
        playStage(12);
        assertTrue("the zone starts the cutscene", PlayKeys.walk(emu, Emu.RIGHT, 60, () -> get("mode") == 4));
        assertEquals(12, Emu.getInt(emu.player(), "scriptGroup"));
        assertTrue("the script reaches its text", emu.until(30, () -> get("mode") == 5));
        String text = ((String[]) Emu.get(emu.cls("GameLoader"), "introStrings"))[0];
        assertTrue("typed out", emu.until(20, () -> emu.texts().contains(text)));
        emu.frames(20);
        assertEquals("the script waits on the text", 5, get("mode"));
        emu.tap(Emu.FIRE);
        assertEquals("FIRE closes the page, the cutscene goes on", 4, get("mode"));
        assertTrue("the script ends", emu.until(40, () -> get("mode") != 4));
        assertEquals("script 12's end on stage 12", 1, get("remainingEnemies"));
        assertEquals(emu.errors().toString(), 0, emu.errors().size());
    }

    @Test
    public void stage14ZonePlaysTheEndingAndReturnsToTheMenu() {
        playStage(14);
        assertTrue("the zone starts script 7", PlayKeys.walk(emu, Emu.RIGHT, 60, () -> get("mode") == 4));
        assertTrue("the ending", emu.until(40, () -> get("mode") == 1));
        int y = get("listY");
        emu.frames(5);
        assertEquals("it scrolls up", y - 5, get("listY"));
        String first = ((String[]) Emu.get(emu.cls("GameLoader"), "dialogStrings"))[0];
        assertTrue("its first line comes into view (clip y < 140)",
                emu.until(30, () -> get("listY") < 130 && emu.texts().contains(first)));
        assertTrue("then the menu", emu.until(200, () -> get("state") == 3));
        assertEquals(emu.errors().toString(), 0, emu.errors().size());
    }
}
