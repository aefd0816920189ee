/*
 * Drives the main menu through a fresh Emu that each test starts, waits on until state 3, and
 * stops afterwards. Carousel moves go through slide, which allows the 13-frame animation to
 * finish, and menu items are entered through wipeTo, which waits for the state the wipe leads to.
 * The screen fields state and subIndex, and the strings drawn in the last frame, are then compared
 * with GameLoader's string tables. In the carousel, subIndex 0 is the first item, 1 Continue, 2
 * Help, 3 About and 4 Exit.
 */
package act_02;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The main menu (state 3) and the items it leads to: Continue without a save, Help, About, Exit. */
public class MenuTest {

    private Emu emu;

    @Before
    public void toMenu() {
        emu = Emu.start();
        // Fails the test if the menu has not appeared within 80 frames of start.
        assertTrue("menu", emu.until(80, () -> state() == 3));
    }

    @After
    public void stop() {
        emu.stop();
    }

    private int state() {
        return Emu.getInt(emu.screen(), "state");
    }

    private int sub() {
        return Emu.getInt(emu.screen(), "subIndex");
    }

    private String[] strings(String name) {
        return (String[]) Emu.get(emu.cls("GameLoader"), name);
    }

    /** Taps a key and lets the 13-frame carousel slide finish. */
    private void slide(int key) {
        emu.tap(key);
        // One frame more than the slide lasts, so the next tap does not land inside a running
        // slide, where it would be ignored.
        emu.frames(14);
    }

    /** Taps a key that starts the 8-frame grid wipe and waits for the state it leads to. */
    private void wipeTo(int key, int state) {
        emu.tap(key);
        // 12 frames covers the 8-frame wipe with room to spare, and the failure message gives the
        // state actually reached.
        assertTrue("state " + state + " (at " + state() + ")", emu.until(12, () -> state() == state));
    }

    /** The item in the carousel's centre slot (the third string drawn). */
    private String centre() {
        // This relies on draw order, in which the centre slot is the third string drawn.
        return emu.texts().get(2);
    }

    @Test
    public void leftAndRightTurnTheCarousel() {
        String[] items = (String[]) Emu.get(emu.screen(), "menuItems");
        assertEquals(0, sub());
        assertEquals(items[0], centre());
        emu.tap(Emu.LEFT);
        // This tap falls inside the LEFT slide, so subIndex must still end at 1 after the 13
        // frames.
        emu.tap(Emu.RIGHT); // ignored: the slide is running
        emu.frames(13);
        assertEquals("LEFT brings in the next item", 1, sub());
        assertEquals(items[1], centre());
        slide(Emu.RIGHT);
        slide(Emu.RIGHT);
        // From 1, two RIGHT slides go to 0 and then wrap to 4, the last of the five items.
        assertEquals("RIGHT from the first item wraps to Exit", 4, sub());
        assertEquals(items[4], centre());
    }

    @Test
    public void continueWithoutSaveShowsNoticeThenBack() {
        slide(Emu.LEFT);
        wipeTo(Emu.FIRE, 4);
        // The notice draws exactly two strings, item string 30 and the back label, and a fresh
        // start has no saveScene records.
        assertEquals(Arrays.asList(strings("itemStrings")[30], "\u8fd4\u56de"), emu.texts());
        assertEquals(0, emu.records("saveScene").length);
        // The 10 frames show that FIRE leaves the notice in state 4.
        emu.tap(Emu.FIRE); // only RSK leaves the notice
        emu.frames(10);
        assertEquals(4, state());
        wipeTo(Emu.RSK, 3);
        assertEquals("the carousel is back on Continue", 1, sub());
    }

    @Test
    public void helpTurnsPagesAndReturns() {
        String[] desc = strings("descStrings");
        // Pages are the ceiling of desc.length / 7, so 20 strings give (20 + 6) / 7 = 3. Page n
        // starts at desc[7 * (n - 1)].
        String pages = String.valueOf((desc.length + 6) / 7);
        slide(Emu.LEFT);
        slide(Emu.LEFT);
        wipeTo(Emu.FIRE, 6);
        // This frame lets the newly entered page draw before its texts are read.
        emu.frames(1);
        List<String> t = emu.texts();
        assertEquals(Arrays.asList("1", "/", pages, desc[0]), t.subList(0, 4));
        emu.tap(Emu.RIGHT);
        emu.frames(1);
        t = emu.texts();
        assertEquals(Arrays.asList("2", "/", pages, desc[7]), t.subList(0, 4));
        assertFalse(t.contains(desc[0]));
        emu.tap(Emu.LEFT);
        // From page 2, the first LEFT goes to page 1 and the second wraps to the last page, which
        // this test expects to be page 3.
        emu.tap(Emu.LEFT);
        emu.frames(1);
        assertEquals("LEFT on page 1 wraps to page 3", Arrays.asList("3", "/", pages, desc[14]),
                emu.texts().subList(0, 4));
        wipeTo(Emu.RSK, 3);
        assertEquals(2, sub());
    }

    @Test
    public void aboutShowsSevenLinesAndReturns() {
        String[] about = strings("menuStrings");
        slide(Emu.RIGHT);
        slide(Emu.RIGHT);
        assertEquals(3, sub());
        // About is entered with LSK, and the test expects state 7.
        wipeTo(Emu.LSK, 7);
        emu.frames(1);
        // distinct removes repeated draws, leaving the seven About strings and then the back
        // label, each once and in draw order.
        String[] shown = emu.texts().stream().distinct().toArray(String[]::new);
        String[] expected = new String[8];
        System.arraycopy(about, 0, expected, 0, 7);
        expected[7] = "\u8fd4\u56de";
        assertArrayEquals(expected, shown);
        emu.tap(Emu.RIGHT); // no pages in About
        emu.frames(1);
        assertArrayEquals(expected, emu.texts().stream().distinct().toArray(String[]::new));
        wipeTo(Emu.RSK, 3);
        assertEquals(3, sub());
    }

    @Test
    public void exitDestroysTheMidlet() {
        slide(Emu.RIGHT);
        assertEquals(4, sub());
        emu.tap(Emu.FIRE);
        // FIRE on Exit must destroy the midlet within 20 frames and log no errors.
        assertTrue("destroyed", emu.until(20, emu::destroyed));
        assertEquals(emu.errors().toString(), 0, emu.errors().size());
    }
}
