/*
 * Runs the whole game on one MIDP canvas. A worker thread started in the constructor calls
 * handleInputByState, updateState and repaint once per pass, padding each pass to 50 ms. paint
 * draws whatever the byte state selects, and in gameplay state 9 whatever subState selects. Key
 * events record a one-shot code that the loop handles once per pass, plus a bit set of held keys.
 * Screens change through setState, where state 18 plays a ripple before entering nextState, and
 * through changeStateAndFire, which shows a loading bar while EntityTable loads and then builds
 * either a stage in initGame or the opening scene in startNewGame. During play the canvas owns
 * every entity array and updates and draws them in fixed orders; it also steers the camera with
 * lead, wave locks, glides and scripted pans, counts enemy waves and triggers, and draws the tile
 * map through a scroll cache.
 */
package act_02;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

public class MainGameCanvas extends Canvas implements Runnable {
	/**
	 * Game key bit flags returned by getKeyCode and collected in heldKeys. The keypad shares bits
	 * with the directions: KEY_NUM2, KEY_NUM4, KEY_NUM6 and KEY_NUM8 equal up, left, right and
	 * down, and getKeyCode also maps '5' to KEY_FIRE.
	 */
	protected static final int KEY_UP = 1;
	protected static final int KEY_DOWN = 2;
	protected static final int KEY_LEFT = 4;
	protected static final int KEY_RIGHT = 8;
	protected static final int KEY_NUM0 = 32;
	protected static final int KEY_NUM1 = 64;
	protected static final int KEY_NUM2 = 1;
	protected static final int KEY_NUM3 = 128;
	protected static final int KEY_NUM4 = 4;
	protected static final int KEY_FIRE = 16;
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
	 * Codes for the byte field state. The switches below use the literal numbers and give them
	 * their meaning there. 0 shows the title, 9 is gameplay split further by subState, 16 is the
	 * pause screen, 18 is the ripple that leads to nextState, and 1 and 15 are loading bars.
	 */
	final static byte STATE_TITLE = 0x0;
	final static byte STATE_LOADING = 0x1;
	final static byte STATE_INTRO = 0x2;
	final static byte STATE_OPTIONS = 0x3;
	final static byte STATE_HELP = 0x4;
	static final byte STATE_SAVE = 0x5;
	final static byte STATE_LIST = 0x6;
	final static byte STATE_DETAIL = 0x7;
	final static byte STATE_MAP = 0x8;
	final static byte STATE_GAME = 0x9;
	final static byte STATE_ENDING = 0xa;
	final static byte STATE_LOAD_TEXT = 0xf;
	final static byte STATE_MAIN_MENU = 0x10;
	final static byte STATE_PENDING = 0x12;
	/**
	 * Values of subState while state is 9. setSubState, updateState, paint and handleInputByState
	 * each switch on the literal numbers, so a new sub-state needs a case in each of them.
	 */
	final static byte SUB_PLAY = 0x0;
	final static byte SUB_TEXT = 0x1;
	final static byte SUB_MENU = 0x2;
	final static byte SUB_ITEM = 0x3;
	final static byte SUB_CHANGE = 0x4;
	final static byte SUB_PAUSE = 0x5;
	final static byte SUB_SHOP = 0x7;
	final static byte SUB_FADE = 0x8;
	final static byte SUB_TALK = 0x9;
	final static byte SUB_RESULT = 0xc;
	final static byte SUB_FAIL = 0xd;
	final static byte SUB_END = 0x10;
	private final static byte FLAG_NONE = 0;
	private final static byte FLAG_1 = 1;
	private final static byte FLAG_3 = 3;
	private final static byte FLAG_4 = 4;
	private final static byte FLAG_A = 1;
	private final static byte FLAG_B = 2;
	private final static byte FLAG_C = 3;
	private final static byte FLAG_D = 4;
	private final static byte FLAG_E = 5;
	/**
	 * Horizontal lead, in pixels, of the camera ahead of its target, indexed by the target's
	 * facingDir; updateCamera grows leadX towards this value.
	 */
	private final static short[] LEAD_TABLE = { 130, 130, 130, 130, 130, 140 };
	private final static byte SLOT_COUNT = 11;
	/**
	 * Game key code of the latest press, cleared by keyReleased. handleInputByState reads it once
	 * per pass and then calls keyReleased(0), so each press triggers one menu action.
	 */
	private static int lastKeyCode;
	/**
	 * Bit set of keys currently down, built from getKeyCode values; isKeyHeld tests it for actions
	 * that last while a key is held.
	 */
	private static int heldKeys;
	private static int lastRawKey;
	final static short SCREEN_W = 240;
	final static short SCREEN_H = 320;
	final static byte TILE_SIZE = 16;
	final static byte TILE_SIZE_ALT = 16;
	private final int frameLimit = 10;
	private int hitBox[] = new int[4];
	private int tileLeft;
	private int tileRight;
	private int tileTop;
	private int tileBottom;
	private int prevCameraX;
	private int prevCameraY;
	private int slideBase;
	private int activeCount;
	private int savedMenuIndex;
	private int targetX;
	private int slideOffset;
	private int targetY;
	private int geneCounter;
	private int fadeHeight;
	private int transitionTimer;
	private int blinkFrame;
	private int barHeight;
	private int scrollOffset;
	private int shakeTimer;
	private int slideTimer;
	private int frameTimer;
	private int animCounter;
	private int stepCounter;
	int cameraX;
	int cameraY;
	int menuIndex;
	int selectedIndex;
	/**
	 * Enemies or wave groups still to defeat, recomputed every play frame by updateLayerCheck for
	 * some stages. -1, set by initStage, means not counted, and checkScenePoints fires some stage
	 * events only while it is -1.
	 */
	int remainingCount = -1;
	int stageTally;
	int fadeAlpha;
	int tickCount;
	private short pendingTextId;
	/**
	 * Current step of the scripted scroll on each axis, counting down to 0; -1 means no scroll
	 * runs on that axis. startScroll sets them and stepScroll consumes them.
	 */
	private short scrollStepX = -1;
	private short scrollStepY = -1;
	/**
	 * Current horizontal lead of the camera ahead of its target; see updateCamera and mirrorLead.
	 */
	private short leadX;
	/**
	 * Vertical position of scrolling text. The text screens lower it by rollSpeed each frame and
	 * move on once it passes their limit.
	 */
	private short rollY = 320;
	private short rollSpeed = 2;
	private short typedEnd;
	static short lockLeft = -1;
	static short lockRight = -1;
	short[] layerWidths;
	short[] layerOffsets;
	short[] layerY;
	short[] layerScroll;
	short[] tileCells;
	short geneHitCount;
	short mapRows;
	short mapTileWidth;
	short textWidth;
	private byte scrollMode = -1;
	private byte scrollTableX;
	private byte scrollTableY;
	/**
	 * Zero-based index of the active camera trigger. 99 means a pan towards targetX and targetY;
	 * other values index a row of EntityTable.tileBlobA.
	 */
	private byte triggerIndex = -1;
	/**
	 * Trigger queued by setTrigger, or -1 when none is waiting. updateTriggerCheck applies it once
	 * the player's hitCount is 0, and pendingKind and pendingIndex go with it to toggleTrigger.
	 */
	private byte pendingTrigger = -1;
	private byte pendingKind;
	private byte pendingIndex;
	/**
	 * State and subState saved by pauseGame and restored by handleDialogKey when the pause screen
	 * is left.
	 */
	private byte savedSubState = 0;
	private byte savedState = (byte) 0;
	/**
	 * Size of the bosses pool that spawnActors allocates for wave enemies.
	 */
	private byte bossSlots = 8;
	private byte menuMode;
	private byte nextState;
	static byte stepIndex;
	static byte geneIndex;
	byte[][] tileAnimRefs;
	byte[] tileFrames;
	byte[] tileMeta;
	byte[] layerSpeeds;
	/**
	 * Three effect flags. A 1 in slot 0 or slot 2 makes drawFadeOverlay advance the fade, and
	 * drawFade resets both slots to -1 when the fade reaches 0.
	 */
	byte[] effectSlots = new byte[3];
	/**
	 * Event queued for the player's script. updateTriggerCheck turns any value other than -1 into
	 * sub-state 4 and then clears it.
	 */
	byte nextEvent = -1;
	byte sequenceId = -1;
	/**
	 * Stage number handed to startNewGame. checkCutsceneEnd starts a stage load whenever it is not
	 * -1.
	 */
	byte pendingTransition = -1;
	byte stage = -1;
	byte slotIndex = -1;
	byte subState;
	byte tileCols;
	byte state;
	private boolean mapDirty = true;
	private boolean exiting = false;
	private boolean saveLoaded = false;
	private boolean slideActive = false;
	private boolean needsRedraw = true;
	private boolean alwaysRedraw = true;
	static boolean scrollLocked = false;
	static boolean fastLoading = false;
	boolean flashActive = false;
	boolean geneDirty = false;
	boolean pauseMenuOpen = false;
	boolean sceneBlocked = false;
	boolean fadeOut = false;
	boolean fadingIn = false;
	private static Font font;
	static VolumeControl volumeControl;
	static MainGameCanvas instance;
	Sprite[] sprites;
	Sprite cameraTarget;
	Boss[] bosses;
	Player2 player;
	Enemy2[] enemies2;
	EntityTable screenManager;
	RescueBanner[] banners = new RescueBanner[5];
	Chaser[] chasers = new Chaser[5];
	Actor[] actors = new Actor[10];
	Actor[] spawnedActors = new Actor[10];
	Gadget[] gadgetsA;
	Gadget[] gadgetsB;
	Gadget[] gadgetsC;
	Gadget[] gadgetsD;
	PathMover[] pathMovers;
	Enemy[] enemiesC;
	Enemy[] enemiesA;
	Enemy[] enemiesB;
	Walker[] walkers;
	Gadget[] gadgetsE;
	/**
	 * Screen-sized tile cache, with mapBuffer as a scratch image of the same size for shifting it.
	 * When mapCache is null the map is drawn tile by tile every frame.
	 */
	Image mapCache = null;
	Image mapBuffer = null;
	Graphics cacheGraphics = null;
	Graphics bufferGraphics = null;
	Image[] hudImages = new Image[3];
	Image[] panelImages = new Image[4];
	Image[] spriteImages = new Image[39];
	Image[] titleImages = new Image[31];
	Image[] barImages = new Image[2];
	Image[] extraImages = new Image[22];
	Image[] skillImages = new Image[8];
	Image[] bgLayers;
	Image tileSheet;
	int keyHoldTimer;
	boolean running = true;
	private byte lineTotal;
	private byte currentLine = 0;
	private byte lineOffset;
	private boolean textPending = false;
	private boolean textDone = false;
	/**
	 * Step of the black bars in drawGameplay. -1 means not started; drawGameplay counts it up to
	 * 10.
	 */
	private int hudFade = -1;
	/**
	 * Row 0 gives the width in pixels of a skill bar at levels 0 to 5. Row 1 gives the width of
	 * the blinking segment that the next level would add.
	 */
	private final static byte[][] SKILL_OFFSETS = {
			{ 0, 5, 13, 23, 35, 49, 0 }, { 0, 5, 7, 9, 11, 13, 0 } };
	private boolean upgradeActive = false;
	int skillFrame;
	/**
	 * Start offsets of the ten falling columns on the main menu. They are negative so the columns
	 * begin above the panel, and updateLoading draws new ones every cycle.
	 */
	private byte[] columnSpeeds = new byte[10];
	private byte fixedColA;
	private byte fixedColB;
	private int scrollA;
	private int scrollB;
	private boolean slideLeft = false;
	/**
	 * Horizontal offset of the main-menu label strip. -312 is the resting position, with the label
	 * in menuOrder slot 2 inside the window; menu keys are taken only there.
	 */
	private short slideX = -312;
	private String[] menuLabels = new String[] { "开始游戏", "继续游戏", "游戏设置", "帮助信息",
			"关于信息", "退出游戏" };
	/**
	 * Order of the six labels on the strip, as indices into menuLabels. Slot 2 is the label in
	 * view, and menuIndex is set equal to it after each slide.
	 */
	private byte[] menuOrder = new byte[] { 4, 5, 0, 1, 2, 3 };
	/**
	 * Blink cycle for prompts. A counter stepping through these nine entries hides the text for
	 * four frames and shows it for five.
	 */
	private final static byte[] BLINK_PATTERN = { 0, 0, 0, 0, 1, 1, 1, 1, 1 };
	private static Image glowImage = null;
	/**
	 * Distance the edge glow still has to slide. drawGlow lowers it by one per frame and resets it
	 * to glowWidth when it reaches 0.
	 */
	private static int glowPos = 20;
	private static int glowWidth = 20;
	static boolean glowActive = false;
	/**
	 * Number of particles that initParticles creates and drawParticles moves.
	 */
	private static int particleCount = 60;
	private static int windSpeed = 0;
	private static int windTimer = 0;
	private static int[] particleX = null;
	private static int[] particleY = null;
	private static byte[] particleSpeed = null;
	private static byte[] particleDrift = null;
	private static int[] particleSize = null;
	private static final Random random = new Random();
	private int[] viewRect;
	int mapOffset;
	private int screenAnim;
	/**
	 * Items per page in drawPagedList and drawListItems.
	 */
	private int menuColumns = 8;
	private final static String[] HIGHLIGHT_WORDS = { "帮助内容", "操作说明", "游戏功略" };
	private final static int[] HP_COLORS = { 3997440, 9471, 16773120 };
	/**
	 * Target offsets of the stage-8 progress marker for each stepIndex. drawHud moves scrollOffset
	 * towards the entry, and judgeGeneEnemies finishes the current wave group once they are equal.
	 */
	private final static short[] BAR_TARGETS = { 43, 94, 145, 189, 0, 0 };

	/**
	 * x,y pairs for the five pips drawn by drawHud.
	 */
	private final static byte PIP_POSITIONS[] = { 24, 2, 28, 12, 25, 21, 16,
			27, 6, 25 };

	private int colorIndex;

	/**
	 * Makes this canvas the shared instance, binds the entity table to it, picks the default font,
	 * enters state 0 and starts the loop thread. EntityTable resources load afterwards on the
	 * calling thread, so the first loop passes run in state 0 while that load is still in
	 * progress.
	 */
	MainGameCanvas() {
		((Canvas) this).setFullScreenMode(true);
		MainGameCanvas.instance = this;
		screenManager = new EntityTable();
		Entity.bind(MainGameCanvas.instance, screenManager);
		MainGameCanvas.font = Font.getFont(0, 0, 8);
		MainGameCanvas.lastKeyCode = 0;
		setState((byte) 0, (byte) 0);
		new Thread(this).start();
		screenManager.loadResources();
	}

	static MainGameCanvas getInstance() {
		return instance;
	}

	/**
	 * Returns the first element whose alive flag is false, or null when every element is alive; no
	 * element may be null. updateLinkedSlot uses it to reuse a Chaser.
	 */
	Entity findFree(Entity[] array) {
		for (int n = 0; n < array.length; ++n) {
			if (!array[n].alive) {
				return array[n];
			}
		}
		return null;
	}

	/**
	 * Axis-aligned test on {x, y, width, height} boxes using strict comparisons, so boxes that
	 * only share an edge do not overlap. For {0,0,10,10} and {10,0,5,5} the test 10 > 10 fails and
	 * the result is false. A null box gives false.
	 */
	static boolean overlaps(final int[] array, final int[] array2) {
		if (array == null || array2 == null) {
			return false;
		}
		return array[0] < array2[0] + array2[2] && array[0] + array[2] > array2[0]
				&& array[1] < array2[1] + array2[3] &&
				array[1] + array[3] > array2[1];
	}

	int[] cameraRect() {
		return new int[] { cameraX, cameraY, 240, 320 };
	}

	int[] rect(final int n, final int n2, final int n3, final int n4) {
		return new int[] { n, n2, n3, n4 };
	}

	/**
	 * Picks the half of the screen that trails a camera step (dx, dy), checking the vertical step
	 * first. A step up (dy < 0) gives the lower half, down the upper half, right the left half,
	 * left the right half, and no step gives the whole screen. updateGadgetMove stops its pan once
	 * the target box enters this half, which means the target has passed the middle of the view.
	 */
	private int[] cameraRectFor(final int n, final int n2) {
		if (n2 < 0) {
			return new int[] { cameraX, cameraY + 160, 240, 160 };
		}
		if (n2 > 0) {
			return new int[] { cameraX, cameraY, 240, 160 };
		}
		if (n > 0) {
			return new int[] { cameraX, cameraY, 120, 320 };
		}
		if (n < 0) {
			return new int[] { cameraX + 120, cameraY, 120, 320 };
		}
		return new int[] { cameraX, cameraY, 240, 320 };
	}

	/**
	 * Enters a gameplay sub-state, first zeroing blinkFrame, animCounter and frameTimer. Several
	 * cases use player, so a player must exist. subState is assigned only at the end, so the case
	 * code still sees the old value.
	 */
	void setSubState(final byte subState) {
		blinkFrame = 0;
		animCounter = 0;
		frameTimer = 0;
		switch (subState) {
		case 1: {
			rollY = 300;
			rollSpeed = 1;
			screenManager.changeSceneImages(1, true);
			break;
		}
		case 0: {
			scrollStepX = -1;
			scrollStepY = -1;
			break;
		}
		case 2: {
			screenManager.changeSceneImages(2, true);
			break;
		}
		// Result screen: clears bullets and any running item effect, idles the player, and
		// restarts stepCounter. drawMissionDone counts stepCounter up and checkReady waits on it.
		case 12: {
			this.initBullets();
			this.releaseItem();
			this.player.setState((byte) 0);
			screenManager.changeSceneImages(12, true);
			stepCounter = 0;
			break;
		}
		case 3: {
			this.textDone = false;
			this.player.setState((byte) 0);
			screenManager.changeSceneImages(3, true);
			break;
		}
		// Scripted scene: starts the player's script at the queued nextEvent with eventArg -1.
		// barHeight 0 lets drawTransition grow the letterbox bars from nothing.
		case 4: {
			this.barHeight = 0;
			this.initBullets();
			this.player.eventId = (short) this.nextEvent;
			this.player.eventArg = -1;
			this.player.applyJump();
			break;
		}
		case 5: {
			screenManager.changeSceneImages(5, true);
			break;
		}
		case 13: {
			this.selectedIndex = 0;
			this.menuIndex = 0;
			screenManager.changeSceneImages(13, true);
			break;
		}
		case 7: {
			screenManager.changeSceneImages(7, true);
			this.menuMode = 1;
			this.selectedIndex = 0;
			this.menuIndex = 0;
			break;
		}
		// Camera trigger scene: fadeHeight 0 makes drawHud2 grow its bars from nothing.
		case 8: {
			this.releaseItem();
			this.fadeHeight = 0;
			this.player.setState((byte) 0);
			break;
		}
		}
		this.subState = subState;
	}

	/**
	 * Starts the typed text box with EntityTable.introLines[pendingTextId]. drawTextBox shows it
	 * while textPending is set, and the line and typing counters restart at the first line.
	 */
	void setCameraCell(final int pendingTextId) {
		this.pendingTextId = (short) pendingTextId;
		textPending = true;
		lineTotal = 0;
		textDone = false;
		stepCounter = 0;
		currentLine = 0;
		lineOffset = 0;
	}

	/**
	 * Ends an item effect flagged in slot 0 by clearing the player's stateTimer gauge and the fade
	 * value. It does nothing when slot 0 is not 1.
	 */
	void releaseItem() {
		if (effectSlots[0] == 1) {
			this.player.stateTimer = 0;
			effectSlots[0] = -1;
			fadeAlpha = 0;
			tickCount = 0;
		}
	}

	/**
	 * Places the player from the packed entry EntityTable.intTable[slotIndex] and makes it the
	 * camera target, with a full map redraw. Bits 21-31 hold x, bits 10-20 hold y (11 bits each)
	 * and bit 0 is a flag. For example (100 << 21) | (368 << 10) | 1 gives x 100, y 368 and flag
	 * 1.
	 */
	private void placePlayerFromTable() {
		this.cameraTarget = this.player;
		this.player.x = this.player.targetX = EntityTable.intTable[this.slotIndex] >> 21 & 0x7FF;
		this.player.y = this.player.targetY = EntityTable.intTable[this.slotIndex] >> 10 & 0x7FF;
		this.player.setFlag((byte) 0, (byte) (EntityTable.intTable[this.slotIndex] & 0x1));
		this.player.setState((byte) 0);
		mapDirty = true;
		this.player.visible = true;
		this.flashActive = false;
		this.fadeOut = false;
		this.player.introTimer = 0;
		transitionTimer = 0;
		Player2.zoneState = 2;
	}

	/**
	 * Puts the player at the fixed point (30, 368) for the opening scene, keeping only the flag
	 * bit of the packed table entry.
	 */
	private void placePlayerDefault() {
		this.cameraTarget = this.player;
		this.player.x = 30;
		this.player.y = 368;
		this.player.setFlag((byte) 0, (byte) (EntityTable.intTable[this.slotIndex] & 0x1));
		this.player.setState((byte) 0);
		mapDirty = true;
		this.player.visible = true;
		this.player.introTimer = 0;
		transitionTimer = 0;
	}

	/**
	 * Leaves the result screen on any key, but only once stepCounter (counted by drawMissionDone)
	 * has reached 5. The player is healed, the stage number goes up, and the next stage loads
	 * behind the state-15 loading bar.
	 */
	private void checkReady() {
		if (MainGameCanvas.lastKeyCode != 0 && stepCounter >= 5) {
			this.player.hp = this.player.maxHp;
			++this.stage;
			this.resetStageObjects();
			this.changeStateAndFire((byte) 0, (byte) 15);
		}
	}

