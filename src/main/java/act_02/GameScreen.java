/*
 * Runs the game's screen and main loop on its own thread: run() repeats processInput, update and
 * repaint, aiming for one frame every 50 ms. The state field chooses the top-level screen (splash,
 * menu, help pages, loading, credits, pause, play). While playing, the mode field chooses the
 * sub-screen (play, dialog, camera pan, sub menu, skills, result screens). enterStage builds the
 * sprite arrays for a stage from GameLoader's static tables, update advances them, and paint draws
 * the map, sprites, HUD and overlays in a fixed back-to-front order. Key events only set the
 * static lastKey and keyState fields, and processInput uses lastKey once per frame and then clears
 * it.
 */
package act_02;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen
extends Canvas
implements Runnable {
    /**
     * Key bits combined into keyState and returned by getKeyCode. The number keys 2, 4, 6 and 8
     * reuse the bits of up, left, right and down, so either key set drives the same actions.
     */
    protected static final int KEY_UP = 1;
    protected static final int KEY_DOWN = 2;
    protected static final int KEY_LEFT = 4;
    protected static final int KEY_RIGHT = 8;
    protected static final int KEY_FIRE = 16;
    protected static final int KEY_NUM0 = 32;
    protected static final int KEY_NUM1 = 64;
    protected static final int KEY_NUM2 = 1;
    protected static final int KEY_NUM3 = 128;
    protected static final int KEY_NUM4 = 4;
    protected static final int KEY_NUM6 = 8;
    protected static final int KEY_NUM7 = 256;
    protected static final int KEY_NUM8 = 2;
    protected static final int KEY_NUM9 = 512;
    protected static final int KEY_STAR = 1024;
    protected static final int KEY_POUND = 2048;
    protected static final int KEY_SOFT_LEFT = 4096;
    protected static final int KEY_SOFT_RIGHT = 8192;
    protected static final int KEY_NONE = 0;
    /**
     * Values of the state field, which processInput, update and paint each switch on. changeState
     * sets them. STATE_FADE plays a short transition and then moves to the state stored in
     * nextState.
     */
    static final byte STATE_SPLASH = 0;
    static final byte STATE_MENU = 3;
    static final byte STATE_NOTICE = 4;
    static final byte STATE_HELP = 6;
    static final byte STATE_INFO = 7;
    static final byte STATE_EXIT = 8;
    static final byte STATE_PLAY = 9;
    static final byte STATE_CREDITS = 10;
    static final byte STATE_LOADING = 15;
    static final byte STATE_PAUSE = 16;
    static final byte STATE_FADE = 18;
    /**
     * Values of the mode field, used only while state is STATE_PLAY. setState sets them and loads
     * the images each mode needs.
     */
    static final byte MODE_PLAY = 0;
    static final byte MODE_ENDING = 1;
    static final byte MODE_FAIL = 2;
    static final byte MODE_PAUSE = 3;
    static final byte MODE_DIALOG = 4;
    static final byte MODE_TEXT = 5;
    static final byte MODE_SUBMENU = 7;
    static final byte MODE_PAN = 8;
    static final byte MODE_PAN_END = 9;
    static final byte MODE_COMPLETE = 12;
    static final byte MODE_UPGRADE = 13;
    private static final byte PHASE_IDLE = 0;
    private static final byte PHASE_ACTIVE = 1;
    private static final byte PHASE_DONE = 3;
    private static final byte PHASE_ENTER = 1;
    private static final byte PHASE_EXIT = 2;
    private static final byte PHASE_HOLD = 3;
    private static final byte PHASE_FADE = 4;
    private static final byte PHASE_END = 5;
    private static final short[] ORIGIN_OFFSETS = new short[]{80, 80, 90, 90, 90, 140};
    private static final byte MAX_PARTY = 10;
    /**
     * lastKey holds the bit of the latest key press and is cleared after each frame's input pass.
     * keyState ORs together every key held down, and each release clears that key's bit.
     */
    private static int lastKey;
    private static int keyState;
    /**
     * Viewport size in pixels. Most drawing and camera code uses the literals 128 and 160 instead
     * of these constants.
     */
    static final short VIEW_W = 128;
    static final short VIEW_H = 160;
    /**
     * Map cells are 16 px square. The tile, camera and map-bounds code divides and multiplies by
     * 16 directly.
     */
    static final byte TILE_SIZE = 16;
    static final byte TILE_SPAN = 16;
    private final int maxLevel = 10;
    /**
     * Box of the gate or path sprite picked by activateTrigger. The free camera pan in updateDemo
     * stops once the trailing half of the view reaches this box.
     */
    private int[] targetRect = new int[4];
    /**
     * Visible tile range worked out by updateMapBounds: left and top inclusive, right and bottom
     * exclusive. drawScroll uses it to repaint the strips a camera move uncovers.
     */
    private int tileLeft;
    private int tileRight;
    private int tileTop;
    private int tileBottom;
    /**
     * Camera position at the time drawScroll last ran, so the next call knows how far the map
     * buffer has to shift.
     */
    private int prevCamX;
    private int prevCamY;
    /**
     * X the camera is anchored to while camSliding is set or a camMinX/camMaxX bound applies.
     * lockOffset is added to it.
     */
    private int camLockX;
    /**
     * Count of visible boss slots, recounted each frame by updateEnemyCount before judgeGeneEnemy
     * reads it.
     */
    private int activeBosses;
    private int savedSub;
    private int lockOffset;
    private int targetX;
    private int targetY;
    /**
     * Number of boss waves cleared at the current spawn slot. judgeGeneEnemy compares it with
     * column 7 of the slot's spawnRules row.
     */
    private int judgeCount;
    /**
     * Height of the black bars during the pan modes. letterboxSide plays the same role in the
     * dialog modes.
     */
    private int letterbox;
    private int loadDone;
    private int blinkTimer;
    private int letterboxSide;
    private int bossShift;
    private int shiftTimer;
    private int animTimer;
    /**
     * tick, animStep and waitTimer are shared counters whose meaning depends on the current state
     * or mode. setState and changeState reset them, and changeState skips the reset only for
     * STATE_PAUSE, so a resumed screen carries on where it stopped.
     */
    private int tick;
    private int animStep;
    private int waitTimer;
    int camX;
    int camY;
    int subIndex;
    int menuIndex;
    /**
     * -1 means no count has been taken. The stage 3 and stage 12 branches of checkAdvanceZone fire
     * only while it is still -1, and updateEnemyCount overwrites it only on the stages it counts.
     */
    int remainingEnemies = -1;
    int stageCounter;
    int fadeAlpha;
    int fadeDelay;
    private short introId;
    /**
     * Remaining steps of a table-driven camera nudge set by setMoveTarget. -1 means idle.
     */
    private short scrollIndexX = -1;
    private short scrollIndexY = -1;
    /**
     * Distance the camera keeps between the focus and the screen edge. updateCamera raises it by 8
     * each frame up to 80.
     */
    private short camOffset;
    /**
     * Y of the first line of scrolling text on the credits and ending screens, moved up by
     * listSpeed each frame.
     */
    private short listY = 160;
    private short listSpeed = 2;
    private short dialogCursor;
    /**
     * Optional left and right camera bounds used during boss waves. -1 means unset, and
     * judgeGeneEnemy resets both to -1 when a wave series ends.
     */
    static short camMinX = -1;
    static short camMaxX = -1;
    short[] bgWidths;
    short[] bgPosX;
    short[] bgPosY;
    short[] bgScroll;
    /**
     * Map cells in row-major order, mapCols per row. A cell's absolute value is a 1-based index
     * into the pairs in tileCodes, and a negative value draws that tile mirrored.
     */
    short[] mapTiles;
    short killCount;
    short mapRows;
    short mapCols;
    short textWidth;
    /**
     * 0 makes each background layer follow camX. Any other value makes every layer advance by its
     * bgShift each frame whatever the camera does.
     */
    private byte scrollMode = -1;
    private byte scrollRowX;
    private byte scrollRowY;
    /**
     * Row of GameLoader.sceneBytes for the current camera pan (the event code minus one). 99
     * selects the free pan toward targetRect.
     */
    private byte demoIndex = -1;
    /**
     * Event queued by setPendingEvent. processPending runs it as a camera pan plus a trigger once
     * the player has recovered.
     */
    private byte pendingType = -1;
    private byte pendingArg1;
    private byte pendingArg2;
    /**
     * Mode and state saved by pauseGame and put back by handleBackKey.
     */
    private byte savedMode = 0;
    private byte savedState = 0;
    /**
     * Length of the bosses array that initActors creates.
     */
    private byte bossSlots = 8;
    /**
     * Page shown in the in-game sub menu: 1 is the command list, 3 the help pages and 5 the skill
     * screen.
     */
    private byte subMode;
    /**
     * Target of a STATE_FADE transition. enterState also stores the loader action here, and
     * updateLoadingEnd reads it.
     */
    private byte nextState;
    /**
     * bossKind selects the bossWaves group and the SHIFT_LIMITS entry. spawnSlot selects the
     * spawnRules row and its spawnUsed flag.
     */
    static byte bossKind;
    static byte spawnSlot;
    /**
     * tileCodes holds two bytes per map tile: a draw code read by drawTileRange and a property
     * byte returned by tileAt. Draw codes index tileSlots, and large negative codes index the
     * two-layer tiles in animTiles.
     */
    byte[][] animTiles;
    byte[] tileSlots;
    byte[] tileCodes;
    byte[] bgShift;
    /**
     * Three flags, each -1 (off) or 1 (on). clearPendingFade clears [0], applyFade only runs while
     * [2] is 1, and drawDamageFlash clears both [0] and [2] when a fade-out ends.
     */
    byte[] pendingFlags = new byte[3];
    /**
     * Script group queued to play. processPending switches to MODE_DIALOG and then sets this back
     * to -1, and setState copies it into the player's script before that reset.
     */
    byte pendingCommand = -1;
    byte spareIndex = -1;
    byte pendingAction = -1;
    byte stage = -1;
    byte playerIndex = -1;
    byte mode;
    byte tileSheetCols;
    byte state;
    /**
     * Makes the next drawScroll repaint every visible tile into the map buffer instead of shifting
     * what is already there.
     */
    private boolean fullRedraw = true;
    /**
     * Set by changeState(STATE_EXIT). The run loop ends when it becomes true.
     */
    private boolean quitting = false;
    /**
     * True once loadSceneInfo has found saved data. createPlayer then fills the new player from
     * the save.
     */
    private boolean hasSave = false;
    private boolean camSliding = false;
    private boolean keyHeld = true;
    private boolean debugFlip = true;
    /**
     * While true, updateCamera returns at once, so the camera stays where scripts or pans left it.
     */
    static boolean camFrozen = false;
    /**
     * Makes the loading bar move 5 px per frame instead of 2.
     */
    static boolean fastText = false;
    boolean itemPending = false;
    boolean spawnBosses = false;
    boolean fadeReady = false;
    boolean fadeIn = false;
    private static Font font;
    /**
     * Single screen object, set in the constructor and returned by getInstance.
     */
    static GameScreen instance;
    /**
     * Index 0 always holds the player, because initActors adds it first. The other entries are
     * Boss objects, which is why several loops start at 1.
     */
    Actor[] actors;
    Actor focus;
    Boss[] bosses;
    PlayerCharacter player;
    Enemy[] enemies;
    GameLoader loader;
    /**
     * Fixed-size pools. Free entries are found by their alive flag rather than by growing the
     * arrays.
     */
    Banner[] banners = new Banner[5];
    Follower[] followers = new Follower[5];
    Walker[] walkers = new Walker[10];
    Walker[] bossShots = new Walker[10];
    Mover[] switches;
    Mover[] hazards;
    Mover[] doors;
    Mover[] pickups;
    PathSprite[] movingPlats;
    Platform[] gates;
    Platform[] exitPads;
    Platform[] traps;
    Mover[] checkpoints;
    /**
     * Screen-sized map buffer plus a scratch image. drawMapTiles moves the buffer's contents
     * through the scratch image when the camera moves.
     */
    Image mapImage = null;
    Image mapImageAlt = null;
    Graphics mapGfx = null;
    Graphics mapGfxAlt = null;
    Image[] bossImages = new Image[2];
    Image[] menuImages = new Image[4];
    Image[] hudImages = new Image[14];
    Image[] splashImages = new Image[8];
    Image[] skillImages = new Image[8];
    Image[] bgImages;
    Image tileSheet;
    int keyRepeat;
    static boolean running = true;
    /**
     * lineCount is the index of the last wrapped line, linePage the first line shown and textTick
     * the number of pages turned. drawWrappedText and updateDialog read and write these together.
     */
    private byte lineCount;
    private byte textTick = 0;
    private byte linePage;
    private boolean textVisible = false;
    private boolean textDone = false;
    boolean debugMode = false;
    /**
     * Random vertical offsets for the ten rows of the menu background and the two rows that sway
     * differently, all filled in by updateSway.
     */
    private byte[] slotOffsets = new byte[10];
    private byte thinSlotA;
    private byte thinSlotB;
    private int swayX;
    private int swayY;
    private boolean slideLeft = false;
    /**
     * Horizontal offset of the menu carousel. -312 is the rest value, and any other value means a
     * slide is still running, during which menu input is ignored.
     */
    private short menuOffset = -312;
    private String[] menuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u5e2e\u52a9\u4fe1\u606f", "\u5173\u4e8e\u4fe1\u606f", "\u9000\u51fa\u6e38\u620f"};
    /**
     * Maps the five carousel positions to menuItems indices. With menuOffset at -312, item n is
     * drawn at x = 67 + n * 156 - 312, so only position 2 (x 67) lands on screen.
     */
    private byte[] menuOrder = new byte[]{3, 4, 0, 1, 2};
    /**
     * Four frames off, then five frames on. Counters stepped through it make prompts blink with a
     * nine-frame cycle.
     */
    private static final byte[] BLINK_PATTERN = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 1};
    private int selectIndex = 0;
    private boolean taskDone;
    /**
     * View rectangle cached by drawWorld at the start of each frame for the visibility checks.
     */
    private int[] viewRect;
    long startTime;
    long lastTime;
    int spareCount;
    /**
     * Row 0 gives the width of the level bar for each skill level 0 to 5 (level 2 draws 13 px).
     * Row 1 gives the width of the segment that blinks for the level being bought.
     */
    private static final byte[][] UPGRADE_TABLE = new byte[][]{{0, 5, 13, 23, 35, 49, 0}, {0, 5, 7, 9, 11, 13, 0}};
    private boolean upgradeDetail = false;
    int skillFrame;
    private int menuOpen;
    /**
     * Strings shown per page by drawStringPage. drawHelpPage uses it for the page count.
     */
    private int itemsPerPage = 7;
    static Image[] tileImages;
    /**
     * HEALTH_COLORS is cycled through by drawHud. SHIFT_LIMITS caps bossShift for each bossKind.
     */
    private static final int[] HEALTH_COLORS;
    private static final short[] SHIFT_LIMITS;
    private static final byte[] PHASE_TABLE;
    private int colorIndex;

    /**
     * Returns the first element whose alive flag is false, or null if all are alive. Every element
     * must be non-null.
     */
    Sprite firstFree(Sprite[] arr) {
        for (int n = 0; n < arr.length; ++n) {
            if (arr[n].alive) continue;
            return arr[n];
        }
        return null;
    }

    /**
     * Rectangles are {x, y, width, height}. The comparisons are strict, so rects that only share
     * an edge do not overlap: {0,0,10,10} and {10,0,5,5} fail the test 0 + 10 > 10.
     */
    static boolean rectsOverlap(int[] ares, int[] bres) {
        if (ares == null || bres == null) {
            return false;
        }
        if (ares[0] < bres[0] + bres[2] && ares[0] + ares[2] > bres[0] && ares[1] < bres[1] + bres[3] && ares[1] + ares[3] > bres[1]) {
            return true;
        }
        return false;
    }

    /**
     * Builds a new array from the current camera position on each call.
     */
    int[] viewRect() {
        return new int[]{this.camX, this.camY, VIEW_W, VIEW_H};
    }

    int[] makeRect(int x, int y, int w, int h) {
        return new int[]{x, y, w, h};
    }

    /**
     * Returns the half of the view behind the direction of travel, and vertical motion is tested
     * first. With camX 100, camY 200 and dy -3 the result is {100, 280, 128, 80}, the bottom half.
     */
    private int[] getMoveRect(int dx, int dy) {
        if (dy < 0) {
            return new int[]{this.camX, this.camY + 80, 128, 80};
        }
        if (dy > 0) {
            return new int[]{this.camX, this.camY, 128, 80};
        }
        if (dx > 0) {
            return new int[]{this.camX, this.camY, 64, 160};
        }
        if (dx < 0) {
            return new int[]{this.camX + 64, this.camY, 64, 160};
        }
        return new int[]{this.camX, this.camY, 128, 160};
    }

    /**
     * Resets blinkTimer, animStep and tick for every mode, runs the entry work for the new mode,
     * and only then stores it. Most modes load their own scene images, while modes 0, 4 and 8 load
     * none.
     */
    void setState(byte mode) {
        this.blinkTimer = 0;
        this.animStep = 0;
        this.tick = 0;
        switch (mode) {
            case 0: {
                this.scrollIndexX = -1;
                this.scrollIndexY = -1;
                break;
            }
            case 1: {
                this.listY = 150;
                this.listSpeed = 1;
                this.loader.setSceneImages(1, true);
                break;
            }
            case 2: {
                this.selectIndex = 0;
                this.taskDone = true;
                this.loader.setSceneImages(2, true);
                break;
            }
            case 3: {
                this.textDone = false;
                this.player.setState((byte)0);
                this.loader.setSceneImages(3, true);
                break;
            }
            // Starts the queued script group from step -1, so nextScriptStep moves to its first
            // step. This has to run before processPending sets pendingCommand back to -1.
            case 4: {
                this.letterboxSide = 0;
                this.initWalkers();
                this.player.scriptGroup = this.pendingCommand;
                this.player.scriptStep = -1;
                this.player.nextScriptStep();
                break;
            }
            case 5: {
                this.loader.setSceneImages(5, true);
                break;
            }
            case 7: {
                this.loader.setSceneImages(7, true);
                this.menuOpen = 0;
                this.subMode = 1;
                this.menuIndex = 0;
                this.subIndex = 0;
                break;
            }
            case 12: {
                this.initWalkers();
                this.clearPendingFade();
                this.player.setState((byte)0);
                this.loader.setSceneImages(12, true);
                this.selectIndex = 0;
                this.waitTimer = 0;
                this.taskDone = true;
                break;
            }
            case 13: {
                this.menuIndex = 0;
                this.subIndex = 0;
                this.loader.setSceneImages(13, true);
                break;
            }
            // Pan mode: drops any pending fade, closes the bars so drawFadeBars grows them from 0,
            // and puts the player in state 0.
            case 8: {
                this.clearPendingFade();
                this.letterbox = 0;
                this.player.setState((byte)0);
            }
        }
        this.mode = mode;
    }

    /**
     * Restarts the typed text for intro string id. drawIntro shows it from the first character on
     * the first page.
     */
    void showIntro(int id) {
        this.introId = (short)id;
        this.textVisible = true;
        this.lineCount = 0;
        this.textDone = false;
        this.waitTimer = 0;
        this.textTick = 0;
        this.linePage = 0;
    }

    /**
     * Only acts while flag 0 is set. It ends the fade at once and clears the player's animFrame.
     */
    void clearPendingFade() {
        if (this.pendingFlags[0] == 1) {
            this.player.animFrame = 0;
            this.pendingFlags[0] = (byte)-1;
            this.fadeAlpha = 0;
            this.fadeDelay = 0;
        }
    }

    /**
     * playerSpawns packs the spawn point: bits 21 to 31 hold x, bits 10 to 20 hold y, and bit 0 a
     * flag passed to setFlags. For example, (100 << 21) | (200 << 10) | 1 gives x 100, y 200, flag
     * 1. Each coordinate is at most 2047.
     */
    private void initPlayer() {
        // The camera follows the player unless resetCameraForState picks another focus. tileX and
        // tileY start equal to x and y, and applyMovement later shifts them.
        this.focus = this.player;
        this.player.x = this.player.tileX = GameLoader.playerSpawns[this.playerIndex] >> 21 & 0x7FF;
        this.player.y = this.player.tileY = GameLoader.playerSpawns[this.playerIndex] >> 10 & 0x7FF;
        this.player.setFlags((byte)0, (byte)(GameLoader.playerSpawns[this.playerIndex] & 1));
        this.player.setState((byte)0);
        this.fullRedraw = true;
        this.player.visible = true;
        this.itemPending = false;
        this.fadeReady = false;
        this.player.recoverTimer = 0;
        this.loadDone = 0;
        PlayerCharacter.spawnState = 2;
    }

    /**
     * -1 marks every spawn rule as unused. updateEnemyCount counts only rules still marked -1.
     */
    private void resetSaveFlags() {
        for (int n = 0; n < GameLoader.spawnUsed.length; ++n) {
            GameLoader.spawnUsed[n] = -1;
        }
    }

    /**
     * In MODE_COMPLETE, any key accepted once waitTimer reaches 5 refills health, moves on one
     * stage and starts loading. drawTaskDone advances waitTimer each frame, so early presses are
     * ignored.
     */
    private void checkSkillTrigger() {
        if (lastKey != 0 && this.waitTimer >= 5) {
            this.player.health = this.player.maxHealth;
            ++this.stage;
            this.resetSaveFlags();
            this.enterState((byte)0, STATE_LOADING);
        }
    }

    /**
     * Builds every sprite array before resetForStage because resetCameraForState reads enemies and
     * actors to choose the camera focus. The stage field is set only after the reset, which takes
     * the code as an argument, and the three save calls then store the new stage. An exception is
     * printed and leaves whatever was built so far.
     */
    private void enterStage(byte code) {
        try {
            this.initActors(code);
            this.initBuildings();
            this.initSprites();
            this.initMonsters();
            this.initWalkers();
            this.initEffects();
            this.resetForStage(code);
            this.stage = code;
            this.loader.saveSceneInfo();
            this.loader.savePointInfo(this.player);
            this.loader.savePersonInfo(this.player);
        }
        catch (Exception e) {
            System.out.println("initGameing error =  " + e);
        }
    }

    /**
     * Clears the wave counters, hides every boss slot and frees the current spawn slot unless it
     * is already marked done (2), so a retry can run that wave again.
     */
    void refreshInfo() {
        try {
            this.killCount = 0;
            this.waitTimer = 0;
            this.judgeCount = 0;
            if (this.bosses != null) {
                for (int n = 0; n < this.bosses.length; ++n) {
                    if (this.bosses[n] == null || !this.bosses[n].visible2) continue;
                    this.bosses[n].visible2 = false;
                }
            }
            this.fadeIn = false;
            if (GameLoader.spawnUsed[GameScreen.spawnSlot] != 2) {
                GameLoader.spawnUsed[GameScreen.spawnSlot] = -1;
            }
        }
        catch (Exception e) {
            System.out.println("afreshInfor error  = " + e);
        }
    }

    private void resetForStage(int stage) {
        this.camSliding = false;
        this.spawnBosses = false;
        this.scrollIndexX = -1;
        this.scrollIndexY = -1;
        GameScreen.camMinX = -1;
        GameScreen.camMaxX = -1;
        this.killCount = 0;
        // spawnSlot is set to 0 first, so the check below only looks at the flag of slot 0.
        GameScreen.spawnSlot = 0;
        this.scrollMode = 0;
        this.bossShift = 0;
        this.fadeDelay = 0;
        this.stageCounter = 0;
        this.fadeAlpha = 0;
        this.shiftTimer = 0;
        this.lockOffset = 0;
        this.remainingEnemies = -1;
        PlayerCharacter.lockMin = -1;
        this.judgeCount = 0;
        if (GameLoader.spawnUsed[GameScreen.spawnSlot] != 2) {
            GameLoader.spawnUsed[GameScreen.spawnSlot] = -1;
        }
        for (int n = 0; n < PlayerCharacter.tipStates.length; ++n) {
            PlayerCharacter.tipStates[n] = 1;
        }
        for (int n = 0; n < this.pendingFlags.length; ++n) {
            this.pendingFlags[n] = (byte)-1;
        }
        // Queues the stage's opening script. processPending turns it into MODE_DIALOG on the next
        // update.
        this.pendingCommand = GameLoader.openingScripts[stage];
        this.resetCameraForState(stage);
    }

    /**
     * Sets up each background layer's width, y and parallax shift. On stages 6 and 14 the shifts
     * alternate (n + 1) % 2 * 3 + 3, giving 6, 3, 6 for layers 0 to 2. Stages 4 and 11 read
     * offsets[n * 2], so they need at most two layers.
     */
    void setSpriteOffsets(int stage) {
        short[] arrn = new short[]{0, 114, 235};
        for (int n = 0; n < bgImages.length; ++n) {
            this.bgWidths[n] = (short)bgImages[n].getWidth();
            this.bgPosX[n] = 0;
            if (stage == 6 || stage == 14) {
                this.bgPosY[n] = arrn[n];
                this.bgShift[n] = (byte)((n + 1) % 2 * 3 + 3);
                continue;
            }
            if (stage == 4 || stage == 11) {
                this.bgPosY[n] = arrn[n * 2];
                this.bgShift[n] = (byte)3;
                continue;
            }
            this.bgPosY[n] = 0;
            this.bgShift[n] = (byte)3;
        }
    }

    /**
     * Builds actors with the player first and then one Boss per bossTable row, plus one Enemy per
     * enemyTable row. bosses is allocated only when bossWaves exists. Otherwise it keeps its old
     * value until updateEnemyCount sets it to null.
     */
    private void initActors(int stage) {
        int n;
        Vector vector = new Vector();
        vector.addElement(this.player);
        this.initPlayer();
        if (GameLoader.bossTable != null) {
            for (n = 0; n < GameLoader.bossTable.length; ++n) {
                vector.addElement(new Boss(2, n, 0));
            }
        }
        if (GameLoader.enemyTable != null) {
            this.enemies = new Enemy[GameLoader.enemyTable.length];
            for (n = 0; n < this.enemies.length; ++n) {
                this.enemies[n] = new Enemy(n);
            }
        } else {
            this.enemies = null;
        }
        if (GameLoader.bossWaves != null) {
            this.bosses = new Boss[this.bossSlots];
            for (n = 0; n < this.bosses.length; ++n) {
                if (this.bosses[n] != null) continue;
                this.bosses[n] = new Boss();
            }
        }
        this.actors = new Actor[vector.size()];
        for (n = 0; n < this.actors.length; ++n) {
            this.actors[n] = (Actor)vector.elementAt(n);
        }
    }

    /**
     * Runs when the opening script is skipped. It places the player for stages 8 and 10 and, on
     * stage 11, starts enemy 0's end script and removes enemy 3. It then hides the stage 8 and 9
     * enemies and the tier 3 bosses that resetCameraForState may have used as the camera focus,
     * and gives the focus back to the player.
     */
    void onStageStart() {
        this.textVisible = false;
        switch (this.stage) {
            case 8: {
                this.player.x = 32;
                this.player.y = 304;
                this.player.flags = 1;
                break;
            }
            case 10: {
                this.player.x = 32;
                this.player.y = 112;
                this.player.flags = 1;
                break;
            }
            case 11: {
                this.enemies[0].scriptStep = -1;
                this.enemies[0].scriptGroup = (short)this.enemies[0].endScript;
                this.enemies[0].nextScriptStep();
                this.enemies[3].alive = false;
            }
        }
        this.fadeReady = true;
        GameScreen.camFrozen = false;
        this.focus = this.player;
        this.letterboxSide = 0;
        if (this.enemies != null) {
            for (int n = 0; n < this.enemies.length; ++n) {
                if (this.enemies[n] == null || this.enemies[n].stage != 8 && this.enemies[n].stage != 9) continue;
                this.enemies[n].alive = false;
            }
        }
        for (int n = 0; n < this.actors.length; ++n) {
            if (!(this.actors[n] instanceof Boss) || ((Boss)this.actors[n]).tier != 3) continue;
            this.actors[n].visible2 = false;
        }
    }

    /**
     * Creates one Mover per row of each GameLoader table. A missing table leaves its array null,
     * and every loop that reads these arrays checks for null first.
     */
    private void initBuildings() {
        int n;
        if (GameLoader.switchTable != null) {
            this.switches = new Mover[GameLoader.switchTable.length];
            for (n = 0; n < this.switches.length; ++n) {
                this.switches[n] = new Mover(n, Mover.TYPE_SWITCH);
            }
        } else {
            this.switches = null;
        }
        if (GameLoader.hazardTable != null) {
            this.hazards = new Mover[GameLoader.hazardTable.length];
            for (n = 0; n < this.hazards.length; ++n) {
                this.hazards[n] = new Mover(n, Mover.TYPE_HAZARD);
            }
        } else {
            this.hazards = null;
        }
        if (GameLoader.doorTable != null) {
            this.doors = new Mover[GameLoader.doorTable.length];
            for (n = 0; n < this.doors.length; ++n) {
                this.doors[n] = new Mover(n, Mover.TYPE_DOOR);
            }
        } else {
            this.doors = null;
        }
        if (GameLoader.pickupTable != null) {
            this.pickups = new Mover[GameLoader.pickupTable.length];
            for (n = 0; n < this.pickups.length; ++n) {
                this.pickups[n] = new Mover(n, Mover.TYPE_PICKUP);
            }
        } else {
            this.pickups = null;
        }
        if (GameLoader.checkpointTable != null) {
            this.checkpoints = new Mover[GameLoader.checkpointTable.length];
            for (n = 0; n < this.checkpoints.length; ++n) {
                this.checkpoints[n] = new Mover(n, Mover.TYPE_CHECKPOINT);
            }
        } else {
            this.checkpoints = null;
        }
    }

    /**
     * Same pattern for the platform types and the path sprites, each built from its table row
     * index.
     */
    private void initSprites() {
        int n;
        if (GameLoader.exitTable != null) {
            this.exitPads = new Platform[GameLoader.exitTable.length];
            for (n = 0; n < this.exitPads.length; ++n) {
                this.exitPads[n] = new Platform(n, Platform.MODE_FIXED);
            }
        } else {
            this.exitPads = null;
        }
        if (GameLoader.trapTable != null) {
            this.traps = new Platform[GameLoader.trapTable.length];
            for (n = 0; n < this.traps.length; ++n) {
                this.traps[n] = new Platform(n, Platform.MODE_SWING);
            }
        } else {
            this.traps = null;
        }
        if (GameLoader.gateTable != null) {
            this.gates = new Platform[GameLoader.gateTable.length];
            for (n = 0; n < this.gates.length; ++n) {
                this.gates[n] = new Platform(n, Platform.MODE_SLIDE);
            }
        } else {
            this.gates = null;
        }
        if (GameLoader.pathTable != null) {
            this.movingPlats = new PathSprite[GameLoader.pathTable.length];
            for (n = 0; n < this.movingPlats.length; ++n) {
                this.movingPlats[n] = new PathSprite(n, 0);
            }
        } else {
            this.movingPlats = null;
        }
    }

    /**
     * Replaces the follower pool with fresh objects for the new stage.
     */
    private void initMonsters() {
        for (int n = 0; n < this.followers.length; ++n) {
            this.followers[n] = new Follower();
        }
    }

    /**
     * Also called by setState for the dialog and complete modes, so shots in flight vanish when a
     * script or the result screen starts.
     */
    private void initWalkers() {
        for (int n = 0; n < this.walkers.length; ++n) {
            this.walkers[n] = new Walker();
            this.bossShots[n] = new Walker();
        }
    }

    private void initEffects() {
        for (int n = 0; n < this.banners.length; ++n) {
            this.banners[n] = new Banner();
        }
    }

    /**
     * For every state except STATE_PAUSE the shared counters are reset first. The loading screen
     * starts its bar at 9, and waitTimer picks which tip drawLoading reads. The menu loads its own
     * images, releases the splash images and restores the page index saved when a page was opened.
     * For STATE_FADE, the mode argument is the state to reach after the transition.
     */
    void changeState(byte state, byte mode) {
        if (state != STATE_PAUSE) {
            this.waitTimer = 0;
            this.animStep = 0;
            this.tick = 0;
        }
        switch (state) {
            case 0: {
                this.loader.loadUiImages(0, true);
                break;
            }
            case 15: {
                this.tick = 9;
                this.waitTimer = GameLoader.nextRandomBelow(3);
                this.loader.loadUiImages(15, true);
                break;
            }
            case 3: {
                this.loader.loadUiImages(3, true);
                this.loader.loadUiImages(0, false);
                System.gc();
                this.subIndex = this.savedSub;
                break;
            }
            case 10: {
                this.listY = 150;
                this.listSpeed = 1;
                this.loader.loadUiImages(3, false);
                System.gc();
                this.loader.loadUiImages(10, true);
                break;
            }
            case 8: {
                this.quitting = true;
                break;
            }
            case 18: {
                this.nextState = mode;
                break;
            }
            // The help, info and notice pages save the carousel position and start paging at 0, so
            // going back to the menu restores it.
            case 4: 
            case 6: 
            case 7: {
                this.savedSub = this.subIndex;
                this.subIndex = 0;
                this.menuIndex = 0;
                this.listY = 160;
            }
        }
        this.state = state;
    }

    private void loadDoors() {
        if (GameLoader.doorTable != null) {
            this.doors = new Mover[GameLoader.doorTable.length];
            for (int n = 0; n < this.doors.length; ++n) {
                this.doors[n] = new Mover(n, Mover.TYPE_DOOR);
            }
        } else {
            this.doors = null;
        }
    }

    /**
     * Called by the platform when the canvas is hidden, so play pauses.
     */
    public void hideNotify() {
        this.pauseGame();
    }

    /**
     * Saves the current mode and state only if not already paused, so a second hide keeps the
     * screen that was running before the first.
     */
    void pauseGame() {
        if (this.state != STATE_PAUSE) {
            this.savedMode = this.mode;
            this.savedState = this.state;
            this.changeState(STATE_PAUSE, STATE_PAUSE);
        }
    }

    static boolean isKeyDown(int key) {
        if ((keyState & key) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Raw code 42 also toggles the debug overlay drawn by paint. The mapped bit is stored both as
     * lastKey and in the held set.
     */
    public void keyPressed(int keyCode) {
        if (keyCode == 42) {
            this.debugMode = !this.debugMode;
            this.debugFlip = !this.debugFlip;
        }
        lastKey = this.getKeyCode(keyCode);
        keyState |= lastKey;
        this.keyRepeat = 2;
        this.keyHeld = true;
    }

    /**
     * Clears the released key's bit and lastKey. processInput calls this with 0, which maps to
     * KEY_NONE, so only lastKey is cleared and held keys stay in keyState.
     */
    public void keyReleased(int keyCode) {
        int key = this.getKeyCode(keyCode);
        keyState &= ~key;
        lastKey = 0;
        this.keyRepeat = 2;
    }

    /**
     * Maps both the negative device codes and the digit characters onto the same bits. For
     * example, -3 and 52 ('4') both give KEY_LEFT (4). Unknown codes give KEY_NONE (0).
     */
    public int getKeyCode(int key) {
        switch (key) {
            case -3: 
            case 52: {
                return 4;
            }
            case -2: 
            case 56: {
                return 2;
            }
            case -1: 
            case 50: {
                return 1;
            }
            case -4: 
            case 54: {
                return 8;
            }
            case -5: 
            case 53: {
                return 16;
            }
            case -21: 
            case -6: 
            case 21: {
                return 4096;
            }
            case -22: 
            case -7: 
            case 22: {
                return 8192;
            }
            case 48: {
                return 32;
            }
            case 49: {
                return 64;
            }
            case 55: {
                return 256;
            }
            case 57: {
                return 512;
            }
            case 51: {
                return 128;
            }
            case 42: {
                return 1024;
            }
            case 35: {
                return 2048;
            }
        }
        return 0;
    }

    /**
     * The right soft key skips only the stage's opening script. Fire, up and down turn dialog
     * pages.
     */
    private void handleDialogKey(int key) {
        switch (key) {
            case 8192: {
                if (this.player.scriptGroup != GameLoader.openingScripts[this.stage]) break;
                this.onStageStart();
                break;
            }
            case 16: 
            case 1: 
            case 2: {
                this.updateDialog();
                break;
            }
        }
    }

    /**
     * Shows 4 lines in mode 3 and 3 otherwise. With lineCount 4 (five lines), linePage 1 and step
     * 3, 1 + 2 < 4, so the page moves to 2. At the last page the press marks the text done. In
     * MODE_TEXT, a press after the whole string is typed and done hides it and returns to
     * MODE_DIALOG.
     */
    private void updateDialog() {
        try {
            int step = this.mode == 3 ? 4 : 3;
            if (this.linePage + step - 1 < this.lineCount) {
                ++this.linePage;
                ++this.textTick;
                this.textDone = false;
            } else {
                if (this.mode == MODE_TEXT && this.animStep == GameLoader.introStrings[this.introId].length() && this.textDone) {
                    this.textVisible = false;
                    this.mode = MODE_DIALOG;
                }
                this.textDone = true;
            }
        }
        catch (Exception e) {
            System.out.println("updateDialog error = " + e);
        }
    }

    /**
     * Handles at most one key per frame, according to state and mode. The final keyReleased(0)
     * clears lastKey so a held key does not repeat.
     */
    private void processInput() {
        switch (this.state) {
            case 16: {
                this.handleBackKey();
                break;
            }
            case 3: {
                if (this.menuOffset != -312) break;
                switch (lastKey) {
                    case 4: 
                    case 8: {
                        // Left slides the carousel left and right slides it right. drawMenu sets
                        // subIndex from menuOrder[2] when the slide ends, replacing the moveCursor
                        // result.
                        this.slideLeft = lastKey != 8;
                        this.animTimer = 1;
                        this.moveCursor(0, 5, lastKey);
                        break;
                    }
                    case 4096: 
                    case 16: {
                        switch (this.subIndex) {
                            case 0: {
                                this.loadAllData();
                                this.changeState(STATE_FADE, STATE_CREDITS);
                                break;
                            }
                            // Continue: if a save loads, the menu images are released and the fade
                            // to STATE_NOTICE is caught by updateTransition, which loads the save
                            // instead of showing the notice.
                            case 1: {
                                if (this.loader.loadSceneInfo()) {
                                    this.releaseImages();
                                    this.hasSave = true;
                                } else {
                                    this.hasSave = false;
                                }
                                this.changeState(STATE_FADE, STATE_NOTICE);
                                break;
                            }
                            case 2: {
                                this.changeState(STATE_FADE, STATE_HELP);
                                break;
                            }
                            case 3: {
                                this.changeState(STATE_FADE, STATE_INFO);
                                break;
                            }
                            case 4: {
                                this.changeState(STATE_FADE, STATE_EXIT);
                            }
                        }
                        break;
                    }
                }
                break;
            }
            case 4: {
                switch (lastKey) {
                    case 8192: {
                        this.changeState(STATE_FADE, STATE_MENU);
                    }
                }
                break;
            }
            case 6: 
            case 7: {
                switch (lastKey) {
                    case 4: 
                    case 8: {
                        if (this.state == STATE_INFO) break;
                        this.moveCursor(0, 2, lastKey);
                        break;
                    }
                    case 8192: {
                        this.changeState(STATE_FADE, STATE_MENU);
                    }
                }
                break;
            }
            // In play, the current mode picks the handler. Walking input reaches both the player
            // and the sub-menu key check.
            case 9: {
                switch (this.mode) {
                    case 0: {
                        this.player.handleInput(lastKey);
                        this.handleKeyAction(lastKey);
                        break;
                    }
                    case 1: {
                        this.handleEndingKey(lastKey);
                        break;
                    }
                    case 2: {
                        this.handleFireKey(lastKey);
                        break;
                    }
                    case 3: 
                    case 4: 
                    case 5: {
                        this.handleDialogKey(lastKey);
                        break;
                    }
                    case 7: {
                        this.handleSubKey(lastKey);
                        break;
                    }
                    case 13: {
                        this.handleUpgradeKey(lastKey);
                        break;
                    }
                    case 12: {
                        this.checkSkillTrigger();
                    }
                }
                break;
            }
            case 10: {
                switch (lastKey) {
                    case 8192: {
                        this.startNewGame();
                    }
                }
            }
        }
        this.keyReleased(0);
    }

    /**
     * Makes a fresh player (loaded from the save when hasSave is set), marks every spawn rule
     * unused and sets all skill levels to 0.
     */
    private void resetGame() {
        this.createPlayer();
        for (int n = 0; n < GameLoader.spawnUsed.length; ++n) {
            GameLoader.spawnUsed[n] = -1;
        }
        if (this.stage != 5 && this.stage != 9 && this.stage == 13) {
        }
        for (int n = 0; n < GameLoader.skillLevels.length; ++n) {
            GameLoader.skillLevels[n] = 0;
        }
    }

    private void releaseImages() {
        for (int n = 0; n < this.menuImages.length; ++n) {
            this.menuImages[n] = null;
        }
        System.gc();
    }

    /**
     * On the pause screen, the left soft key restores the saved mode and state and, for normal
     * play, forces a full map repaint. The right soft key fades to exit.
     */
    private void handleBackKey() {
        if (lastKey == 4096) {
            this.mode = this.savedMode;
            this.state = this.savedState;
            switch (this.state) {
                case 9: {
                    switch (this.mode) {
                        case 0: {
                            this.fullRedraw = true;
                        }
                    }
                }
            }
        } else if (lastKey == 8192) {
            this.changeState(STATE_FADE, STATE_EXIT);
        }
    }

    private void handleEndingKey(int key) {
        if (key == 8192) {
            this.returnToMenu();
        }
    }

    private void handleFireKey(int key) {
        if (key != 0 && this.waitTimer >= 5) {
            this.returnToMenu();
        }
    }

    /**
     * Clears the loader caches and resets the carousel, then loads the menu images before the
     * fade, so the menu can be drawn when the fade ends.
     */
    private void returnToMenu() {
        this.loader.clearCaches();
        this.resetCounters();
        this.loader.loadUiImages(3, true);
        this.changeState(STATE_FADE, STATE_MENU);
    }

    /**
     * Ends a dialog or pan only from the modes that use the bars. The player's state depends on
     * its stage value (1 for stage 5, otherwise 0), and then the new mode is entered.
     */
    private void finishTransition(byte code) {
        switch (this.mode) {
            case 4: 
            case 5: 
            case 8: 
            case 9: {
                this.fadeReady = false;
                if (this.player.stage == 5) {
                    this.player.setState((byte)1);
                } else {
                    this.player.setState((byte)0);
                }
                this.setState(code);
                this.player.frameStep = 0;
                this.letterbox = 0;
            }
        }
    }

    private void openSubMenu(int subMode, int savedMode) {
        this.subMode = (byte)subMode;
        this.menuIndex = savedMode;
        this.subIndex = 0;
        this.waitTimer = 0;
    }

    /**
     * The command list ignores keys until drawMenuBox has fully opened the box (menuOpen 9).
     * Entries 0 to 3 resume, open skills, open help or quit to the menu.
     */
    private void handleSubKey(int key) {
        switch (this.subMode) {
            case 1: {
                if (this.menuOpen < 9) break;
                switch (key) {
                    case 4096: 
                    case 16: {
                        switch (this.menuIndex) {
                            case 0: {
                                this.loader.setSceneImages(7, false);
                                this.setState(MODE_PLAY);
                                break;
                            }
                            case 1: {
                                this.openSubMenu(5, 0);
                                break;
                            }
                            case 2: {
                                this.openSubMenu(3, 0);
                                break;
                            }
                            case 3: {
                                this.loader.clearCaches();
                                this.loader.loadUiImages(6, true);
                                this.loader.loadUiImages(3, true);
                                this.resetCounters();
                                this.changeState(STATE_FADE, STATE_MENU);
                            }
                        }
                        break;
                    }
                    case 1: 
                    case 2: {
                        this.moveCursor(0, 3, key);
                        break;
                    }
                    case 8192: {
                        this.loader.setSceneImages(7, false);
                        this.setState(MODE_PLAY);
                    }
                }
                break;
            }
            case 5: {
                this.handleUpgradeKey(lastKey);
                break;
            }
            case 3: {
                switch (key) {
                    case 4: 
                    case 8: {
                        this.moveCursor(0, 2, key);
                        break;
                    }
                    case 8192: {
                        this.openSubMenu(1, 3);
                    }
                }
                break;
            }
        }
    }

    /**
     * cnt is the key bit. Up and down clamp menuIndex to [len, cur], while left and right move
     * subIndex and wrap. With len 0 and cur 2, right from subIndex 2 gives 0 and left from 0 gives
     * 2, but up from menuIndex 0 stays at 0.
     */
    private void moveCursor(int len, int cur, int cnt) {
        switch (cnt) {
            case 1: {
                int n = this.menuIndex > len ? this.menuIndex - 1 : len;
                this.menuIndex = n;
                break;
            }
            case 2: {
                int n = this.menuIndex < cur ? this.menuIndex + 1 : cur;
                this.menuIndex = n;
                break;
            }
            case 4: {
                int n = this.subIndex > len ? this.subIndex - 1 : cur;
                this.subIndex = n;
                break;
            }
            case 8: {
                int n = this.subIndex < cur ? this.subIndex + 1 : len;
                this.subIndex = n;
                break;
            }
        }
    }

    private void handleKeyAction(int key) {
        switch (key) {
            case 4096: {
                this.setState(MODE_SUBMENU);
            }
        }
    }

    private void createPlayer() {
        this.player = new PlayerCharacter();
        if (this.hasSave) {
            this.loader.loadPersonInfo(this.player);
            for (int n = 0; n < GameLoader.spawnUsed.length; ++n) {
                GameLoader.spawnUsed[n] = -1;
            }
        }
    }

    /**
     * Loads all game tables and the intro strings. An exception is printed and the rest of the
     * loads are skipped.
     */
    private void loadAllData() {
        try {
            this.loader.loadDrawOtherData();
            this.loader.loadDrawData();
            this.loader.loadOtherData();
            this.loader.loadPersonData();
            GameLoader.introStrings = GameLoader.readStringArray(GameLoader.resourcePath("string"), 0);
        }
        catch (Exception e) {
            System.out.println("createData error = " + e);
        }
    }

    /**
     * Used in MODE_PAN_END. tick is checked before it is raised, so fadeReady is set on the 12th
     * call and drawFadeBars starts closing the bars.
     */
    private void updateTimers() {
        this.updateList(this.movingPlats);
        this.updatePlatforms();
        if (this.tick++ > 10) {
            this.fadeReady = true;
            this.tick = 0;
        }
    }

    /**
     * Advances the world for the current state and mode. MODE_PAN_END runs updateTimers and then
     * falls through into the pan work of MODE_PAN. During the opening script every actor moves,
     * while other scripts move only the player.
     */
    private void update() {
        try {
            switch (this.state) {
                case 0: {
                    this.updateSplashTimer();
                    break;
                }
                case 18: {
                    this.updateTransition();
                    break;
                }
                case 3: {
                    this.updateSway();
                    break;
                }
                case 10: {
                    this.updateCredits();
                    break;
                }
                case 15: {
                    this.updateLoadingEnd();
                    break;
                }
                case 9: {
                    switch (this.mode) {
                        case 1: {
                            this.updateEnding();
                            break;
                        }
                        case 0: 
                        case 3: {
                            this.updateWorld();
                            break;
                        }
                        case 9: {
                            this.updateTimers();
                        }
                        case 8: {
                            this.updateList(this.banners);
                            this.updateDemo();
                            break;
                        }
                        case 4: {
                            if (this.player.scriptGroup == GameLoader.openingScripts[this.stage]) {
                                this.updateList(this.actors);
                            } else {
                                this.player.update();
                            }
                            this.countLeftEnemies();
                            this.updateCamera();
                            this.updateList(this.banners);
                            this.updateList(this.enemies);
                            this.updatePlatforms();
                            break;
                        }
                        case 12: {
                            this.player.update();
                            this.updateList(this.banners);
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            System.out.println("update error = " + e + "state " + this.state);
        }
    }

    /**
     * On tick 0 the ten row offsets and the two swaying rows are picked again. tick then rises by
     * 4 each frame until 588 (147 frames) and drops back to 0, so a new pattern is picked every
     * cycle.
     */
    private void updateSway() {
        if (this.tick == 0) {
            for (int n = 0; n < 10; ++n) {
                this.slotOffsets[n] = (byte)(-GameLoader.nextRandomRange(10, 40));
            }
            this.thinSlotA = (byte)GameLoader.nextRandomRange(1, 3);
            this.thinSlotB = (byte)GameLoader.nextRandomRange(6, 9);
            this.animStep = 0;
            this.swayY = 0;
            this.swayX = 0;
        }
        if (this.tick >= 588) {
            this.tick = 0;
        } else {
            this.swayX -= 2;
            this.swayY -= 3;
            this.tick += 4;
            this.animStep += 6;
        }
    }

    void drawConfirmButton(Graphics g) {
        g.setColor(16777215);
        g.drawString("\u786e\u5b9a", 20, 120, 20);
    }

    void drawBackButton(Graphics g) {
        g.setColor(16777215);
        g.drawString("\u8fd4\u56de", 93, 137, 20);
    }

    /**
     * Grows animStep to 8, which drawTransitionGrid turns into 16 px squares covering the screen.
     * It then switches state. A notice entered with a save loads the data, rebuilds the player and
     * goes to loading instead.
     */
    private void updateTransition() {
        if (this.animStep < 8) {
            ++this.animStep;
        } else {
            try {
                if (this.nextState == STATE_NOTICE) {
                    if (this.hasSave) {
                        this.loadAllData();
                        this.createPlayer();
                        if (this.stage != 5 && this.stage != 9 && this.stage == 13) {
                        }
                        this.playerIndex = (byte)0;
                        this.enterState((byte)0, STATE_LOADING);
                    } else {
                        this.changeState(this.nextState, this.nextState);
                    }
                } else {
                    this.changeState(this.nextState, this.nextState);
                }
            }
            catch (Exception e) {
                System.out.println("updateEffect error =  " + e);
            }
        }
    }

    /**
     * Scrolls the credits up by listSpeed each frame, and once the text is above y -40 a new game
     * starts.
     */
    private void updateCredits() {
        if (this.listY < -40) {
            this.startNewGame();
        } else {
            this.listY -= this.listSpeed;
        }
    }

    /**
     * Starts at stage 0 with a fresh player and no save. pendingAction 0 keeps the request live
     * until updateLoadingEnd clears it.
     */
    void startNewGame() {
        this.stage = (byte)0;
        this.pendingAction = (byte)0;
        this.hasSave = false;
        this.resetGame();
        this.playerIndex = (byte)0;
        this.releaseImages();
        this.enterState((byte)0, STATE_LOADING);
    }

    private void updateEnding() {
        if (this.listY < 50) {
            this.returnToMenu();
        } else {
            this.listY -= this.listSpeed;
        }
    }

    /**
     * drawLoading sets loadDone to 10 when the bar is full. The state becomes STATE_PLAY before
     * enterStage runs, and loader action 0 is what builds the stage.
     */
    private void updateLoadingEnd() {
        if (this.loadDone == 10) {
            GameScreen.fastText = false;
            this.changeState(STATE_PLAY, STATE_PLAY);
            switch (this.nextState) {
                case 0: {
                    this.enterStage(this.stage);
                    this.setState(MODE_PLAY);
                    this.pendingAction = (byte)-1;
                }
            }
            this.loadDone = 0;
        }
    }

    /**
     * Converts the event code to a sceneBytes row. Code 101 does nothing, and code 100 (row 99)
     * starts the free pan. Any other code pans only if its row's first byte repeats the code.
     */
    private void startDemo(int code) {
        this.demoIndex = (byte)(code - 1);
        if (this.demoIndex == 100) {
            return;
        }
        if (this.demoIndex == 99) {
            this.setState(MODE_PAN);
        } else if (GameLoader.sceneBytes[this.demoIndex][0] == code) {
            this.setState(MODE_PAN);
        }
    }

    /**
     * True when any edge of the view lies outside the map, which ends a free pan.
     */
    private boolean isOutOfBounds() {
        if (this.camX >= 0 && this.camY >= 0 && this.camX + 128 <= this.mapCols * 16 && this.camY + 160 <= this.mapRows * 16) {
            return false;
        }
        return true;
    }

    /**
     * Free pan: after 21 waiting frames the camera moves 6 px per frame along angleTable entries
     * ten apart, scaled by 6 >> 6. It stops when the trailing half of the view meets targetRect or
     * the view leaves the map. Scripted pan: for the row {code, 2, 0, 5, 20} the camera moves 2 px
     * right on frames 5 to 20 (16 moves) and switches to PAN_END at frame 20.
     */
    private void updateDemo() {
        try {
            this.updateAll();
            if (this.demoIndex == 99) {
                if (this.mode == MODE_PAN && this.animStep++ > 20) {
                    int angleIndex = GameLoader.directionIndex(this.targetX - this.player.x, this.targetY - this.player.y);
                    int speed = 6;
                    int dx = speed * GameLoader.angleTable[angleIndex] >> 6;
                    int dy = speed * GameLoader.angleTable[(angleIndex + 10) % 40] >> 6;
                    this.camX += dx;
                    this.camY += dy;
                    if (Sprite.overlaps(this.getMoveRect(dx, dy), this.targetRect) || this.isOutOfBounds()) {
                        this.setState(MODE_PAN_END);
                    }
                }
            } else if (this.mode == MODE_PAN) {
                int dx = GameLoader.sceneBytes[this.demoIndex][1];
                int dy = GameLoader.sceneBytes[this.demoIndex][2];
                int p4 = GameLoader.sceneBytes[this.demoIndex][4];
                ++this.animStep;
                if (this.animStep >= GameLoader.sceneBytes[this.demoIndex][3] && this.animStep <= p4) {
                    this.camX += dx;
                    this.camY += dy;
                }
                if (this.animStep >= p4) {
                    this.setState(MODE_PAN_END);
                }
            }
        }
        catch (Exception e) {
            System.out.println("update demo error =  " + e);
        }
    }

    /**
     * tick is tested before it is raised, so the menu fade starts on the 52nd frame. drawSplash
     * switches image after tick 25.
     */
    private void updateSplashTimer() {
        if (this.tick++ > 50) {
            this.pendingAction = (byte)0;
            this.playerIndex = (byte)0;
            this.changeState(STATE_FADE, STATE_MENU);
        }
    }

    /**
     * Update order: banners, then activation and wave logic, then projectiles, enemies,
     * checkpoints in view, the player, other actors, followers and bosses, then platforms, devices
     * and path sprites. The camera comes last so it follows positions from this frame. _debug
     * records the section reached for the error message.
     */
    private void updateWorld() {
        int _debug = 0;
        try {
            int n;
            if (this.banners != null) {
                for (n = 0; n < this.banners.length; ++n) {
                    if (this.banners[n] == null || !this.banners[n].alive) continue;
                    this.banners[n].update();
                }
            }
            _debug = 1;
            this.updateAll();
            _debug = 2;
            if (this.walkers != null) {
                for (n = 0; n < this.walkers.length; ++n) {
                    if (this.walkers[n] == null || !this.walkers[n].alive) continue;
                    this.walkers[n].update();
                }
            }
            _debug = 3;
            if (this.bossShots != null) {
                for (n = 0; n < this.bossShots.length; ++n) {
                    if (this.bossShots[n] == null || !this.bossShots[n].alive) continue;
                    this.bossShots[n].update();
                }
            }
            _debug = 4;
            if (this.enemies != null) {
                for (n = 0; n < this.enemies.length; ++n) {
                    if (this.enemies[n] == null || !this.enemies[n].alive) continue;
                    this.enemies[n].update();
                }
            }
            _debug = 5;
            if (this.checkpoints != null) {
                for (n = 0; n < this.checkpoints.length; ++n) {
                    if (this.checkpoints[n] == null || !this.checkpoints[n].alive || !GameScreen.rectsOverlap(this.checkpoints[n].getBox(), this.viewRect())) continue;
                    this.checkpoints[n].update();
                }
            }
            _debug = 6;
            this.player.update();
            _debug = 12;
            for (n = 1; n < this.actors.length; ++n) {
                if (this.actors[n] == null || !this.actors[n].alive) continue;
                this.actors[n].update();
            }
            _debug = 7;
            if (this.followers != null) {
                for (n = 0; n < this.followers.length; ++n) {
                    if (this.followers[n] == null || !this.followers[n].alive) continue;
                    this.followers[n].update();
                }
            }
            _debug = 9;
            if (this.bosses != null) {
                for (n = 0; n < this.bosses.length; ++n) {
                    if (this.bosses[n] == null || !this.bosses[n].alive) continue;
                    this.bosses[n].update();
                }
            }
            _debug = 8;
            this.updatePlatforms();
            if (this.switches != null) {
                for (n = 0; n < this.switches.length; ++n) {
                    if (this.switches[n] == null || !this.switches[n].alive || !GameScreen.rectsOverlap(this.switches[n].getBox(), this.viewRect())) continue;
                    this.switches[n].update();
                }
            }
            _debug = 9;
            if (this.doors != null) {
                for (n = 0; n < this.doors.length; ++n) {
                    if (this.doors[n] == null || !this.doors[n].alive || !GameScreen.rectsOverlap(this.doors[n].getBox(), this.viewRect())) continue;
                    this.doors[n].update();
                }
            }
            _debug = 10;
            if (this.pickups != null) {
                for (n = 0; n < this.pickups.length; ++n) {
                    if (this.pickups[n] == null || !this.pickups[n].alive) continue;
                    this.pickups[n].update();
                }
            }
            if (this.movingPlats != null) {
                for (n = 0; n < this.movingPlats.length; ++n) {
                    if (this.movingPlats[n] == null || !this.movingPlats[n].alive) continue;
                    this.movingPlats[n].update();
                }
            }
            _debug = 11;
            this.updateCamera();
            this.checkPendingAction();
        }
        catch (Exception e) {
            System.out.println("updaste = " + e + "debug = " + _debug);
        }
    }

    /**
     * A live pendingAction sends the game to loading. startNewGame sets it and updateLoadingEnd
     * clears it.
     */
    private void checkPendingAction() {
        if (this.pendingAction != -1) {
            this.enterState((byte)0, STATE_LOADING);
        }
    }

    private void updateList(Sprite[] arr) {
        if (arr != null) {
            for (int n = 0; n < arr.length; ++n) {
                if (arr[n] == null || !arr[n].alive) continue;
                arr[n].update();
            }
        }
    }

    /**
     * Unlike updateList, this updates dead entries too, which is how gates keep running while not
     * alive.
     */
    private void updateAllSprites(Sprite[] arr) {
        if (arr != null) {
            for (int n = 0; n < arr.length; ++n) {
                if (arr[n] == null) continue;
                arr[n].update();
            }
        }
    }

    private void updatePlatforms() {
        if (this.exitPads != null) {
            for (int n = 0; n < this.exitPads.length; ++n) {
                if (this.exitPads[n] == null || !this.exitPads[n].alive || !GameScreen.rectsOverlap(this.exitPads[n].getBox(), this.viewRect())) continue;
                this.exitPads[n].update();
            }
        }
        this.updateAllSprites(this.gates);
        this.updateList(this.traps);
    }

    /**
     * Sets camOffset to 128 minus itself, so 80 becomes 48. updateCamera then adds 8 a frame and
     * brings it back to 80 in four frames.
     */
    void toggleShake() {
        this.camOffset = (short)(128 - this.camOffset);
    }

    /**
     * If focus.flags is 1, camX = focus.x + camOffset - 128, so focus.x 300 gives 252 and the
     * focus sits 48 px from the left edge. Otherwise camX = focus.x - camOffset. While sliding,
     * lockOffset moves 4 px a frame from camLockX toward that target and sliding ends once it gets
     * there. Boss bounds apply next (at least camMinX + 16), then map edges, and camY keeps the
     * focus 120 px down the screen.
     */
    private void updateCamera() {
        if (GameScreen.camFrozen) {
            return;
        }
        this.camOffset += 8;
        if (this.camOffset >= 80) {
            this.camOffset = 80;
        }
        if (!this.camSliding) {
            this.camX = this.focus.flags == 1 ? this.focus.x + this.camOffset - 128 : this.focus.x - this.camOffset;
        } else {
            int n = this.focus.flags == 1 ? this.focus.x + this.camOffset - 128 - this.camLockX : this.focus.x - this.camOffset - this.camLockX;
            if (n > 0) {
                if (this.lockOffset < n) {
                    this.lockOffset += 4;
                } else {
                    this.camSliding = false;
                    this.lockOffset = n;
                }
            } else if (this.lockOffset > n) {
                this.lockOffset -= 4;
            } else {
                this.camSliding = false;
                this.lockOffset = n;
            }
            this.camX = this.camLockX + this.lockOffset;
        }
        if (GameScreen.camMinX != -1 || GameScreen.camMaxX != -1) {
            if (this.camX < GameScreen.camMinX + 16) {
                this.camLockX = this.camX = GameScreen.camMinX + 16;
            } else {
                this.camLockX = this.camX;
            }
            if (this.camX + 128 >= GameScreen.camMaxX) {
                this.camLockX = this.camX = GameScreen.camMaxX - 128;
            } else {
                this.camLockX = this.camX;
            }
        }
        if (this.camX < 0) {
            this.camX = 0;
        }
        if (this.camX + 128 > this.mapCols * 16) {
            this.camX = this.mapCols * 16 - 128;
        }
        this.camY = this.focus.y - 120;
        if (this.camY < 0) {
            this.camY = 0;
        }
        if (this.camY + 160 > this.mapRows * 16) {
            this.camY = this.mapRows * 16 - 160;
        }
        this.applyMovement();
    }

    /**
     * Each layer's scroll is camX shifted right by its bgShift, so camX 320 with shift 3 gives 40.
     * In the other scroll mode each layer moves by its shift every frame.
     */
    private void updateMapOffsets() {
        if (bgImages != null) {
            for (int n = 0; n < bgImages.length; ++n) {
                if (this.scrollMode != 0) {
                    short[] arr = this.bgScroll;
                    arr[n] = (short)(arr[n] + this.bgShift[n]);
                } else {
                    this.bgScroll[n] = (short)(this.camX >> this.bgShift[n]);
                }
            }
        }
    }

    /**
     * countX and countY are the last table indices to apply. applyMovement counts them down to 0,
     * so countX 2 gives three steps.
     */
    void setMoveTarget(int idx, int rowY, int countX, int countY) {
        this.scrollRowX = (byte)idx;
        this.scrollRowY = (byte)rowY;
        this.scrollIndexX = (short)countX;
        this.scrollIndexY = (short)countY;
    }

    /**
     * Each frame subtracts the current table entry from both the camera and the player's
     * tileX/tileY and then steps the index down, so the view and the player's tile position move
     * together.
     */
    private void applyMovement() {
        if (this.scrollIndexY >= 0) {
            this.camY -= GameLoader.pairOffsets[this.scrollRowY][this.scrollIndexY];
            this.player.tileY -= GameLoader.pairOffsets[this.scrollRowY][this.scrollIndexY];
            --this.scrollIndexY;
        }
        if (this.scrollIndexX >= 0) {
            this.camX -= GameLoader.offsetTable[this.scrollRowX][this.scrollIndexX];
            this.player.tileX -= GameLoader.offsetTable[this.scrollRowX][this.scrollIndexX];
            --this.scrollIndexX;
        }
    }

    /**
     * Stages 0 and 8 focus on the last live enemy whose stage is 8 or 9. The stages listed next
     * focus on the last visible tier 3 boss. If nothing matches, the focus stays on the player set
     * by initPlayer. camY puts the focus 80 px down the screen, and prevCamX/prevCamY are synced
     * so the first drawScroll sees no movement.
     */
    private void resetCameraForState(int stage) {
        switch (stage) {
            case 0: 
            case 8: {
                for (int n = 0; n < this.enemies.length; ++n) {
                    if (this.enemies[n] == null || !this.enemies[n].alive || this.enemies[n].stage != 8 && this.enemies[n].stage != 9) continue;
                    this.focus = this.enemies[n];
                }
                break;
            }
            case 3: 
            case 4: 
            case 7: 
            case 10: 
            case 11: 
            case 13: {
                for (int n = 0; n < this.actors.length; ++n) {
                    if (!(this.actors[n] instanceof Boss) || ((Boss)this.actors[n]).tier != 3 || !this.actors[n].visible2) continue;
                    this.focus = this.actors[n];
                }
                break;
            }
            default: {
                this.focus = this.player;
            }
        }
        this.camOffset = (short)80;
        if (this.focus.flags == 1) {
            this.camX = this.focus.x + this.camOffset - 128;
        } else {
            this.camX = this.focus.x - this.camOffset;
        }
        if (this.camX < 0) {
            this.camX = 0;
        }
        if (this.camX + 128 > this.mapCols * 16) {
            this.camX = this.mapCols * 16 - 128;
        }
        this.camY = this.focus.y - 80;
        if (this.camY < 0) {
            this.camY = 0;
        }
        if (this.camY > this.mapRows * 16 - 160) {
            this.camY = this.mapRows * 16 - 160;
        }
        this.prevCamX = this.camX;
        this.prevCamY = this.camY;
    }

    /**
     * Activates sprites entering view, then updates wave and enemy counts, then starts queued
     * events, in that order.
     */
    private void updateAll() {
        this.updateSprites();
        this.updateEnemyCount();
        this.processPending();
    }

    /**
     * Also sets demoIndex, but startDemo overwrites it with the code minus one.
     */
    void setPendingEvent(int type, int x, int y) {
        this.pendingType = this.demoIndex = (byte)type;
        this.pendingArg1 = (byte)x;
        this.pendingArg2 = (byte)y;
    }

    private void processPending() {
        // A queued event waits until the player's recoverTimer is 0, and then starts its camera pan
        // and its trigger together.
        if (this.pendingType != -1 && this.player.recoverTimer == 0) {
            this.startDemo(this.pendingType);
            this.activateTrigger(this.pendingArg1, this.pendingArg2);
            this.pendingType = -1;
        }
        if (this.pendingCommand != -1) {
            this.setState(MODE_DIALOG);
            this.pendingCommand = -1;
        }
    }

    /**
     * If a wave is due, each row of the kind's group starts one boss slot. Visible slots are then
     * counted for judgeGeneEnemy. remainingEnemies is recounted only on the stages listed, as
     * unused spawn rules for the stage plus visible slots. While judgeCount is non-zero every slot
     * counts, so eight slots add 8.
     */
    private void updateEnemyCount() {
        if (GameLoader.bossWaves != null) {
            if (this.spawnBosses) {
                // Each row of bossWaves[bossKind] initialises the boss slot of the same index.
                // The row count must not exceed bosses.length, which is bossSlots (8). killCount
                // records how many were spawned.
                short[][] arr = GameLoader.bossWaves[GameScreen.bossKind];
                for (int n = 0; n < arr.length; ++n) {
                    if (this.bosses[n] == null) continue;
                    this.bosses[n].enterScript(arr, n);
                    ++this.killCount;
                }
                this.spawnBosses = false;
            }
        } else {
            this.bosses = null;
        }
        this.activeBosses = 0;
        if (this.bosses != null) {
            for (int n = 0; n < this.bosses.length; ++n) {
                if (this.bosses[n] == null || !this.bosses[n].visible2) continue;
                ++this.activeBosses;
            }
        }
        this.judgeGeneEnemy();
        switch (this.stage) {
            case 0: 
            case 4: 
            case 5: 
            case 6: 
            case 9: {
                this.remainingEnemies = 0;
                for (int n = 0; n < GameLoader.spawnRules.length; ++n) {
                    if (GameLoader.spawnRules[n][0] != this.stage || GameLoader.spawnUsed[n] != -1) continue;
                    ++this.remainingEnemies;
                }
                if (this.bosses == null) break;
                for (int n = 0; n < this.bosses.length; ++n) {
                    if (this.bosses[n] != null && this.bosses[n].visible2 || this.judgeCount != 0) {
                        ++this.remainingEnemies;
                    }
                }
                break;
            }
            case 8: {
                this.remainingEnemies = 0;
                for (int n = 0; n < GameLoader.spawnRules.length; ++n) {
                    if (GameLoader.spawnRules[n][0] != this.stage || GameLoader.spawnUsed[n] != -1) continue;
                    ++this.remainingEnemies;
                }
                // Stage 8 reads every slot without a null check, so bosses must be fully built on
                // that stage.
                for (int n = 0; n < this.bosses.length; ++n) {
                    if (!this.bosses[n].visible2 && this.judgeCount == 0) continue;
                    ++this.remainingEnemies;
                }
                break;
            }
            case 10: 
            case 13: 
            case 14: {
                this.remainingEnemies = 0;
                for (int n = 1; n < this.actors.length; ++n) {
                    if (!this.actors[n].visible2) continue;
                    ++this.remainingEnemies;
                }
                for (int n = 0; n < GameLoader.spawnRules.length; ++n) {
                    if (GameLoader.spawnRules[n][0] != this.stage || GameLoader.spawnUsed[n] != -1) continue;
                    ++this.remainingEnemies;
                }
                if (this.bosses == null) break;
                for (int n = 0; n < this.bosses.length; ++n) {
                    if (this.bosses[n] != null && this.bosses[n].visible2 || this.judgeCount != 0) {
                        ++this.remainingEnemies;
                    }
                }
                break;
            }
            case 11: {
                this.remainingEnemies = 0;
                if (this.enemies == null) break;
                for (int n = 0; n < this.enemies.length; ++n) {
                    if (!this.enemies[n].alive) continue;
                    ++this.remainingEnemies;
                }
            }
        }
        this.countLeftEnemies();
    }

    /**
     * Stage 1 counts its live enemies here. update also calls this directly during dialog.
     */
    private void countLeftEnemies() {
        if (this.stage == 1) {
            this.remainingEnemies = 0;
            for (int n = 0; n < this.enemies.length; ++n) {
                if (!this.enemies[n].alive) continue;
                ++this.remainingEnemies;
            }
        }
    }

    /**
     * Runs once all spawned bosses have gone. If spawnRules[slot][7] is 3, the first two clears
     * respawn the wave and the third ends the series. A series also ends early once bossShift
     * reaches its limit. Ending marks the slot done (2), removes the camera bounds, slides the
     * camera back and queues the row's follow-up event unless column 8 is -1.
     */
    private void judgeGeneEnemy() {
        try {
            if (this.killCount > 0) {
                if (this.activeBosses <= 0) {
                    ++this.judgeCount;
                    if (this.judgeCount < GameLoader.spawnRules[GameScreen.spawnSlot][7] && this.bossShift != SHIFT_LIMITS[GameScreen.bossKind]) {
                        this.spawnBosses = true;
                        this.killCount = 0;
                    } else {
                        this.judgeCount = 0;
                        this.killCount = 0;
                        GameLoader.spawnUsed[GameScreen.spawnSlot] = 2;
                        GameScreen.camMaxX = -1;
                        GameScreen.camMinX = -1;
                        this.camSliding = true;
                        this.lockOffset = 0;
                        if (GameLoader.spawnRules[GameScreen.spawnSlot][8] != -1) {
                            this.setPendingEvent(GameLoader.spawnRules[GameScreen.spawnSlot][8], GameLoader.spawnRules[GameScreen.spawnSlot][9], GameLoader.spawnRules[GameScreen.spawnSlot][10]);
                        }
                    }
                }
            } else {
                this.killCount = 0;
            }
        }
        catch (Exception e) {
            System.out.println("judgeGeneEnemy  errro =  " + e);
        }
    }

    /**
     * Sprites become alive as they enter the view. Dead type-2 platforms of variant 3 are replaced
     * by fresh ones, and dead kind-11 movingPlats are rebuilt once their phaseTimer passes 35.
     */
    private void updateSprites() {
        int k;
        if (this.exitPads != null) {
            for (k = 0; k < this.exitPads.length; ++k) {
                if (this.exitPads[k].alive || !GameScreen.rectsOverlap(this.exitPads[k].getBox(), this.viewRect())) continue;
                this.exitPads[k].alive = true;
            }
        }
        if (this.traps != null) {
            for (k = 0; k < this.traps.length; ++k) {
                if (this.traps[k].alive || !GameScreen.rectsOverlap(this.traps[k].getBox(), this.viewRect())) continue;
                this.traps[k].alive = true;
            }
        }
        // A dead variant 3 trap is replaced by a new Platform, which stays inactive until the next
        // frame's view check wakes it.
        if (this.traps != null) {
            for (k = 0; k < this.traps.length; ++k) {
                if (this.traps[k].alive || this.traps[k].variant != 3) continue;
                this.traps[k] = new Platform(k, Platform.MODE_SWING);
            }
        }
        if (this.movingPlats != null) {
            for (k = 0; k < this.movingPlats.length; ++k) {
                if (this.movingPlats[k].alive || !GameScreen.rectsOverlap(this.movingPlats[k].getBox(), this.viewRect())) continue;
                this.movingPlats[k].alive = true;
            }
        }
        if (this.movingPlats != null) {
            for (k = 0; k < this.movingPlats.length; ++k) {
                // phaseTimer advances only while the sprite is dead, so the rebuild comes about 36
                // frames after it dies.
                if (this.movingPlats[k].alive || this.movingPlats[k].kind != 11 || this.movingPlats[k].phaseTimer++ < 35) continue;
                this.movingPlats[k] = new PathSprite(k, 0);
            }
        }
        if (this.checkpoints != null) {
            for (k = 0; k < this.checkpoints.length; ++k) {
                if (this.checkpoints[k].alive || !GameScreen.rectsOverlap(this.checkpoints[k].getBox(), this.viewRect())) continue;
                this.checkpoints[k].alive = true;
            }
        }
    }

    /**
     * Sets the font every frame and draws the screen for the current state. The debug overlay
     * lists phaseDurations in two columns, the first nine on the left.
     */
    public void paint(Graphics g) {
        try {
            g.setFont(font);
            switch (this.state) {
                case 16: {
                    this.drawPauseScreen(g);
                    break;
                }
                case 18: {
                    this.drawTransitionGrid(g);
                    break;
                }
                case 0: {
                    this.drawSplash(g);
                    break;
                }
                case 3: {
                    this.drawMenu(g);
                    break;
                }
                case 10: {
                    this.drawCredits(g);
                    break;
                }
                case 4: {
                    this.drawNotice(g);
                    break;
                }
                case 6: {
                    this.drawHelpPage(g, GameLoader.descStrings);
                    break;
                }
                case 7: {
                    this.drawInfoPage(g, GameLoader.menuStrings);
                    break;
                }
                case 15: {
                    this.drawLoading(g);
                    break;
                }
                case 9: {
                    switch (this.mode) {
                        case 0: 
                        case 3: 
                        case 4: 
                        case 5: 
                        case 8: 
                        case 9: {
                            this.drawWorld(g);
                            break;
                        }
                        case 13: {
                            this.drawSkillMenu(g);
                            break;
                        }
                        case 12: {
                            this.drawWorld(g);
                            this.drawTaskDone(g);
                            break;
                        }
                        case 2: {
                            this.drawTaskFailed(g);
                            break;
                        }
                        case 1: {
                            this.drawEnding(g);
                            break;
                        }
                        case 7: {
                            this.drawSubMenu(g);
                        }
                    }
                }
            }
            if (this.debugMode) {
                g.setClip(0, 0, 128, 160);
                g.setColor(16711680);
                for (int n = 0; n < PlayerCharacter.phaseDurations.length; ++n) {
                    if (n >= 9) {
                        g.drawString(n + "," + PlayerCharacter.phaseDurations[n], 70, 2 + (n - 9) * 20, 20);
                        continue;
                    }
                    g.drawString(n + "," + PlayerCharacter.phaseDurations[n], 2, 2 + n * 20, 20);
                }
                g.setColor(16711680);
                g.drawString("check1 " + PlayerCharacter.lastUpdateDuration, 110, 80, 20);
                g.drawString("out2 " + PlayerCharacter.lastMoveDuration, 110, 100, 20);
            }
        }
        catch (Exception e) {
            System.out.println("paint error " + e + " state = " + this.state);
        }
    }

    /**
     * Draws 9 × 11 squares centred every 16 px. At animStep 8 each one is 16 px wide and together
     * they cover the 128 × 160 view. It uses whatever colour was last set.
     */
    private void drawTransitionGrid(Graphics g) {
        for (int row = 0; row <= 8; ++row) {
            for (int col = 0; col <= 10; ++col) {
                g.fillRect(8 + row * 16 - this.animStep, 8 + col * 16 - this.animStep, 2 * this.animStep, 2 * this.animStep);
            }
        }
    }

    private void drawNotice(Graphics g) {
        this.drawFrame(g);
        g.setColor(8026746);
        g.drawString(GameLoader.itemStrings[30], this.getWidth() / 2, this.getHeight() / 2, 17);
        this.drawBackButton(g);
    }

    private static int getStringWidth(String s) {
        return font.stringWidth(s);
    }

    /**
     * Resets the page indices and puts menuOrder back to its starting order, which places
     * menuItems[0] in the centre position 2.
     */
    private void resetCounters() {
        this.subIndex = this.savedSub = 0;
        this.menuIndex = 0;
        for (int n = 0; n < this.menuOrder.length; ++n) {
            this.menuOrder[0] = (byte)3;
            this.menuOrder[1] = (byte)4;
            this.menuOrder[2] = (byte)0;
            this.menuOrder[3] = (byte)1;
            this.menuOrder[4] = (byte)2;
        }
    }

    /**
     * The carousel slide runs here in paint. menuOffset moves 13 px a frame, and after 12 visible
     * frames it has moved 156 px, one item width. The 13th frame rotates menuOrder, takes subIndex
     * from the new centre and puts menuOffset back to -312. For example, a left slide turns
     * {3,4,0,1,2} into {4,0,1,2,3}, giving subIndex 1.
     */
    private void drawMenu(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.drawImage(this.menuImages[0], 0, 0, 20);
        if (this.animTimer > 0) {
            if (this.slideLeft) {
                this.menuOffset = (short)(this.menuOffset - 13);
            } else {
                this.menuOffset = (short)(this.menuOffset + 13);
            }
            if (this.animTimer++ > 12) {
                this.animTimer = 0;
                this.menuOffset = -312;
                if (this.slideLeft) {
                    byte tmp = this.menuOrder[0];
                    for (int n = 0; n < this.menuOrder.length - 1; ++n) {
                        this.menuOrder[n] = this.menuOrder[n + 1];
                    }
                    this.subIndex = this.menuOrder[2];
                    this.menuOrder[4] = tmp;
                } else {
                    byte tmp = this.menuOrder[4];
                    for (int n = this.menuOrder.length - 1; n >= 1; --n) {
                        this.menuOrder[n] = this.menuOrder[n - 1];
                    }
                    this.subIndex = this.menuOrder[2];
                    this.menuOrder[0] = tmp;
                }
            }
        }
        // Ten background rows at y = 10 + 30n. The two rows chosen in updateSway move with swayY
        // and animStep, and the rest move with swayX and tick.
        for (int n = 0; n < 10; ++n) {
            int y = 10 + 30 * n;
            if (n == this.thinSlotA || n == this.thinSlotB) {
                GameLoader.drawFrame(g, 4, 0, 11, 18, y + this.swayY, this.slotOffsets[n] * 5 + this.animStep + 40, 0, this.menuImages[1]);
                GameLoader.drawFrame(g, 4, 0, 11, 18, y - this.swayY, this.slotOffsets[n] * 5 + this.animStep + 40, 0, this.menuImages[1]);
                GameLoader.drawFrame(g, 0, 0, 4, 25, y + this.swayY, this.slotOffsets[n] * 10 + this.animStep + 40, 0, this.menuImages[1]);
                GameLoader.drawFrame(g, 0, 0, 4, 25, y - this.swayY, this.slotOffsets[n] * 10 + this.animStep + 40, 0, this.menuImages[1]);
                GameLoader.drawFrame(g, 15, 0, 11, 21, y - this.swayY, this.slotOffsets[n] * 15 + this.animStep + 40, 0, this.menuImages[1]);
                GameLoader.drawFrame(g, 15, 0, 11, 21, y + this.swayY, this.slotOffsets[n] * 15 + this.animStep + 40, 0, this.menuImages[1]);
                continue;
            }
            GameLoader.drawFrame(g, 4, 0, 11, 18, y + this.swayX, this.slotOffsets[n] * 5 + this.tick + 40, 0, this.menuImages[1]);
            GameLoader.drawFrame(g, 0, 0, 4, 25, y + this.swayX, this.slotOffsets[n] * 10 + this.tick + 40, 0, this.menuImages[1]);
            GameLoader.drawFrame(g, 0, 0, 4, 25, y - this.swayX, this.slotOffsets[n] * 15 + this.tick + 40, 0, this.menuImages[1]);
            GameLoader.drawFrame(g, 15, 0, 11, 21, y - this.swayX, this.slotOffsets[n] * 15 + this.tick + 40, 0, this.menuImages[1]);
        }
        g.setClip(0, 0, 128, 160);
        g.drawImage(this.menuImages[2], 0, 115, 20);
        GameLoader.drawFrame(g, 0, 0, 128, 45, 0, 0, 2, this.menuImages[2]);
        g.setClip(0, 0, 128, 160);
        g.drawImage(this.menuImages[3], 20, 0, 20);
        g.setClip(1, 120, 128, 50);
        g.setColor(16769963);
        for (int n = 0; n < this.menuOrder.length; ++n) {
            g.drawString(this.menuItems[this.menuOrder[n]], 67 + n * 156 + this.menuOffset, 125, 17);
        }
        if (this.menuOffset == -312) {
            // arrow offset uses the counter value from before the step
            int b;
            if (this.waitTimer <= 2) {
                b = this.waitTimer++;
            } else {
                b = 0;
                this.waitTimer = 0;
            }
            GameScreen.drawTriangle(g, 30 - b, 133, 2, 16777215, 5);
            GameScreen.drawTriangle(g, 105 + b, 133, 3, 16777215, 5);
        }
    }

    /**
     * Each credit line is drawn in black 1 px down and right and then in white, which gives it a
     * shadow. tick walks BLINK_PATTERN to blink the prompt.
     */
    private void drawCredits(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setClip(0, 0, 128, 140);
        for (int n = 0; n < GameLoader.nameStrings.length; ++n) {
            g.setColor(0);
            g.drawString(GameLoader.nameStrings[n], 3, n * 23 + this.listY + 1, 20);
            g.setColor(16777215);
            g.drawString(GameLoader.nameStrings[n], 2, n * 23 + this.listY, 20);
        }
        g.setClip(0, 0, 128, 160);
        g.setColor(16777215);
        if (this.tick < BLINK_PATTERN.length - 1) {
            ++this.tick;
        } else {
            this.tick = 0;
        }
        if (BLINK_PATTERN[this.tick] == 1) {
            g.drawString(GameLoader.itemStrings[25], 128 - GameScreen.getStringWidth(GameLoader.itemStrings[25]) - 10, 143, 20);
        }
    }

    /**
     * Clears taskDone and counts frames in waitTimer. The blinking prompt appears after 20 frames,
     * while checkSkillTrigger already accepts keys from frame 5.
     */
    private void drawTaskDone(Graphics g) {
        g.setClip(0, 0, 128, 160);
        this.taskDone = false;
        g.setColor(255, 0, 0);
        g.drawString("\u4efb\u52a1\u5b8c\u6210", 38, 60, 20);
        ++this.waitTimer;
        if (this.waitTimer >= 20) {
            this.drawBlinkString(g, GameLoader.itemStrings[31], 13142040);
        }
    }

    /**
     * Steps animStep through BLINK_PATTERN and draws the string centred at y 143 only on the
     * frames where the pattern is 1.
     */
    private void drawBlinkString(Graphics g, String s, int color) {
        g.setClip(0, 0, 128, 160);
        if (this.animStep < BLINK_PATTERN.length - 1) {
            ++this.animStep;
        } else {
            this.animStep = 0;
        }
        if (BLINK_PATTERN[this.animStep] == 1) {
            g.setColor(color);
            g.drawString(s, this.getWidth() / 2, 143, 17);
        }
    }

    /**
     * Splits on '&' and keeps only the text before each '&'. "ab&cd&" gives {"ab", "cd"}, and
     * "ab&cd" gives {"ab"}, so every tip line must end with '&'. Returns null if an exception is
     * thrown.
     */
    private static String[] splitString(String source) {
        try {
            Vector vector = new Vector();
            int splitCount = 0;
            int start = 0;
            for (int n = 0; n < source.length(); ++n) {
                if (source.charAt(n) != '&') continue;
                vector.addElement(source.substring(start, n));
                start = n + 1;
                ++splitCount;
            }
            String[] result = new String[vector.size()];
            vector.copyInto(result);
            return result;
        } catch (Exception e) {
            System.out.println("retunStr error  = " + e);
            return null;
        }
    }

    private void drawEnding(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(16777215);
        g.setClip(0, 0, 128, 140);
        for (int n = 0; n < GameLoader.dialogStrings.length; ++n) {
            g.drawString(GameLoader.dialogStrings[n], 64, n * 20 + this.listY, 17);
        }
        g.setClip(0, 0, 128, 160);
        g.setColor(16777215);
        if (this.animStep < BLINK_PATTERN.length - 1) {
            ++this.animStep;
        } else {
            this.animStep = 0;
        }
        if (BLINK_PATTERN[this.animStep] == 1) {
            g.drawString(GameLoader.itemStrings[25], 128 - GameScreen.getStringWidth(GameLoader.itemStrings[25]) - 10, 137, 20);
        }
    }

    /**
     * Draws the world behind the failure text. waitTimer works as in drawTaskDone, and
     * handleFireKey reads it.
     */
    private void drawTaskFailed(Graphics g) {
        this.drawWorld(g);
        g.setClip(0, 0, 128, 160);
        this.taskDone = false;
        g.setColor(255, 0, 0);
        g.drawString("\u4efb\u52a1\u5931\u8d25", 38, 60, 20);
        ++this.waitTimer;
        if (this.waitTimer >= 20) {
            this.drawBlinkString(g, GameLoader.itemStrings[31], 13142040);
        }
    }

    private void drawPauseScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 128, 160);
        g.setColor(16777215);
        g.drawString(GameLoader.itemStrings[0], this.getWidth() / 2, this.getHeight() / 2, 17);
        g.drawString(GameLoader.itemStrings[1], 10, 140, 20);
        g.drawString(GameLoader.itemStrings[2], 128 - GameScreen.getStringWidth(GameLoader.itemStrings[2]) - 10, 140, 20);
    }

    /**
     * Draws back to front: map, devices, path sprites, traps, followers, gates, then enemies
     * (before exit pads on stage 2, after them elsewhere), bosses, actors, shots, walkers, HUD,
     * bars, banners and the text and fade overlays. The view rect is cached once at the start for
     * the tests below.
     */
    private void drawWorld(Graphics g) {
        int debug = 0;
        try {
            debug = 1;
            this.viewRect = this.viewRect();
            this.drawMapTilesAndSprites(g);
            int n = 0;
            if (this.doors != null) {
                for (n = 0; n < this.doors.length; ++n) {
                    if (!this.doors[n].alive || !GameScreen.rectsOverlap(this.doors[n].getBox(), this.viewRect)) continue;
                    this.doors[n].paint(g);
                }
            }
            debug = 2;
            if (this.pickups != null) {
                for (n = 0; n < this.pickups.length; ++n) {
                    if (!this.pickups[n].alive || !GameScreen.rectsOverlap(this.pickups[n].getBox(), this.viewRect)) continue;
                    this.pickups[n].paint(g);
                }
            }
            if (this.switches != null) {
                for (n = 0; n < this.switches.length; ++n) {
                    if (!this.switches[n].alive || !GameScreen.rectsOverlap(this.switches[n].getBox(), this.viewRect)) continue;
                    this.switches[n].paint(g);
                }
            }
            debug = 3;
            if (this.movingPlats != null) {
                for (n = 0; n < this.movingPlats.length; ++n) {
                    if (!this.movingPlats[n].alive || !GameScreen.rectsOverlap(this.movingPlats[n].getBox(), this.viewRect)) continue;
                    this.movingPlats[n].paint(g);
                }
            }
            debug = 4;
            this.drawPlatforms(g, this.traps);
            if (this.followers != null) {
                for (n = 0; n < this.followers.length; ++n) {
                    if (!this.followers[n].alive || !GameScreen.rectsOverlap(this.followers[n].getBox(), this.viewRect)) continue;
                    this.followers[n].paint(g);
                }
            }
            debug = 5;
            if (this.gates != null) {
                for (n = 0; n < this.gates.length; ++n) {
                    if (!this.gates[n].alive || !GameScreen.rectsOverlap(this.gates[n].getBox(), this.viewRect)) continue;
                    this.gates[n].paint(g);
                }
            }
            this.drawSpritesStage2(g, this.enemies);
            if (this.exitPads != null) {
                for (n = 0; n < this.exitPads.length; ++n) {
                    if (!this.exitPads[n].alive || !GameScreen.rectsOverlap(this.exitPads[n].getBox(), this.viewRect)) continue;
                    this.exitPads[n].paint(g);
                }
            }
            debug = 10;
            this.drawSpritesNotStage2(g, this.enemies);
            this.drawBosses(g);
            debug = 11;
            this.drawActors(g);
            debug = 15;
            this.drawSpritesInView(g, this.bossShots);
            debug = 16;
            if (this.walkers != null) {
                for (n = 0; n < this.walkers.length; ++n) {
                    if (!this.walkers[n].alive || !GameScreen.rectsOverlap(this.walkers[n].getBox(), this.viewRect)) continue;
                    this.walkers[n].paint(g);
                }
            }
            debug = 12;
            this.drawHud(g);
            this.drawFadeBars(g);
            if (this.banners != null) {
                for (n = 0; n < this.banners.length; ++n) {
                    if (!this.banners[n].alive || !GameScreen.rectsOverlap(this.banners[n].getBox(), this.viewRect)) continue;
                    this.banners[n].paint(g);
                }
            }
            debug = 6;
            this.drawDialogFade(g);
            this.drawIntro(g);
            this.drawFadeOverlay(g);
            this.drawPickupPrompt(g);
        }
        catch (Exception e) {
            System.out.println("drawGaming error" + e + "debug = " + debug);
        }
    }

    /**
     * Phase 1 grows the tip box one step a frame up to 9 through lockMin, or shrinks it while
     * spawnState is 2. The box x is 61 - 8n, so n 9 gives a 147 px box starting at -11. Text
     * appears only at full size. Tips in slot 0 time out, because animTimer rises once per line
     * drawn and the tip is marked -1 after 160. Phase 2 blinks the item icon at its map position.
     */
    private void drawPickupPrompt(Graphics g) {
        if (this.mode != MODE_PLAY) {
            return;
        }
        switch (PlayerCharacter.itemPhase) {
            case 1: {
                if (PlayerCharacter.lockMin == -1 || PlayerCharacter.tipStates[PlayerCharacter.itemSlot] != 1) break;
                g.setClip(0, 0, 128, 160);
                g.setFont(font);
                // box size uses the value from before the step
                int n = PlayerCharacter.spawnState == 2 ? (PlayerCharacter.lockMin > 0 ? PlayerCharacter.lockMin-- : -2) : (PlayerCharacter.lockMin < 9 ? PlayerCharacter.lockMin++ : 9);
                g.setColor(15700800);
                int y = 30;
                int height = 112;
                int width = 52;
                int border = 4;
                g.setColor(0);
                g.fillRect(width + 1 + (128 - height >> 1) - 8 * n, 104 - 3 * n + PlayerCharacter.knockbackTable[PlayerCharacter.itemIndex] - y, border - 1 + 16 * n, 5 + 6 * n);
                g.setColor(12306175);
                String[] arr = GameScreen.splitString(GameLoader.tipStrings[PlayerCharacter.itemKind]);
                int offset;
                switch (arr.length) {
                    case 1: {
                        offset = 15;
                        break;
                    }
                    case 2: {
                        offset = 4;
                        break;
                    }
                    default: {
                        offset = -2;
                    }
                }
                if (n < 9) break;
                for (int i = 0; i < arr.length; ++i) {
                    if (PlayerCharacter.itemSlot == 0) {
                        g.drawString(arr[i], this.getWidth() / 2, 85 + i * 19 + offset + PlayerCharacter.knockbackTable[PlayerCharacter.itemIndex] - y, 17);
                        if (this.animTimer++ <= 160) continue;
                        PlayerCharacter.tipStates[PlayerCharacter.itemSlot] = -1;
                        this.animTimer = 0;
                        continue;
                    }
                    g.drawString(arr[i], this.getWidth() / 2, 85 + i * 22 + offset + PlayerCharacter.knockbackTable[PlayerCharacter.itemIndex] - y, 17);
                }
                break;
            }
            case 2: {
                if (PlayerCharacter.spawnState != 1 || this.player.flags != 1 || PlayerCharacter.tipStates[PlayerCharacter.itemSlot] != 1) break;
                if (this.blinkTimer < BLINK_PATTERN.length - 1) {
                    ++this.blinkTimer;
                } else {
                    this.blinkTimer = 0;
                }
                GameLoader.drawTile(g, PlayerCharacter.itemDx - this.camX, PlayerCharacter.itemDy - this.camY, this.bossImages[PlayerCharacter.itemKind].getWidth() / 2, this.bossImages[PlayerCharacter.itemKind].getHeight(), BLINK_PATTERN[this.blinkTimer], this.bossImages[PlayerCharacter.itemKind]);
            }
        }
    }

    private void drawFadeOverlay(Graphics g) {
        if (this.mode != MODE_FAIL) {
            this.applyFade(g, this.pendingFlags[2], 25);
        }
    }

    /**
     * drawMenuBox draws the world first, so the sub menu appears over the frozen game.
     */
    private void drawSubMenu(Graphics g) {
        this.drawMenuBox(g);
        switch (this.subMode) {
            case 1: {
                this.drawStartMenu(g);
                break;
            }
            case 3: {
                this.drawHelpPage(g, GameLoader.descStrings);
                break;
            }
            case 5: {
                this.drawSkillMenu(g);
            }
        }
    }

    /**
     * p runs from 0 to 17 via tick, and the nine zeros in arr make the next-level segment blink.
     * Skill points come from stats[13], and the cursor image sits at y 19 + 20 * menuIndex.
     * Outside detail view the tip and the cost for the next level are shown. In detail view the
     * confirm and cancel labels swap colours by subIndex. Skill 0's bonus is shown as 100 / (20 -
     * bonus).
     */
    private void drawSkillMenu(Graphics g) {
        int _debug = 0;
        try {
            int[] arr = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1};
            int p;
            if (this.tick < arr.length) {
                p = this.tick++;
            } else {
                p = 0;
                this.tick = 0;
            }
            g.setClip(0, 0, 128, 160);
            _debug = 0;
            g.drawImage(this.skillImages[0], 64, 0, 17);
            _debug = 1;
            GameScreen.drawNumber(g, this.skillImages[6], 78, 8, 7, 8, PlayerCharacter.stats[13], 2);
            g.setClip(0, 0, 128, 160);
            _debug = 2;
            g.drawImage(this.skillImages[1], 64, this.skillImages[0].getHeight(), 17);
            g.setColor(15790252);
            _debug = 3;
            g.drawString(GameLoader.itemStrings[21], 44, 4, 17);
            _debug = 4;
            g.drawImage(this.skillImages[3], 64, 34 + this.menuIndex * 20 - 15, 17);
            int n = 0;
            while (n < 4) {
                _debug = 5;
                GameLoader.drawTile(g, 13, 37 + n * 20 - 15, 15, 15, n, this.skillImages[4]);
                ++n;
            }
            g.setClip(0, 0, 128, 160);
            if (!this.upgradeDetail) {
                if (arr[p] == 0) {
                    g.setColor(15790252);
                }
                g.setColor(16777215);
                _debug = 6;
                String[] arr2 = GameScreen.splitString(GameLoader.tipStrings[this.menuIndex + 35]);
                for (int n2 = 0; n2 < arr2.length; ++n2) {
                    g.drawString(arr2[n2], 50, 140 + 22 * n2 - 7, 17);
                }
                if (GameLoader.skillLevels[this.menuIndex] < 5) {
                    _debug = 7;
                    g.drawString("\u5347\u7ea7\u6240\u9700\u7ecf\u9a8c:", 5, 115, 20);
                    GameScreen.drawNumber(g, this.skillImages[6], 106, 120, 7, 8, GameLoader.upgradeCost[this.menuIndex][GameLoader.skillLevels[this.menuIndex]], 0);
                } else {
                    g.setClip(0, 0, 128, 160);
                    g.drawString("\u5347\u7ea7\u6240\u9700\u7ecf\u9a8c:", 20, 185, 20);
                    g.setColor(16298032);
                    g.drawString("----", 120, 185, 20);
                }
            } else {
                int[] arr3 = new int[]{15790252, 13158086, 0};
                g.setColor(arr3[2]);
                g.drawString(GameLoader.itemStrings[23], 14, 149, 20);
                g.setColor(arr3[this.subIndex % 2]);
                g.drawString(GameLoader.itemStrings[23], 13, 149, 20);
                g.setColor(arr3[2]);
                g.drawString(GameLoader.itemStrings[24], 69, 150, 20);
                g.setColor(arr3[(this.subIndex + 1) % 2]);
                g.drawString(GameLoader.itemStrings[24], 68, 149, 20);
            }
            // Once any skill has a level, every one of the five rows gets a bar whose width is
            // UPGRADE_TABLE[0] at that row's own level.
            for (int n3 = 0; n3 < GameLoader.skillLevels.length; ++n3) {
                if (GameLoader.skillLevels[n3] == 0) continue;
                for (int n4 = 0; n4 < 5; ++n4) {
                    GameLoader.drawFrame(g, 0, 0, UPGRADE_TABLE[0][GameLoader.skillLevels[n4]], 7, 36, 41 + n4 * 20 - 15, 0, this.skillImages[2]);
                }
            }
            _debug = 8;
            if (this.upgradeDetail) {
                for (int n5 = 0; n5 < GameLoader.skillLevels.length; ++n5) {
                    if (GameLoader.skillLevels[n5] >= 5) continue;
                    for (int n6 = 0; n6 < 5; ++n6) {
                        if (this.menuIndex != n6 || arr[p] != 0) continue;
                        _debug = 9;
                        GameLoader.drawFrame(g, UPGRADE_TABLE[0][GameLoader.skillLevels[this.menuIndex]] + 1, 0, UPGRADE_TABLE[1][GameLoader.skillLevels[this.menuIndex] + 1], 7, 98 + UPGRADE_TABLE[0][GameLoader.skillLevels[this.menuIndex]] + 1 - 62, 41 + n6 * 20 - 15, 0, this.skillImages[2]);
                    }
                }
                g.setColor(15790252);
                g.setClip(0, 0, 128, 160);
                if (this.menuIndex == 0) {
                    g.drawString(GameLoader.tipStrings[61 + this.menuIndex] + 100 / (20 - PlayerCharacter.skillBonus[this.menuIndex][GameLoader.skillLevels[this.menuIndex]]) + GameLoader.itemStrings[34] + GameLoader.itemStrings[33], this.getWidth() / 2, 175, 17);
                } else {
                    g.drawString(GameLoader.tipStrings[61 + this.menuIndex] + PlayerCharacter.skillBonus[this.menuIndex][GameLoader.skillLevels[this.menuIndex]], this.getWidth() / 2, 175, 17);
                }
            }
            // Loops the animated figure through animFrames[10][0]. Each frame entry is groups of
            // four shorts: the first two give the transform via getDirCode, the absolute value of
            // the second minus one selects a part of spriteParts[10], and the last two are offsets
            // from the anchor (74, 17).
            this.skillFrame = this.skillFrame < GameLoader.animFrames[10][0].length - 1 ? this.skillFrame + 1 : 0;
            byte b = GameLoader.animFrames[10][0][this.skillFrame];
            short[] arr4 = GameLoader.spriteFrames[10][b];
            for (int n7 = 0; n7 < arr4.length / 4; ++n7) {
                short[] arr5 = GameLoader.spriteParts[10][Math.abs(arr4[n7 * 4 + 1]) - 1];
                byte by = Sprite.getDirCode(arr4[n7 * 4], arr4[n7 * 4 + 1]);
                GameLoader.drawClipped(g, arr5, arr4[n7 * 4 + 2] + 128 - 54, arr4[n7 * 4 + 3] + 62 - 40 + 8 - 13, by, this.hudImages[5]);
            }
        }
        catch (Exception e) {
            System.out.println("drawGameRoleSkill error = " + e + "debug = " + _debug);
        }
    }

    /**
     * Upgrading takes two steps. The first confirm opens the detail view only if the level is
     * below 5 and stats[13] covers the cost. A second confirm with subIndex 0 pays the cost and
     * applies the bonus: skill 0 replaces stats[15] and the others add to their stat. Any other
     * choice closes the view. For example, buying at level 2 uses the level 2 cost and bonus and
     * leaves the level at 3.
     */
    private void handleUpgradeKey(int key) {
        switch (key) {
            case 4: 
            case 8: {
                if (!this.upgradeDetail) break;
                this.moveCursor(0, 1, key);
                break;
            }
            case 4096: 
            case 16: {
                if (this.upgradeDetail) {
                    if (this.subIndex == 0) {
                        if (GameLoader.skillLevels[this.menuIndex] != 5) {
                            // Cost and bonus are read at the current level before skillLevels is
                            // incremented, so both belong to the level being bought.
                            PlayerCharacter.stats[13] = (short)(PlayerCharacter.stats[13] - GameLoader.upgradeCost[this.menuIndex][GameLoader.skillLevels[this.menuIndex]]);
                            switch (this.menuIndex) {
                                case 0: {
                                    PlayerCharacter.stats[15] = PlayerCharacter.skillBonus[this.menuIndex][GameLoader.skillLevels[this.menuIndex]];
                                    break;
                                }
                                case 2: {
                                    PlayerCharacter.stats[3] += PlayerCharacter.skillBonus[this.menuIndex][GameLoader.skillLevels[this.menuIndex]];
                                    break;
                                }
                                case 1: {
                                    PlayerCharacter.stats[2] += PlayerCharacter.skillBonus[this.menuIndex][GameLoader.skillLevels[this.menuIndex]];
                                    break;
                                }
                                case 4: {
                                    PlayerCharacter.stats[7] += PlayerCharacter.skillBonus[this.menuIndex][GameLoader.skillLevels[this.menuIndex]];
                                    break;
                                }
                                case 3: {
                                    PlayerCharacter.stats[4] += PlayerCharacter.skillBonus[this.menuIndex][GameLoader.skillLevels[this.menuIndex]];
                                }
                            }
                            GameLoader.skillLevels[this.menuIndex]++;
                            this.upgradeDetail = false;
                        }
                    } else {
                        this.upgradeDetail = false;
                    }
                } else if (GameLoader.skillLevels[this.menuIndex] != 5 && PlayerCharacter.stats[13] >= GameLoader.upgradeCost[this.menuIndex][GameLoader.skillLevels[this.menuIndex]]) {
                    this.upgradeDetail = true;
                    this.subIndex = 0;
                    this.tick = 0;
                }
                break;
            }
            case 1: 
            case 2: {
                if (this.upgradeDetail) break;
                this.moveCursor(0, 3, key);
                break;
            }
            case 8192: {
                if (this.upgradeDetail) {
                    this.upgradeDetail = false;
                    this.subIndex = 0;
                    break;
                }
                this.tick = 60;
                this.openSubMenu(1, 1);
            }
        }
    }

    /**
     * Draws ratio lines of growing length from the apex (cenX, cenY). dir 0 widens downward and
     * dir 1 upward. dir 2 widens to the right, so it points left, and dir 3 widens to the left, so
     * it points right.
     */
    static void drawTriangle(Graphics g, int cenX, int cenY, int dir, int color, int ratio) {
        g.setClip(0, 0, 128, 160);
        g.setColor(color);
        switch (dir) {
            case 0: {
                for (int n = 0; n < ratio; ++n) {
                    g.drawLine(cenX - n, cenY + n, cenX + n, cenY + n);
                }
                break;
            }
            case 1: {
                for (int n = 0; n < ratio; ++n) {
                    g.drawLine(cenX - n, cenY - n, cenX + n, cenY - n);
                }
                break;
            }
            case 2: {
                for (int n = 0; n < ratio; ++n) {
                    g.drawLine(cenX + n, cenY - n, cenX + n, cenY + n);
                }
                break;
            }
            case 3: {
                for (int n = 0; n < ratio; ++n) {
                    g.drawLine(cenX - n, cenY - n, cenX - n, cenY + n);
                }
            }
        }
    }

    /**
     * Draws the world, then a box that grows 16 px a frame in each dimension while menuOpen rises
     * to 9. When fully open it spans x -1 to 128 and y 4 to 154, and handleSubKey waits for that
     * before taking keys.
     */
    private void drawMenuBox(Graphics g) {
        this.drawWorld(g);
        g.setClip(0, 0, 128, 160);
        int left = 72;
        int boxWidth = 160;
        int top = 107;
        g.setColor(15700800);
        g.drawRect(left + (128 - boxWidth >> 1) - 8 * this.menuOpen + 15, top - 8 * this.menuOpen - 20 - 11, 16 + 16 * this.menuOpen - 41 + 10, 6 + 16 * this.menuOpen);
        g.setColor(0);
        g.fillRect(left + (128 - boxWidth >> 1) + 1 - 8 * this.menuOpen + 15, top + 1 - 8 * this.menuOpen - 20 - 11, 15 + 16 * this.menuOpen - 41 + 10, 5 + 16 * this.menuOpen);
        g.setColor(12306175);
        if (this.menuOpen < 9) {
            ++this.menuOpen;
        } else {
            this.menuOpen = 9;
        }
    }

    /**
     * Once the box is open, draws the two arrows around the width of the first entry, which bob
     * through waitTimer values 0 to 2, then draws the four entries from itemStrings 39 onward with
     * the selected one in white.
     */
    private void drawStartMenu(Graphics g) {
        g.setClip(0, 0, 128, 160);
        int shift = 0;
        if (this.menuOpen >= 9) {
            int b;
            if (this.waitTimer <= 2) {
                b = this.waitTimer++;
            } else {
                b = 0;
                this.waitTimer = 0;
            }
            GameScreen.drawTriangle(g, (128 - GameScreen.getStringWidth("\u5f00\u59cb\u6e38\u620f") >> 1) - 5 - b - 2, 67 + this.menuIndex * 24 - 18 - 30 + 12 + 17, 2, 16777215, 3);
            GameScreen.drawTriangle(g, (128 - GameScreen.getStringWidth("\u5f00\u59cb\u6e38\u620f") >> 1) + GameScreen.getStringWidth("\u5f00\u59cb\u6e38\u620f") + 5 + b, 67 + this.menuIndex * 24 - 18 - 30 + 12 + 17, 3, 16777215, 3);
            g.setClip(0, 0, 128, 160);
            for (int n = 0; n < 4; ++n) {
                int color = n == this.menuIndex ? 16777215 : 8684933;
                GameScreen.drawOutlinedString(g, GameLoader.itemStrings[39 + n], this.getWidth() / 2, (160 - font.getHeight() * 6 - 70 >> 1) + 20 + 24 * n - shift + 15, 17, 0, color);
            }
            g.setColor(16777215);
            g.drawString("\u786e\u5b9a", 2, 135, 20);
            g.drawString("\u8fd4\u56de", 103, 135, 20);
        }
    }

    /**
     * img is a strip of digits w px wide. Each digit is clipped to its own cell and drawn from
     * right to left, with 1 px gaps. In mode 0, x is the last digit: 305 at x 106 with w 7 puts 5,
     * 0, 3 at 106, 98, 90. Mode 2 starts at x + 8 * length - 3, so the number extends right from
     * about x. A value of 0 still draws one digit.
     */
    protected static void drawNumber(Graphics g, Image img, int x, int y, int w, int h, int num, int mode) {
        String str = "" + num;
        int digitX = x;
        if (mode == 2) {
            digitX = x + (w + 1) * str.length() - w / 2;
        }
        while (true) {
            g.setClip(digitX, y, w, h);
            g.drawImage(img, digitX - num % 10 * w, y, 20);
            num /= 10;
            digitX -= w + 1;
            if (num == 0) break;
        }
    }

    private void drawIntro(Graphics g) {
        if (this.textVisible && this.introId != -1) {
            this.drawTypedText(g, GameLoader.introStrings[this.introId], 8 - 4, 8, this.textWidth, 3, 21);
        }
    }

    /**
     * Reveals one character a frame up to n = maxLines * 10 + textTick * 10, which matches the ten
     * characters per line of drawWrappedText. With 3 lines on the second page (textTick 1) that is
     * 40, capped at the last character. Once done, animStep jumps to dialogCursor + 1 and
     * everything allowed so far is shown.
     */
    private void drawTypedText(Graphics g, String source, int left, int top, int maxWidth, int maxLines, int lineHeight) {
        try {
            if (this.textDone) {
                this.animStep = this.dialogCursor + 1;
            } else {
                int n = maxLines * 10 + this.textTick * 10;
                if (n >= source.length()) {
                    n = source.length() - 1;
                }
                if (this.animStep <= n) {
                    ++this.animStep;
                } else {
                    this.textDone = true;
                }
                this.dialogCursor = (short)n;
            }
            this.drawWrappedText(g, left, top, source.substring(0, this.animStep), maxWidth, maxLines, lineHeight);
        }
        catch (Exception e) {
            System.out.println("drawIntroduce error = " + e);
        }
    }

    void drawDialogBox(Graphics g) {
        int height = 80;
        int width = 128;
        g.setColor(12228666);
        g.drawRect(0, 0, width - 1, height - 3);
        g.setColor(3158344);
        g.fillRect(1, 1, width - 2, height - 4);
    }

    private void drawWrappedText(Graphics g, int left, int top, String source, int maxWidth, int maxLines, int lineHeight) {
        g.setClip(0, 0, 128, 160);
        String[] arr = new String[30];
        this.drawDialogBox(g);
        int bIndex = 0;
        int charCount = 0;
        this.lineCount = 0;
        for (int n = 0; n < source.length(); ++n) {
            if (charCount == 10) {
                ++this.lineCount;
                bIndex = n;
                charCount = 0;
            }
            arr[this.lineCount] = source.substring(bIndex, n + 1);
            ++charCount;
        }
        g.setClip(0, 0, 128, 160);
        for (int n = 0; n < maxLines; ++n) {
            if (arr[this.linePage + n] == null) continue;
            g.setColor(0);
            g.drawString(arr[this.linePage + n], left + 1, top + n * lineHeight + 1, 20);
            g.setColor(12306175);
            g.drawString(arr[this.linePage + n], left, top + n * lineHeight, 20);
        }
    }

    void drawFrame(Graphics g) {
        g.setClip(0, 0, 128, 160);
        g.setColor(0);
        g.fillRect(1, 1, 126, 158);
        g.setColor(15700800);
        g.drawRect(0, 0, 127, 159);
    }

    /**
     * The bar grows from 9 by 2 px a frame (5 with fastText). At 145, loadDone becomes 10, which
     * updateLoadingEnd waits for, so a normal load takes 68 frames. The fill starts at x -22, so
     * its visible end is at tick - 22.
     */
    private void drawLoading(Graphics g) {
        try {
            this.drawFrame(g);
            if (this.state == 15) {
            }
            g.setColor(16777215);
            if (this.tick >= 145) {
                this.tick = 145;
                this.loadDone = 10;
            } else if (!GameScreen.fastText) {
                this.tick += 2;
            } else {
                this.tick += 5;
            }
            if (this.state == 15) {
                g.setColor(16777215);
                String[] arr = GameScreen.splitString(GameLoader.tipStrings[68 + this.waitTimer]);
                for (int n = 0; n < arr.length; ++n) {
                }
            }
            g.setColor(16766305);
            g.fillRect(-24, 130, 150, 12);
            g.setColor(0);
            g.fillRect(-22, 131, 148, 10);
            g.setColor(16766305);
            g.fillRect(-22, 132, this.tick, 8);
        }
        catch (Exception e) {
            System.out.println("drawLoading  error =  " + e);
        }
    }

    /**
     * Page count is the number of strings divided by itemsPerPage, rounded up: 15 strings at 7 per
     * page give 3. subIndex is the current page, which moveCursor wraps.
     */
    private void drawHelpPage(Graphics g, String[] source) {
        this.drawFrame(g);
        g.setColor(16777215);
        g.drawString(String.valueOf(this.subIndex + 1), 50, 140, 20);
        g.drawString("/", 58, 140, 20);
        g.drawString(String.valueOf(source.length % this.itemsPerPage != 0 ? source.length / this.itemsPerPage + 1 : source.length / this.itemsPerPage), 66, 140, 20);
        this.drawStringPage(g, source);
        int b;
        if (this.waitTimer <= 2) {
            b = this.waitTimer++;
        } else {
            b = 0;
            this.waitTimer = 0;
        }
        GameScreen.drawTriangle(g, 23 + b, 184, 2, 16777215, 5);
        GameScreen.drawTriangle(g, 153 + b, 184, 3, 16777215, 5);
        this.drawBackButton(g);
    }

    private void drawInfoPage(Graphics g, String[] source) {
        this.drawFrame(g);
        this.drawStringPage(g, source);
        this.drawBackButton(g);
    }

    private void drawSplash(Graphics g) {
        g.setColor(16777215);
        g.fillRect(0, 0, 128, 160);
        if (this.tick <= 25) {
            g.drawImage(this.splashImages[0], this.getWidth() / 2, this.getHeight() / 2, 3);
        } else {
            g.drawImage(this.splashImages[1], this.getWidth() / 2, this.getHeight() / 2, 3);
        }
    }

    /**
     * textColor is drawn at the eight 1 px neighbour offsets, and shadowColor is drawn last at the
     * exact position. drawStartMenu passes 0, so its entries are black with a coloured outline.
     */
    private static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor, int shadowColor, int textColor) {
        byte[] offsets = new byte[]{-1, -1, -1, 0, -1, 1, 0, 1, 1, 1, 1, 0, 1, -1, 0, -1};
        g.setColor(textColor);
        for (int i = 0; i < offsets.length >> 1; ++i) {
            g.drawString(text, x + offsets[i << 1], y + offsets[(i << 1) + 1], anchor);
        }
        g.setColor(shadowColor);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draws strings subIndex * itemsPerPage up to the end of that page or of the array, 17 px
     * apart, each with a black copy offset by 1 px.
     */
    private void drawStringPage(Graphics g, String[] source) {
        g.setClip(0, 0, 128, 160);
        g.setColor(16777215);
        int endIdx = (this.subIndex + 1) * this.itemsPerPage > source.length ? source.length : (this.subIndex + 1) * this.itemsPerPage;
        for (int n = this.subIndex * this.itemsPerPage; n < endIdx; ++n) {
            g.setColor(0);
            g.drawString(source[n], this.getWidth() / 2 + 1, 11 + (n - this.subIndex * this.itemsPerPage) * 17, 17);
            g.setColor(16777215);
            g.drawString(source[n], this.getWidth() / 2, 10 + (n - this.subIndex * this.itemsPerPage) * 17, 17);
        }
    }

    /**
     * With a map buffer the map is scrolled incrementally. Without one, the background layers and
     * the visible tiles are drawn straight to the screen every frame.
     */
    private void drawMapTilesAndSprites(Graphics g) {
        this.updateMapOffsets();
        if (this.mapImage != null) {
            this.drawScroll(g);
        } else {
            this.drawBackground(g);
            this.drawTiles(g);
        }
    }

    private void drawPlatforms(Graphics g, Platform[] arr) {
        if (arr != null) {
            for (int n = 0; n < arr.length; ++n) {
                if (!arr[n].alive || !GameScreen.rectsOverlap(arr[n].getBaseHitBox(), this.viewRect())) continue;
                arr[n].paint(g);
            }
        }
    }

    private void drawSprites(Graphics g, Sprite[] arr) {
        if (arr != null) {
            for (int n = 0; n < arr.length; ++n) {
                if (!arr[n].alive || !GameScreen.rectsOverlap(arr[n].getBox(), this.viewRect)) continue;
                arr[n].paint(g);
            }
        }
    }

    /**
     * These two methods split enemy drawing: on stage 2 enemies are drawn before the exit pads,
     * and on other stages after them.
     */
    private void drawSpritesStage2(Graphics g, Sprite[] arr) {
        if (this.stage == 2 && arr != null) {
            for (int n = 0; n < arr.length; ++n) {
                if (!arr[n].alive || !GameScreen.rectsOverlap(arr[n].getBox(), this.viewRect)) continue;
                arr[n].paint(g);
            }
        }
    }

    private void drawSpritesNotStage2(Graphics g, Sprite[] arr) {
        if (this.stage != 2 && arr != null) {
            for (int n = 0; n < arr.length; ++n) {
                if (!arr[n].alive || !GameScreen.rectsOverlap(arr[n].getBox(), this.viewRect)) continue;
                arr[n].paint(g);
            }
        }
    }

    private void drawSpritesInView(Graphics g, Sprite[] arr) {
        if (arr != null) {
            for (int n = 0; n < arr.length; ++n) {
                // bossShots uses a view widened by 100 px on each side, so they are drawn while
                // partly off screen.
                if (!arr[n].alive || !GameScreen.rectsOverlap(arr[n].getBox(), this.makeRect(this.camX - 100, this.camY - 100, 228, 260))) continue;
                arr[n].paint(g);
            }
        }
    }

    /**
     * An actor is drawn only if both visibility flags are set and its bounds meet the cached view.
     */
    private void drawActors(Graphics g) {
        for (int n = 0; n < this.actors.length; ++n) {
            if (this.actors[n] == null || !this.actors[n].visible2 || !this.actors[n].visible || !GameScreen.rectsOverlap(this.actors[n].getBounds(true), this.viewRect)) continue;
            this.actors[n].paint(g);
        }
    }

    private void drawBosses(Graphics g) {
        if (this.bosses != null) {
            for (int n = 0; n < this.bosses.length; ++n) {
                if (this.bosses[n] == null || !this.bosses[n].visible2 || !this.bosses[n].visible || !GameScreen.rectsOverlap(this.bosses[n].getBounds(true), this.viewRect)) continue;
                this.bosses[n].paint(g);
            }
        }
    }

    private void applyFade(Graphics g, int flag, int step) {
        if (flag == 1) {
            g.setClip(0, 0, 128, 160);
            this.drawDamageFlash(g, this.fadeIn, step);
        }
    }

    /**
     * Only changes fadeAlpha. Fading in adds step until the value is above 230 and then snaps to
     * 255, so with step 25 it goes 0, 25, …, 250, 255. Fading out subtracts step, and on reaching
     * 0 clears flags 0 and 2, which ends applyFade.
     */
    private void drawDamageFlash(Graphics g, boolean fadeIn, int step) {
        if (fadeIn) {
            if (this.fadeAlpha <= 230) {
                this.fadeAlpha += step;
            } else {
                this.fadeAlpha = 255;
            }
        } else if (this.fadeAlpha >= step) {
            this.fadeAlpha -= step;
        } else {
            this.fadeAlpha = 0;
            this.pendingFlags[0] = (byte)-1;
            this.pendingFlags[2] = (byte)-1;
        }
    }

    /**
     * Repeats each layer across the view from -(scroll % width): scroll 300 with width 128 starts
     * at -44 and draws again at 84. Stages 4 and 11 reset the clip after each copy.
     */
    private void drawBackground(Graphics g) {
        g.setClip(0, 0, 128, 160);
        for (int n = 0; n < bgImages.length; ++n) {
            this.bgPosX[n] = (short)(-(this.bgScroll[n] % this.bgWidths[n]));
            if (this.stage == 4 || this.stage == 11) {
                while (this.bgPosX[n] < 128) {
                    g.drawImage(bgImages[n], this.bgPosX[n], this.bgPosY[n], 20);
                    g.setClip(0, 0, 128, 160);
                    short[] arr = this.bgPosX;
                    arr[n] = (short)(arr[n] + this.bgWidths[n]);
                }
                continue;
            }
            while (this.bgPosX[n] < 128) {
                g.drawImage(bgImages[n], this.bgPosX[n], this.bgPosY[n], 20);
                short[] arr = this.bgPosX;
                arr[n] = (short)(arr[n] + this.bgWidths[n]);
            }
        }
    }

    /**
     * Tile range is from the first partly visible cell to one past the last, clamped to the map.
     * For camX 100 that is columns 6 to 15.
     */
    private void drawTiles(Graphics g) {
        int sx = this.camX / 16 >= 0 ? this.camX / 16 : 0;
        int sy = this.camY / 16 >= 0 ? this.camY / 16 : 0;
        int ex = (this.camX + 128) / 16 + 1 > this.mapCols ? (int)this.mapCols : (this.camX + 128) / 16 + 1;
        int ey = (this.camY + 160) / 16 + 1 > this.mapRows ? (int)this.mapRows : (this.camY + 160) / 16 + 1;
        this.drawTileRange(g, sx, sy, ex, ey);
    }

    /**
     * Moves one 64 × 80 quarter of the map buffer by (ddx, ddy), first copying it into the scratch
     * image and then drawing it back at the offset. corn 0 to 3 picks top-left, top-right,
     * bottom-left or bottom-right.
     */
    void drawMapTiles(int corn, int ddx, int ddy) {
        switch (corn) {
            case 0: {
                this.mapGfxAlt.drawImage(this.mapImage, 0, 0, 20);
                this.mapGfx.drawImage(this.mapImageAlt, ddx, ddy, 20);
                break;
            }
            case 2: {
                this.mapGfxAlt.drawImage(this.mapImage, 0, -80, 20);
                this.mapGfx.drawImage(this.mapImageAlt, ddx, ddy + 80, 20);
                break;
            }
            case 1: {
                this.mapGfxAlt.drawImage(this.mapImage, -64, 0, 20);
                this.mapGfx.drawImage(this.mapImageAlt, ddx + 64, ddy, 20);
                break;
            }
            case 3: {
                this.mapGfxAlt.drawImage(this.mapImage, -64, -80, 20);
                this.mapGfx.drawImage(this.mapImageAlt, ddx + 64, ddy + 80, 20);
            }
        }
    }

    /**
     * After a camera move the buffer is shifted by the opposite of the move. The quarters are
     * moved in an order that copies each one before an earlier write can cover it: for a shift
     * right and down, bottom-right goes first. Then only the uncovered strips are repainted. For
     * example, camX 100 → 104 gives ddx -4 and repaints columns 14 to 15. fullRedraw repaints
     * everything instead.
     */
    private void drawScroll(Graphics g) {
        if (this.fullRedraw) {
            int xTile = this.camX / 16 >= 0 ? this.camX / 16 : 0;
            int yTile = this.camY / 16 >= 0 ? this.camY / 16 : 0;
            int xLimit = (this.camX + 128) / 16 + 1 > this.mapCols ? (int)this.mapCols : (this.camX + 128) / 16 + 1;
            int yLimit = (this.camY + 160) / 16 + 1 > this.mapRows ? (int)this.mapRows : (this.camY + 160) / 16 + 1;
            this.drawTileRange(this.mapGfx, xTile, yTile, xLimit, yLimit);
            this.fullRedraw = false;
        } else {
            this.updateMapBounds();
            if (this.prevCamX != this.camX || this.prevCamY != this.camY) {
                int ddx = 0;
                int ddy = 0;
                if (this.camX > this.prevCamX) {
                    ddx = this.prevCamX - this.camX;
                } else if (this.camX < this.prevCamX) {
                    ddx = this.prevCamX - this.camX;
                }
                if (this.camY > this.prevCamY) {
                    ddy = this.prevCamY - this.camY;
                } else if (this.camY < this.prevCamY) {
                    ddy = this.prevCamY - this.camY;
                }
                if (ddx >= 0) {
                    if (ddy >= 0) {
                        this.drawMapTiles(3, ddx, ddy);
                        this.drawMapTiles(1, ddx, ddy);
                        this.drawMapTiles(2, ddx, ddy);
                        this.drawMapTiles(0, ddx, ddy);
                    } else {
                        this.drawMapTiles(1, ddx, ddy);
                        this.drawMapTiles(3, ddx, ddy);
                        this.drawMapTiles(0, ddx, ddy);
                        this.drawMapTiles(2, ddx, ddy);
                    }
                } else if (ddy >= 0) {
                    this.drawMapTiles(2, ddx, ddy);
                    this.drawMapTiles(3, ddx, ddy);
                    this.drawMapTiles(0, ddx, ddy);
                    this.drawMapTiles(1, ddx, ddy);
                } else {
                    this.drawMapTiles(0, ddx, ddy);
                    this.drawMapTiles(1, ddx, ddy);
                    this.drawMapTiles(2, ddx, ddy);
                    this.drawMapTiles(3, ddx, ddy);
                }
                if (this.camX > this.prevCamX) {
                    this.drawTileRange(this.mapGfx, (this.prevCamX + 128) / 16, this.tileTop, this.tileRight, this.tileBottom);
                } else if (this.camX < this.prevCamX) {
                    this.drawTileRange(this.mapGfx, this.tileLeft, this.tileTop, this.prevCamX / 16 + 1, this.tileBottom);
                }
                if (this.camY > this.prevCamY) {
                    this.drawTileRange(this.mapGfx, this.tileLeft, (this.prevCamY + 160) / 16, this.tileRight, this.tileBottom);
                } else if (this.camY < this.prevCamY) {
                    this.drawTileRange(this.mapGfx, this.tileLeft, this.tileTop, this.tileRight, this.prevCamY / 16 + 1);
                }
            }
        }
        g.drawImage(this.mapImage, 0, 0, 20);
        this.prevCamX = this.camX;
        this.prevCamY = this.camY;
    }

    /**
     * Does nothing if any bound falls outside the map. On stages 13, 5 and 9 the area is first
     * filled with a flat colour. The shift binds after the subtraction, so cell n reads
     * tileCodes[(n - 1) * 2], and each cell must be non-zero. Codes within tileSlots draw one
     * tile, and codes at or below -tileSlots.length draw both layers of animTiles[127 - |code|].
     */
    private void drawTileRange(Graphics g, int xTile, int yTile, int xLimit, int yLimit) {
        if (xTile < 0 || xLimit > this.mapCols || yTile < 0 || yLimit > this.mapRows) {
            return;
        }
        if (this.stage == 13 || this.stage == 5 || this.stage == 9) {
            g.setClip(0, 0, 128, 160);
            g.setColor(12105928);
            g.fillRect(xTile * 16 - this.camX, yTile * 16 - this.camY, (xLimit - xTile) * 16, (yLimit - yTile) * 16);
        }
        for (int y = yTile; y < yLimit; ++y) {
            int dy = y * 16 - this.camY;
            for (int x = xTile; x < xLimit; ++x) {
                int dx = x * 16 - this.camX;
                short n = this.mapTiles[y * this.mapCols + x];
                // negative cells take the mirrored tile code
                int index = n >= 0 ? (int)this.tileCodes[n - 1 << 1] : -this.tileCodes[this.absIndex(n) - 1 << 1];
                if (index != 0 & this.absIndex(index) < this.tileSlots.length) {
                    this.drawTileIndex(g, index, dx, dy);
                    continue;
                }
                if (index <= -this.tileSlots.length) {
                    int animIdx = 127 - this.absIndex(index);
                    this.drawTileIndex(g, this.animTiles[animIdx][0], dx, dy);
                    this.drawTileIndex(g, this.animTiles[animIdx][1], dx, dy);
                }
            }
        }
        g.setClip(0, 0, 128, 160);
    }

    /**
     * tileSlots gives a 1-based position in the tile sheet: slot 7 with 5 columns is drawn from
     * (16, 16). Negative codes use the same slot with transform 1.
     */
    private void drawTileIndex(Graphics g, int code, int dx, int dy) {
        int sa = 0;
        int sb = 0;
        if (code > 0) {
            GameLoader.drawFrame(g, (this.tileSlots[code] - 1) % this.tileSheetCols * 16, (this.tileSlots[code] - 1) / this.tileSheetCols * 16, 16, 16, dx, dy, 0, this.tileSheet);
        } else {
            GameLoader.drawFrame(g, (this.tileSlots[this.absIndex(code)] - 1) % this.tileSheetCols * 16, (this.tileSlots[this.absIndex(code)] - 1) / this.tileSheetCols * 16, 16, 16, dx, dy, 1, this.tileSheet);
        }
    }

    /**
     * While fadeReady is false the bars grow 4 px a frame and stop at 32 (8 frames). Once it is
     * set they shrink 8 px a frame, and at 0 the pan ends with finishTransition.
     */
    private void drawFadeBars(Graphics g) {
        if (this.mode == MODE_PAN || this.mode == MODE_PAN_END) {
            g.setClip(0, 0, 128, 160);
            g.setColor(0);
            g.fillRect(0, 0, 128, this.letterbox);
            g.fillRect(0, 160 - this.letterbox, 128, this.letterbox);
            if (this.fadeReady) {
                if (this.letterbox == 0) {
                    this.finishTransition(MODE_PLAY);
                    return;
                }
                this.letterbox -= 8;
            }
            if (this.letterbox == 32) {
                return;
            }
            if (!this.fadeReady) {
                this.letterbox += 4;
            }
        }
    }

    /**
     * Script step 104 fades in and 105 fades out. Except for script group 11, bars grow 6 px a
     * frame up to 30, then shrink 10 px a frame after fadeReady, ending the dialog at 0. While
     * they are at 30 during the opening script, the skip prompt blinks.
     */
    private void drawDialogFade(Graphics g) {
        if (this.mode == MODE_DIALOG || this.mode == MODE_TEXT) {
            if (this.player.script[0] == 104 || this.player.script[0] == 105) {
                this.drawDamageFlash(g, this.player.script[0] == 104, 25);
            }
            if (this.player.scriptGroup != 11) {
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.fillRect(0, 0, 128, this.letterboxSide);
                g.fillRect(0, 160 - this.letterboxSide, 128, this.letterboxSide);
                if (this.fadeReady) {
                    if (this.letterboxSide == 0) {
                        this.finishTransition(MODE_PLAY);
                        return;
                    }
                    this.letterboxSide -= 10;
                }
                if (this.letterboxSide == 30) {
                    if (this.player.scriptGroup == GameLoader.openingScripts[this.stage]) {
                        g.setColor(16777215);
                        if (this.tick < BLINK_PATTERN.length - 1) {
                            ++this.tick;
                        } else {
                            this.tick = 0;
                        }
                        if (BLINK_PATTERN[this.tick] == 1) {
                            g.drawString(GameLoader.itemStrings[25], 128 - GameScreen.getStringWidth(GameLoader.itemStrings[25]) - 10, 137, 20);
                        }
                    }
                    return;
                }
                if (!this.fadeReady) {
                    this.letterboxSide += 6;
                }
            }
        }
    }

    /**
     * The health bar is at most 79 px: 30 of 60 health gives 39. The animFrame bar cycles through
     * HEALTH_COLORS once it reaches 68. On stage 8 in play, while camera bounds are set, bossShift
     * rises by 1 every 11 frames up to SHIFT_LIMITS[bossKind], which also stops judgeGeneEnemy
     * from spawning more waves.
     */
    private void drawHud(Graphics g) {
        if (this.mode == MODE_FAIL) {
            return;
        }
        g.setFont(font);
        g.setClip(0, 0, 128, 160);
        int n2 = this.player.health * 79 / this.player.maxHealth;
        int manaLen = PlayerCharacter.stats[9] * 99 / PlayerCharacter.stats[10];
        g.setColor(255, 0, 0);
        g.drawString("X", 113, 0, 20);
        g.drawString(String.valueOf(PlayerCharacter.stats[5] - 1), 120, 0, 20);
        if (n2 > 0) {
            g.setColor(16059451);
            g.drawString("\u751f\u547d:", 1, 0, 20);
            g.fillRect(31, 6, n2, 5);
        }
        GameLoader.drawFrame(g, 0, 0, 16, 16, 1, 16, 0, this.hudImages[8]);
        g.setClip(0, 0, 128, 160);
        g.setColor(16711935);
        g.drawString("" + PlayerCharacter.stats[0], 25, 16, 20);
        g.setClip(38, 0, 128, 160);
        g.setColor(7167805);
        g.fillRect(37, 16, this.player.animFrame, 1);
        g.setColor(16250712);
        if (this.player.animFrame >= 68) {
            if (this.colorIndex < HEALTH_COLORS.length - 1) {
                ++this.colorIndex;
            } else {
                this.colorIndex = 0;
            }
            g.setColor(HEALTH_COLORS[this.colorIndex]);
        }
        g.fillRect(37, 17, this.player.animFrame, 2);
        g.setColor(7167805);
        g.fillRect(37, 19, this.player.animFrame, 1);
        g.setClip(0, 0, 128, 160);
        if (this.mode == MODE_PLAY && this.stage == 8) {
            g.setClip(0, 0, 128, 160);
            g.drawImage(this.bossImages[0], this.getWidth() / 2, 50, 17);
            g.drawImage(this.bossImages[1], 22 + this.bossShift, 55, 20);
            if (GameScreen.camMinX != -1 || GameScreen.camMaxX != -1) {
                if (this.bossShift == SHIFT_LIMITS[GameScreen.bossKind]) {
                    this.bossShift = SHIFT_LIMITS[GameScreen.bossKind];
                } else if (this.shiftTimer++ >= 10) {
                    ++this.bossShift;
                    this.shiftTimer = 0;
                }
            }
        }
    }

    /**
     * For negative v, subtracts one from the truncated quotient: -5 gives 0 - 1 = -1 rather than
     * 0.
     */
    int floorDivCell(int v) {
        return v < 0 ? v / 16 - 1 : v / 16;
    }

    int floorDivCellY(int v) {
        return v < 0 ? v / 16 - 1 : v / 16;
    }

    int absIndex(int v) {
        return Math.abs(v);
    }

    /**
     * Right and bottom are rounded up for partial cells: camX 100 gives left 6 and right 228 / 16
     * = 14, raised to 15 because of the remainder 4.
     */
    private void updateMapBounds() {
        this.tileLeft = this.camX / 16;
        if (this.tileLeft < 0) {
            this.tileLeft = 0;
        }
        this.tileTop = this.camY / 16;
        if (this.tileTop < 0) {
            this.tileTop = 0;
        }
        this.tileRight = (this.camX + 128) / 16;
        if ((this.camX + 128) % 16 != 0) {
            ++this.tileRight;
        }
        if (this.tileRight > this.mapCols) {
            this.tileRight = this.mapCols;
        }
        this.tileBottom = (this.camY + 160) / 16;
        if ((this.camY + 160) % 16 != 0) {
            ++this.tileBottom;
        }
        if (this.tileBottom > this.mapRows) {
            this.tileBottom = this.mapRows;
        }
    }

    /**
     * Returns the property byte of the tile at the cell, ignoring mirroring. Cells outside the map
     * give 0.
     */
    byte tileAt(int destX, int destY) {
        if (destX < 0 || destX >= this.mapCols || destY < 0 || destY >= this.mapRows) {
            return 0;
        }
        short n = this.mapTiles[destY * this.mapCols + destX];
        return this.tileCodes[(this.absIndex(n) - 1) * 2 + 1];
    }

    /**
     * Checks the player's attack rect against bossShots, attackable Boss actors, the boss slots
     * and kind-6 enemies. Only the first overlapping walker is turned, and only if its dir is 0.
     * Returns whether anything was hit.
     */
    boolean hitTriggers(int[] farr) {
        Walker walker = (Walker)this.findActive(farr, this.bossShots);
        if (walker != null && walker.dir == 0) {
            walker.grounded = true;
            walker.dx = -walker.dx;
        }
        boolean _return = false;
        int n;
        if (this.actors != null) {
            for (n = 0; n < this.actors.length; ++n) {
                if (this.actors[n] == null || !Sprite.overlaps(this.actors[n].getBounds(true), farr) || !(this.actors[n] instanceof Boss) || !this.actors[n].visible2 || !((Boss)this.actors[n]).isAttackable()) continue;
                _return = true;
                this.player.blocked = true;
                ((Boss)this.actors[n]).onHit(this.player.dir);
            }
        }
        if (GameLoader.bossWaves != null && this.bosses != null) {
            for (n = 0; n < this.bosses.length; ++n) {
                if (this.bosses[n] == null || !this.bosses[n].visible2 || !Sprite.overlaps(this.bosses[n].getBounds(true), farr) || !this.bosses[n].isAttackable()) continue;
                _return = true;
                this.player.blocked = true;
                this.bosses[n].onHit(this.player.dir);
            }
        }
        if (this.enemies != null) {
            for (n = 0; n < this.enemies.length; ++n) {
                if (this.enemies[n] == null || !this.enemies[n].alive || this.enemies[n].kind != 6 || !Sprite.overlaps(this.enemies[n].getBounds(true), farr)) continue;
                _return = true;
                this.enemies[n].takeDamage(3);
            }
        }
        return _return;
    }

    /**
     * Hits the player for duration only if it can act and its bounds meet the rect.
     */
    void stunPlayerIn(int[] farr, int duration) {
        if (this.player.isActionable() && Sprite.overlaps(this.player.getBounds(true), farr)) {
            this.player.takeHit(duration);
        }
    }

    /**
     * Only on stage 7: enemy 0 takes damage unless its dir is 2.
     */
    void damageEnemyIn(int[] farr, int id) {
        if (this.stage == 7) {
            short s = this.enemies[0].dir;
            if (s != 2 && Sprite.overlaps(this.enemies[0].getBounds(true), farr)) {
                this.enemies[0].takeDamage(id);
            }
        }
    }

    /**
     * Puts an actionable player caught in the rect into state 26 with target index 0.
     */
    void triggerAction(int[] farr) {
        if (this.player.isActionable() && Sprite.overlaps(this.player.getBounds(true), farr)) {
            this.player.targetIndex = (byte)0;
            this.player.setState((byte)26);
        }
    }

    /**
     * Switches state before starting the loader action and then stores the action in nextState,
     * where updateLoadingEnd reads it (action 0 builds the stage).
     */
    private void enterState(byte mode, byte currentMode) {
        this.changeState(currentMode, currentMode);
        this.loader.startAction(mode);
        this.nextState = mode;
    }

    /**
     * The first four values of each scriptZoneTable row form a rect. Only the first zone the rect
     * overlaps is handled. Stages 3 and 12 advance only while remainingEnemies is -1.
     */
    void checkAdvanceZone(int[] farr) {
        if (GameLoader.scriptZoneTable != null) {
            for (int n = 0; n < GameLoader.scriptZoneTable.length; ++n) {
                int[] arr = new int[4];
                for (int i = 0; i < 4; ++i) {
                    arr[i] = GameLoader.scriptZoneTable[n][i];
                }
                if (!Sprite.overlaps(farr, arr)) continue;
                switch (this.stage) {
                    case 14: 
                    case 2: {
                        this.pendingCommand = (byte)7;
                        break;
                    }
                    case 3: {
                        if (this.remainingEnemies == -1) {
                            this.pendingCommand = (byte)8;
                        }
                        break;
                    }
                    case 4: {
                        this.pendingCommand = (byte)17;
                        break;
                    }
                    case 12: {
                        if (this.remainingEnemies == -1) {
                            this.pendingCommand = (byte)12;
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Returns the first live element whose box meets the rect, or null. Null entries are skipped.
     */
    Sprite findActive(int[] farr, Sprite[] arr) {
        if (arr != null) {
            for (int n = 0; n < arr.length; ++n) {
                if (arr[n] == null || !arr[n].alive || !Sprite.overlaps(farr, arr[n].getBox())) continue;
                return arr[n];
            }
            return null;
        }
        return null;
    }

    /**
     * Same search over walkers, but a walker must also be in view.
     */
    Walker findWalker(int[] farr) {
        if (this.walkers != null) {
            for (int n = 0; n < this.walkers.length; ++n) {
                if (this.walkers[n] == null || !this.walkers[n].alive || !GameScreen.rectsOverlap(this.walkers[n].getBox(), this.viewRect()) || !Sprite.overlaps(farr, this.walkers[n].getBox())) continue;
                return this.walkers[n];
            }
            return null;
        }
        return null;
    }

    Walker findBossShot(int[] farr) {
        if (this.bossShots != null) {
            for (int n = 0; n < this.bossShots.length; ++n) {
                if (this.bossShots[n] == null || !this.bossShots[n].alive || !GameScreen.rectsOverlap(this.bossShots[n].getBox(), this.viewRect()) || !Sprite.overlaps(farr, this.bossShots[n].getBox())) continue;
                return this.bossShots[n];
            }
            return null;
        }
        return null;
    }

    /**
     * Finds a checkpoint overlapping box1 but not box2, one newly entered between the two rects.
     * checkpoints must be non-null here, and the same applies to enemies in findEnemy.
     */
    Mover findMoverOutside(int[] box1, int[] box2) {
        for (int n = 0; n < this.checkpoints.length; ++n) {
            if (!Sprite.overlaps(this.checkpoints[n].getBox(), box1) || Sprite.overlaps(this.checkpoints[n].getBox(), box2)) continue;
            return this.checkpoints[n];
        }
        return null;
    }

    /**
     * Matches only live entries with typeId 14 and frameStep 1. Every element must be non-null.
     */
    Sprite findSpriteMatching(int[] farr, Sprite[] arr) {
        if (arr != null) {
            for (int n = 0; n < arr.length; ++n) {
                if (!arr[n].alive || arr[n].typeId != 14 || arr[n].frameStep != 1 || !Sprite.overlaps(farr, arr[n].getBox())) continue;
                return arr[n];
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the first live, in-view path sprite whose box meets the rect. A sprite whose getBox
     * returns null is skipped.
     */
    PathSprite findPathSprite(int[] farr) {
        if (this.movingPlats != null) {
            for (int n = 0; n < this.movingPlats.length; ++n) {
                int[] arr;
                if (this.movingPlats[n] == null || (arr = this.movingPlats[n].getBox()) == null || !this.movingPlats[n].alive || !GameScreen.rectsOverlap(arr, this.viewRect()) || !Sprite.overlaps(arr[0], arr[1], arr[2], arr[3], farr)) continue;
                return this.movingPlats[n];
            }
            return null;
        }
        return null;
    }

    /**
     * Returns the first enemy overlapping box1 but not box2. Like findMoverOutside, it needs a
     * non-null array with no null entries.
     */
    Enemy findEnemy(int[] box1, int[] box2) {
        for (int n = 0; n < this.enemies.length; ++n) {
            if (!Sprite.overlaps(this.enemies[n].getBox(), box1) || Sprite.overlaps(this.enemies[n].getBox(), box2)) continue;
            return this.enemies[n];
        }
        return null;
    }

    /**
     * Same test for exit pads, limited to live pads in view.
     */
    Platform findPlatform(int[] box1, int[] box2) {
        if (this.exitPads != null) {
            for (int n = 0; n < this.exitPads.length; ++n) {
                if (this.exitPads[n] == null || !this.exitPads[n].alive || !GameScreen.rectsOverlap(this.exitPads[n].getBox(), this.viewRect()) || !Sprite.overlaps(this.exitPads[n].getBox(), box1) || Sprite.overlaps(this.exitPads[n].getBox(), box2)) continue;
                return this.exitPads[n];
            }
            return null;
        }
        return null;
    }

    /**
     * posIndex -1 means no follower. When the pool is full the request is dropped.
     */
    void notifyFollowers(int monsterId, int type, byte posIndex) {
        if (posIndex != -1) {
            Follower followerMonster = (Follower)this.firstFree(this.followers);
            if (followerMonster != null) {
                followerMonster.start(monsterId, type);
            }
        }
    }

    /**
     * Kind 0 toggles a gate and kind 3 a trap. Kind 1 clears a path sprite's finished flag. Kinds
     * 0 and 1 also set the free pan's target to the sprite's box and its x with its bottom y.
     * Index -1 or any other kind does nothing.
     */
    void activateTrigger(int kind, int index) {
        if (index != -1) {
            switch (kind) {
                case 0: {
                    this.gates[index].turning = !this.gates[index].turning;
                    this.targetX = this.gates[index].x;
                    this.targetY = this.gates[index].y + this.gates[index].height;
                    this.targetRect = this.gates[index].getBox();
                    break;
                }
                case 1: {
                    if (this.movingPlats[index].finished) {
                        this.movingPlats[index].finished = !this.movingPlats[index].finished;
                    }
                    this.targetX = this.movingPlats[index].x;
                    this.targetY = this.movingPlats[index].y + this.movingPlats[index].height;
                    this.targetRect = this.movingPlats[index].getBox();
                    break;
                }
                case 3: {
                    this.traps[index].turning = !this.traps[index].turning;
                }
            }
        }
    }

    /**
     * Refills health, queues script 37 on stages 4, 9 and 14, and removes every boss shot.
     */
    void resetAttackState() {
        this.player.health = this.player.maxHealth;
        switch (this.stage) {
            case 4: 
            case 9: 
            case 14: {
                this.pendingCommand = (byte)37;
            }
        }
        for (int i = 0; i < this.bossShots.length; ++i) {
            this.bossShots[i].alive = false;
        }
    }

    /**
     * Each frame runs input, update and a blocking repaint, then sleeps for the rest of 50 ms, or
     * 1 ms if the frame ran over. Once quitting is set, the application object is asked to shut
     * down.
     */
    public void run() {
        long _time;
        while (!this.quitting) {
            _time = System.currentTimeMillis();
            this.processInput();
            this.update();
            this.repaint();
            this.serviceRepaints();
            Thread.yield();
            long delta = System.currentTimeMillis() - _time;
            try {
                if (delta < 50L) {
                    Thread.sleep(50L - delta);
                    continue;
                }
                Thread.sleep(1L);
            }
            catch (InterruptedException ex) {
                System.out.println("ex = " + ex);
            }
        }
        Twin.instance.destroyApp(true);
    }

    static GameScreen getInstance() {
        return instance;
    }

    /**
     * instance is set before Sprite.init so sprites can reach the screen, and the font is created
     * before the thread starts because paint uses it. The splash state is entered first, and the
     * loop thread is already running while loadStringData loads the strings.
     */
    GameScreen() {
        this.setFullScreenMode(true);
        instance = this;
        this.loader = new GameLoader();
        Sprite.init(instance, this.loader);
        font = Font.getFont(0, 0, 8);
        lastKey = 0;
        this.changeState(STATE_SPLASH, STATE_SPLASH);
        new Thread(this).start();
        this.loader.loadStringData();
    }

    static {
        HEALTH_COLORS = new int[]{3997440, 9471, 16773120};
        SHIFT_LIMITS = new short[]{43, 94, 145, 189, 0, 0};
        PHASE_TABLE = new byte[]{24, 2, 28, 12, 25, 21, 16, 27, 6, 25};
    }
}
