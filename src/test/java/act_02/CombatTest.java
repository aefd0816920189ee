/*
 * Plays combat on stage 0 with the OnStage0 helper p, placing the player at floor and reading the
 * player's dir codes frame by frame. combo() taps FIRE once per combo hit and records player dir,
 * target health and target dir for each frame. healthAt() then reads what each hit left. Further
 * tests cover hazard damage and the recovery pause, death and respawn at a checkpoint, an equal
 * pause before each respawn, and the last life ending in mode 2 and a return to the menu.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/**
 * Play jobs 14 and 16 (jobs.md) on stage 0: the three-hit combo (FIRE, FIRE, FIRE) on an enemy and
 * on a boss; getting hurt, dying, respawning at the checkpoint, the last life failing the stage.
 */
public class CombatTest extends OnStage0 {

    /**
     * FIRE, then FIRE again during hit 1 (dir 8) and during hit 2 (dir 9). Returns, for each frame
     * until the player stands again, {player dir, target's health, target's dir}.
     */
    private List<int[]> combo(Object target) {
        // One {player dir, target health, target dir} row per frame, recorded before that frame
        // runs.
        List<int[]> seen = new ArrayList<int[]>();
        p.emu.tap(Emu.FIRE);
        int pressedIn = 0;
        // Stops once the player stands (dir 0) or after 60 rows, whichever comes first.
        for (int f = 0; f < 60 && p.pl("dir") != 0; f++) {
            int dir = p.pl("dir");
            seen.add(new int[] {dir, Stage0.i(target, "health"), Stage0.i(target, "dir")});
            // pressedIn allows a single FIRE per hit: in dir 8 it taps once, and then not again
            // until dir 9. tap() already runs one frame, so that branch skips frames(1).
            if ((dir == 8 || dir == 9) && dir != pressedIn) {
                pressedIn = dir;
                p.emu.tap(Emu.FIRE);
            } else {
                p.emu.frames(1);
            }
        }
        assertEquals("the combo ends standing", 0, p.pl("dir"));
        return seen;
    }

    /** The target's health as the player's dir first is d: what the hits before it left. */
    private static int healthAt(List<int[]> seen, int d) {
        // Rows are in frame order, so the first match is the first frame of dir d.
        for (int[] s : seen) {
            if (s[0] == d) {
                return s[1];
            }
        }
        throw new AssertionError("the combo never reached dir " + d);
    }

    @Test
    public void comboHitsAnEnemyInEachOfItsThreeHits() {
        // The test needs enemies[0] to be of kind 6.
        Object enemy = p.list("enemies")[0];
        assertEquals("kind 6", 6, Stage0.i(enemy, "kind"));
        p.place(Stage0.i(enemy, "x") - 20, floor);
        int full = Stage0.i(enemy, "health");
        List<int[]> seen = combo(enemy);
        // h9 is the health when hit 2 begins, so it shows hit 1's damage; h10 shows hit 2's.
        int h9 = healthAt(seen, 9), h10 = healthAt(seen, 10);
        int end = Stage0.i(enemy, "health");
        assertTrue("hit 1 damages: " + full + " -> " + h9, h9 < full);
        assertTrue("hit 2 damages: " + h9 + " -> " + h10, h10 < h9);
        assertTrue("hit 3 damages: " + h10 + " -> " + end, end < h10);
        // The total loss must be a multiple of 3; for example, 30 falling to 21 is a loss of 9.
        assertEquals("3 a frame", 0, (full - end) % 3);
        // The last row is the frame before the player stood again.
        assertEquals("hurt (dir 2)", 2, seen.get(seen.size() - 1)[2]);
    }

    /** The boss gets health to outlast the combo (setup), so its knock-back is the third hit's, not death's. */
    @Test
    public void comboFlinchesABossAndItsThirdHitKnocksItBack() {
        Object boss = null;
        // Matched by simple name, and the last Boss in actors wins.
        for (Object a : p.list("actors")) {
            if (a != null && a.getClass().getSimpleName().equals("Boss")) {
                boss = a;
            }
        }
        assertTrue("stage 0 has a boss", boss != null);
        // Set high enough that the three hits cannot kill it.
        Emu.set(boss, "health", 1000);
        int bx = Stage0.i(boss, "x");
        p.place(bx - 26, floor);
        List<int[]> seen = combo(boss);
        int h9 = healthAt(seen, 9), h10 = healthAt(seen, 10);
        assertTrue("hit 1 damages", h9 < 1000);
        assertTrue("hit 2 damages", h10 < h9);
        // Every frame of hit 2 must see the boss in dir 10.
        for (int[] s : seen) {
            if (s[0] == 9) {
                assertEquals("hit 1, then hit 2, makes it flinch (dir 10)", 10, s[2]);
            }
        }
        // knocked becomes the player's dir on the first frame the boss is in dir 22; 10 means that
        // happened during hit 3.
        int knocked = -1;
        for (int[] s : seen) {
            if (knocked < 0 && s[2] == 22) {
                knocked = s[0];
            }
        }
        assertEquals("knocked back (dir 22) by hit 3", 10, knocked);
        assertTrue("alive: " + Stage0.i(boss, "health"), Stage0.i(boss, "health") > 0);
        assertTrue("pushed away", Stage0.i(boss, "x") > bx);
    }

