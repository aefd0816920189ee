/*
 * Drives the in-game menu from a stage 0 that PlayKeys.newGame has put in play. openMenu taps LSK,
 * expects mode 7 and waits until menuOpen reaches 9, since keys count only then. The list cursor
 * menuIndex runs over item 0 resume, 1 skills, 2 help and 3 quit. The skill test reads
 * GameLoader's skillLevels and upgradeCost and PlayerCharacter's skillBonus, and writes the XP in
 * stats[13] directly to decide whether an upgrade is allowed.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The in-game menu (LSK in play, mode 7) and its skill upgrade screen (item 1, subMode 5). */
public class PlayMenuTest {

    private Emu emu;

    @Before
    public void play() {
        emu = PlayKeys.newGame();
    }

    @After
    public void stop() {
        emu.stop();
    }

    private int get(String field) {
        return PlayKeys.get(emu, field);
    }

    /** LSK, then the frames the box takes to open (keys count only once menuOpen is 9). */
    private void openMenu() {
        emu.tap(Emu.LSK);
        assertEquals(7, get("mode"));
        assertTrue("box open", emu.until(12, () -> get("menuOpen") == 9));
        // One more frame after the box opens, before the test's keys.
        emu.frames(1);
    }

    @Test
    public void menuResumesShowsHelpAndQuitsToTheMainMenu() {
        String[] items = (String[]) Emu.get(emu.cls("GameLoader"), "itemStrings");
        // RIGHT is pressed before the menu opens, so a still x shows play is frozen under the
        // menu.
        emu.press(Emu.RIGHT);
        openMenu();
        assertTrue(emu.texts().containsAll(Arrays.asList(items[39], items[40], items[41], items[42])));
        int x = PlayKeys.x(emu);
        emu.frames(3);
        emu.release(Emu.RIGHT);
        assertEquals("play stands still under the menu", x, PlayKeys.x(emu));

        emu.tap(Emu.FIRE);
        assertEquals("item 0 resumes", 0, get("mode"));

        openMenu();
        emu.tap(Emu.DOWN);
        emu.tap(Emu.DOWN);
        emu.tap(Emu.DOWN);
        // Three DOWN taps from 0 reach 3, and UP brings the cursor back to 2, the help item.
        emu.tap(Emu.UP);
        assertEquals(2, get("menuIndex"));
        emu.tap(Emu.FIRE);
        String help = ((String[]) Emu.get(emu.cls("GameLoader"), "descStrings"))[0];
        assertTrue("item 2 shows help", emu.until(3, () -> emu.texts().contains(help)));
        emu.tap(Emu.RSK);
        // Leaving help with RSK is expected to put the cursor on quit.
        assertEquals("back on the list, cursor on quit", 3, get("menuIndex"));
        emu.tap(Emu.FIRE);
        assertTrue("item 3 quits to the main menu", emu.until(20, () -> get("state") == 3));
        assertEquals(emu.errors().toString(), 0, emu.errors().size());
    }

    @Test
    public void skillUpgradeSpendsXpOnlyWhenItCoversTheCost() {
        int[] stats = PlayKeys.stats(emu);
        byte[] levels = (byte[]) Emu.get(emu.cls("GameLoader"), "skillLevels");
        // The price of skill 1's first level is upgradeCost[1][0], and the stat it adds is
        // skillBonus[1][0].
        int cost = ((short[][]) Emu.get(emu.cls("GameLoader"), "upgradeCost"))[1][0];
        int bonus = ((byte[][]) Emu.get(emu.cls("PlayerCharacter"), "skillBonus"))[1][0];
        int stat2 = stats[2];
        openMenu();
        emu.tap(Emu.DOWN);
        emu.tap(Emu.FIRE);
        emu.frames(1);
        assertEquals("skills", 5, get("subMode"));
        emu.tap(Emu.DOWN);
        assertEquals("skill 1", 1, get("menuIndex"));

        stats[13] = cost - 1; // XP, as beaten bosses and stage bonuses give it
        // With XP one short of the cost, neither FIRE opens the detail view, and XP and level stay
        // unchanged.
        emu.tap(Emu.FIRE);
        emu.tap(Emu.FIRE);
        assertFalse("refused", (Boolean) Emu.get(emu.screen(), "upgradeDetail"));
        assertEquals(cost - 1, stats[13]);
        assertEquals(0, levels[1]);

        stats[13] = cost;
        // With XP equal to the cost, the first FIRE opens the detail view and the second spends it
        // all, leaving 0. This raises skill 1 from level 0 to 1 and adds the bonus to stats[2].
        emu.tap(Emu.FIRE);
        assertTrue("detail view", (Boolean) Emu.get(emu.screen(), "upgradeDetail"));
        emu.tap(Emu.FIRE);
        assertEquals("spent", 0, stats[13]);
        assertEquals("level 1", 1, levels[1]);
        assertEquals("skill 1 raises stats[2]", stat2 + bonus, stats[2]);
        emu.tap(Emu.RSK);
        // RSK leaves the skill screen for the list in subMode 1, with the cursor still on item 1.
        assertEquals("back on the list", 1, get("subMode"));
        assertEquals(1, get("menuIndex"));
        assertEquals(emu.errors().toString(), 0, emu.errors().size());
    }
}