	/**
	 * Builds a stage, and the order of the calls matters. spawnActors sets the player as camera
	 * target and fills sprites, and the table loaders then create every entity array. Only after
	 * that does initStage reset the counters and call setCameraTarget, which scans enemies2 and
	 * sprites. Finally the scene, point and person states are saved through EntityTable. Any
	 * exception is printed and leaves the stage partly built.
	 */
	private void initGame(final byte stage) {
		try {
			this.spawnActors(stage);
			this.loadMapObjects();
			this.loadSprites();
			this.initEffects();
			this.initBullets();
			this.initEnemies();
			this.initStage(stage);
			this.stage = stage;
			screenManager.saveSceneState();
			screenManager.savePointState(this.player);
			screenManager.savePersonState(this.player);
		} catch (Exception e) {
			System.out.println("initGameing error =  " + e);
		}
	}

	/**
	 * Resets the wave counters and hides every visible boss in the pool. The current wave group
	 * goes back to -1 unless it is already finished (2).
	 */
	void clearSceneFlags() {
		geneHitCount = 0;
		stepCounter = 0;
		geneCounter = 0;
		if (bosses != null) {
			for (int n = 0; n < bosses.length; n++) {
				if (bosses[n] != null && bosses[n].visible2) {
					bosses[n].visible2 = false;
				}
			}
		}
		fadingIn = false;
		if (EntityTable.geneStates[geneIndex] != 2) {
			EntityTable.geneStates[geneIndex] = -1;
		}
	}

	/**
	 * Resets per-stage camera, wave and effect state, and sets every hit cost to 1 and every
	 * effect slot to -1. It then queues the stage's opening sequence as nextEvent, which
	 * updateTriggerCheck turns into sub-state 4 on the first play frame. setCameraTarget runs last
	 * so that stage 14 can test that event.
	 */
	private void initStage(final int n) {
		this.slideActive = false;
		this.geneDirty = false;
		this.scrollStepX = -1;
		this.scrollStepY = -1;
		MainGameCanvas.lockLeft = -1;
		MainGameCanvas.lockRight = -1;
		geneHitCount = 0;
		geneIndex = 0;
		this.scrollMode = 0;
		this.scrollOffset = 0;
		this.tickCount = 0;
		this.stageTally = 0;
		this.fadeAlpha = 0;
		this.shakeTimer = 0;
		this.slideOffset = 0;
		this.remainingCount = -1;
		Player2.lastZone = -1;
		this.geneCounter = 0;
		this.sceneBlocked = false;
		if (EntityTable.geneStates[geneIndex] != 2) {
			EntityTable.geneStates[geneIndex] = -1;
		}
		for (int i = 0; i < Player2.hitCosts.length; ++i) {
			Player2.hitCosts[i] = 1;
		}
		for (int i2 = 0; i2 < this.effectSlots.length; ++i2) {
			this.effectSlots[i2] = -1;
		}
		this.nextEvent = EntityTable.sequenceIds[n];
		this.setCameraTarget(n);
	}

	/**
	 * Sets up the parallax layers for stage n. Each layer starts at offset 0 with its own width,
	 * and layerSpeeds holds shift counts for updateLayerScroll; a shift of 3 moves a layer one
	 * eighth as far as the camera.
	 */
	void setLayerSpeeds(final int n) {
		final short[] array = { 0, 114, 235 };
		for (int i = 0; i < bgLayers.length; ++i) {
			layerWidths[i] = (short) bgLayers[i].getWidth();
			layerOffsets[i] = 0;
			switch (n) {
			case 6:
			case 14: {
				layerY[i] = array[i];
				// (i+1)%2*3+3 gives 6, 3 and 6 for i = 0, 1 and 2, so layer 1 moves eight times
				// faster than the other two.
				layerSpeeds[i] = (byte) ((i + 1) % 2 * 3 + 3);
				continue;
			}
			case 4:
			case 11: {
				// Uses every other y from the table: layer 0 at 0 and layer 1 at 235.
				layerY[i] = array[i * 2];
				layerSpeeds[i] = 3;
				continue;
			}
			default: {
				layerY[i] = 0;
				layerSpeeds[i] = 3;
			}
			}
		}
	}

	/**
	 * Builds the sprite list for a stage. The player comes first, at index 0, which the stage 10
	 * and 13 count in updateLayerCheck skips. Then comes a Boss for each personList row whose
	 * column 5 names this stage, and one for each trackList row. enemies2 gets one Enemy2 per
	 * flagTable row. The bosses pool is allocated only when the stage has trackAnimB; otherwise
	 * the old array stays until updateLayerCheck sets it to null.
	 */
	private void spawnActors(final int n) {
		final Vector vector = new Vector();
		vector.addElement(this.player);
		this.placePlayerFromTable();
		for (int n2 = 0; n2 < EntityTable.personList.length; ++n2) {
			if (n == EntityTable.personList[n2][5]) {
				vector.addElement(new Boss(1, n2, 0));
			}
		}
		if (EntityTable.trackList != null) {
			for (int n3 = 0; n3 < EntityTable.trackList.length; ++n3) {
				vector.addElement(new Boss(2, n3, 0));
			}
		}
		if (EntityTable.flagTable != null) {
			this.enemies2 = new Enemy2[EntityTable.flagTable.length];
			for (int n4 = 0; n4 < this.enemies2.length; ++n4) {
				this.enemies2[n4] = new Enemy2(n4);
			}
		} else {
			this.enemies2 = null;
		}
		if (EntityTable.trackAnimB != null) {
			this.bosses = new Boss[this.bossSlots];
			for (int n5 = 0; n5 < this.bosses.length; ++n5) {
				if (this.bosses[n5] == null) {
					this.bosses[n5] = new Boss();
				}
			}
		}
		this.sprites = new Sprite[vector.size()];
		for (int n6 = 0; n6 < this.sprites.length; ++n6) {
			this.sprites[n6] = (Sprite) vector.elementAt(n6);
		}
	}

	/**
	 * Sprite list for the opening scene: the player at the default spot plus one Boss per
	 * endingTrackList row.
	 */
	private void spawnPlayerEntities() {
		final Vector vector = new Vector();
		vector.addElement(this.player);
		this.placePlayerDefault();
		if (EntityTable.endingTrackList != null) {
			for (int n = 0; n < EntityTable.endingTrackList.length; ++n) {
				vector.addElement(new Boss(2, n, -1));
			}
		}
		this.sprites = new Sprite[vector.size()];
		for (int n2 = 0; n2 < this.sprites.length; ++n2) {
			this.sprites[n2] = (Sprite) vector.elementAt(n2);
		}
	}

	/**
	 * Ends or skips the stage's opening sequence and applies the per-stage placements. fadeOut
	 * makes the letterbox bars close so that leaveSubMenu returns to play; scrolling is unlocked
	 * and the camera goes back to the player. Enemy2 entries in states 8 and 9 and tier-3 bosses,
	 * which setCameraTarget may have followed during the sequence, are removed.
	 */
	void prepareScene() {
		this.textPending = false;
		switch (this.stage) {
		case 1: {
			this.enemiesC[0].flag = false;
			break;
		}
		case 8: {
			this.player.x = 16;
			this.player.y = 304;
			this.player.facing = 1;
			break;
		}
		case 10: {
			this.player.x = 32;
			this.player.y = 112;
			this.player.facing = 1;
			break;
		}
		case 11: {
			this.enemies2[0].eventArg = -1;
			this.enemies2[0].eventId = (short) this.enemies2[0].scriptStart;
			this.enemies2[0].applyJump();
			this.enemies2[3].alive = false;
			break;
		}
		}
		this.fadeOut = true;
		MainGameCanvas.scrollLocked = false;
		this.cameraTarget = this.player;
		this.barHeight = 0;
		if (this.enemies2 != null) {
			for (int n = 0; n < this.enemies2.length; ++n) {
				if (this.enemies2[n] != null && (this.enemies2[n].state == 8 || this.enemies2[n].state == 9)) {
					this.enemies2[n].alive = false;
				}
			}
		}
		for (int n2 = 0; n2 < this.sprites.length; ++n2) {
			if (this.sprites[n2] instanceof Boss && ((Boss) this.sprites[n2]).tier == 3) {
				this.sprites[n2].visible2 = false;
			}
		}
	}

	/**
	 * Creates one Gadget per row of each optional table, with a kind number per table. A missing
	 * table leaves the matching array null, which the update and draw loops skip.
	 */
	private void loadMapObjects() {
		if (EntityTable.npcTable != null) {
			this.gadgetsA = new Gadget[EntityTable.npcTable.length];
			for (int i = 0; i < this.gadgetsA.length; ++i) {
				this.gadgetsA[i] = new Gadget(i, 1);
			}
		} else {
			this.gadgetsA = null;
		}
		if (EntityTable.itemTable != null) {
			this.gadgetsB = new Gadget[EntityTable.itemTable.length];
			for (int j = 0; j < this.gadgetsB.length; ++j) {
				this.gadgetsB[j] = new Gadget(j, 2);
			}
		} else {
			this.gadgetsB = null;
		}
		if (EntityTable.eventTable != null) {
			this.gadgetsC = new Gadget[EntityTable.eventTable.length];
			for (int k = 0; k < this.gadgetsC.length; ++k) {
				this.gadgetsC[k] = new Gadget(k, 3);
			}
		} else {
			this.gadgetsC = null;
		}
		if (EntityTable.doorTable != null) {
			this.gadgetsD = new Gadget[EntityTable.doorTable.length];
			for (int l = 0; l < this.gadgetsD.length; ++l) {
				this.gadgetsD[l] = new Gadget(l, 5);
			}
		} else {
			this.gadgetsD = null;
		}
		if (EntityTable.animTable != null) {
			this.gadgetsE = new Gadget[EntityTable.animTable.length];
			for (int n = 0; n < this.gadgetsE.length; ++n) {
				this.gadgetsE[n] = new Gadget(n, 7);
			}
		} else {
			this.gadgetsE = null;
		}
	}

	/**
	 * Same pattern for the enemy arrays and path movers; each entity is built from its row index
	 * and a kind number.
	 */
	private void loadSprites() {
		if (EntityTable.spawnTable != null) {
			this.enemiesA = new Enemy[EntityTable.spawnTable.length];
			for (int i = 0; i < this.enemiesA.length; ++i) {
				this.enemiesA[i] = new Enemy(i, 0);
			}
		} else {
			this.enemiesA = null;
		}
		if (EntityTable.actorTable != null) {
			this.enemiesB = new Enemy[EntityTable.actorTable.length];
			for (int j = 0; j < this.enemiesB.length; ++j) {
				this.enemiesB[j] = new Enemy(j, 2);
			}
		} else {
			this.enemiesB = null;
		}
		if (EntityTable.portalTable != null) {
			this.enemiesC = new Enemy[EntityTable.portalTable.length];
			for (int n = 0; n < this.enemiesC.length; ++n) {
				this.enemiesC[n] = new Enemy(n, 1);
			}
		} else {
			this.enemiesC = null;
		}
		if (EntityTable.exitTable != null) {
			this.pathMovers = new PathMover[EntityTable.exitTable.length];
			for (int k = 0; k < this.pathMovers.length; ++k) {
				this.pathMovers[k] = new PathMover(k, 0);
			}
		} else {
			this.pathMovers = null;
		}
	}

	/**
	 * Walkers come from stepTable. The five Chaser slots are always recreated and later reused
	 * through findFree.
	 */
	private void initEffects() {
		if (EntityTable.stepTable != null) {
			this.walkers = new Walker[EntityTable.stepTable.length];
			for (byte byte1 = 0; byte1 < this.walkers.length; ++byte1) {
				this.walkers[byte1] = new Walker(byte1);
			}
		} else {
			this.walkers = null;
		}
		for (int n = 0; n < this.chasers.length; ++n) {
			this.chasers[n] = new Chaser();
		}
	}

	/**
	 * Replaces all ten Actor objects in both bullet pools with new ones.
	 */
	private void initBullets() {
		for (int n = 0; n < this.actors.length; ++n) {
			this.actors[n] = new Actor();
			this.spawnedActors[n] = new Actor();
		}
	}

	private void initEnemies() {
		for (int n = 0; n < this.banners.length; ++n) {
			this.banners[n] = new RescueBanner();
		}
	}

	/**
	 * Switches the top-level state. Every state except 16 restarts stepCounter, animCounter and
	 * frameTimer, so pausing keeps the timers of the screen underneath. n2 is used only by state
	 * 18, as the state to enter after the ripple.
	 */
	void setState(final byte n, final byte n2) {
		if (n != 16) {
			stepCounter = 0;
			animCounter = 0;
			frameTimer = 0;
		}
		switch (n) {
		case 0: {
			screenManager.toggleStageImages(0, true);
			this.hudFade = 0;
			break;
		}
		case 1: {
			screenManager.toggleStageImages(1, true);
			break;
		}
		case 2: {
			screenManager.toggleStageImages(2, true);
			break;
		}
		case 10: {
			this.rollY = 260;
			this.rollSpeed = 1;
			screenManager.toggleStageImages(10, true);
			break;
		}
		case 18: {
			this.nextState = n2;
			break;
		}
		// Back on the main menu, the index saved when a sub-screen was opened is restored.
		case 3: {
			this.menuIndex = this.savedMenuIndex;
			break;
		}
		case 4:
		case 5:
		case 7:
		case 6: {
			this.savedMenuIndex = this.menuIndex;
			this.menuIndex = 0;
			this.selectedIndex = 0;
			this.rollY = 320;
			break;
		}
		// Setting exiting makes run leave its loop after the current pass.
		case 8: {
			this.exiting = true;
			break;
		}
		// Loading bar before a stage. The bar starts at 9, and stepCounter picks which tip line,
		// from titleLines index 68 on, is shown.
		case 15: {
			this.frameTimer = 9;
			stepCounter = EntityTable.randomBelow(3);
			screenManager.toggleStageImages(15, true);
			break;
		}
		}
		state = n;
	}

	/**
	 * Sets up the opening scene of sub-state 16: a new player and sprite list, new bullet and
	 * banner pools, the event gadgets, and the camera fixed at (80, 80). Slot 0 set with fadeAlpha
	 * 255 and fadingIn false makes drawGameplay lower the fade by 25 per frame.
	 */
	private void startNewGame(final int n) {
		this.player = new Player2(0, 0);
		this.spawnPlayerEntities();
		this.initEnemies();
		this.initBullets();
		this.loadItemGadgets();
		this.scrollMode = 0;
		this.cameraX = 80;
		this.cameraY = 80;
		this.player.setFrame(40);
		this.effectSlots[0] = 1;
		fadingIn = false;
		this.fadeAlpha = 255;
		this.stage = (byte) n;
	}

	private void loadItemGadgets() {
		if (EntityTable.eventTable != null) {
			this.gadgetsC = new Gadget[EntityTable.eventTable.length];
			for (int i = 0; i < this.gadgetsC.length; ++i) {
				this.gadgetsC[i] = new Gadget(i, 3);
			}
		} else {
			this.gadgetsC = null;
		}
	}

	/**
	 * MIDP calls this when the canvas is hidden; the game then pauses.
	 */
	public void hideNotify() {
		this.pauseGame();
	}

	/**
	 * Opens the pause screen (state 16), stopping music when pauseMenuOpen is set. The current
	 * state is saved only when the game is not already paused, so a second call cannot overwrite
	 * the saved state with 16.
	 */
	void pauseGame() {
		if (pauseMenuOpen) {
			screenManager.stopMusic(false);
		}
		if (state != 16) {
			this.savedSubState = this.subState;
			this.savedState = this.state;
			this.setState((byte) 16, (byte) 16);
		}
	}

	static boolean isKeyHeld(final int n) {
		return (MainGameCanvas.heldKeys & n) != 0x0;
	}

	/**
	 * Runs on the UI thread. It records the raw and mapped key, adds its bit to heldKeys and arms
	 * keyHoldTimer. It is synchronized with keyReleased so that their updates of heldKeys do not
	 * interleave.
	 */
	public synchronized void keyPressed(final int lastRawKey) {
		MainGameCanvas.lastRawKey = lastRawKey;
		final int lastKeyCode = this.getKeyCode(lastRawKey);
		MainGameCanvas.lastKeyCode = lastKeyCode;
		MainGameCanvas.heldKeys |= lastKeyCode;
		keyHoldTimer = 2;
		needsRedraw = true;
	}

	/**
	 * Clears the key's bit and the one-shot code. handleInputByState calls it with 0 after every
	 * pass; 0 maps to no bit, so that call only clears lastKeyCode.
	 */
	public synchronized void keyReleased(final int n) {
		final int keyCode = this.getKeyCode(n);
		MainGameCanvas.heldKeys &= ~keyCode;
		MainGameCanvas.lastKeyCode = 0;
		keyHoldTimer = 2;
	}