    /** The hazard left of the start (its damage is its param). */
    @Test
    public void hazardHurtsStunsAndPushesBackThenSparesForAWhile() {
        Object hazard = p.list("hazards")[0];
        int hp = p.pl("health");
        p.emu.press(Emu.LEFT);
        // Dir 11 is the hurt stun; the walk gives up after 20 frames.
        assertTrue("walked into the hazard", p.emu.until(20, () -> p.pl("dir") == 11));
        p.emu.release(Emu.LEFT);
        // Exactly one hit's damage, equal to the hazard's param.
        assertEquals(hp - Stage0.i(hazard, "param"), p.pl("health"));
        int x = p.pl("x");
        p.emu.frames(3);
        assertTrue("pushed back right", p.pl("x") > x);
        assertTrue(p.emu.until(20, () -> p.pl("dir") == 0));
        // Walking back into the hazard for 4 frames must cost nothing while the player is still
        // spared.
        p.hold(Emu.LEFT, 4);
        assertEquals("no new damage right after a hit", hp - Stage0.i(hazard, "param"), p.pl("health"));
    }

    @Test
    public void deathRespawnsAtTheCheckpointWithFullHealth() {
        Object cp = p.list("checkpoints")[0];
        // Starts 27 px left of the checkpoint, then walks right onto it so it becomes the respawn
        // point.
        p.place(Stage0.i(cp, "x") - 27, floor);
        p.hold(Emu.RIGHT, 6);
        // Moves the player beside the start hazard with only 5 health, so the next hit kills.
        p.place(64, floor);
        Emu.set(p.emu.player(), "health", 5);
        int lives = p.stats()[5];
        p.emu.press(Emu.LEFT);
        assertTrue("killed by the hazard (dir 14)", p.emu.until(20, () -> p.pl("dir") == 14));
        p.emu.release(Emu.LEFT);
        // Visibility 0 marks the life as lost, and stats[5] holds the lives.
        assertTrue("lost a life", p.emu.until(40, () -> p.pl("visible") == 0));
        assertEquals(lives - 1, p.stats()[5]);
        assertTrue("respawned", p.emu.until(20, () -> p.pl("visible") == 1));
        assertEquals(Stage0.i(cp, "x"), p.pl("x"));
        assertEquals(Stage0.i(cp, "y"), p.pl("y"));
        assertEquals(p.pl("maxHealth"), p.pl("health"));
        assertEquals(0, p.game("mode"));
        p.hold(Emu.RIGHT, 2);
        // After respawning, walking must move the player 16 px right of the checkpoint.
        assertEquals("plays on", Stage0.i(cp, "x") + 16, p.pl("x"));
    }

    /** Each respawn, not only the first, comes after the same pause. */
    @Test
    public void everyRespawnWaitsTheSamePause() {
        // waited[d] counts invisible frames after death d, capped at 40.
        int[] waited = new int[2];
        int lives = p.stats()[5];
        for (int d = 0; d < 2; d++) {
            // The lives count expected after death d: lives - 1, then lives - 2.
            int left = lives - d - 1;
            // Waits for recoverTimer to reach 0 first, or the hazard would spare the player.
            assertTrue("spared no more", p.emu.until(100, () -> p.pl("recoverTimer") == 0));
            p.place(64, floor);
            Emu.set(p.emu.player(), "health", 5);
            p.emu.press(Emu.LEFT);
            assertTrue("lost a life", p.emu.until(60, () -> p.stats()[5] == left));
            p.emu.release(Emu.LEFT);
            while (p.pl("visible") == 0 && waited[d] < 40) {
                p.emu.frames(1);
                waited[d]++;
            }
        }
        assertTrue("the first respawn waits: " + waited[0], waited[0] > 10);
        assertEquals("the second waits as long", waited[0], waited[1]);
    }

    @Test
    public void lastLifeFailsTheStageAndAKeyReturnsToTheMenu() {
        // Leaves one life, so this death fails the stage.
        p.stats()[5] = 1;
        Emu.set(p.emu.player(), "health", 5);
        p.emu.press(Emu.LEFT);
        assertTrue("stage failed (mode 2)", p.emu.until(60, () -> p.game("mode") == 2));
        p.emu.release(Emu.LEFT);
        p.emu.frames(1);
        // The stage-failed text is drawn on the frame after mode 2.
        assertTrue(p.emu.texts().contains("\u4efb\u52a1\u5931\u8d25"));
        p.emu.frames(5);
        // After 5 more frames the game is in state 9, and FIRE then leads to state 3, where the
        // failure text is gone.
        assertEquals(9, p.game("state"));
        p.emu.tap(Emu.FIRE);
        assertTrue("menu", p.emu.until(20, () -> p.game("state") == 3));
        assertFalse(p.emu.texts().contains("\u4efb\u52a1\u5931\u8d25"));
    }
}
