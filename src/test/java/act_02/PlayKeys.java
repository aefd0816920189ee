package act_02;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

/**
 * Moves the play tests share: New game into stage 0, walking with a held key, the combo against a
 * boss. Stage 0's layout (the placeholder data in src/main/resources/res): start x 64, switch
 * x 208 opening the gate at x 256, enemy x 480, bossTable boss x 576, arena rule x 672..704 (two
 * waves dropping at x 736), goal rule x 1056..1088; floor top y 144.
 */
final class PlayKeys {

    private PlayKeys() {
    }

    static int get(Emu emu, String field) {
        return Emu.getInt(emu.screen(), field);
    }

    static int x(Emu emu) {
        return Emu.getInt(emu.player(), "x");
    }

    static int[] stats(Emu emu) {
        return (int[]) Emu.get(emu.cls("PlayerCharacter"), "stats");
    }

    /** Starts Twin, picks New game, skips the story and waits out stage 0's opening script. */
    static Emu newGame() {
        Emu emu = Emu.start();
        assertTrue("menu", emu.until(80, () -> get(emu, "state") == 3));
        emu.tap(Emu.FIRE);
        assertTrue("story", emu.until(12, () -> get(emu, "state") == 10));
        emu.tap(Emu.RSK);
        assertTrue("stage 0 in play after its opening script", emu.until(300,
                () -> get(emu, "state") == 9 && get(emu, "mode") == 0 && get(emu, "pendingCommand") == -1));
        return emu;
    }

    /** Holds key until cond holds, then lets go; false if maxFrames pass first. */
    static boolean walk(Emu emu, int key, int maxFrames, BooleanSupplier cond) {
        emu.press(key);
        boolean ok = emu.until(maxFrames, cond);
        emu.release(key);
        emu.frames(1);
        return ok;
    }

    /** Walks right until the player's x reaches x. */
    static boolean walkRightTo(Emu emu, int x) {
        return walk(emu, Emu.RIGHT, 200, () -> x(emu) >= x);
    }

    /** Two taps of FIRE, 4 frames apart: the start of the combo chain. */
    static void combo(Emu emu) {
        for (int i = 0; i < 2; i++) {
            emu.tap(Emu.FIRE);
            emu.frames(3);
        }
    }

    /**
     * Fights boss with keys until done holds: walks toward it while it is more than 24 px away,
     * otherwise taps FIRE every 4 frames (the combo chain). False if maxFrames pass first.
     */
    static boolean fight(Emu emu, Object boss, int maxFrames, BooleanSupplier done) {
        int held = 0;
        for (int i = 0; i < maxFrames; i++) {
            if (done.getAsBoolean()) {
                break;
            }
            int d = Emu.getInt(boss, "x") - x(emu);
            int want = Math.abs(d) <= 24 ? Emu.FIRE : d > 0 ? Emu.RIGHT : Emu.LEFT;
            if (held != 0 && (held != want || want == Emu.FIRE)) {
                emu.release(held);
                held = 0;
            } else if (held == 0 && (want != Emu.FIRE || i % 4 == 0)) {
                emu.press(want);
                held = want;
            }
            emu.frames(1);
        }
        if (held != 0) {
            emu.release(held);
        }
        return done.getAsBoolean();
    }
}