	/**
	 * Maps raw key codes to game key bits. The positive codes are the standard MIDP keypad codes:
	 * '0' to '9' are 48 to 57, '*' is 42 and '#' is 35. The negative codes are device keys. Any
	 * other code gives 0, which sets no bit.
	 */
	public int getKeyCode(final int n) {
		switch (n) {
		case -1:
		case 50: {
			return 1;
		}
		case -2:
		case 56: {
			return 2;
		}
		case -3:
		case 52: {
			return 4;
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
		case 42: {
			return 1024;
		}
		case 35: {
			return 2048;
		}
		case 49: {
			return 64;
		}
		case 51: {
			return 128;
		}
		case 48: {
			return 32;
		}
		case 57: {
			return 512;
		}
		case 55: {
			return 256;
		}
		default: {
			return 0;
		}
		}
	}

	/**
	 * Text scene keys. The right soft key skips the scene only when it is the stage's opening
	 * sequence; up, down or fire show the next line.
	 */
	private void handleTextKey(final int n) {
		switch (n) {
		case 8192: {
			if (this.player.eventId == EntityTable.sequenceIds[this.stage]) {
				this.prepareScene();
				return;
			}
			break;
		}
		case 1:
		case 2:
		case 16: {
			this.advanceTextLine();
			break;
		}
		}
	}

	/**
	 * Shows one more line of the text box, which is 4 lines tall in sub-state 3 and 3 lines
	 * otherwise. lineTotal is the index of the last line typed so far. With lineTotal 4 and 3
	 * lines visible, the box scrolls from offset 0 to 2 and then marks the text done. In sub-state
	 * 5, a press after the whole text is typed and done closes the box and enters sub-state 4
	 * directly, without going through setSubState.
	 */
	private void advanceTextLine() {
		int lines;
		if (subState == 3) {
			lines = 4;
		} else {
			lines = 3;
		}
		if (lineOffset + lines - 1 < lineTotal) {
			++lineOffset;
			++currentLine;
			textDone = false;
		} else {
			if (subState == 5 && animCounter == EntityTable.introLines[pendingTextId].length()
					&& textDone) {
				textPending = false;
				subState = SUB_CHANGE;
			}
			textDone = true;
		}
	}

	/**
	 * Dispatches this pass's key by state and, during play, by subState. It then clears
	 * lastKeyCode so the same press is not handled twice.
	 */
	private void handleInputByState() {
		switch (state) {
		case 2: {
			switch (MainGameCanvas.lastKeyCode) {
			case 8192: {
				this.changeStateAndFire((byte) 16, (byte) 1);
				break;
			}
			case 4096: {
				screenManager.playMusic();
				this.changeStateAndFire((byte) 16, (byte) 1);
				break;
			}
			}
			break;
		}
		case 3: {
			// Menu keys are ignored while the label strip is sliding.
			if (slideX == -312) {
				switch (MainGameCanvas.lastKeyCode) {
				case 16:
				case 4096: {
					// menuIndex is the label in view. 0 reads the strings and shows the scrolling
					// text of state 10, which then starts stage 0. 1 tries the save, 2 opens
					// settings, 3 and 4 open the two text lists, and 5 exits. Each choice goes
					// through the ripple of state 18.
					switch (menuIndex) {
					case 0: {
						this.loadStringTable();
						this.setState((byte) 18, (byte) 10);
						break;
					}
					// With a save present, the menu images are dropped and saveLoaded tells
					// updateOptions to load the game when the ripple ends. Without one, state 4
					// shows a message.
					case 1: {
						if (screenManager.hasSaveData()) {
							this.clearImageCache();
							saveLoaded = true;
						} else {
							saveLoaded = false;
						}
						this.setState((byte) 18, (byte) 4);
						break;
					}
					case 2: {
						this.setState((byte) 18, (byte) 5);
						break;
					}
					case 3: {
						this.setState((byte) 18, (byte) 6);
						break;
					}
					case 4: {
						this.setState((byte) 18, (byte) 7);
						break;
					}
					case 5: {
						this.setState((byte) 18, (byte) 8);
						break;
					}
					}
					break;
				}
				case 4:
				case 8: {
					// Left slides the strip left. clampMenuIndex changes menuIndex at once, but
					// drawOptionsMenu replaces it with the centred label when the slide ends.
					slideLeft = (MainGameCanvas.lastKeyCode != 8);
					slideTimer = 1;
					this.clampMenuIndex(0, 5, MainGameCanvas.lastKeyCode);
					break;
				}
				}
			}
			break;
		}
		case 5: {
			// Settings: entry 0 turns music on and entry 1 turns it off. Both test pauseMenuOpen
			// first, so playMusic runs only while the flag is false and stopMusic only while it is
			// true.
			switch (MainGameCanvas.lastKeyCode) {
			case 16:
			case 4096: {
				switch (this.selectedIndex) {
				case 0: {
					if (!pauseMenuOpen) {
						screenManager.playMusic();
					}
					break;
				}
				case 1: {
					if (pauseMenuOpen) {
						screenManager.stopMusic(true);
					}
					break;
				}
				}
				break;
			}
			case 8192: {
				this.setState((byte) 18, (byte) 3);
				break;
			}
			case 1:
			case 2: {
				this.clampMenuIndex(0, 1, MainGameCanvas.lastKeyCode);
				break;
			}
			}
			break;
		}
		case 16: {
			this.handleDialogKey();
			break;
		}
		case 4: {
			switch (MainGameCanvas.lastKeyCode) {
			case 8192: {
				this.setState((byte) 18, (byte) 3);
				break;
			}
			}
			break;
		}
		case 8: {
			screenManager.stopMusic(true);
			break;
		}
		// Text lists: right soft returns to the menu. In state 6, left and right turn pages,
		// wrapping between 0 and 3.
		case 6:
		case 7: {
			switch (MainGameCanvas.lastKeyCode) {
			case 8192: {
				this.setState((byte) 18, (byte) 3);
				break;
			}
			case 4:
			case 8: {
				if (state != 7) {
					this.clampMenuIndex(0, 3, MainGameCanvas.lastKeyCode);
				}
				break;
			}
			}
			break;
		}
		case 10: {
			switch (MainGameCanvas.lastKeyCode) {
			case 8192: {
				this.returnToMenu();
				break;
			}
			}
			break;
		}
		// Gameplay keys depend on subState. In sub-state 0 the player gets the key, and the left
		// soft key opens the in-game menu.
		case 9: {
			switch (subState) {
			case 2: {
				this.handleGateKey(MainGameCanvas.lastKeyCode);
				break;
			}
			case 3:
			case 4:
			case 5: {
				this.handleTextKey(MainGameCanvas.lastKeyCode);
				break;
			}
			case 13: {
				this.handleUpgradeKey(MainGameCanvas.lastKeyCode);
				break;
			}
			case 12: {
				this.checkReady();
				break;
			}
			case 0: {
				this.player.onKey(MainGameCanvas.lastKeyCode);
				this.handleItemKey(MainGameCanvas.lastKeyCode);
				break;
			}
			case 1: {
				this.handleSceneKey(MainGameCanvas.lastKeyCode);
				break;
			}
			case 7: {
				this.handleMenuKey(MainGameCanvas.lastKeyCode);
				break;
			}
			case 16: {
				this.handleMapKey(MainGameCanvas.lastKeyCode);
				break;
			}
			}
			break;
		}
		}
		keyReleased(0);
	}

	private void handleMapKey(final int n) {
		switch (n) {
		case 8192: {
			screenManager.changeSceneImages(16, false);
			this.setState((byte) 18, (byte) 3);
			break;
		}
		}
		keyReleased(0);
	}

	/**
	 * Skill screen. Up and down pick one of five skills. Fire or left soft opens a yes/no
	 * confirmation when the skill is below level 5 and Player2.stats[13] covers its cost; left and
	 * right then move between yes (0) and no (1). Right soft closes the confirmation, or returns
	 * to the in-game menu with entry 1 selected.
	 */
	private void handleUpgradeKey(final int n) {
		switch (n) {
		case 4:
		case 8: {
			if (upgradeActive) {
				this.clampMenuIndex(0, 1, n);
				break;
			}
			break;
		}
		case 16:
		case 4096: {
			if (upgradeActive) {
				if (this.menuIndex == 0) {
					if (EntityTable.sceneFlags[this.selectedIndex] != 5) {
						final short[] stats = Player2.stats;
						final int n2 = 13;
						// The cost and the effect are read at the current level before it is
						// raised. At level 2, upgradeTable[s][2] points are paid, animTable[s][2]
						// is applied, and the level becomes 3.
						stats[n2] -= EntityTable.upgradeTable[this.selectedIndex][EntityTable.sceneFlags[this.selectedIndex]];
						// Skill 0 replaces Player2.stats[15] with the table value; skills 1 to 4
						// add it to stats 2, 3, 4 and 7.
						switch (this.selectedIndex) {
						case 0: {
							Player2.stats[15] = Player2.animTable[this.selectedIndex][EntityTable.sceneFlags[this.selectedIndex]];
							break;
						}
						case 1: {
							final short[] stats2 = Player2.stats;
							final int n3 = 2;
							stats2[n3] += Player2.animTable[this.selectedIndex][EntityTable.sceneFlags[this.selectedIndex]];
							break;
						}
						case 2: {
							final short[] stats3 = Player2.stats;
							final int n4 = 3;
							stats3[n4] += Player2.animTable[this.selectedIndex][EntityTable.sceneFlags[this.selectedIndex]];
							break;
						}
						case 3: {
							final short[] stats4 = Player2.stats;
							final int n5 = 4;
							stats4[n5] += Player2.animTable[this.selectedIndex][EntityTable.sceneFlags[this.selectedIndex]];
							break;
						}
						case 4: {
							final short[] stats5 = Player2.stats;
							final int n6 = 7;
							stats5[n6] += Player2.animTable[this.selectedIndex][EntityTable.sceneFlags[this.selectedIndex]];
							break;
						}
						}
						final byte[] sceneFlags = EntityTable.sceneFlags;
						final int n7 = this.selectedIndex;
						++sceneFlags[n7];
						upgradeActive = false;
					}
					break;
				}
				upgradeActive = false;
				break;
			} else {
				if (EntityTable.sceneFlags[this.selectedIndex] != 5
						&& Player2.stats[13] >= EntityTable.upgradeTable[this.selectedIndex][EntityTable.sceneFlags[this.selectedIndex]]) {
					upgradeActive = true;
					this.menuIndex = 0;
					this.frameTimer = 0;
					break;
				}
				break;
			}
		}
		case 8192: {
			if (upgradeActive) {
				upgradeActive = false;
				this.menuIndex = 0;
				break;
			} else {
				this.frameTimer = 60;
				this.setMenuMode(1, 1);
				break;
			}
		}
		case 1:
		case 2: {
			if (!upgradeActive) {
				this.clampMenuIndex(0, 4, n);
				break;
			}
			break;
		}
		}
	}

	/**
	 * Marks every wave group unfinished and, in stages 5, 9 and 13, seeds the particles again.
	 */
	private void resetStageObjects() {
		for (int n = 0; n < EntityTable.geneStates.length; ++n) {
			EntityTable.geneStates[n] = -1;
		}
		if (this.stage == 5 || this.stage == 9 || this.stage == 13) {
			MainGameCanvas.initParticles();
		}
	}

	/**
	 * Full reset for a new run: a new player (loaded from the save when saveLoaded is set), every
	 * wave group unfinished, particles for stages 5, 9 and 13, and every skill level back to 0.
	 */
	private void resetGameState() {
		this.resetPlayerForLoad();
		for (int n = 0; n < EntityTable.geneStates.length; ++n) {
			EntityTable.geneStates[n] = -1;
		}
		if (this.stage == 5 || this.stage == 9 || this.stage == 13) {
			MainGameCanvas.initParticles();
		}
		for (int n2 = 0; n2 < EntityTable.sceneFlags.length; ++n2) {
			EntityTable.sceneFlags[n2] = 0;
		}
	}

	/**
	 * Drops the main-menu panel images and asks the VM to collect garbage.
	 */
	private void clearImageCache() {
		for (int n = 0; n < this.panelImages.length; ++n) {
			this.panelImages[n] = null;
		}
		System.gc();
	}

	/**
	 * Pause screen keys. Left soft restores the saved state and sub-state and resumes music when
	 * pauseMenuOpen is set; if play resumes in sub-state 0 it also forces a full tile redraw.
	 * Right soft exits through state 18.
	 */
	private void handleDialogKey() {
		if (MainGameCanvas.lastKeyCode == 4096) {
			if (pauseMenuOpen) {
				screenManager.playMusic();
			}
			this.subState = this.savedSubState;
			this.state = this.savedState;
			switch (this.state) {
			case 9: {
				switch (this.subState) {
				case 0: {
					mapDirty = true;
					break;
				}
				}
				break;
			}
			}
		} else if (MainGameCanvas.lastKeyCode == 8192) {
			this.setState((byte) 18, (byte) 8);
		}
	}

	private void handleSceneKey(final int n) {
		if (n == 8192) {
			this.enterMainScene();
		}
	}

	/**
	 * After a failed mission any key returns to the main menu, but only once stepCounter (advanced
	 * by drawMissionFail) has reached 5.
	 */
	private void handleGateKey(final int n) {
		if (n != 0 && stepCounter >= 5) {
			this.enterMainScene();
		}
	}

	/**
	 * Releases the scene images, puts the menu strip back in its first order, and goes to the main
	 * menu through the ripple.
	 */
	private void enterMainScene() {
		screenManager.releaseImages();
		this.resetSelection();
		screenManager.toggleStageImages(3, true);
		this.setState((byte) 18, (byte) 3);
	}

	/**
	 * Returns from a scene or trigger sub-state (4, 5, 8 or 9) to sub-state b. Player state 5
	 * becomes 1 and any other state becomes 0. From any other sub-state it does nothing.
	 */
	private void leaveSubMenu(final byte b) {
		switch (this.subState) {
		case 4:
		case 5:
		case 8:
		case 9: {
			fadeOut = false;
			if (this.player.state == 5) {
				this.player.setState((byte) 1);
			} else {
				this.player.setState((byte) 0);
			}
			this.setSubState(b);
			this.player.frame = 0;
			this.fadeHeight = 0;
			break;
		}
		}
	}

	/**
	 * Switches the in-game menu page. The caller passes selectedIndex so that a page can return
	 * with its own entry highlighted.
	 */
	private void setMenuMode(final int n, final int selectedIndex) {
		this.menuMode = (byte) n;
		this.selectedIndex = selectedIndex;
		this.menuIndex = 0;
		stepCounter = 0;
	}

	/**
	 * In-game menu, paged by menuMode: 1 is the main list, 2 settings, 3 the music list, 4 the
	 * stage text and 5 skills. Right soft on pages 4, 3 and 2 returns to mode 1 with entries 2, 3
	 * and 4 selected, the entries that opened those pages.
	 */
	private void handleMenuKey(final int n) {
		switch (this.menuMode) {
		case 5: {
			this.handleUpgradeKey(MainGameCanvas.lastKeyCode);
			break;
		}
		case 4: {
			switch (n) {
			case 8192: {
				this.setMenuMode(1, 2);
				break;
			}
			}
			break;
		}
		case 3: {
			switch (n) {
			case 8192: {
				this.setMenuMode(1, 3);
				break;
			}
			case 4:
			case 8: {
				this.clampMenuIndex(0, 3, n);
				break;
			}
			}
			break;
		}
		case 2: {
			switch (n) {
			case 16:
			case 4096: {
				switch (this.selectedIndex) {
				case 0: {
					if (!pauseMenuOpen) {
						screenManager.playMusic();
					}
					break;
				}
				case 1: {
					if (pauseMenuOpen) {
						screenManager.stopMusic(true);
					}
					break;
				}
				}
				break;
			}
			case 8192: {
				this.setMenuMode(1, 4);
				break;
			}
			case 1:
			case 2: {
				this.clampMenuIndex(0, 1, MainGameCanvas.lastKeyCode);
				break;
			}
			}
			break;
		}
		case 1: {
			// The main list takes keys only after drawHeaderBar has grown its box fully
			// (screenAnim 9).
			if (screenAnim >= 9) {
				switch (n) {
				case 16:
				case 4096: {
					switch (this.selectedIndex) {
					case 0: {
						screenManager.changeSceneImages(7, false);
						this.setSubState((byte) 0);
						break;
					}
					case 1: {
						this.setMenuMode(5, 0);
						break;
					}
					case 2: {
						this.setMenuMode(4, 0);
						break;
					}
					case 3: {
						this.setMenuMode(3, 0);
						break;
					}
					case 4: {
						this.setMenuMode(2, 0);
						break;
					}
					// Entry 5 leaves the stage for the main menu.
					case 5: {
						screenManager.releaseImages();
						screenManager.toggleStageImages(6, true);
						screenManager.toggleStageImages(3, true);
						this.resetSelection();
						this.setState((byte) 18, (byte) 3);
						break;
					}
					}
					break;
				}
				case 8192: {
					screenManager.changeSceneImages(7, false);
					this.setSubState((byte) 0);
					break;
				}
				case 1:
				case 2: {
					this.clampMenuIndex(0, 5, n);
					break;
				}
				}
			}
			break;
		}
		}
	}

	/**
	 * Up and down step selectedIndex and stop at min and max. Left and right step menuIndex and
	 * wrap: with min 0 and max 5, left from 0 gives 5 and right from 5 gives 0.
	 */
	private void clampMenuIndex(final int n, final int n2, final int n3) {
		switch (n3) {
		case 1: {
			final int selectedIndex = this.selectedIndex;
			if (selectedIndex > n) {
				this.selectedIndex = selectedIndex - 1;
			} else {
				this.selectedIndex = n;
			}
			break;
		}
		case 2: {
			final int selectedIndex2 = this.selectedIndex;
			if (selectedIndex2 < n2) {
				this.selectedIndex = selectedIndex2 + 1;
			} else {
				this.selectedIndex = n2;
			}
			break;
		}
		case 4: {
			final int menuIndex = this.menuIndex;
			if (menuIndex > n) {
				this.menuIndex = menuIndex - 1;
			} else {
				this.menuIndex = n2;
			}
			break;
		}
		case 8: {
			final int menuIndex2 = this.menuIndex;
			if (menuIndex2 < n2) {
				this.menuIndex = menuIndex2 + 1;
			} else {
				this.menuIndex = n;
			}
			break;
		}
		}
	}

	/**
	 * Left soft during play opens the in-game menu.
	 */
	private void handleItemKey(final int n) {
		switch (n) {
		case 4096: {
			this.setSubState((byte) 7);
			break;
		}
		}
	}

	/**
	 * Creates a new player. With a save loaded, its saved state is read back and every wave group
	 * is marked unfinished.
	 */
	private void resetPlayerForLoad() {
		this.player = new Player2(0, 0);
		if (saveLoaded) {
			screenManager.loadPersonState(this.player);
			for (int i = 0; i < EntityTable.geneStates.length; ++i) {
				EntityTable.geneStates[i] = -1;
			}
			return;
		}
	}

	private void loadStringTable() {
		EntityTable.introLines = EntityTable
				.readStringList(EntityTable.resourcePath("string"), 0);
	}

	/**
	 * Talk sub-state: moves path movers and enemies. Once frameTimer passes 10 (the twelfth call
	 * after setSubState zeroed it), it sets fadeOut so that drawHud2 closes the bars and leaves
	 * the sub-state.
	 */
	private void updateMenus() {
		this.updateAll(this.pathMovers);
		this.updateEnemies();
		if (this.frameTimer++ > 10) {
			this.fadeOut = true;
			this.frameTimer = 0;
		}
	}

	/**
	 * Per-frame logic by state and subState. States without a case here, the menus and text lists,
	 * have no timed logic. Exceptions are printed and the loop continues.
	 */
	private void updateState() {
		try {
			switch (this.state) {
			case 0: {
				this.updateIntro();
				break;
			}
			case 1: {
				this.updateLoadEnd();
				break;
			}
			case 3: {
				this.updateLoading();
				break;
			}
			case 15: {
				this.updateEndingTimer();
				break;
			}
			case 9: {
				switch (this.subState) {
				case 8: {
					this.updateAll(this.banners);
					this.updateGadgetMove();
					break;
				}
				case 16: {
					this.updateEnding();
					break;
				}
				case 0:
				case 3: {
					this.updateGaming();
					break;
				}
				case 1: {
					this.updateTextScroll();
					break;
				}
				case 9: {
					this.updateMenus();
					this.updateAll(this.banners);
					this.updateGadgetMove();
					break;
				}
				// During a scripted scene, everything in sprites moves while the stage's opening
				// sequence runs; for any other event only the player moves.
				case 4: {
					if (this.player.eventId == EntityTable.sequenceIds[this.stage]) {
						this.updateAll(this.sprites);
					} else {
						this.player.update();
					}
					this.countEnemies();
					this.updateCamera();
					this.updateAll(this.banners);
					this.updateAll(this.enemies2);
					this.updateEnemies();
					break;
				}
				case 12: {
					this.player.update();
					this.updateAll(this.banners);
					break;
				}
				}
				break;
			}
			case 10: {
				this.updateTitle();
				break;
			}
			case 18: {
				this.updateOptions();
				break;
			}
			}
		} catch (Exception e) {
			System.out.println("update error = " + e + "state " + state);
		}
	}

	/**
	 * Opening scene update. Banners always move; everything else stops while sceneBlocked is set,
	 * and the camera follows only vertically.
	 */
	private void updateEnding() {
		this.updateAll(this.banners);
		if (sceneBlocked) {
			return;
		}
		this.updateAll(this.actors);
		this.updateAll(this.sprites);
		this.updateAll(this.gadgetsC);
		this.updateCameraFollow();
	}

	/**
	 * Keeps the camera target 120 px below the top edge, clamped to the map height, then applies
	 * any scripted scroll step. Skipped while the player's actionType is 3.
	 */
	private void updateCameraFollow() {
		if (this.player.actionType == 3) {
			return;
		}
		this.cameraY = this.cameraTarget.y - 120;
		if (this.cameraY < 0) {
			this.cameraY = 0;
		}
		if (this.cameraY > this.mapRows * 16 - 320) {
			this.cameraY = this.mapRows * 16 - 320;
		}
		this.stepScroll();
	}

	/**
	 * Animates the main-menu columns. When frameTimer is 0 (on entry, because setState zeroes it,
	 * and after each cycle), the column offsets and the two faster columns are chosen again at
	 * random. frameTimer then grows by 4 a frame and restarts after reaching 588, a cycle of 147
	 * frames.
	 */
	private void updateLoading() {
		if (this.frameTimer == 0) {
			for (int i = 0; i < 10; ++i) {
				this.columnSpeeds[i] = (byte) (-EntityTable.randomRange(10, 40));
			}
			this.fixedColA = (byte) EntityTable.randomRange(1, 3);
			this.fixedColB = (byte) EntityTable.randomRange(6, 9);
			this.animCounter = 0;
			this.scrollB = 0;
			this.scrollA = 0;
		}
		if (this.frameTimer >= 588) {
			this.frameTimer = 0;
		} else {
			this.scrollA -= 2;
			this.scrollB -= 3;
			this.frameTimer += 4;
			this.animCounter += 6;
		}
	}

	void drawOkButton(final Graphics graphics) {
		graphics.setColor(16777215);
		graphics.drawString("确定", 20, 294, 20);
	}

	void drawBackButton(final Graphics graphics) {
		graphics.setColor(16777215);
		graphics.drawString("返回", 192, 294, 20);
	}

	/**
	 * Ripple state: waits 8 frames on animCounter, which drawRipple also uses to grow its squares,
	 * and then enters nextState. For state 4 with a save loaded, it instead reads the strings and
	 * the player, prepares particles for the particle stages, and loads slot 0's stage behind the
	 * loading bar.
	 */
	private void updateOptions() {
		if (animCounter < 8) {
			++animCounter;
		} else if (nextState == 4) {
			if (saveLoaded) {
				this.loadStringTable();
				this.resetPlayerForLoad();
				if (this.stage == 5 || this.stage == 9 || this.stage == 13) {
					MainGameCanvas.initParticles();
				}
				this.slotIndex = 0;
				this.changeStateAndFire((byte) 0, (byte) 15);
			} else {
				this.setState(nextState, nextState);
			}
		} else {
			this.setState(nextState, nextState);
		}
	}

	/**
	 * Scrolling text of state 10 moves up by rollSpeed (1) per frame from 260. Past -75 it starts
	 * stage 0 through returnToMenu, which is 336 frames.
	 */
	private void updateTitle() {
		if (rollY < -75) {
			this.returnToMenu();
		} else {
			rollY -= rollSpeed;
		}
	}

	/**
	 * Starts a new run from stage 0: full reset, menu images dropped, and the stage loaded behind
	 * the state-15 loading bar. pendingTransition 0 is left for the opening scene.
	 */
	void returnToMenu() {
		this.stage = 0;
		this.pendingTransition = 0;
		saveLoaded = false;
		this.resetGameState();
		this.slotIndex = 0;
		this.clearImageCache();
		this.changeStateAndFire((byte) 0, (byte) 15);
	}

	/**
	 * Sub-state 1: scrolls the item text up until rollY is below 50, then goes to the main menu.
	 */
	private void updateTextScroll() {
		if (this.rollY < 50) {
			this.enterMainScene();
		} else {
			this.rollY -= rollSpeed;
		}
	}

	/**
	 * Ends the state-1 loading bar once drawLoadingBar has set transitionTimer to 64, and switches
	 * to play. For nextState 16 it builds the opening scene after a half-second pause on the loop
	 * thread.
	 */
	private void updateLoadEnd() {
		if (this.transitionTimer >= 64) {
			MainGameCanvas.fastLoading = false;
			this.setState((byte) 9, (byte) 9);
			switch (this.nextState) {
			case 16: {
				try {
					Thread.sleep(500L);
				} catch (InterruptedException ex) {
				}
				this.startNewGame(this.pendingTransition);
				this.setSubState((byte) 16);
				break;
			}
			}
		}
	}

	/**
	 * Ends the state-15 loading bar once drawLoadingBar has set transitionTimer to 10, builds the
	 * stage in initGame and starts play. pendingTransition -1 stops checkCutsceneEnd from starting
	 * another load.
	 */
	private void updateEndingTimer() {
		if (this.transitionTimer == 10) {
			MainGameCanvas.fastLoading = false;
			this.setState((byte) 9, (byte) 9);
			switch (this.nextState) {
			case 0: {
				this.initGame(this.stage);
				this.setSubState((byte) 0);
				this.pendingTransition = -1;
				break;
			}
			}
			this.transitionTimer = 0;
		}
	}

	/**
	 * Turns a 1-based trigger number into triggerIndex. Number 101 (index 100) moves nothing, and
	 * number 100 (index 99) pans towards targetX/targetY. Any other number starts the scripted pan
	 * only when column 0 of its tileBlobA row repeats the number.
	 */
	private void setTriggerIndex(final int n) {
		triggerIndex = (byte) (n - 1);
		if (triggerIndex == 100) {
			return;
		}
		if (triggerIndex == 99) {
			this.setSubState((byte) 8);
		} else {
			if (EntityTable.tileBlobA[triggerIndex][0] == n) {
				this.setSubState((byte) 8);
			}
		}
	}

	private boolean isOutOfBounds() {
		return cameraX < 0 || cameraY < 0 || cameraX + 240 > this.mapTileWidth * 16
				|| cameraY + 320 > this.mapRows * 16;
	}

	/**
	 * Moves the camera during sub-state 8; both kinds of pan end by entering sub-state 9.
	 */
	private void updateGadgetMove() {
		this.updateGadgetTiming();
		if (triggerIndex == 99) {
			if (this.subState == SUB_FADE && animCounter++ > 20) {
				// pan the camera towards the triggered target
				final int angleIndex = EntityTable.directionIndex(targetX - this.player.x,
						targetY - this.player.y);
				final int n3 = 6;
				// The pan starts after 20 frames. Each step is 6 px scaled by the table entry and
				// divided by 64; the second axis reads the entry ten steps further round the
				// 40-step cycle.
				final int i = n3 * EntityTable.angleTable[angleIndex] >> 6;
				final int j = n3 * EntityTable.angleTable[(angleIndex + 10) % 40] >> 6;
				cameraX += i;
				cameraY += j;
				// Stops when the target's box enters the trailing half of the view (see
				// cameraRectFor) or the camera leaves the map.
				if (Entity.intersects(this.cameraRectFor(i, j), this.hitBox)
						|| this.isOutOfBounds()) {
					this.setSubState(SUB_TALK);
				}
			}
		} else {
			if (this.subState == SUB_FADE) {
				// Columns 1 and 2 of the tileBlobA row are the x and y step per frame, and columns
				// 3 and 4 are the first and last moving frame. For example 2, 0, 10, 40 pans right
				// 2 px a frame from frame 10 to frame 40 and then ends.
				final byte n4 = EntityTable.tileBlobA[triggerIndex][1];
				final byte n5 = EntityTable.tileBlobA[triggerIndex][2];
				final byte n6 = EntityTable.tileBlobA[triggerIndex][4];
				++animCounter;
				if (animCounter >= EntityTable.tileBlobA[triggerIndex][3]
						&& animCounter <= n6) {
					cameraX += n4;
					cameraY += n5;
				}
				if (animCounter >= n6) {
					this.setSubState(SUB_TALK);
				}
			}
		}
	}

	/**
	 * Shows the title for about 52 frames, then prepares stage 0 and goes to state 2 through the
	 * ripple.
	 */
	private void updateIntro() {
		if (this.frameTimer++ > 50) {
			this.pendingTransition = 0;
			this.slotIndex = 0;
			this.setState((byte) 18, (byte) 2);
		}
	}

	/**
	 * Gameplay tick. Banners always move, but while sceneBlocked is set nothing else does. Trigger
	 * and wave bookkeeping runs before the entities; the camera follows after them so it uses this
	 * frame's positions. checkCutsceneEnd then starts a stage load if one was requested.
	 */
	private void updateGaming() {
		try {
			this.updateAll(this.banners);
			if (sceneBlocked) {
				return;
			}
			this.updateGadgetTiming();
			this.updateAll(this.actors);
			this.updateAll(this.spawnedActors);
			this.updateAll(this.enemies2);
			this.updateAll(this.gadgetsE);
			this.updateAll(this.sprites);
			this.updateAll(this.chasers);
			this.updateAll(this.bosses);
			this.updateEnemies();
			this.updateAll(this.walkers);
			this.updateAll(this.gadgetsA);
			this.updateAll(this.gadgetsC);
			this.updateAll(this.gadgetsD);
			this.updateAll(this.pathMovers);
			this.updateCamera();
			this.checkCutsceneEnd();
		} catch (Exception e) {
			System.out.println("updateGaming error " + e);
		}
	}

	/**
	 * Any pending stage number starts that stage's load and loading bar.
	 */
	private void checkCutsceneEnd() {
		if (this.pendingTransition != -1) {
			this.changeStateAndFire((byte) 0, (byte) 15);
		}
	}

	/**
	 * Updates only non-null, alive entities; a null array is skipped.
	 */
	private void updateAll(final Entity[] array) {
		if (array != null) {
			for (int n = 0; n < array.length; ++n) {
				if (array[n] != null && array[n].alive) {
					array[n].update();
				}
			}
			return;
		}
	}

	/**
	 * Like updateAll, but dead entries are updated too; enemiesC uses it.
	 */
	private void updateAllAlways(final Entity[] array) {
		if (array != null) {
			for (int n = 0; n < array.length; ++n) {
				if (array[n] != null) {
					array[n].update();
				}
			}
			return;
		}
	}

	private void updateEnemies() {
		this.updateAll(this.enemiesA);
		this.updateAllAlways(this.enemiesC);
		this.updateAll(this.enemiesB);
	}

	/**
	 * Keeps the target at the same screen x when its facing flips. With lead 130 and facing 1, the
	 * target sits 110 px from the left edge. Setting the lead to 240 - 130 = 110 for the other
	 * facing keeps it there, and updateCamera then grows the lead by 8 a frame, so the camera
	 * glides over to the new side.
	 */
	void mirrorLead() {
		this.leadX = (short) (240 - this.leadX);
	}

	/**
	 * Follows cameraTarget unless scrolling is locked. x keeps a lead ahead of the target's
	 * facing, y keeps the target 120 px below the top edge, and both are clamped to the map. Locks
	 * from the current wave confine x, and while slideActive is set the camera glides from
	 * slideBase instead of jumping.
	 */
	private void updateCamera() {
		if (MainGameCanvas.scrollLocked) {
			return;
		}
		// The lead grows 8 px a frame up to the LEAD_TABLE value for the target's facingDir.
		this.leadX += 8;
		if (this.leadX >= MainGameCanvas.LEAD_TABLE[this.cameraTarget.facingDir]) {
			this.leadX = MainGameCanvas.LEAD_TABLE[this.cameraTarget.facingDir];
		}
		if (!slideActive) {
			cameraX = ((this.cameraTarget.facing == 1)
					? (this.cameraTarget.x + this.leadX - 240)
					: (this.cameraTarget.x - this.leadX));
		} else {
			// The glide moves 4 px a frame towards the wanted offset from slideBase. With
			// slideBase 1000 and a wanted x of 1060 it takes 15 frames, after which slideActive
			// clears.
			final int n = (this.cameraTarget.facing == 1)
					? (this.cameraTarget.x + this.leadX - 240 - this.slideBase)
					: (this.cameraTarget.x - this.leadX - this.slideBase);
			if (n > 0) {
				if (this.slideOffset < n) {
					this.slideOffset += 4;
				} else {
					slideActive = false;
					this.slideOffset = n;
				}
			} else {
				if (this.slideOffset > n) {
					this.slideOffset -= 4;
				} else {
					slideActive = false;
					this.slideOffset = n;
				}
			}
			cameraX = this.slideBase + this.slideOffset;
		}
		// Wave locks keep x between lockLeft + 16 and lockRight - 240. slideBase records the
		// result so the glide can start from there when the lock is released.
		if (MainGameCanvas.lockLeft != -1 || MainGameCanvas.lockRight != -1) {
			if (cameraX < MainGameCanvas.lockLeft + 16) {
				final int n2;
				cameraX = (n2 = MainGameCanvas.lockLeft + 16);
				this.slideBase = n2;
			} else {
				this.slideBase = cameraX;
			}
			if (cameraX + 240 >= MainGameCanvas.lockRight) {
				final int n3;
				cameraX = (n3 = MainGameCanvas.lockRight - 240);
				this.slideBase = n3;
			} else {
				this.slideBase = cameraX;
			}
		}
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraX + 240 > this.mapTileWidth * 16) {
			cameraX = this.mapTileWidth * 16 - 240;
		}
		this.cameraY = this.cameraTarget.y - 120;
		if (this.cameraY < 0) {
			this.cameraY = 0;
		}
		if (this.cameraY + 320 > this.mapRows * 16) {
			this.cameraY = this.mapRows * 16 - 320;
		}
		this.stepScroll();
	}

