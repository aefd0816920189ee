package act_02;

import static org.junit.Assert.assertEquals;

/**
 * Stage 0 in play as a new game reaches it (menu, New game with FIRE, story skipped with RSK,
 * loading, opening script played out: state 9, mode 0, nothing pending), and short ways to read
 * the game for the play-job tests. Positions of stage 0's things are read from the game's own
 * sprites, not repeated here.
 */
final class Stage0 {

    final Emu emu;

    private Stage0(Emu emu) {
        this.emu = emu;
    }

    static Stage0 start() {
        Stage0 p = new Stage0(PlayKeys.newGame());
        assertEquals(0, p.game("stage"));
        return p;
    }

    void stop() {
        emu.stop();
    }

    /** An int field of GameScreen. */
    int game(String field) {
        return Emu.getInt(emu.screen(), field);
    }

    /** An int field of the player. */
    int pl(String field) {
        return Emu.getInt(emu.player(), field);
    }

    /** A sprite list of GameScreen (enemies, actors, pickups, checkpoints, movingPlats, hazards, gates...). */
    Object[] list(String field) {
        return (Object[]) Emu.get(emu.screen(), field);
    }

    int[] stats() {
        return (int[]) Emu.get(emu.cls("PlayerCharacter"), "stats");
    }

    /** Setup only: puts the player's foot at (x, y), standing, to skip a long walk. */
    void place(int x, int y) {
        Object p = emu.player();
        Emu.set(p, "x", x);
        Emu.set(p, "tileX", x);
        Emu.set(p, "y", y);
        Emu.set(p, "tileY", y);
        emu.frames(1);
    }

    /** Holds a key for n frames, then releases it. */
    void hold(int key, int n) {
        emu.press(key);
        emu.frames(n);
        emu.release(key);
    }

    static int i(Object o, String field) {
        return Emu.getInt(o, field);
    }
}
