package act_02;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * Stage goal (eventRules = GameLoader.stageGoals[stage] = {target, bonus}; stage 0: {0, 50}): once
 * GameScreen.remainingEnemies meets the target, mode 12 shows the stage complete and a key loads
 * the next stage. On stage 0 that means clearing the arena rule and entering the goal rule at x 1056.
 */
public class GoalTest {

    private Emu emu;

    @After
    public void stop() {
        emu.stop();
    }

    private int get(String field) {
        return PlayKeys.get(emu, field);
    }

    @Test
    public void clearingStageZeroCompletesItAndAKeyLoadsStageOne() {
        emu = PlayKeys.newGame();
        Class<?> gs = emu.cls("GameScreen");
        byte[] rules = (byte[]) Emu.get(emu.cls("GameLoader"), "spawnUsed");
        assertTrue(PlayKeys.walkRightTo(emu, 184));
        PlayKeys.combo(emu);
        assertTrue("arena", PlayKeys.walk(emu, Emu.RIGHT, 120, () -> Emu.getInt(gs, "camMinX") != -1));
        Object boss = ((Object[]) Emu.get(emu.screen(), "bosses"))[0];
        assertTrue("arena cleared", PlayKeys.fight(emu, boss, 600, () -> rules[0] == 2));
        assertEquals("one rule left", 1, get("remainingEnemies"));
        emu.frames(5); // the drop comes in

        int[] stats = PlayKeys.stats(emu);
        int[] xp = new int[1];
        assertTrue("goal", PlayKeys.walk(emu, Emu.RIGHT, 80, () -> {
            if (get("mode") == 12) {
                return true;
            }
            xp[0] = stats[13];
            return false;
        }));
        assertEquals("stage 0's bonus", 50, stats[13] - xp[0]);
        assertTrue(emu.texts().contains("\u4efb\u52a1\u5b8c\u6210"));
        Emu.set(emu.player(), "health", 10); // so that the refill shows
        emu.tap(Emu.FIRE);
        assertEquals("keys wait a moment", 12, get("mode"));
        emu.frames(5);
        emu.tap(Emu.FIRE);
        assertEquals("loading", 15, get("state"));
        assertTrue("stage 1 in play", emu.until(150, () -> get("state") == 9));
        assertEquals(1, get("stage"));
        assertEquals("full health", Emu.getInt(emu.player(), "maxHealth"), Emu.getInt(emu.player(), "health"));
        assertEquals(emu.errors().toString(), 0, emu.errors().size());
    }
}