	/**
	 * In scroll mode 0, each layer's offset is the camera x shifted right by the layer's speed
	 * (parallax). In other modes the layers drift on their own by their speed every frame.
	 */
	private void updateLayerScroll() {
		if (bgLayers != null) {
			for (int i = 0; i < bgLayers.length; ++i) {
				if (this.scrollMode != 0) {
					this.layerScroll[i] += this.layerSpeeds[i];
				} else {
					this.layerScroll[i] = (short) (cameraX >> this.layerSpeeds[i]);
				}
			}
			return;
		}
	}

	/**
	 * Starts a scripted scroll using rows n and n2 of EntityTable.scrollStepsX/Y, beginning at
	 * steps n3 and n4; a step of -1 leaves that axis still.
	 */
	void startScroll(final int n, final int n2, final int n3, final int n4) {
		this.scrollTableX = (byte) n;
		this.scrollTableY = (byte) n2;
		this.scrollStepX = (short) n3;
		this.scrollStepY = (short) n4;
	}

	/**
	 * Applies one step per axis per frame, walking each table row backwards to index 0 and moving
	 * the player's target coordinate by the same amount. A start step of 3 runs four frames with
	 * entries 3, 2, 1 and 0.
	 */
	private void stepScroll() {
		if (this.scrollStepY >= 0) {
			cameraY -= EntityTable.scrollStepsY[this.scrollTableY][this.scrollStepY];
			this.player.targetY -= EntityTable.scrollStepsY[this.scrollTableY][this.scrollStepY];
			--this.scrollStepY;
		}
		if (this.scrollStepX >= 0) {
			cameraX -= EntityTable.scrollStepsX[this.scrollTableX][this.scrollStepX];
			this.player.targetX -= EntityTable.scrollStepsX[this.scrollTableX][this.scrollStepX];
			--this.scrollStepX;
		}
	}

	/**
	 * Chooses what the camera follows when a stage starts and places the camera at once with the
	 * full lead. Each search keeps its last match. With no match, cameraTarget stays the player
	 * set in spawnActors. prevCameraX/Y are set so the first scroll-cache update sees no movement.
	 */
	private void setCameraTarget(final int n) {
		switch (n) {
		case 0:
		case 1:
		case 8: {
			for (int i = 0; i < this.enemies2.length; ++i) {
				if (this.enemies2[i] != null && this.enemies2[i].alive
						&& (this.enemies2[i].state == 8 || this.enemies2[i].state == 9)) {
					this.cameraTarget = this.enemies2[i];
				}
			}
			break;
		}
		case 7:
		case 11: {
			for (int j = 0; j < this.sprites.length; ++j) {
				if (this.sprites[j] instanceof Boss && ((Boss) this.sprites[j]).tier == 3
						&& this.sprites[j].visible2) {
					this.cameraTarget = this.sprites[j];
				}
			}
			break;
		}
		case 3:
		case 4:
		case 12:
		case 13:
		case 10: {
			for (int k = 0; k < this.sprites.length; ++k) {
				if (this.sprites[k] instanceof Boss && ((Boss) this.sprites[k]).tier == 3
						&& this.sprites[k].visible2) {
					this.cameraTarget = this.sprites[k];
				}
			}
			break;
		}
		case 14: {
			if (this.nextEvent == 35) {
				for (int l = 0; l < this.sprites.length; ++l) {
					if (this.sprites[l] instanceof Boss && ((Boss) this.sprites[l]).phaseId == 1
							&& this.sprites[l].visible2) {
						this.cameraTarget = this.sprites[l];
					}
				}
				break;
			}
			break;
		}
		default: {
			this.cameraTarget = this.player;
			break;
		}
		}
		this.leadX = MainGameCanvas.LEAD_TABLE[this.cameraTarget.facingDir];
		if (this.cameraTarget.facing == 1) {
			cameraX = this.cameraTarget.x + this.leadX - 240;
		} else {
			cameraX = this.cameraTarget.x - this.leadX;
		}
		if (cameraX < 0) {
			cameraX = 0;
		}
		if (cameraX + 240 > this.mapTileWidth * 16) {
			cameraX = this.mapTileWidth * 16 - 240;
		}
		this.cameraY = this.cameraTarget.y - 120;
		if (this.cameraY < 0) {
			this.cameraY = 0;
		}
		if (this.cameraY > this.mapRows * 16 - 320) {
			this.cameraY = this.mapRows * 16 - 320;
		}
		this.prevCameraX = cameraX;
		this.prevCameraY = this.cameraY;
	}

	/**
	 * Per-frame trigger bookkeeping: wakes entities that come into view, runs the wave logic, then
	 * applies queued triggers and events.
	 */
	private void updateGadgetTiming() {
		this.updateEntities();
		this.updateLayerCheck();
		this.updateTriggerCheck();
	}

	/**
	 * Queues camera trigger n together with a toggle of entity index n3 of kind n2; triggerIndex
	 * is also set at once.
	 */
	void setTrigger(final int n, final int n2, final int n3) {
		this.pendingTrigger = (triggerIndex = (byte) n);
		this.pendingKind = (byte) n2;
		this.pendingIndex = (byte) n3;
	}

	/**
	 * A queued trigger waits until the player's hitCount is 0, then starts its camera pan and
	 * toggles its entity. A queued event enters sub-state 4, which starts the player's script at
	 * that event.
	 */
	private void updateTriggerCheck() {
		if (this.pendingTrigger != -1 && this.player.hitCount == 0) {
			this.setTriggerIndex(this.pendingTrigger);
			this.toggleTrigger(this.pendingKind, this.pendingIndex);
			this.pendingTrigger = -1;
		}
		if (this.nextEvent != -1) {
			this.setSubState(SUB_CHANGE);
			this.nextEvent = -1;
		}
	}

	/**
	 * Wave bookkeeping. When geneDirty is set, each row of EntityTable.trackAnimB[stepIndex]
	 * starts a script on the boss slot with the same index, and geneHitCount counts the starts.
	 * activeCount is the number of visible bosses, which judgeGeneEnemies uses to tell when a wave
	 * is cleared. remainingCount is then recomputed for the stages that use it.
	 */
	private void updateLayerCheck() {
		if (EntityTable.trackAnimB != null) {
			if (geneDirty) {
				final short[][] array = EntityTable.trackAnimB[MainGameCanvas.stepIndex];
				for (int i = 0; i < array.length; ++i) {
					if (this.bosses[i] != null) {
						this.bosses[i].enterScript(array, i);
						++this.geneHitCount;
					}
				}
				geneDirty = false;
			}
		} else {
			this.bosses = null;
		}
		this.activeCount = 0;
		if (this.bosses != null) {
			for (int j = 0; j < this.bosses.length; ++j) {
				if (this.bosses[j] != null && this.bosses[j].visible2) {
					++this.activeCount;
				}
			}
		}
		this.judgeGeneEnemies();
		// Counts this stage's unfinished wave groups (hitboxTable rows whose column 0 names the
		// stage and whose state is still -1) plus the visible bosses. While geneCounter is not 0,
		// every boss slot counts.
		switch (this.stage) {
		case 8: {
			this.remainingCount = 0;
			for (int k = 0; k < EntityTable.hitboxTable.length; ++k) {
				if (EntityTable.hitboxTable[k][0] == this.stage
						&& EntityTable.geneStates[k] == -1) {
					++this.remainingCount;
				}
			}
			for (int l = 0; l < this.bosses.length; ++l) {
				if (this.bosses[l].visible2 || this.geneCounter != 0) {
					++this.remainingCount;
				}
			}
			break;
		}
		case 0:
		case 5:
		case 6:
		case 9: {
			this.remainingCount = 0;
			for (int n = 0; n < EntityTable.hitboxTable.length; ++n) {
				if (EntityTable.hitboxTable[n][0] == this.stage
						&& EntityTable.geneStates[n] == -1) {
					++this.remainingCount;
				}
			}
			if (this.bosses != null) {
				for (int n2 = 0; n2 < this.bosses.length; ++n2) {
					if ((this.bosses[n2] != null && this.bosses[n2].visible2) || this.geneCounter != 0) {
						++this.remainingCount;
					}
				}
				break;
			}
			break;
		}
		// Stages 10 and 13 also count visible sprites after index 0, which is the player.
		case 10:
		case 13: {
			this.remainingCount = 0;
			for (int n3 = 1; n3 < this.sprites.length; ++n3) {
				if (this.sprites[n3].visible2) {
					++this.remainingCount;
				}
			}
			for (int n4 = 0; n4 < EntityTable.hitboxTable.length; ++n4) {
				if (EntityTable.hitboxTable[n4][0] == this.stage
						&& EntityTable.geneStates[n4] == -1) {
					++this.remainingCount;
				}
			}
			if (this.bosses != null) {
				for (int n5 = 0; n5 < this.bosses.length; ++n5) {
					if ((this.bosses[n5] != null && this.bosses[n5].visible2) || this.geneCounter != 0) {
						++this.remainingCount;
					}
				}
				break;
			}
			break;
		}
		case 11: {
			this.remainingCount = 0;
			if (this.enemies2 != null) {
				for (int n6 = 0; n6 < this.enemies2.length; ++n6) {
					if (this.enemies2[n6].alive) {
						++this.remainingCount;
					}
				}
				break;
			}
			break;
		}
		}
		this.countEnemies();
	}

	/**
	 * Stage 1 counts living Enemy2 entries; other stages keep the value from updateLayerCheck.
	 */
	private void countEnemies() {
		if (this.stage == 1) {
			this.remainingCount = 0;
			for (int i = 0; i < this.enemies2.length; ++i) {
				if (this.enemies2[i].alive) {
					++this.remainingCount;
				}
			}
			return;
		}
	}

	/**
	 * Acts once a wave has spawned (geneHitCount > 0) and no boss is visible any more. geneCounter
	 * counts cleared waves, and column 7 of the group's hitboxTable row is the number of waves.
	 * With 3, the second and third waves spawn after the first and second are cleared, and
	 * clearing the third finishes the group. The group also finishes when the stage-8 marker has
	 * reached its target.
	 */
	private void judgeGeneEnemies() {
		try {
			if (this.geneHitCount > 0) {
				if (this.activeCount <= 0) {
					++this.geneCounter;
					if (this.geneCounter < EntityTable.hitboxTable[geneIndex][7]
							&& this.scrollOffset != MainGameCanvas.BAR_TARGETS[MainGameCanvas.stepIndex]) {
						geneDirty = true;
						this.geneHitCount = 0;
					} else {
						// Finishing a group marks it done (2), lifts the camera locks, starts the
						// glide back to the player, and queues the trigger in columns 8 to 10
						// unless column 8 is -1.
						this.geneCounter = 0;
						this.geneHitCount = 0;
						EntityTable.geneStates[geneIndex] = 2;
						MainGameCanvas.lockRight = -1;
						MainGameCanvas.lockLeft = -1;
						slideActive = true;
						this.slideOffset = 0;
						if (EntityTable.hitboxTable[geneIndex][8] != -1) {
							this.setTrigger(EntityTable.hitboxTable[geneIndex][8],
									EntityTable.hitboxTable[geneIndex][9],
									EntityTable.hitboxTable[geneIndex][10]);
						}
					}
				}
			} else {
				this.geneHitCount = 0;
			}
		} catch (Exception e) {
			System.out.println("judgeGeneEnemy  errro =  " + e);
		}
	}

	/**
	 * Wakes dormant entities whose box overlaps the screen, so they act only once they come into
	 * view. Dead enemiesB of mode 3 are rebuilt at once from their table row, and dead path movers
	 * of type 11 are rebuilt once their step counter reaches 35; rebuilt entities wake again when
	 * seen.
	 */
	private void updateEntities() {
		if (this.enemiesA != null) {
			for (int i = 0; i < this.enemiesA.length; ++i) {
				if (!this.enemiesA[i].alive
						&& MainGameCanvas.overlaps(this.enemiesA[i].getBox(), this.cameraRect())) {
					this.enemiesA[i].alive = true;
				}
			}
		}
		if (this.enemiesB != null) {
			for (int j = 0; j < this.enemiesB.length; ++j) {
				if (!this.enemiesB[j].alive
						&& MainGameCanvas.overlaps(this.enemiesB[j].getBox(), this.cameraRect())) {
					this.enemiesB[j].alive = true;
				}
			}
		}
		if (this.enemiesB != null) {
			for (int n = 0; n < this.enemiesB.length; ++n) {
				if (!this.enemiesB[n].alive && this.enemiesB[n].mode == 3) {
					this.enemiesB[n] = new Enemy(n, 2);
				}
			}
		}
		if (this.pathMovers != null) {
			for (int n2 = 0; n2 < this.pathMovers.length; ++n2) {
				if (!this.pathMovers[n2].alive
						&& MainGameCanvas.overlaps(this.pathMovers[n2].getBox(), this.cameraRect())) {
					this.pathMovers[n2].alive = true;
				}
			}
		}
		if (this.pathMovers != null) {
			for (int n3 = 0; n3 < this.pathMovers.length; ++n3) {
				if (!this.pathMovers[n3].alive && this.pathMovers[n3].moveType == 11
						&& this.pathMovers[n3].step++ >= 35) {
					this.pathMovers[n3] = new PathMover(n3, 0);
				}
			}
		}
		if (this.gadgetsE != null) {
			for (int n4 = 0; n4 < this.gadgetsE.length; ++n4) {
				if (!this.gadgetsE[n4].alive
						&& MainGameCanvas.overlaps(this.gadgetsE[n4].getBox(), this.cameraRect())) {
					this.gadgetsE[n4].alive = true;
				}
			}
			return;
		}
	}

