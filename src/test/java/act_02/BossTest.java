/*
 * Drives stage 0's two boss fights through PlayKeys and Emu reflection, reading the game's statics
 * and objects directly. Each test gets a new game from play(), which walks to the switch and runs
 * the combo to open the gate, and stop() ends it afterwards. The arena test follows the camera
 * bounds and rule 0's spawnUsed byte through both waves. The other tests check the bossTable
 * boss's drop and its grab. Each test finishes by asserting that MicroEmulator logged no errors.
 */
package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Stage 0's bosses: the arena wave (spawn rule 0 = GameLoader.spawnRules row {0, 672, 0, 32, 160, _,
 * bossKind 0, 2 waves, -1, ...}) and the bossTable boss at x 576, whose death leaves a drop.
 */
public class BossTest {

    /**
     * Set by play() before every test and stopped by stop() after it, so each test starts from the
     * gate just opened.
     */
    private Emu emu;

    @Before
    public void play() {
        emu = PlayKeys.newGame();
        assertTrue("at the switch", PlayKeys.walkRightTo(emu, 184));
        PlayKeys.combo(emu); // opens the gate (SwitchTest)
    }

    @After
    public void stop() {
        emu.stop();
    }

    /**
     * A static of GameScreen; the assertions treat -1 as no camera lock.
     */
    private short camMin() {
        return (Short) Emu.get(emu.cls("GameScreen"), "camMinX");
    }

    private short camMax() {
        return (Short) Emu.get(emu.cls("GameScreen"), "camMaxX");
    }

    /**
     * Rule 0's spawnUsed byte, which the arena test expects to read 0 while the waves run and 2
     * once both are beaten.
     */
    private byte ruleFlag() {
        return ((byte[]) Emu.get(emu.cls("GameLoader"), "spawnUsed"))[0];
    }

    @Test
    public void arenaLocksTheCameraUntilBothWavesAreBeaten() {
        // Walks right for up to 120 frames, stopping on the first frame the lock's left bound is
        // set.
        assertTrue("the arena rule fires on entry",
                PlayKeys.walk(emu, Emu.RIGHT, 120, () -> camMin() != -1));
        int camX = PlayKeys.get(emu, "camX");
        // This is the double overload with a delta of 8: for camX 500, camMin may be anywhere from
        // 492 to 508.
        assertEquals("locked 40 px left of the view", camX - 40, camMin(), 8);
        // The 128 px view plus 40 px on each side gives a width of 208.
        assertEquals("locked 40 px right of the view", 128 + 80, camMax() - camMin());
        assertEquals("the rule is running", 0, ruleFlag());
        // The same boss object is fought for both waves.
        Object boss = ((Object[]) Emu.get(emu.screen(), "bosses"))[0];
        assertEquals("wave 1 dropped in", true, Emu.get(boss, "visible2"));

        // The condition is never true, so this pushes right for all 30 frames to test the clamp.
        PlayKeys.walk(emu, Emu.RIGHT, 30, () -> false);
        assertTrue("the player is held inside the lock", PlayKeys.x(emu) < camMax());
        assertTrue("so is the view", PlayKeys.get(emu, "camX") + 128 <= camMax());

        assertTrue("wave 1 beaten", PlayKeys.fight(emu, boss, 300, () -> PlayKeys.get(emu, "judgeCount") == 1));
        assertEquals("still locked for wave 2", 0, ruleFlag());
        assertTrue(camMin() != -1);
        assertTrue("wave 2 beaten", PlayKeys.fight(emu, boss, 300, () -> ruleFlag() == 2));
        assertEquals("camera unlocked", -1, camMin());
        assertEquals(-1, camMax());
        // The lock's old right edge is camX - 40 + 208 = camX + 168; for camX 500 the player must
        // pass x 668.
        int lock = camX + 168;
        assertTrue("the player walks on past the old lock", PlayKeys.walk(emu, Emu.RIGHT, 60, () -> PlayKeys.x(emu) > lock));
        assertEquals(emu.errors().toString(), 0, emu.errors().size());
    }

    @Test
    public void deadBossDropsAScoreThatChasesThePlayer() {
        int[] stats = PlayKeys.stats(emu);
        // stats is the game's own array, so this write changes the reward: 10 + 3 = 13 expected in
        // stats[13].
        stats[7] = 3; // the drop adds 10 + stats[7]
        Object boss = ((Object[]) Emu.get(emu.screen(), "actors"))[1];
        assertTrue("bossTable boss in reach", PlayKeys.walkRightTo(emu, 540));
        assertTrue("boss beaten", PlayKeys.fight(emu, boss, 300, () -> !(Boolean) Emu.get(boss, "visible2")));
        Object drop = null;
        // Keeps the last follower that is alive after the fight.
        for (Object f : (Object[]) Emu.get(emu.screen(), "followers")) {
            if ((Boolean) Emu.get(f, "alive")) {
                drop = f;
            }
        }
        assertTrue("the boss left a drop", drop != null);
        assertEquals("where it died", Emu.getInt(boss, "x"), Emu.getInt(drop, "x"));
        Object d = drop;
        assertTrue("it chases (state 3)", emu.until(30, () -> Emu.getInt(d, "state") == 3));
        // Announces another drop 300 px past this boss, which must not take over the first drop's
        // chase.
        Emu.call(emu.screen(), "notifyFollowers", Emu.getInt(boss, "x") + 300, 0, 0); // another boss's drop, far off
        assertEquals("the first drop keeps chasing", 3, Emu.getInt(d, "state"));
        assertTrue("the drop reaches the player", emu.until(60, () -> !(Boolean) Emu.get(d, "alive")));
        assertEquals(13, stats[13]);
        assertEquals(emu.errors().toString(), 0, emu.errors().size());
    }

    /** Close in: the bossTable boss (its attack sequence is the grab, state 14) grabs the player. */
    @Test
    public void bossGrabsThePlayer() {
        Object boss = ((Object[]) Emu.get(emu.screen(), "actors"))[1];
        assertTrue("in its reach, in front of it", PlayKeys.walkRightTo(emu, 544));
        assertTrue("caught (dir 26)", emu.until(60, () -> pdir() == 26));
        assertTrue("boss grabs (state 15)", emu.until(10, () -> Emu.getInt(boss, "dir") == 15));
        assertTrue("held (dir 27)", emu.until(5, () -> pdir() == 27));
        // Health is read while the player is held, before the throw lands.
        int hp = Emu.getInt(emu.player(), "health");
        assertTrue("thrown (dir 28)", emu.until(20, () -> pdir() == 28));
        // For a defense stats[12] of 5 the throw costs 15.
        assertEquals("20 damage less defense", hp - (20 - PlayKeys.stats(emu)[12]), Emu.getInt(emu.player(), "health"));
        assertEquals(emu.errors().toString(), 0, emu.errors().size());
    }

    private int pdir() {
        return Emu.getInt(emu.player(), "dir");
    }
}