	/**
	 * Draws the screen for state and, during play, subState. The anchors used throughout are MIDP
	 * Graphics constants: 20 is top-left, 17 is top-centre and 3 is centre. Exceptions are printed
	 * so that a bad frame does not stop the loop.
	 */
	public void paint(final Graphics graphics) {
		try {
			graphics.setFont(MainGameCanvas.font);
			switch (this.state) {
			case 15:
			case 1: {
				this.drawLoadingBar(graphics);
				break;
			}
			case 18: {
				this.drawRipple(graphics);
				break;
			}
			case 3: {
				this.drawOptionsMenu(graphics);
				break;
			}
			case 0: {
				this.drawTitle(graphics);
				break;
			}
			case 16: {
				this.drawStartMenu(graphics);
				break;
			}
			case 5: {
				this.drawFrameBorder(graphics);
				this.drawSettingsMenu(graphics);
				break;
			}
			case 6: {
				this.drawPagedList(graphics, EntityTable.musicNames);
				break;
			}
			case 4: {
				this.drawWaitText(graphics);
				break;
			}
			case 7: {
				this.drawPagedListB(graphics, EntityTable.actionLines);
				break;
			}
			case 2: {
				this.drawIntroMenu(graphics);
				break;
			}
			case 9: {
				switch (this.subState) {
				case 1: {
					this.drawList(graphics);
					break;
				}
				case 0:
				case 3:
				case 4:
				case 8:
				case 5:
				case 9: {
					this.drawGaming(graphics);
					break;
				}
				case 7: {
					this.drawMenuStack(graphics);
					break;
				}
				case 12: {
					this.drawGaming(graphics);
					this.drawMissionDone(graphics);
					break;
				}
				case 13: {
					this.drawSkillPanel(graphics);
					break;
				}
				case 16: {
					this.drawGameplay(graphics);
					break;
				}
				case 2: {
					this.drawMissionFail(graphics);
					break;
				}
				}
				break;
			}
			case 10: {
				this.drawHelpScroll(graphics);
				break;
			}
			}
		} catch (Exception e) {
			System.out.println("paint error " + e + " state = " + state);
		}
	}

	/**
	 * Opening scene: background, event gadgets, sprites, banners and actors, then black bars that
	 * grow one step a frame to 100 px at the top and 24 px at the bottom. A player actionType of
	 * 13 blacks out the scene, and the player's flash fills the screen before the sprites are
	 * drawn.
	 */
	private void drawGameplay(final Graphics graphics) {
		this.hudFade++;
		if (10 * this.hudFade >= 100) {
			this.hudFade = 10;
		}
		this.drawBackground(graphics);
		this.drawSpriteListAll(graphics, this.gadgetsC);
		graphics.setClip(0, 0, 240, 320);
		if (this.player.actionType == 13) {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, 320);
		}
		if (this.player.flashActive) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(16711680);
			graphics.fillRect(0, 0, 240, 320);
		}
		this.drawSprites(graphics);
		this.drawSpriteListAll(graphics, this.banners);
		this.drawSpriteListAll(graphics, this.actors);
		if (this.hudFade != -1) {
			graphics.setClip(0, 0, 240, 320);
			graphics.setColor(0);
			graphics.fillRect(0, 0, 240, this.hudFade * 10);
			graphics.setColor(10246204);
			graphics.fillRect(0, this.hudFade * 10, 240, 1);
			graphics.setColor(0);
			graphics.fillRect(0, 320 - 2 * this.hudFade - 4, 240, 2 * this.hudFade + 4);
			graphics.setColor(10246204);
			graphics.fillRect(0, 320 - 2 * this.hudFade - 4, 240, 1);
		}
		this.drawFadeOverlay(graphics, this.effectSlots[0], 25);
		this.drawAnimFlash(graphics);

		// Blinking prompt timed by BLINK_PATTERN through frameTimer.
		if (frameTimer < MainGameCanvas.BLINK_PATTERN.length - 1) {
			++frameTimer;
		} else {
			frameTimer = 0;
		}
		graphics.setColor(16777215);
		if (MainGameCanvas.BLINK_PATTERN[frameTimer] == 1) {
			graphics.setClip(0, 0, 240, 320);
			graphics.drawString(EntityTable.hintLines[25],
					240 - MainGameCanvas.stringWidth(EntityTable.hintLines[25]) - 10 + 2,
					300, 20);
		}
	}

	/**
	 * Ripple: a 16 by 21 grid of squares centred on 16 px cells grows by 2 px a frame. At
	 * animCounter 8 each square is 16 px wide and the grid covers the screen, which is when
	 * updateOptions switches state. The squares use whatever colour the Graphics already holds.
	 */
	private void drawRipple(final Graphics graphics) {
		for (int n = 0; n <= 15; n++) {
			for (int n2 = 0; n2 <= 20; n2++) {
				graphics.fillRect(8 + n * 16 - animCounter,
						8 + n2 * 16 - animCounter, 2 * animCounter, 2 * animCounter);
			}
		}
	}

	/**
	 * Skill screen: points, two panels, the five skill icons with level bars and costs, the
	 * description or the yes/no prompt, and an animated figure. The local array is the blink cycle
	 * for the prompt and the preview segment, which show during its first nine frames.
	 */
	private final void drawSkillPanel(final Graphics graphics) {
		this.drawFrameBorder(graphics);
		final int[] array = { 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1, 1 };
		int frameTimer;
		if (this.frameTimer < array.length) {
			frameTimer = this.frameTimer++;
		} else {
			frameTimer = (this.frameTimer = 0);
		}
		final int blink = frameTimer;
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(this.skillImages[0], 120, 40, 17);
		// Points from Player2.stats[13], drawn in drawNumber's left-anchored mode 2.
		drawNumber(graphics, this.skillImages[6], 189, 53, 7, 8,
				Player2.stats[13], 2);
		EntityTable.drawFrameAt(graphics, 0, 0, 7, 7, 182, 54, 0, this.spriteImages[24]);
		graphics.setClip(0, 0, 240, 320);
		EntityTable.drawFrameAt(graphics, 0, 0, 115, 127, 5, 192, 0, this.skillImages[1]);
		EntityTable.drawFrameAt(graphics, 0, 0, 115, 127, 120, 192, 1, this.skillImages[1]);
		graphics.setColor(15790252);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawString(EntityTable.hintLines[21], 120, 10, 17);
		graphics.drawImage(this.skillImages[3], 120, 66 + this.selectedIndex * 20, 17);
		for (int j = 0; j < 5; ++j) {
			EntityTable.drawTile(graphics, 20, 69 + j * 20, 15, 15, j,
					this.skillImages[4]);
		}
		graphics.setClip(0, 0, 240, 320);
		this.drawBackButton(graphics);
		if (!upgradeActive) {
			if (array[blink] == 0) {
				graphics.setColor(15790252);
				graphics.drawString(EntityTable.hintLines[22], 120, 200, 17);
			}
			graphics.setColor(16777215);
			final String[] b2 = MainGameCanvas.splitLines(EntityTable.titleLines[selectedIndex + 35]);
			for (int frameTimer2 = 0; frameTimer2 < b2.length; ++frameTimer2) {
				graphics.drawString(b2[frameTimer2], this.getWidth() / 2, 260 + 22 * frameTimer2, 17);
			}
		} else {
			final int[] array2 = { 15790252, 13158086, 0 };
			graphics.setColor(array2[2]);
			graphics.drawString(EntityTable.hintLines[23], 29, 275, 20);
			graphics.setColor(array2[this.menuIndex % 2]);
			graphics.drawString(EntityTable.hintLines[23], 28, 275, 20);
			graphics.setColor(array2[2]);
			graphics.drawString(EntityTable.hintLines[24], 144, 275, 20);
			graphics.setColor(array2[(this.menuIndex + 1) % 2]);
			graphics.drawString(EntityTable.hintLines[24], 143, 274, 20);
		}
		try {
			// Level bars: each row's width comes from SKILL_OFFSETS[0] at that row's level, so
			// level 3 draws 23 px.
			for (int n = 0; n < EntityTable.sceneFlags.length; ++n) {
				if (EntityTable.sceneFlags[n] != 0) {
					for (int n3 = 0; n3 < 5; ++n3) {
						EntityTable.drawFrameAt(graphics, 0, 0,
								MainGameCanvas.SKILL_OFFSETS[0][EntityTable.sceneFlags[n3]], 7,
								116, 73 + n3 * 20, 0, this.skillImages[2]);
					}
				}
			}
			if (upgradeActive) {
				for (int n2 = 0; n2 < EntityTable.sceneFlags.length; ++n2) {
					if (EntityTable.sceneFlags[n2] < 5) {
						for (int n4 = 0; n4 < 5; ++n4) {
							if (this.selectedIndex == n4 && array[blink] == 0) {
								// Blinking preview of the next level. It starts one pixel past the
								// current bar and takes its width from SKILL_OFFSETS[1]. Going
								// from level 1 to 2 draws 7 px from x 122 (116 + 5 + 1), reaching
								// the level-2 width of 13.
								EntityTable.drawFrameAt(
										graphics,
										MainGameCanvas.SKILL_OFFSETS[0][EntityTable.sceneFlags[this.selectedIndex]] + 1,
										0,
										MainGameCanvas.SKILL_OFFSETS[1][EntityTable.sceneFlags[this.selectedIndex] + 1],
										7,
										116 + MainGameCanvas.SKILL_OFFSETS[0][EntityTable.sceneFlags[this.selectedIndex]] + 1,
										73 + n4 * 20, 0, this.skillImages[2]);
							}
						}
					}
				}
				graphics.setColor(15790252);
				graphics.setClip(0, 0, 240, 320);
				// For skill 0 the shown figure is 100 / (20 - table value), so a value of 15 shows
				// 20; the other skills show the table value as it is.
				if (this.selectedIndex == 0) {
					graphics.drawString(
							EntityTable.titleLines[61 + this.selectedIndex]
									+ 100
									/ (20 - Player2.animTable[this.selectedIndex][EntityTable.sceneFlags[this.selectedIndex]])
									+ EntityTable.hintLines[34]
									+ EntityTable.hintLines[33], this.getWidth() / 2, 235, 17);
				} else {
					graphics.drawString(
							EntityTable.titleLines[61 + this.selectedIndex]
									+ Player2.animTable[this.selectedIndex][EntityTable.sceneFlags[this.selectedIndex]],
							this.getWidth() / 2, 235, 17);
				}
			}
			// Cost of the next level, or dashes at level 5.
			for (int n = 0; n < EntityTable.sceneFlags.length; ++n) {
				if (EntityTable.sceneFlags[n] < 5) {
					drawNumber(graphics, this.skillImages[6], 210, 73 + n * 20,
							7, 8,
							EntityTable.upgradeTable[n][EntityTable.sceneFlags[n]], 0);
				} else {
					graphics.setClip(0, 0, 240, 320);
					graphics.setColor(16298032);
					graphics.drawString("----", 195, 66 + n * 20, 20);
				}
				graphics.setClip(0, 0, 240, 320);
				graphics.drawImage(this.skillImages[7], 48, 71, 20);
			}
			// The figure cycles through frame list 0 of EntityTable.drawBytesA[10]. Each frame is
			// a list of four-short parts: the first two go to Entity.quadrant, the absolute value
			// of the second minus one picks the part in drawLayerA, and the last two are x and y
			// offsets from (186, 62).
			if (this.skillFrame < EntityTable.drawBytesA[10][0].length - 1) {
				++this.skillFrame;
			} else {
				this.skillFrame = 0;
			}
			final byte b = EntityTable.drawBytesA[10][0][this.skillFrame];
			final short[] array3 = EntityTable.drawLayerB[10][b];
			for (int n = 0; n < array3.length / 4; ++n) {
				final short[] array4 = EntityTable.drawLayerA[10][Math.abs(array3[n * 4 + 1]) - 1];
				final byte q = Entity.quadrant(array3[n * 4], array3[n * 4 + 1]);
				EntityTable.drawFrame(graphics, array4, array3[n * 4 + 2] + 240 - 54,
						array3[n * 4 + 3] + 62, q,
						this.spriteImages[24]);
			}
			return;
		} catch (Exception e) {
			System.out.println("drawGameRoleSkill error = " + e);
		}
	}

	private void drawWaitText(final Graphics graphics) {
		this.drawFrameBorder(graphics);
		graphics.setColor(8026746);
		graphics.drawString(EntityTable.hintLines[30], this.getWidth() / 2, this.getHeight() / 2,
				17);
		this.drawBackButton(graphics);
	}

	/**
	 * Settings page, shared by state 5 and in-game menu mode 2. In mode 2 it leaves out its title
	 * and moves the two lines down by 30 px.
	 */
	private void drawSettingsMenu(final Graphics graphics) {
		final int n = (menuMode == 2) ? 50 : 0;
		final int n2 = (menuMode == 2) ? 20 : 0;
		if (menuMode != 2) {
			graphics.setColor(0);
			graphics.drawString(EntityTable.hintLines[27], this.getWidth() / 2 + 1, 10 + n
					+ n2 + 1, 17);
			graphics.setColor(13746176);
			graphics.drawString(EntityTable.hintLines[27], this.getWidth() / 2, 10 + n + n2,
					17);
			this.drawOkButton(graphics);
			this.drawBackButton(graphics);
		} else {
			graphics.setColor(16777215);
			this.drawBackButton(graphics);
			this.drawOkButton(graphics);
		}
		final int[] array = { 16777215, 8026746 };
		graphics.setColor(0);
		graphics.drawString(EntityTable.hintLines[28], this.getWidth() / 2 + 1, 68 + n - n2
				+ 1, 17);
		// The selected line (selectedIndex 0 or 1) gets array[0] and the other gets array[1].
		// (s+1)/2 and (s+1)%2 give 0 and 1 for s = 0, and 1 and 0 for s = 1.
		graphics.setColor(array[(selectedIndex + 1) / 2]);
		graphics.drawString(EntityTable.hintLines[28], this.getWidth() / 2, 68 + n - n2,
				17);
		graphics.setColor(0);
		graphics.drawString(EntityTable.hintLines[29], this.getWidth() / 2 + 1, 113 + n
				- n2 + 1, 17);
		graphics.setColor(array[(selectedIndex + 1) % 2]);
		graphics.drawString(EntityTable.hintLines[29], this.getWidth() / 2, 113 + n - n2,
				17);
		// stepCounter moves the two arrows a few pixels outwards and back.
		int stepCounter;
		if (this.stepCounter <= 2) {
			stepCounter = this.stepCounter++;
		} else {
			stepCounter = (this.stepCounter = 0);
		}
		final int n3 = stepCounter;
		MainGameCanvas.drawWipe(graphics, 82 - n3, 78 + selectedIndex * 45 + n - n2, 2,
				16777215, 5);
		MainGameCanvas.drawWipe(graphics, 155 + n3, 78 + selectedIndex * 45 + n - n2,
				3, 16777215, 5);
	}

	private static int stringWidth(final String s) {
		return MainGameCanvas.font.stringWidth(s);
	}

	/**
	 * Resets the menu indexes and restores the strip order that puts label 0 in the centre.
	 */
	private void resetSelection() {
		this.savedMenuIndex = 0;
		this.menuIndex = 0;
		this.selectedIndex = 0;
		for (int n = 0; n < this.menuOrder.length; ++n) {
			this.menuOrder[0] = 4;
			this.menuOrder[1] = 5;
			this.menuOrder[2] = 0;
			this.menuOrder[3] = 1;
			this.menuOrder[4] = 2;
			this.menuOrder[5] = 3;
		}
	}

	/**
	 * Main menu. After a left or right key, the label strip moves 13 px a frame for twelve frames.
	 * On the thirteenth frame it snaps back to -312 and menuOrder rotates by one, a net shift of
	 * 160 px (the label spacing), so the strip ends close to where the rotation puts it. Behind
	 * the strip, ten columns of panel pieces fall, two of them faster, and arrows bounce around
	 * the centred label.
	 */
	private void drawOptionsMenu(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(this.panelImages[0], 0, 45, 20);
		if (slideTimer > 0) {
			if (slideLeft) {
				slideX -= 13;
			} else {
				slideX += 13;
			}
			// slideTimer starts at 1, so this test passes on the thirteenth frame.
			if (slideTimer++ > 12) {
				slideTimer = 0;
				slideX = -312;
				// rotate the menu ring by one entry
				if (slideLeft) {
					final byte b = this.menuOrder[0];
					for (int i = 0; i < this.menuOrder.length - 1; ++i) {
						this.menuOrder[i] = this.menuOrder[i + 1];
					}
					this.menuIndex = this.menuOrder[2];
					this.menuOrder[5] = b;
				} else {
					final byte b2 = this.menuOrder[5];
					for (int j = this.menuOrder.length - 1; j >= 1; --j) {
						this.menuOrder[j] = this.menuOrder[j - 1];
					}
					this.menuIndex = this.menuOrder[2];
					this.menuOrder[0] = b2;
				}
			}
		}
		// Column k sits at x = 10 + 30k. Its pieces start at columnSpeeds[k] times 5, 10 or 15,
		// plus 40, which is above the view because the offsets are negative, and they fall as the
		// timer grows. fixedColA and fixedColB use animCounter (+6 a frame) and scrollB; the
		// others use frameTimer (+4) and scrollA.
		for (int k = 0; k < 10; ++k) {
			final int n = 10 + 30 * k;
			if (k == this.fixedColA || k == this.fixedColB) {
				EntityTable.drawFrameAt(graphics, 4, 0, 11, 18, n + this.scrollB,
						this.columnSpeeds[k] * 5 + this.animCounter + 40, 0, this.panelImages[1]);
				EntityTable.drawFrameAt(graphics, 4, 0, 11, 18, n - this.scrollB,
						this.columnSpeeds[k] * 5 + this.animCounter + 40, 0, this.panelImages[1]);
				EntityTable.drawFrameAt(graphics, 0, 0, 4, 25, n + this.scrollB,
						this.columnSpeeds[k] * 10 + this.animCounter + 40, 0, this.panelImages[1]);
				EntityTable.drawFrameAt(graphics, 0, 0, 4, 25, n - this.scrollB,
						this.columnSpeeds[k] * 10 + this.animCounter + 40, 0, this.panelImages[1]);
				EntityTable.drawFrameAt(graphics, 15, 0, 11, 21, n - this.scrollB,
						this.columnSpeeds[k] * 15 + this.animCounter + 40, 0, this.panelImages[1]);
				EntityTable.drawFrameAt(graphics, 15, 0, 11, 21, n + this.scrollB,
						this.columnSpeeds[k] * 15 + this.animCounter + 40, 0, this.panelImages[1]);
			} else {
				EntityTable.drawFrameAt(graphics, 4, 0, 11, 18, n + this.scrollA,
						this.columnSpeeds[k] * 5 + this.frameTimer + 40, 0, this.panelImages[1]);
				EntityTable.drawFrameAt(graphics, 0, 0, 4, 25, n + this.scrollA,
						this.columnSpeeds[k] * 10 + this.frameTimer + 40, 0, this.panelImages[1]);
				EntityTable.drawFrameAt(graphics, 0, 0, 4, 25, n - this.scrollA,
						this.columnSpeeds[k] * 15 + this.frameTimer + 40, 0, this.panelImages[1]);
				EntityTable.drawFrameAt(graphics, 15, 0, 11, 21, n - this.scrollA,
						this.columnSpeeds[k] * 15 + this.frameTimer + 40, 0, this.panelImages[1]);
			}
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(this.panelImages[2], 0, 275, 20);
		EntityTable.drawFrameAt(graphics, 0, 0, 120, 45, 120, 275, 1, this.panelImages[2]);
		EntityTable.drawFrameAt(graphics, 0, 0, 120, 45, 120, 0, 3, this.panelImages[2]);
		EntityTable.drawFrameAt(graphics, 0, 0, 120, 45, 0, 0, 2, this.panelImages[2]);
		graphics.setClip(0, 0, 240, 320);
		graphics.drawImage(this.panelImages[3], 58, 50, 20);
		// Only the strip window is drawn into. At slideX -312, label slot l sits at x = 160l -
		// 239, so slot 2 is at 81 and slots 1 and 3 fall outside the window.
		final short[] a = { 1, 282, 238, 40 };
		graphics.setClip(a[0], a[1], a[2], a[3]);
		graphics.setColor(16769963);
		for (int l = 0; l < this.menuOrder.length; ++l) {
			graphics.drawString(this.menuLabels[this.menuOrder[l]], 73 + l * 160 + this.slideX,
					290, 20);
		}
		if (this.slideX == -312) {
			int stepCounter;
			if (this.stepCounter <= 2) {
				stepCounter = this.stepCounter++;
			} else {
				stepCounter = (this.stepCounter = 0);
			}
			final int n2 = stepCounter;
			MainGameCanvas.drawWipe(graphics, 69 - n2, 300, 2, 16777215, 5);
			MainGameCanvas.drawWipe(graphics, 172 + n2, 300, 3, 16777215, 5);
		}
	}

	/**
	 * Help text of state 10: the dialog lines move up with rollY inside the band from y 90 to 260,
	 * each drawn over a 1 px shadow.
	 */
	private void drawHelpScroll(final Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setClip(0, 90, 240, 170);
		for (int i = 0; i < EntityTable.dialogLines.length; ++i) {
			graphics.setColor(0);
			graphics.drawString(EntityTable.dialogLines[i], 11, i * 23 + this.rollY + 1 + 10,
					20);
			System.out.println("stringRollY = " + this.rollY);
			graphics.setColor(16777215);
			graphics.drawString(EntityTable.dialogLines[i], 10, i * 23 + this.rollY + 10,
					20);
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		if (frameTimer < MainGameCanvas.BLINK_PATTERN.length - 1) {
			++frameTimer;
		} else {
			frameTimer = 0;
		}
		if (MainGameCanvas.BLINK_PATTERN[frameTimer] == 1) {
			graphics.drawString(EntityTable.hintLines[25], 200, 299, 20);
		}
	}

	/**
	 * Mission-complete overlay. stepCounter counts frames for checkReady, and after 20 frames the
	 * blinking prompt appears.
	 */
	private void drawMissionDone(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.drawString("任务完成", 120, 141, 17);
		++stepCounter;
		if (stepCounter >= 20) {
			this.drawBlinkText(graphics, EntityTable.hintLines[31], 13142040);
		}
	}

	/**
	 * Draws s centred at y 286 on the frames where BLINK_PATTERN is 1, using animCounter as the
	 * cycle counter.
	 */
	private void drawBlinkText(final Graphics graphics, final String s, final int n) {
		graphics.setClip(0, 0, 240, 320);
		if (this.animCounter < MainGameCanvas.BLINK_PATTERN.length - 1) {
			++this.animCounter;
		} else {
			this.animCounter = 0;
		}
		if (MainGameCanvas.BLINK_PATTERN[this.animCounter] == 1) {
			graphics.setColor(n);
			graphics.drawString(s, this.getWidth() / 2, 286, 17);
		}
	}

	/**
	 * Splits s at '&' characters, and each line must end with '&' because text after the last '&'
	 * is not returned: "ab&cd&" gives two lines, "ab&cd" only "ab". On any exception, such as a
	 * null s, it prints and returns null.
	 */
	private static String[] splitLines(final String s) {
		try {
			final Vector vector = new Vector();
			int n = 0;
			int charAt = 0;
			for (int i = 0; i < s.length(); ++i) {
				if (s.charAt(i) == '&') {
					vector.addElement(s.substring(charAt, i));
					charAt = i + 1;
					++n;
				}
			}
			final String[] array = new String[vector.size()];
			vector.copyInto(array);
			return array;
		} catch (Exception e) {
			System.out.println("retunStr error  = " + e);
			return null;
		}
	}

	/**
	 * Item text of sub-state 1, scrolling with rollY above a blinking prompt.
	 */
	private void drawList(final Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.setClip(0, 0, 240, 300);
		for (int i = 0; i < EntityTable.itemLines.length; ++i) {
			graphics.drawString(EntityTable.itemLines[i], 25, i * 20 + this.rollY,
					20);
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		if (this.animCounter < MainGameCanvas.BLINK_PATTERN.length - 1) {
			++this.animCounter;
		} else {
			this.animCounter = 0;
		}
		if (MainGameCanvas.BLINK_PATTERN[this.animCounter] == 1) {
			graphics.drawString(EntityTable.hintLines[25],
					240 - MainGameCanvas.stringWidth(EntityTable.hintLines[25]) - 10, 297,
					20);
		}
	}

	private void drawMissionFail(final Graphics graphics) {
		this.drawGaming(graphics);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.drawString("任务失败", 80, 141, 20);
		++stepCounter;
		if (stepCounter >= 20) {
			this.drawBlinkText(graphics, EntityTable.hintLines[31], 13142040);
		}
	}

	/**
	 * Pause screen: a message in the middle and the two soft key labels.
	 */
	private void drawStartMenu(final Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.drawString(EntityTable.hintLines[0], this.getWidth() / 2,
				this.getHeight() / 2, 17);
		graphics.drawString(EntityTable.hintLines[1], 10, 300,
				20);
		graphics.drawString(EntityTable.hintLines[2],
				240 - MainGameCanvas.stringWidth(EntityTable.hintLines[2])
						- 10, 300, 20);
	}

	/**
	 * Edge glow. While glowActive is set, it draws a gradient strip along all four edges and
	 * slides it outwards one pixel a frame for glowWidth frames, then turns itself off. The strip
	 * image is built once and kept.
	 */
	private static void drawGlow(final Graphics n) {
		if (MainGameCanvas.glowActive) {
			if (MainGameCanvas.glowPos > 0) {
				if (MainGameCanvas.glowImage == null) {
					// one gradient row, copied down to every line
					final int[] array = new int[6400];
					for (int i = 0; i < 320; ++i) {
						if (i == 0) {
							for (int j = 0; j < MainGameCanvas.glowWidth; ++j) {
								array[j + i * 20] = (255 - 255 * j / MainGameCanvas.glowWidth & 0xFF) << 24
										| (197 - 0 * j / MainGameCanvas.glowWidth & 0xFF) << 16
										| (0 - 0 * j / MainGameCanvas.glowWidth & 0xFF) << 8
										| 0 - 0 * j / MainGameCanvas.glowWidth & 0xFF;
							}
						} else {
							System.arraycopy(array, 0, array, i * MainGameCanvas.glowWidth, 20);
						}
					}
					// The alpha of each row falls linearly from 255 towards 0 across glowWidth
					// pixels while the colour stays constant.
					MainGameCanvas.glowImage = Image.createRGBImage(array,
							MainGameCanvas.glowWidth, 320, true);
				}
				n.setClip(0, 0, 240, 320);
				// The transforms are MIDP Sprite constants: 0 (none) for the left edge, 2 (mirror)
				// for the right, 5 (rotate 90) for the top and 7 (mirror, rotate 90) for the
				// bottom. The rotated copies use 240 px of the strip so they span the screen
				// width.
				n.drawRegion(MainGameCanvas.glowImage, 0, 0, MainGameCanvas.glowWidth,
						320, 0, MainGameCanvas.glowPos - MainGameCanvas.glowWidth, 0, 0);
				n.drawRegion(MainGameCanvas.glowImage, 0, 0, MainGameCanvas.glowWidth,
						320, 2, 240 - MainGameCanvas.glowPos, 0, 0);
				n.drawRegion(MainGameCanvas.glowImage, 0, 0, MainGameCanvas.glowWidth,
						240, 5, 0, MainGameCanvas.glowPos - MainGameCanvas.glowWidth, 0);
				n.drawRegion(MainGameCanvas.glowImage, 0, 0, MainGameCanvas.glowWidth,
						240, 7, 0, 320 - MainGameCanvas.glowPos,
						0);
				--MainGameCanvas.glowPos;
			} else {
				MainGameCanvas.glowActive = false;
				MainGameCanvas.glowPos = MainGameCanvas.glowWidth;
			}
		}
	}

	/**
	 * Allocates and seeds 60 particles. Random.nextInt() % 100 lies between -99 and 99, so start
	 * positions can be negative, fall speeds come out between 1 and 11, and drifts between -1 and
	 * 7. drawParticles brings negative x and drift back into range.
	 */
	private static void initParticles() {
		MainGameCanvas.windSpeed = 0;
		MainGameCanvas.windTimer = 0;
		MainGameCanvas.particleX = new int[MainGameCanvas.particleCount];
		MainGameCanvas.particleY = new int[MainGameCanvas.particleCount];
		MainGameCanvas.particleSpeed = new byte[MainGameCanvas.particleCount];
		MainGameCanvas.particleDrift = new byte[MainGameCanvas.particleCount];
		MainGameCanvas.particleSize = new int[MainGameCanvas.particleCount];
		for (int i = 0; i < MainGameCanvas.particleCount; ++i) {
			MainGameCanvas.particleX[i] = MainGameCanvas.random.nextInt() % 100 * 240 / 100;
			MainGameCanvas.particleY[i] = MainGameCanvas.random.nextInt() % 100 * 320 / 100;
			MainGameCanvas.particleSpeed[i] = (byte) (6 + MainGameCanvas.random.nextInt() % 100 * 6 / 100);
			MainGameCanvas.particleDrift[i] = (byte) (3 + MainGameCanvas.random.nextInt() % 100 * 5 / 100);
			MainGameCanvas.particleSize[i] = (byte) (MainGameCanvas.random.nextInt() % 2);
		}
	}

	/**
	 * Moves and draws the particles, only in stages 5, 9 and 13. Every 121 to 279 frames a new
	 * wind between -9 and 9 px is chosen and added to every particle's sideways motion. Each
	 * particle falls by its speed, moves by its drift plus the wind, and wraps at the screen
	 * edges.
	 */
	private void drawParticles(final Graphics graphics) {
		if (this.stage != 5 && this.stage != 9 && this.stage != 13) {
			return;
		}
		int seed = 0;
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);
		if (MainGameCanvas.windTimer > 1) {
			--MainGameCanvas.windTimer;
		} else {
			MainGameCanvas.windTimer = 200 + MainGameCanvas.random.nextInt() % 100 * 80 / 100;
			MainGameCanvas.windSpeed = MainGameCanvas.random.nextInt() % 100 * 10 / 100;
		}
		for (int i = 0; i < MainGameCanvas.particleCount; ++i) {
			if (i % 9 == 0) {
				seed = MainGameCanvas.random.nextInt();
			}
			final int[] particleY = MainGameCanvas.particleY;
			final int n = i;
			particleY[n] += MainGameCanvas.particleSpeed[i];
			if (MainGameCanvas.particleY[i] > 320) {
				MainGameCanvas.particleY[i] = 0;
			}
			final int[] particleX = MainGameCanvas.particleX;
			final int n2 = i;
			particleX[n2] += MainGameCanvas.particleDrift[i] + MainGameCanvas.windSpeed;
			if (MainGameCanvas.particleX[i] > 240) {
				MainGameCanvas.particleX[i] = 0;
			}
			if (MainGameCanvas.particleX[i] < 0) {
				final int[] particleX2 = MainGameCanvas.particleX;
				final int n3 = i;
				particleX2[n3] += 240;
			}
			// One decimal digit of a shared random number per particle nudges its drift: 9 adds
			// one, and any digit below 2, negative ones included, takes one away. A new number is
			// drawn every nine particles.
			final int n4 = seed % 10;
			seed /= 10;
			if (n4 > 8) {
				final byte[] particleDrift = MainGameCanvas.particleDrift;
				final int n5 = i;
				++particleDrift[n5];
			}
			if (n4 < 2) {
				final byte[] particleDrift2 = MainGameCanvas.particleDrift;
				final int n6 = i;
				--particleDrift2[n6];
			}
			// Drift stays within 0 to 5; a value above 5 drops to 4.
			if (MainGameCanvas.particleDrift[i] < 0) {
				MainGameCanvas.particleDrift[i] = 0;
			}
			if (MainGameCanvas.particleDrift[i] > 5) {
				MainGameCanvas.particleDrift[i] = 4;
			}
			graphics.drawRect(MainGameCanvas.particleX[i], MainGameCanvas.particleY[i] + MainGameCanvas.windSpeed,
					MainGameCanvas.particleSize[i], MainGameCanvas.particleSize[i]);
		}
	}

	/**
	 * Play screen, back to front: background, gadgets, movers and enemies, the item fade, Enemy2
	 * and bosses, sprites, bullets, HUD, trigger bars, banners, scene bars, text, glow, exit fade,
	 * particles and the zone hint. viewRect is taken once here for the culling tests.
	 */
	private void drawGaming(final Graphics graphics) {
		try {
			this.viewRect = this.cameraRect();
			this.drawBackground(graphics);
			this.drawSpriteList(graphics, this.gadgetsC);
			this.drawSpriteList(graphics, this.gadgetsD);
			this.drawSpriteList(graphics, this.gadgetsA);
			this.drawSpriteList(graphics, this.pathMovers);
			this.drawSpriteList(graphics, this.walkers);
			this.drawEnemyList(graphics, this.enemiesB);
			this.drawSpriteList(graphics, this.chasers);
			this.drawSpriteList(graphics, this.enemiesC);
			// Enemy2 is drawn before the item fade in stage 2 and after it in every other stage;
			// the two helpers test the stage, so it is drawn once.
			this.drawSpriteListCond(graphics, this.enemies2);
			this.drawSpriteList(graphics, this.enemiesA);
			this.drawFadeOverlay(graphics, this.effectSlots[0], 25);
			this.drawSpriteListCondB(graphics, this.enemies2);
			this.drawBosses(graphics);
			this.drawSpriteListRun(graphics);
			this.drawSpriteListBox(graphics, this.spawnedActors);
			this.drawSpriteList(graphics, this.actors);
			this.drawHud(graphics);
			this.drawHud2(graphics);
			this.drawSpriteList(graphics, this.banners);
			this.drawTransition(graphics);
			this.drawTextBox(graphics);
			MainGameCanvas.drawGlow(graphics);
			this.drawExitFade(graphics);
			this.drawParticles(graphics);
			this.drawInteractHint(graphics);
		} catch (Exception e) {
			System.out.println("drawGaming error" + e);
		}
	}

	/**
	 * Zone hint during free play. For hint type 1, the box size follows Player2.lastZone up to 9,
	 * or down while zoneState is 2, and the text appears only at full size; for zone kind 0 the
	 * hint hides itself once slideTimer has counted more than 160 drawn lines. For hint type 2, an
	 * icon blinks at the zone's map position while the player's facing is 1.
	 */
	private void drawInteractHint(final Graphics graphics) {
		if (this.subState != 0) {
			return;
		}
		switch (Player2.zoneFlagB) {
		case 1: {
			if (Player2.lastZone != -1 && Player2.hitCosts[Player2.zoneKind] == 1) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setFont(MainGameCanvas.font);
				int lastZone;
				// the hint box grows or shrinks one step per frame
				if (Player2.zoneState == 2) {
					if (Player2.lastZone > 0) {
						lastZone = Player2.lastZone--;
					} else {
						lastZone = -2;
					}
				} else {
					if (Player2.lastZone < 9) {
						lastZone = Player2.lastZone++;
					} else {
						lastZone = 9;
					}
				}
				final int b = lastZone;
				graphics.setColor(15700800);
				final int n = 30;
				final int n2 = 72;
				final int n3 = 16;
				final int n4 = 160;
				// At size 9 the box outline spans x 30 to 205.
				graphics.drawRect(n2 + (240 - n4 >> 1) - 8 * b - 10,
						this.barImages[0].getHeight() + 60 - 3 * b + Player2.levelTable[Player2.zoneIndex] - n,
						16 + n3 * b + 15, 6 + 6 * b);
				graphics.setColor(0);
				graphics.fillRect(n2 + 1 + (240 - n4 >> 1) - 8 * b - 10,
						this.barImages[0].getHeight() + 60 + 1 - 3 * b + Player2.levelTable[Player2.zoneIndex] - n,
						n3 - 1 + 16 * b + 15, 5 + 6 * b);
				graphics.setColor(12306175);
				final String[] b2 = MainGameCanvas.splitLines(EntityTable.titleLines[Player2.zoneFlagA]);
				int n5;
				switch (b2.length) {
				case 1: {
					n5 = 15;
					break;
				}
				case 2: {
					n5 = 4;
					break;
				}
				default: {
					n5 = -2;
					break;
				}
				}
				// The y offset centres one or two lines in the box.
				if (b >= 9) {
					for (int i = 0; i < b2.length; ++i) {
						if (Player2.zoneKind == 0) {
							graphics.drawString(b2[i], this.getWidth() / 2, 85 + i * 19
									+ n5 + Player2.levelTable[Player2.zoneIndex] - n,
									17);
							if (slideTimer++ > 160) {
								Player2.hitCosts[Player2.zoneKind] = -1;
								slideTimer = 0;
							}
						} else {
							graphics.drawString(b2[i], this.getWidth() / 2, 85 + i * 22
									+ n5 + Player2.levelTable[Player2.zoneIndex] - n,
									17);
						}
					}
				}
			}
			break;
		}
		case 2: {
			if (Player2.zoneState == 1 && this.player.facing == 1
					&& Player2.hitCosts[Player2.zoneKind] == 1) {
				if (this.blinkFrame < MainGameCanvas.BLINK_PATTERN.length - 1) {
					++this.blinkFrame;
				} else {
					this.blinkFrame = 0;
				}
				EntityTable.drawTile(graphics, Player2.zoneX - cameraX, Player2.zoneY
						- cameraY, this.hudImages[Player2.zoneFlagA].getWidth()
						/ 2, this.hudImages[Player2.zoneFlagA].getHeight(),
						MainGameCanvas.BLINK_PATTERN[this.blinkFrame], this.hudImages[Player2.zoneFlagA]);
				break;
			}
			break;
		}
		}
	}

	/**
	 * Advances the slot-2 fade, except on the mission-failed screen.
	 */
	private void drawExitFade(final Graphics n) {
		if (this.subState != 2) {
			this.drawFadeOverlay(n, this.effectSlots[2], 25);
		}
	}

	/**
	 * In-game menu: the play screen and growing box from drawHeaderBar, then the page for
	 * menuMode. Page 4 shows the stage's text from titleLines[stage + 45].
	 */
	private void drawMenuStack(final Graphics graphics) {
		this.drawHeaderBar(graphics);
		switch (this.menuMode) {
		case 1: {
			this.drawStartOptions(graphics);
			break;
		}
		case 5: {
			this.drawSkillPanel(graphics);
			break;
		}
		case 3: {
			this.drawPagedList(graphics, EntityTable.musicNames);
			break;
		}
		case 2: {
			this.drawSettingsMenu(graphics);
			break;
		}
		case 4: {
			graphics.setColor(16777215);
			final String[] b = MainGameCanvas.splitLines(EntityTable.titleLines[this.stage + 45]);
			final int n = 50;
			for (int i = 0; i < b.length; ++i) {
				graphics.setColor(0);
				graphics.drawString(b[i], 32, n + i * 20 + 1 + 15, 20);
				graphics.setColor(16777215);
				graphics.drawString(b[i], 31, n + i * 20 + 15, 20);
			}
			graphics.setColor(16777215);
			this.drawBackButton(graphics);
			break;
		}
		}
	}

	/**
	 * Small triangle of n6 lines in colour n5, with its point at (n2, n3). Type 0 widens downwards
	 * and type 1 upwards; type 2 widens to the right, so it points left, and type 3 widens to the
	 * left, so it points right.
	 */
	static void drawWipe(final Graphics n, final int n2, final int n3, final int n4, final int n5, final int n6) {
		n.setClip(0, 0, 240, 320);
		n.setColor(n5);
		switch (n4) {
		case 0: {
			for (int i = 0; i < n6; ++i) {
				n.drawLine(n2 - i, n3 + i, n2 + i, n3 + i);
			}
			break;
		}
		case 1: {
			for (int j = 0; j < n6; ++j) {
				n.drawLine(n2 - j, n3 - j, n2 + j, n3 - j);
			}
			break;
		}
		case 2: {
			for (int k = 0; k < n6; ++k) {
				n.drawLine(n2 + k, n3 - k, n2 + k, n3 + k);
			}
			break;
		}
		case 3: {
			for (int l = 0; l < n6; ++l) {
				n.drawLine(n2 - l, n3 - l, n2 - l, n3 + l);
			}
			break;
		}
		}
	}

	/**
	 * Draws play underneath, then a box that grows each frame around the menu. Its outline is (92
	 * - 8s, 122 - 8s, 51 + 16s, 6 + 16s), so at screenAnim 9 it is x 20, y 50, 195 by 150.
	 */
	private void drawHeaderBar(final Graphics graphics) {
		this.drawGaming(graphics);
		graphics.setClip(0, 0, 240, 320);
		final int n = 72;
		final int n2 = 160;
		final int n3 = 107;
		graphics.setColor(15700800);
		graphics.drawRect(n + (240 - n2 >> 1) - 8 * this.screenAnim - 20, n3 - 8 * this.screenAnim + 15,
				16 + 16 * this.screenAnim + 35, 6 + 16 * this.screenAnim);
		graphics.setColor(0);
		graphics.fillRect(n + (240 - n2 >> 1) + 1 - 8 * this.screenAnim - 20, n3 + 1 - 8 * this.screenAnim + 15,
				15 + 16 * this.screenAnim + 35, 5 + 16 * this.screenAnim);
		graphics.setColor(12306175);
		if (this.screenAnim < 9) {
			++this.screenAnim;
		} else {
			this.screenAnim = 9;
		}
	}

	/**
	 * The six in-game menu entries (hintLines 39 to 44), 24 px apart, with the selected one in a
	 * different colour and arrows spaced by the width of the first entry.
	 */
	private void drawStartOptions(final Graphics n) {
		n.setClip(0, 0, 240, 320);
		final int n2 = 0;
		if (this.screenAnim >= 9) {
			int stepCounter;
			if (this.stepCounter <= 2) {
				stepCounter = this.stepCounter++;
			} else {
				stepCounter = (this.stepCounter = 0);
			}
			final int n3 = stepCounter;
			MainGameCanvas.drawWipe(n, (240 - MainGameCanvas.stringWidth("开始游戏") >> 1) - 6 - n3,
					67 + this.selectedIndex * 24 - 18 + 15, 2, 16777215, 3);
			MainGameCanvas.drawWipe(n, (240 - MainGameCanvas.stringWidth("开始游戏") >> 1)
					+ MainGameCanvas.stringWidth("开始游戏") + 5 + n3,
					67 + this.selectedIndex * 24 - 18 + 15, 3, 16777215, 3);
			n.setClip(0, 0, 240, 320);
			for (int i = 0; i < 6; ++i) {
				final int n4 = (i == this.selectedIndex) ? 16777215 : 8684933;
				MainGameCanvas.drawOutlinedText(n, EntityTable.hintLines[39 + i], this.getWidth() / 2,
						(320 - MainGameCanvas.font.getHeight() * 6 - 70 >> 1) - 28 + 24 * i - n2 + 10 - 7 + 20,
						17, 0, n4);
			}
			n.setColor(16777215);
			this.drawBackButton(n);
			this.drawOkButton(n);
		}
	}

	/**
	 * Draws n3 with a strip of digit glyphs w px wide. Each digit clips to one cell and shifts the
	 * strip left by the digit times w. Digits are w + 1 px apart and x is the last digit's
	 * position; mode 2 moves the start right by the number's width so that x becomes roughly its
	 * left edge. For 305 with w 7, x 189 and mode 2, the digits land at 210, 202 and 194. The
	 * do-while loop draws 0 as one digit.
	 */
	protected static void drawNumber(final Graphics graphics, final Image image, final int n, final int n2,
			final int w, final int h, int n3, final int n4) {
		final String string = "" + n3;
		int n5 = n;
		if (n4 == 2) {
			n5 = n + (w + 1) * string.length() - w / 2;
		}
		// draw digits right to left from a strip of glyphs
		do {
			graphics.setClip(n5, n2, w, h);
			graphics.drawImage(image, n5 - n3 % 10 * w, n2, 20);
			n3 /= 10;
			n5 -= w + 1;
		} while (n3 != 0);
	}

	private void drawTextBox(final Graphics n) {
		if (this.textPending && this.pendingTextId != -1) {
			final int n2 = 8;
			final int n3 = 8;
			final int line = 3;
			this.drawTypedText(n, n2, n3, EntityTable.introLines[this.pendingTextId], this.textWidth, (this.subState == 3) ? 4 : 3, 21);
		}
	}

	/**
	 * Typewriter: reveals one more character per frame up to end = (visible lines + currentLine) ×
	 * 11, capped at the last character, and then sets textDone. Once the text is done it shows
	 * typedEnd + 1 characters. With 3 lines and currentLine 0 the end is 33; advanceTextLine
	 * raises currentLine so that one more line types out.
	 */
	private void drawTypedText(final Graphics n, final int n2, final int n3, final String s, final int width,
			final int n4, final int n5) {
		try {
			if (this.textDone) {
				this.animCounter = this.typedEnd + 1;
			} else {
				int end = n4 * 11 + this.currentLine * 11;
				if (end >= s.length()) {
					end = s.length() - 1;
				}
				if (this.animCounter <= end) {
					++this.animCounter;
				} else {
					this.textDone = true;
				}
				this.typedEnd = (short) end;
			}
			this.drawWrappedText(n, n2, n3, s.substring(0, this.animCounter), width, n4, n5);
		} catch (Exception e) {
			System.out.println("drawIntroduce error = " + e);
		}
	}

	void drawTextFrame(final Graphics graphics) {
		graphics.setColor(12228666);
		graphics.drawRect(0, 0, 239, 77);
		graphics.setColor(3158344);
		graphics.fillRect(1, 1, 238, 76);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Draws the frame, splits s into rows, and stores the index of the last row in lineTotal for
	 * advanceTextLine. It then draws `lines` rows starting at lineOffset, each over a 1 px shadow.
	 * There is room for 30 rows.
	 */
	private void drawWrappedText(final Graphics g, final int x, final int y, final String s,
			final int width, final int lines, final int lineHeight) {
		g.setClip(0, 0, 240, 320);
		final String[] array = new String[30];
		this.drawTextFrame(g);
		int beginIndex = 0;
		int n5 = 0;
		this.lineTotal = 0;
		// break the text into lines of 11 characters
		for (int i = 0; i < s.length(); ++i) {
			if (n5 == 11) {
				++this.lineTotal;
				beginIndex = i;
				n5 = 0;
			}
			array[this.lineTotal] = s.substring(beginIndex, i + 1);
			++n5;
		}
		g.setClip(0, 0, 240, 320);
		for (int j = 0; j < lines; ++j) {
			if (array[this.lineOffset + j] != null) {
				g.setColor(0);
				g.drawString(array[this.lineOffset + j], x + 1, y + j * lineHeight + 1, 20);
				g.setColor(12306175);
				g.drawString(array[this.lineOffset + j], x, y + j * lineHeight, 20);
			}
		}
	}

	void drawFrameBorder(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(1, 1, 238, 318);
		graphics.setColor(15700800);
		graphics.drawRect(0, 0, 239, 319);
		graphics.setClip(0, 0, 240, 320);
	}

	/**
	 * Loading screen for states 1 and 15. The bar grows 2 px a frame, or 5 with fastLoading. Once
	 * it reaches 183 it sets transitionTimer to 64 in state 1 or 10 in state 15, and updateLoadEnd
	 * and updateEndingTimer act on that next frame. State 15 starts at 9 and reaches 183 in 87
	 * frames.
	 */
	private void drawLoadingBar(final Graphics graphics) {
		try {
			this.drawFrameBorder(graphics);
			if (state == 15) {
				graphics.drawImage(this.panelImages[3], this.getWidth() / 2, 20, 17);
			}
			graphics.setColor(16777215);
			if (this.frameTimer >= 183) {
				this.frameTimer = 183;
				this.transitionTimer = ((this.state == 1) ? 64 : 10);
			} else {
				if (!MainGameCanvas.fastLoading) {
					this.frameTimer += 2;
				} else {
					this.frameTimer += 5;
				}
			}
			if (state == 15) {
				graphics.setColor(16777215);
				final String[] b = MainGameCanvas.splitLines(EntityTable.titleLines[68 + stepCounter]);
				for (int i = 0; i < b.length; ++i) {
					graphics.drawString(b[i], this.getWidth() / 2, 150 + i * 20, 17);
				}
			}
			graphics.setColor(16766305);
			graphics.fillRect(25, 280, 189, 12);
			graphics.setColor(0);
			graphics.fillRect(26, 281, 187, 10);
			graphics.setColor(16766305);
			graphics.fillRect(28, 282, this.frameTimer, 8);
		} catch (Exception e) {
			System.out.println("drawLoading  error =  " + e);
		}
	}

	/**
	 * Paged list: the page's items, the page number out of ceil(length / 8) pages (20 items give
	 * 3), bouncing arrows and the back label.
	 */
	private void drawPagedList(final Graphics graphics, final String[] array) {
		this.drawFrameBorder(graphics);
		this.drawListItems(graphics, array);
		graphics.setColor(16777215);
		graphics.drawString(String.valueOf(this.menuIndex + 1), 108, 287,
				20);
		graphics.drawString("/", 120, 287, 20);
		graphics.drawString(
				String.valueOf((array.length % this.menuColumns != 0) ? (array.length
						/ this.menuColumns + 1) : (array.length / this.menuColumns)),
				130, 287, 20);
		int stepCounter;
		if (this.stepCounter <= 2) {
			stepCounter = this.stepCounter++;
		} else {
			stepCounter = (this.stepCounter = 0);
		}
		final int n = stepCounter;
		MainGameCanvas.drawWipe(graphics, 78 - n, 294, 2, 16777215, 5);
		MainGameCanvas.drawWipe(graphics, 168 + n, 294, 3, 16777215, 5);
		this.drawBackButton(graphics);
	}

	/**
	 * Same page view without arrows; the bounce counter still advances.
	 */
	private void drawPagedListB(final Graphics n, final String[] array) {
		this.drawFrameBorder(n);
		this.drawListItems(n, array);
		n.setColor(16777215);
		n.drawString(String.valueOf(this.menuIndex + 1), 108, 287,
				20);
		n.drawString("/", 120, 287, 20);
		n.drawString(
				String.valueOf((array.length % this.menuColumns != 0) ? (array.length
						/ this.menuColumns + 1) : (array.length / this.menuColumns)),
				130, 287, 20);
		int stepCounter;
		if (this.stepCounter <= 2) {
			stepCounter = this.stepCounter++;
		} else {
			stepCounter = (this.stepCounter = 0);
		}
		final int n2 = stepCounter;
		this.drawBackButton(n);
	}

	/**
	 * Title: image 0 for the first 26 frames of state 0, image 1 after that.
	 */
	private void drawTitle(final Graphics graphics) {
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 240, 320);
		if (this.frameTimer <= 25) {
			graphics.drawImage(this.titleImages[0], this.getWidth() / 2,
					this.getHeight() / 2, 3);
		} else {
			graphics.drawImage(this.titleImages[1], this.getWidth() / 2,
					this.getHeight() / 2, 3);
		}
	}

	private void drawIntroMenu(final Graphics graphics) {
		this.drawFrameBorder(graphics);
		MainGameCanvas.drawOutlinedText(graphics, EntityTable.hintLines[17], this.getWidth() / 2,
				this.getHeight() / 2 - 30, 17, 10270463,
				2713071);
		MainGameCanvas.drawOutlinedText(graphics, EntityTable.hintLines[18], 10, 297,
				20, 10270463, 2713071);
		MainGameCanvas.drawOutlinedText(graphics, EntityTable.hintLines[19],
				240 - MainGameCanvas.stringWidth(EntityTable.hintLines[19]) - 10, 297,
				20, 10270463, 2713071);
	}

	/**
	 * Outlined text: draws s at the eight neighbouring offsets in colour n5, then in colour n4 on
	 * top.
	 */
	private static void drawOutlinedText(final Graphics graphics, final String s, final int n, final int n2,
			final int n3, final int n4, final int n5) {
		final byte[] array = { -1, -1, -1, 0, -1, 1, 0, 1, 1, 1, 1, 0, 1, -1, 0,
				-1 };
		graphics.setColor(n5);
		for (int i = 0; i < array.length >> 1; ++i) {
			graphics.drawString(s, n + array[i << 1], n2 + array[(i << 1)
					+ 1], n3);
		}
		graphics.setColor(n4);
		graphics.drawString(s, n, n2, n3);
	}

	/**
	 * Draws the items of page menuIndex, eight per page, centred and 30 px apart; the last page
	 * may be short. Each match of a HIGHLIGHT_WORDS entry is placed at the centred line's left
	 * edge plus the width of the text before it, so it lands exactly over the plain copy.
	 */
	private void drawListItems(final Graphics graphics, final String[] array) {
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(16777215);

		final int end = ((this.menuIndex + 1) * this.menuColumns > array.length) ? array.length
				: (this.menuIndex + 1) * this.menuColumns;

		for (int i = this.menuIndex * this.menuColumns; i < end; ++i) {
			graphics.setColor(0);
			graphics.drawString(array[i], this.getWidth() / 2 + 1, 41 + (i - this.menuIndex * this.menuColumns)
					* 30, 17);
			graphics.setColor(16777215);
			graphics.drawString(array[i], this.getWidth() / 2,
					40 + (i - this.menuIndex * this.menuColumns) * 30, 17);
		}
		// redraw the highlighted keywords over the plain lines
		for (int j = this.menuIndex * this.menuColumns; j < end; ++j) {
			for (int k = 0; k < MainGameCanvas.HIGHLIGHT_WORDS.length; ++k) {
				for (int l = 0; l <= array[j].length()
						- MainGameCanvas.HIGHLIGHT_WORDS[k].length(); ++l) {
					final String substring = array[j].substring(0, l);
					if (array[j].substring(l,
							l + MainGameCanvas.HIGHLIGHT_WORDS[k].length()).equals(
							MainGameCanvas.HIGHLIGHT_WORDS[k])) {
						graphics.setColor(0);
						graphics.drawString(array[j].substring(l,
								l + MainGameCanvas.HIGHLIGHT_WORDS[k].length()),
								(240 - MainGameCanvas.font.stringWidth(array[j])) / 2
										+ MainGameCanvas.font.stringWidth(substring) + 1,
								41 + (j - this.menuIndex * this.menuColumns) * 30, 20);
						graphics.setColor(5350142);
						graphics.drawString(array[j].substring(l,
								l + MainGameCanvas.HIGHLIGHT_WORDS[k].length()),
								(240 - MainGameCanvas.font.stringWidth(array[j])) / 2
										+ MainGameCanvas.font.stringWidth(substring),
								40 + (j - this.menuIndex * this.menuColumns) * 30, 20);
					}
				}
			}
		}
	}

	/**
	 * Background: advances the layer scroll, then draws either the cached map or, without a cache,
	 * a stage fill colour, the parallax layers and the visible tiles.
	 */
	private void drawBackground(final Graphics graphics) {
		this.updateLayerScroll();
		if (this.mapCache != null) {
			this.drawMapScrolled(graphics);
		} else {
			if (this.stage == 5 || this.stage == 9 || this.stage == 13) {
				graphics.setClip(0, 0, 240, 320);
				graphics.setColor(3166320);
				graphics.fillRect(0, 0, 240, 320);
			}
			if (this.stage == 2 || this.stage == 7) {
				graphics.setColor(3160088);
				graphics.fillRect(0, 0, 240, 320);
			}
			this.drawLayers(graphics);
			this.drawVisibleTiles(graphics);
		}
	}

	/**
	 * Draws alive enemies whose default box overlaps the screen.
	 */
	private void drawEnemyList(final Graphics n, final Enemy[] array) {
		if (array != null) {
			for (int i = 0; i < array.length; ++i) {
				if (array[i].alive && MainGameCanvas.overlaps(array[i].getBoxDefault(), this.cameraRect())) {
					array[i].paint(n);
				}
			}
			return;
		}
	}

	/**
	 * Draws alive entities that overlap viewRect, which drawGaming sets; no element may be null.
	 */
	private void drawSpriteList(final Graphics n, final Entity[] array) {
		if (array != null) {
			for (int i = 0; i < array.length; ++i) {
				if (array[i].alive && MainGameCanvas.overlaps(array[i].getBox(), this.viewRect)) {
					array[i].paint(n);
				}
			}
			return;
		}
	}

	private void drawSpriteListAll(final Graphics n, final Entity[] array) {
		if (array != null) {
			for (int i = 0; i < array.length; ++i) {
				if (array[i].alive) {
					array[i].paint(n);
				}
			}
			return;
		}
	}

	private void drawSpriteListCond(final Graphics n, final Entity[] array) {
		if (this.stage == 2 && array != null) {
			for (int i = 0; i < array.length; ++i) {
				if (array[i].alive && MainGameCanvas.overlaps(array[i].getBox(), this.viewRect)) {
					array[i].paint(n);
				}
			}
			return;
		}
	}

	private void drawSpriteListCondB(final Graphics n, final Entity[] array) {
		if (this.stage != 2 && array != null) {
			for (int i = 0; i < array.length; ++i) {
				if (array[i].alive && MainGameCanvas.overlaps(array[i].getBox(), this.viewRect)) {
					array[i].paint(n);
				}
			}
			return;
		}
	}

	/**
	 * Culls against a box extended by 100 px to the left and top only: x from cameraX - 100 with
	 * width 340 ends at cameraX + 240.
	 */
	private void drawSpriteListBox(final Graphics n, final Entity[] array) {
		if (array != null) {
			for (int i = 0; i < array.length; ++i) {
				if (array[i].alive && MainGameCanvas.overlaps(array[i].getBox(),
						this.rect(cameraX - 100, cameraY - 100, 340, 420))) {
					array[i].paint(n);
				}
			}
			return;
		}
	}

	/**
	 * Draws visible sprites culled by their border box; drawSprites draws them without culling for
	 * the opening scene.
	 */
	private void drawSpriteListRun(final Graphics n) {
		for (int i = 0; i < this.sprites.length; ++i) {
			if (this.sprites[i] != null && this.sprites[i].visible2
					&& this.sprites[i].visible && MainGameCanvas.overlaps(this.sprites[i].getBorder(true), this.viewRect)) {
				this.sprites[i].paint(n);
			}
		}
	}

	private void drawSprites(final Graphics n) {
		for (int i = 0; i < this.sprites.length; ++i) {
			if (this.sprites[i] != null && this.sprites[i].visible2
					&& this.sprites[i].visible) {
				this.sprites[i].paint(n);
			}
		}
	}

	private void drawBosses(final Graphics n) {
		if (this.bosses != null) {
			for (int i = 0; i < this.bosses.length; ++i) {
				if (this.bosses[i] != null && this.bosses[i].visible2
						&& this.bosses[i].visible && MainGameCanvas.overlaps(this.bosses[i].getBorder(true), this.viewRect)) {
					this.bosses[i].paint(n);
				}
			}
			return;
		}
	}

	/**
	 * Advances the fade only when the effect flag is 1.
	 */
	private void drawFadeOverlay(final Graphics n, final int n2, final int n3) {
		if (n2 == 1) {
			n.setClip(0, 0, 240, 320);
			this.drawFade(n, this.fadingIn, n3);
		}
	}

	/**
	 * Only changes fadeAlpha; nothing is drawn here. Fading in adds n2 until the value passes 230,
	 * then holds 255 (0, 25, …, 250, 255). Fading out subtracts n2, and once the value is below n2
	 * it ends at 0, clears effect slots 0 and 2, and starts hudFade if it was -1. From 255 in
	 * steps of 25 that happens on the eleventh call.
	 */
	private void drawFade(final Graphics n, final boolean b, final int n2) {
		if (b) {
			if (this.fadeAlpha <= 230) {
				this.fadeAlpha += n2;
			} else {
				this.fadeAlpha = 255;
			}
		} else if (this.fadeAlpha >= n2) {
			this.fadeAlpha -= n2;
		} else {
			this.fadeAlpha = 0;
			this.effectSlots[0] = -1;
			this.effectSlots[2] = -1;
			if (this.hudFade == -1) {
				this.hudFade = 0;
			}
		}
	}

	/**
	 * Repeats each layer across the screen. The first copy starts at minus (scroll mod width), and
	 * copies follow until x reaches 240; with width 200 and scroll 450 the copies go at -50 and
	 * 150.
	 */
	private void drawLayers(final Graphics graphics) {
		graphics.setClip(0, 0, 240, 320);
		for (int i = 0; i < this.bgLayers.length; ++i) {
			this.layerOffsets[i] = (short) (-(this.layerScroll[i] % this.layerWidths[i]));
			if (this.stage != 4 && this.stage != 11) {
				while (this.layerOffsets[i] < 240) {
					graphics.drawImage(this.bgLayers[i], this.layerOffsets[i], this.layerY[i], 20);
					this.layerOffsets[i] += this.layerWidths[i];
				}
			} else {
				while (this.layerOffsets[i] < 240) {
					graphics.drawImage(this.bgLayers[i], this.layerOffsets[i], this.layerY[i], 20);
					graphics.setClip(0, 0, 240, 320);
					this.layerOffsets[i] += this.layerWidths[i];
				}
			}
		}
	}

	/**
	 * Draws the tiles under the screen plus one extra column and row so that partly shown edge
	 * tiles are covered, clamped to the map.
	 */
	private void drawVisibleTiles(final Graphics n) {
		int n2 = cameraX / 16;
		if (n2 < 0) {
			n2 = 0;
		}
		int n3 = cameraY / 16;
		if (n3 < 0) {
			n3 = 0;
		}
		int n4 = (cameraX + 240) / 16 + 1;
		if (n4 > this.mapTileWidth) {
			n4 = this.mapTileWidth;
		}
		int n5 = (cameraY + 320) / 16 + 1;
		if (n5 > this.mapRows) {
			n5 = this.mapRows;
		}
		this.drawTileRange(n, n2, n3, n4, n5);
	}

	/**
	 * Without a move, the cache from the last frame is drawn unchanged. mapDirty forces a redraw
	 * of every visible tile into the cache, used after a stage starts or play resumes. On a move,
	 * a 4 px step right copies the cache at x -4 and redraws from column (prevCameraX + 240) / 16
	 * onwards, and mapBuffer is copied back into the cache afterwards.
	 */
	private void drawMapScrolled(final Graphics graphics) {
		if (this.mapDirty) {
			int left = cameraX / 16;
			if (left < 0) {
				left = 0;
			}
			int top = cameraY / 16;
			if (top < 0) {
				top = 0;
			}
			int right = (cameraX + 240) / 16 + 1;
			if (right > this.mapTileWidth) {
				right = this.mapTileWidth;
			}
			int bottom = (cameraY + 320) / 16 + 1;
			if (bottom > this.mapRows) {
				bottom = this.mapRows;
			}
			this.drawTileRange(this.cacheGraphics, left, top, right, bottom);
			this.mapDirty = false;
		} else {
			this.updateTileBounds();
			if (this.prevCameraX != cameraX
					|| this.prevCameraY != cameraY) {
				// shift the cached map and redraw only the newly exposed strips
				int n = 0;
				int n2 = 0;
				if (cameraX > this.prevCameraX) {
					n = this.prevCameraX - cameraX;
				} else if (cameraX < this.prevCameraX) {
					n = this.prevCameraX - cameraX;
				}
				if (cameraY > this.prevCameraY) {
					n2 = this.prevCameraY - cameraY;
				} else if (cameraY < this.prevCameraY) {
					n2 = this.prevCameraY - cameraY;
				}
				this.bufferGraphics.setClip(0, 0, 240, 320);
				this.bufferGraphics.drawImage(this.mapCache, n, n2, 20);
				if (cameraX > this.prevCameraX) {
					this.drawTileRange(this.bufferGraphics,
							(this.prevCameraX + 240) / 16, this.tileTop, this.tileRight,
							this.tileBottom);
				} else if (cameraX < this.prevCameraX) {
					this.drawTileRange(this.bufferGraphics, this.tileLeft, this.tileTop,
							this.prevCameraX / 16 + 1, this.tileBottom);
				}
				if (cameraY > this.prevCameraY) {
					this.drawTileRange(this.bufferGraphics, this.tileLeft,
							(this.prevCameraY + 320) / 16, this.tileRight, this.tileBottom);
				} else if (cameraY < this.prevCameraY) {
					this.drawTileRange(this.bufferGraphics, this.tileLeft, this.tileTop,
							this.tileRight, this.prevCameraY / 16 + 1);
				}
				this.cacheGraphics.setClip(0, 0, 240, 320);
				this.cacheGraphics.drawImage(this.mapBuffer, 0, 0, 20);
			}
		}
		graphics.drawImage(this.mapCache, 0, 0, 20);
		this.prevCameraX = cameraX;
		this.prevCameraY = cameraY;
	}

	/**
	 * Draws tiles in columns n2 to n4 and rows n3 to n5 (ends exclusive) at their screen
	 * positions; a range outside the map draws nothing. A cell holds a signed 1-based index into
	 * tileMeta pairs (frame, type), and its sign carries over to the frame. A frame inside
	 * tileFrames is a single tile, drawn with transform 1 when negative; a frame at or below
	 * -tileFrames.length selects tileAnimRefs row 127 - |frame|.
	 */
	private void drawTileRange(final Graphics n, final int n2, final int n3, final int n4, final int n5) {
		if (n2 >= 0 && n4 <= this.mapTileWidth && n3 >= 0 && n5 <= this.mapRows) {
			for (int i = n3; i < n5; ++i) {
				final int n6 = i * 16 - cameraY;
				for (int j = n2; j < n4; ++j) {
					final int n7 = j * 16 - cameraX;
					final short n8 = this.tileCells[i * this.mapTileWidth + j];
					final int n9 = (n8 >= 0) ? this.tileMeta[n8 - 1 << 1]
							: (-this.tileMeta[this.absValue(n8) - 1 << 1]);
					if (this.absValue(n9) < this.tileFrames.length & n9 != 0) {
						this.drawTileCell(n, n9, n7, n6);
					} else {
						// animated tiles are stored as two layered cells
						if (n9 <= -this.tileFrames.length) {
							final int tileTypeIndex = 127 - this.absValue(n9);
							this.drawTileCell(n, this.tileAnimRefs[tileTypeIndex][0], n7, n6);
							this.drawTileCell(n, this.tileAnimRefs[tileTypeIndex][1], n7, n6);
						}
					}
				}
			}
			return;
		}
	}

	/**
	 * The source cell in the sheet comes from the 1-based tileFrames entry f: x = (f-1) % tileCols
	 * × 16 and y = (f-1) / tileCols × 16, so f 13 with 10 columns reads (32, 16). A negative n
	 * draws the same cell with transform argument 1.
	 */
	private void drawTileCell(final Graphics graphics, final int n, final int n2,
			final int n3) {
		if (n > 0) {
			EntityTable.drawFrameAt(graphics, (this.tileFrames[n] - 1) % this.tileCols
					* 16, (this.tileFrames[n] - 1) / this.tileCols
					* 16, 16, 16, n2, n3, 0, this.tileSheet);
		} else {
			EntityTable.drawFrameAt(
					graphics,
					(this.tileFrames[this.absValue(n)] - 1)
							% this.tileCols * 16,
					(this.tileFrames[this.absValue(n)] - 1)
							/ this.tileCols * 16, 16,
					16, n2, n3, 1, this.tileSheet);
		}
	}

	/**
	 * Bars for sub-states 8 and 9. They grow 4 px a frame to 32; when fadeOut is set they shrink 8
	 * px a frame and, at 0, return to play through leaveSubMenu.
	 */
	private void drawHud2(final Graphics graphics) {
		if (this.subState != 8) {
			if (this.subState != 9) {
				return;
			}
		}
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, this.fadeHeight);
		graphics.fillRect(0, 320 - this.fadeHeight, 240, this.fadeHeight);
		if (this.fadeOut) {
			if (this.fadeHeight == 0) {
				this.leaveSubMenu((byte) 0);
				return;
			}
			this.fadeHeight -= 8;
		}
		if (this.fadeHeight == 32) {
			return;
		}
		if (!this.fadeOut) {
			this.fadeHeight += 4;
		}
	}

	private void drawAnimFlash(final Graphics n) {
		if (this.player.animData[0] == 104 || this.player.animData[0] == 105) {
			this.drawFade(n, this.player.animData[0] == 104, 25);
		}
	}

	/**
	 * Scene bars for sub-states 4, 5 and 16, skipped for event 11. They grow 6 px a frame to 30,
	 * or with fadeOut shrink 10 px a frame and at 0 leave the scene. The fade driven by the
	 * player's animation also advances here. At full height during the stage's opening sequence, a
	 * blinking prompt is shown.
	 */
	private void drawTransition(final Graphics n) {
		if (this.subState == 4 || this.subState == 5
				|| this.subState == 16) {
			if (this.player.animData[0] == 104
					|| this.player.animData[0] == 105) {
				this.drawFade(n, this.player.animData[0] == 104, 25);
			}
			if (this.player.eventId == 11) {
				return;
			}
			n.setClip(0, 0, 240, 320);
			n.setColor(0);
			n.fillRect(0, 0, 240, this.barHeight);
			n.fillRect(0, 320 - this.barHeight, 240, this.barHeight);
			if (this.fadeOut) {
				if (this.barHeight == 0) {
					this.leaveSubMenu((byte) 0);
					return;
				}
				this.barHeight -= 10;
			}
			if (this.barHeight == 30) {
				if (this.player.eventId == EntityTable.sequenceIds[this.stage]) {
					n.setColor(16777215);
					if (this.frameTimer < MainGameCanvas.BLINK_PATTERN.length - 1) {
						++this.frameTimer;
					} else {
						this.frameTimer = 0;
					}
					if (MainGameCanvas.BLINK_PATTERN[this.frameTimer] == 1) {
						n.drawString(
								EntityTable.hintLines[25],
								240
										- MainGameCanvas.stringWidth(EntityTable.hintLines[25])
										- 10, 297, 20);
					}
				}
				return;
			}
			if (!this.fadeOut) {
				this.barHeight += 6;
			}
		}
	}

	/**
	 * HUD: a health bar that is 109 px at full health (50 of 100 gives 54), pips for
	 * Player2.stats[5], two numbers around a slash, and a gauge as wide as the player's stateTimer
	 * that cycles through HP_COLORS from 68 on. In stage 8 during free play it also shows the
	 * progress marker.
	 */
	private void drawHud(final Graphics graphics) {
		if (this.subState == 2) {
			return;
		}
		graphics.setFont(MainGameCanvas.font);
		graphics.setClip(0, 0, 240, 320);
		final int n = this.player.hp * 109 / this.player.maxHp;
		final int n2 = Player2.stats[9] * 99 / Player2.stats[10];
		graphics.drawImage(this.barImages[0], 0, 0, 20);
		// Up to 6, stats[5] - 1 pips are drawn, so 4 gives 3; above 6 all five are drawn in a
		// second colour.
		if (Player2.stats[5] <= 6) {
			for (int i = 0; i < Player2.stats[5] - 1; ++i) {
				graphics.setColor(16742311);
				graphics.fillArc(MainGameCanvas.PIP_POSITIONS[i * 2],
						MainGameCanvas.PIP_POSITIONS[i * 2 + 1], 7,
						7, 0, 360);
			}
		} else {
			for (int j = 0; j < 5; ++j) {
				graphics.setColor(1221147);
				graphics.fillArc(MainGameCanvas.PIP_POSITIONS[j * 2],
						MainGameCanvas.PIP_POSITIONS[j * 2 + 1], 7,
						7, 0, 360);
			}
			for (int k = 0; k < Player2.stats[5] - 6; ++k) {
				graphics.setColor(1221147);
				graphics.fillArc(MainGameCanvas.PIP_POSITIONS[k * 2],
						MainGameCanvas.PIP_POSITIONS[k * 2 + 1], 7,
						7, 0, 360);
			}
		}
		if (n > 0) {
			graphics.setColor(16059451);
			graphics.fillRect(37, 3, n, 5);
		}
		EntityTable.drawFrameAt(graphics, 0, 0, 16, 16, 178, 3, 0, this.spriteImages[8]);
		drawNumber(graphics, this.barImages[1], 204, 4, 8, 14, Player2.stats[0], 20);
		graphics.setClip(0, 0, 240, 320);
		graphics.setColor(13544811);
		graphics.drawString("/", 213, 2, 20);
		graphics.setClip(0, 0, 240, 320);
		drawNumber(graphics, this.barImages[1], 230, 4, 8, 14, Player2.levelCaps[0] + 1, 20);
		graphics.setClip(38, 0, 240, 320);
		graphics.setColor(7167805);
		graphics.fillRect(37, 16, this.player.stateTimer, 1);
		graphics.setColor(16250712);
		if (this.player.stateTimer >= 68) {
			if (this.colorIndex < MainGameCanvas.HP_COLORS.length - 1) {
				++this.colorIndex;
			} else {
				this.colorIndex = 0;
			}
			graphics.setColor(MainGameCanvas.HP_COLORS[this.colorIndex]);
		}
		graphics.fillRect(37, 17, this.player.stateTimer, 2);
		graphics.setColor(7167805);
		graphics.fillRect(37, 19, this.player.stateTimer, 1);
		graphics.setClip(0, 0, 240, 320);
		if (this.subState == 0 && this.stage == 8) {
			graphics.setClip(0, 0, 240, 320);
			graphics.drawImage(this.hudImages[0], this.getWidth() / 2, 50, 17);
			graphics.drawImage(this.hudImages[1], 22 + this.scrollOffset, 55, 20);
			if (MainGameCanvas.lockLeft != -1 || MainGameCanvas.lockRight != -1) {
				// While the camera is locked, the marker creeps 1 px every 11 frames until it
				// reaches BAR_TARGETS[stepIndex]; going from 0 to 43 takes 473 frames.
				if (this.scrollOffset == MainGameCanvas.BAR_TARGETS[MainGameCanvas.stepIndex]) {
					this.scrollOffset = MainGameCanvas.BAR_TARGETS[MainGameCanvas.stepIndex];
				} else if (this.shakeTimer++ >= 10) {
					++this.scrollOffset;
					this.shakeTimer = 0;
				}
			}
		}
	}

	/**
	 * Divides by 16 with truncation and subtracts one for negative input: 20 gives 1, -5 gives -1.
	 */
	int floorDiv16(final int n) {
		return (n < 0) ? (n / 16 - 1) : (n / 16);
	}

	int toTile(final int n) {
		return (n < 0) ? (n / 16 - 1) : (n / 16);
	}

	int absValue(final int a) {
		return Math.abs(a);
	}

	/**
	 * Tile range under the screen for drawMapScrolled, rounding the right and bottom edges up and
	 * clamping to the map.
	 */
	private void updateTileBounds() {
		this.tileLeft = cameraX / 16;
		if (this.tileLeft < 0) {
			this.tileLeft = 0;
		}
		this.tileTop = cameraY / 16;
		if (this.tileTop < 0) {
			this.tileTop = 0;
		}
		this.tileRight = (cameraX + 240) / 16;
		if ((cameraX + 240) % 16 != 0) {
			++this.tileRight;
		}
		if (this.tileRight > this.mapTileWidth) {
			this.tileRight = this.mapTileWidth;
		}
		this.tileBottom = (cameraY + 320) / 16;
		if ((cameraY + 320) % 16 != 0) {
			++this.tileBottom;
		}
		if (this.tileBottom > this.mapRows) {
			this.tileBottom = this.mapRows;
		}
	}

	/**
	 * Type of the tile at column n, row n2: the second value of the cell's tileMeta pair, or 0
	 * outside the map.
	 */
	int getTileType(final int n, final int n2) {
		if (n >= 0 && n < this.mapTileWidth && n2 >= 0 && n2 < this.mapRows) {
			final short n3 = this.tileCells[n2 * this.mapTileWidth + n];
			return this.tileMeta[(this.absValue(n3) - 1) * 2 + 1];
		}
		return 0;
	}

	/**
	 * Tests the box against targets. The first alive spawned Actor inside it with actionType 0 has
	 * its velX reversed and is marked landed. Visible Boss sprites and pool bosses that can be hit
	 * are struck with the player's actionType and make the player flash. Alive Enemy2 with
	 * facingDir 6 take 3 damage. Returns whether any boss or Enemy2 was hit; the Actor does not
	 * count.
	 */
	boolean checkHitBoxes(final int[] array) {
		final Actor actor = (Actor) this.findSpriteAt(array, this.spawnedActors);
		if (actor != null && actor.actionType == 0) {
			actor.landed = true;
			actor.velX = -actor.velX;
		}
		boolean flag = false;
		if (this.sprites != null) {
			for (int i = 0; i < this.sprites.length; ++i) {
				if (this.sprites[i] != null && Entity.intersects(this.sprites[i].getBorder(true), array)
						&& this.sprites[i] instanceof Boss && this.sprites[i].visible2
						&& ((Boss) this.sprites[i]).canBeHit()) {
					flag = true;
					this.player.flashActive = true;
					((Boss) this.sprites[i]).strike(this.player.actionType);
				}
			}
		}
		if (EntityTable.trackAnimB != null && this.bosses != null) {
			for (int j = 0; j < this.bosses.length; ++j) {
				if (this.bosses[j] != null && this.bosses[j].visible2
						&& Entity.intersects(this.bosses[j].getBorder(true), array)
						&& this.bosses[j].canBeHit()) {
					flag = true;
					this.player.flashActive = true;
					this.bosses[j].strike(this.player.actionType);
				}
			}
		}
		if (this.enemies2 != null) {
			for (int k = 0; k < this.enemies2.length; ++k) {
				if (this.enemies2[k] != null && this.enemies2[k].alive
						&& this.enemies2[k].facingDir == 6
						&& Entity.intersects(this.enemies2[k].getBorder(true), array)) {
					flag = true;
					this.enemies2[k].takeDamage(3);
				}
			}
			return flag;
		}
		return flag;
	}

	/**
	 * Hits the player for n when it can act and overlaps the box.
	 */
	void checkPlayerHit(final int[] array, final int n) {
		if (this.player.canAct()
				&& Entity.intersects(this.player.getBorder(true), array)) {
			this.player.onHit(n);
		}
	}

	/**
	 * Stage 7 only: the first Enemy2 takes n damage from an overlapping box unless its actionType
	 * is 2.
	 */
	void checkStageHit(final int[] a, final int n) {
		if (this.stage == 7) {
			final short k = this.enemies2[0].actionType;
			final Enemy2[] b2 = this.enemies2;
			if (k != 2 && Entity.intersects(this.enemies2[0].getBorder(true), a)) {
				this.enemies2[0].takeDamage(n);
			}
		}
	}

	/**
	 * Puts the player into pickup state 26 when it can act and overlaps the box.
	 */
	void checkPlayerPickup(final int[] array) {
		if (this.player.canAct()
				&& Entity.intersects(this.player.getBorder(true), array)) {
			this.player.pickupTimer = 0;
			this.player.setState((byte) 26);
		}
	}

	/**
	 * Shows loading state b2, asks EntityTable to start loading for b, and stores b as nextState,
	 * which the loading state reads once the bar is full.
	 */
	private void changeStateAndFire(final byte b, final byte b2) {
		this.setState(b2, b2);
		screenManager.startLoading(b);
		this.nextState = b;
	}

	/**
	 * Tests the box against the point table, taking the first four values of each row as a box. At
	 * the first match it queues a stage-dependent event for updateTriggerCheck and stops. Stages
	 * 12 and 3 queue their event only while remainingCount is -1.
	 */
	void checkScenePoints(final int[] a) {
		if (EntityTable.pointTable != null) {
			for (int i = 0; i < EntityTable.pointTable.length; ++i) {
				final int[] array = new int[4];
				for (int j = 0; j < 4; ++j) {
					array[j] = EntityTable.pointTable[i][j];
				}
				if (Entity.intersects(a, array)) {
					switch (this.stage) {
					case 14: {
						this.nextEvent = 5;
						break;
					}
					case 15: {
						this.player.setState((byte) 0);
						this.nextEvent = 38;
						break;
					}
					case 12: {
						if (this.remainingCount == -1) {
							this.nextEvent = 12;
							break;
						}
						break;
					}
					case 4: {
						this.nextEvent = 17;
						break;
					}
					case 3: {
						if (this.remainingCount == -1) {
							this.nextEvent = 8;
							break;
						}
						break;
					}
					case 2: {
						this.nextEvent = 7;
						break;
					}
					}
					return;
				}
			}
			return;
		}
	}

	/**
	 * Returns the first non-null, alive entity whose box meets the given box, or null.
	 */
	Entity findSpriteAt(final int[] array, final Entity[] array2) {
		if (array2 != null) {
			for (int i = 0; i < array2.length; ++i) {
				if (array2[i] != null && array2[i].alive && Entity.intersects(array, array2[i].getBox())) {
					return array2[i];
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Returns the first Gadget in gadgetsE that meets the first box but not the second; gadgetsE
	 * must not be null.
	 */
	Gadget findGadgetAt(final int[] array, final int[] array2) {
		for (int i = 0; i < this.gadgetsE.length; ++i) {
			if (Entity.intersects(this.gadgetsE[i].getBox(), array) && !Entity.intersects(this.gadgetsE[i].getBox(), array2)) {
				return this.gadgetsE[i];
			}
		}
		return null;
	}

	/**
	 * Returns the first alive entity of kind 14 showing frame 1 that meets the box.
	 */
	Entity findTriggerSprite(final int[] array, final Entity[] array2) {
		if (array2 != null) {
			for (int i = 0; i < array2.length; ++i) {
				if (array2[i].alive && array2[i].kind == 14 && array2[i].frame == 1
						&& Entity.intersects(array, array2[i].getBox())) {
					return array2[i];
				}
			}
			return null;
		}
		return null;
	}

	PathMover findPathMover(final int[] a) {
		if (this.pathMovers != null) {
			for (int i = 0; i < this.pathMovers.length; ++i) {
				if (this.pathMovers[i] != null) {
					final int[] box = this.pathMovers[i].getBox();
					if (box != null && this.pathMovers[i].alive
							&& Entity.intersectsRect(box[0], box[1], box[2], box[3], a)) {
						return this.pathMovers[i];
					}
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Same test as findGadgetAt, run over enemies2.
	 */
	Enemy2 findEnemy2At(final int[] array, final int[] array2) {
		for (int i = 0; i < this.enemies2.length; ++i) {
			if (Entity.intersects(this.enemies2[i].getBox(), array) && !Entity.intersects(this.enemies2[i].getBox(), array2)) {
				return this.enemies2[i];
			}
		}
		return null;
	}

	Enemy findEnemyAt(final int[] array, final int[] array2) {
		if (this.enemiesA != null) {
			for (int i = 0; i < this.enemiesA.length; ++i) {
				if (this.enemiesA[i] != null && Entity.intersects(this.enemiesA[i].getBox(), array) && !Entity.intersects(this.enemiesA[i].getBox(), array2)) {
					return this.enemiesA[i];
				}
			}
			return null;
		}
		return null;
	}

	/**
	 * Starts a free Chaser at (n, n2) unless b is -1 or the opening scene is running. When all
	 * five chasers are busy, nothing happens.
	 */
	void updateLinkedSlot(final int n, final int n2, final byte b) {
		if (this.subState == 16) {
			return;
		}
		if (b != -1) {
			final Chaser chaser = (Chaser) this.findFree(this.chasers);
			if (chaser != null) {
				chaser.reset(n, n2);
			}
		}
	}

	/**
	 * Applies a trigger's toggle to entity n2 of kind n: 3 flips an enemiesB flag, 0 flips an
	 * enemiesC flag, 4 flips a walker's jumping, and 1 shows a hidden path mover. Kinds 0 and 1
	 * also set the pan target to the entity's bottom-left point and its box. n2 = -1 toggles
	 * nothing.
	 */
	void toggleTrigger(final int n, final int n2) {
		if (n2 == -1) {
			return;
		}
		switch (n) {
		case 3: {
			this.enemiesB[n2].flag = !this.enemiesB[n2].flag;
			break;
		}
		case 0: {
			this.enemiesC[n2].flag = !this.enemiesC[n2].flag;
			this.targetX = this.enemiesC[n2].x;
			this.targetY = this.enemiesC[n2].y + this.enemiesC[n2].height;
			this.hitBox = this.enemiesC[n2].getBox();
			break;
		}
		case 4: {
			this.walkers[n2].jumping = !this.walkers[n2].jumping;
			break;
		}
		case 1: {
			if (this.pathMovers[n2].hidden) {
				this.pathMovers[n2].hidden = !this.pathMovers[n2].hidden;
			}
			this.targetX = this.pathMovers[n2].x;
			this.targetY = this.pathMovers[n2].y + this.pathMovers[n2].height;
			this.hitBox = this.pathMovers[n2].getBox();
			break;
		}
		}
	}

	/**
	 * Refills the player's health, queues event 37 in stages 4, 9 and 14, and removes every
	 * spawned Actor.
	 */
	void resetPlayerHp() {
		this.player.hp = this.player.maxHp;
		switch (this.stage) {
		case 4:
		case 9:
		case 14: {
			this.nextEvent = 37;
			break;
		}
		}
		for (int i = 0; i < this.spawnedActors.length; ++i) {
			this.spawnedActors[i].alive = false;
		}
	}

	/**
	 * Game loop thread: runs about 20 passes a second until exiting is set. Each pass handles
	 * input, updates, and paints synchronously through serviceRepaints.
	 */
	public void run() {
		try {
			while (!this.exiting) {
				if (this.running) {
					final long currentTimeMillis = System.currentTimeMillis();
					// alwaysRedraw starts true and the shown code never clears it, so every pass
					// does the work.
					if (this.needsRedraw || this.alwaysRedraw) {
						this.handleInputByState();
						this.updateState();
						((Canvas) this).repaint();
						((Canvas) this).serviceRepaints();
						Thread.yield();
						this.needsRedraw = false;
					}
					// Pads each pass to 50 ms, so 18 ms of work is followed by a 32 ms sleep; a
					// slow pass still sleeps 1 ms.
					final long n = System.currentTimeMillis() - currentTimeMillis;
					if (n < 50L) {
						Thread.sleep(50L - n);
					} else {
						Thread.sleep(1L);
					}
				}
			}
		} catch (InterruptedException ex) {
			System.out.println("run error = " + ex);
		}
		// Leaving the loop, whether by exit or interruption, ends the application through
		// Twin.instance.
		Twin.instance.destroyApp(true);
	}
}
