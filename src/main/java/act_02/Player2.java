/*
 * Runs a player actor as a state machine over byte state codes, moving it, resolving collisions
 * and scripted sequences each frame. update() runs a fixed order of steps each frame: frame-end
 * state transitions, collision and pickup checks against the game's object lists, velocity and
 * movement with floor snapping, the invulnerability timer, respawn after a lost life, frame
 * advance, and the fall-off-map check. onKey turns key codes into state changes, and setState sets
 * velocities before handing the new state to enterState. Stats, combo flags and zone fields are
 * static, so every instance shares them, and the constructor resets them. startSequence,
 * applyJump, isOnGround and advanceAnim step through a scripted list of commands taken from
 * GameData.personIndexA.
 */
package act_02;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class Player2 extends Actor2 {

	/**
	 * state0 through state29 equal their own numbers. The switches below mix these constants with
	 * bare literals for the same states.
	 */
	static final byte state0 = 0;
	static final byte state1 = 1;
	static final byte state2 = 2;
	static final byte state3 = 3;
	static final byte state4 = 4;
	static final byte state5 = 5;
	static final byte state6 = 6;
	static final byte state7 = 7;
	static final byte state8 = 8;
	static final byte state9 = 9;
	static final byte state10 = 10;
	static final byte state11 = 11;
	static final byte state12 = 12;
	static final byte state13 = 13;
	static final byte state14 = 14;
	static final byte state15 = 15;
	static final byte state16 = 16;
	static final byte state17 = 17;
	static final byte state18 = 18;
	static final byte state19 = 19;

	static final byte state20 = 20;
	static final byte state21 = 21;
	static final byte state22 = 22;
	static final byte state23 = 23;
	static final byte state24 = 24;
	static final byte state25 = 25;
	static final byte state26 = 26;
	static final byte state27 = 27;
	static final byte state28 = 28;
	static final byte state29 = 29;

	/**
	 * Walker the player currently stands on. checkPlatforms sets and clears it, and isHolding
	 * reports it.
	 */
	private Walker holdTarget;
	/**
	 * attackTimer and guardTimer only count while nonzero and in state 0. Each returns to 0 once
	 * it has reached its cooldown of 4.
	 */
	private int attackTimer;
	private int hitCount;
	private int bonusLevel;
	private int guardTimer;
	/**
	 * Shared by every instance and reset by each constructor. Slot 5 is lives (capped at 11 by
	 * gainLife), 11 is base attack from stepTable, 12 is defense, 13 is score (capped at 9999) and
	 * 14 is extra attack.
	 */
	static int[] stats = new int[16];
	/**
	 * Set to 1 when a drop is started on a tile of kind 5. onKey then counts it up and clears it
	 * on the fourth call after that.
	 */
	static int comboTimer = 0;
	int stateTimer;
	/**
	 * attackCooldown, guardCooldown, maxUses (air uses of key 16), holdLimit, bubbleTimer (combo
	 * window) and effectLimit (invulnerability length) are per-instance limits read by the code
	 * below.
	 */
	private byte attackCooldown = 4;
	private byte attackMode;
	private byte guardCooldown = 4;
	private byte regenTick;
	private byte usedCount = 0;
	private byte maxUses = 3;
	private byte sequenceStep;
	private byte holdCounter;
	private byte holdLimit = 6;
	/**
	 * Frames left to chain the next press of key 16 while spinFlag or shieldFlag is set. onKey
	 * counts it down, and setState refills it to 20.
	 */
	private byte bubbleTimer = 20;
	private byte blinkCount = 1;
	private byte effectLimit = 30;
	byte effectTimer;
	/**
	 * landed and falling drive the two phases of the rise-then-drop motion in state 14.
	 */
	byte facingDir = -1;
	private static boolean attackQueued = false;
	private static boolean endingFlag = false;
	private static boolean spinFlag = false;
	private static boolean shieldFlag = false;
	boolean skipFlag = false;
	/**
	 * Indexed by flagsC to give stats[11]. flagsC must therefore be 0..3.
	 */
	private static final byte[] stepTable = new byte[] {8, 6, 5, 0};
	static final byte[] tickTable = new byte[] {98, 59, 69};
	static final byte[][] animTable = new byte[][] {
		{0, 5, 8, 10, 12}, {1, 1, 2, 2, 4}, {0x0a, 0x0a, 0x0a, 0x0a, 0x0a},
		{0x01, 0x01, 0x02, 0x02, 0x04}, {0x0a, 0x0a, 0x0a, 0x0a, 0x0a},
		{1, 1, 2, 2, 2}, {2, 3, 4, 5, 6}};
	/**
	 * Per-slot {x, y} offsets that startAction applies relative to a target. The x value is
	 * mirrored by direction.
	 */
	private static final byte[][] offsetTable = new byte[][] {
		{-30, -15}, {-10, -52}, {-40, 0}};
	boolean landed = true;
	boolean falling = false;
	/**
	 * Each row holds stage, box x, y, w, h, then flag A, kind and flag B. Only rows whose flag B
	 * is not 1 carry the two extra coordinates read by checkZone, and those are the 10-element
	 * rows.
	 */
	static short[][] zoneTable = new short[][] {
		{0x0000, 0x0020, 0x0120, 0x0090, 0x0050, 0x0047, 0x0001, 0x0001},
		{0x0000, 0x0110, 0x0120, 0x0080, 0x0050, 0x0048, 0x0001, 0x0001},
		{0x0000, 0x01e0, 0x00c0, 0x0070, 0x0080, 0x0049, 0x0001, 0x0001},
		{0x0007, 0x0000, 0x00f0, 0x0050, 0x0030, 0x005a, 0x0001, 0x0001},
		{0x0008, 0x0000, 0x00b0, 0x0010, 0x0080, 0x005c, 0x0001, 0x0001},
		{0x000b, 0x0000, 0x00a0, 0x0050, 0x0070, 0x005d, 0x0001, 0x0001},
		{0x000d, 0x01c0, 0x05e0, 0x0030, 0x0050, 0x005e, 0x0001, 0x0001},
		{0x0001, 0x06f9, 0x02e8, 0x0006, 0x001e, 0x0002, 0x0001, 0x0002, 0x070f, 0x02cb},
		{0x0002, 0x053c, 0x0068, 0x0006, 0x001e, 0x0002, 0x0001, 0x0002, 0x054e, 0x005a},
		{0x0004, 0x0250, 0x0068, 0x0006, 0x001e, 0x0002, 0x0001, 0x0002, 0x025b, 0x0047},
		{0x000a, 0x01d0, 0x007e, 0x0006, 0x001e, 0x0002, 0x0001, 0x0002, 0x01d8, 0x005a},
	};
	static byte zoneFlagA;
	static byte zoneFlagB;
	static byte zoneKind;
	static byte zoneIndex;
	static short zoneX;
	static short zoneY;
	static boolean pausedFlag = false;
	static byte[] hitCosts = new byte[] {1, 1, 1, 3};
	/**
	 * 1 while inside a zone, 2 while outside. It starts at 0, so a zone touched before the player
	 * has first been outside every zone is not recorded.
	 */
	static byte zoneState;
	static final byte modeRun = 1;
	static final byte modeFly = 2;
	static int lastZone = -1;
	static byte[] levelTable = new byte[] {0, 0, -30, 0, 0, 0, 0, 0, 0, 0};

	/**
	 * Resets the shared stats, so creating any instance wipes them for all. The flags value is
	 * narrowed to a byte and indexes stepTable, so it must be 0..3. speedX and speedY both start
	 * at 150; speedX is later reduced by takeDamage and capped at speedY.
	 */
	public Player2(int sequence, int flags) {
		super();
		collideFlag = 0;
		this.sequence = sequence;
		flagsC = (byte) flags;
		stats[0] = 0;
		stats[1] = 0;
		stats[2] = 0;
		stats[3] = 0;
		stats[4] = 0;
		stats[5] = 3;
		stats[6] = 0;
		stats[7] = 0;
		stats[8] = 0;
		stats[9] = 0;
		stats[10] = 100;
		stats[11] = stepTable[flagsC];
		stats[12] = 0;//defend
		stats[13] = 0;
		stats[14] = 0;//extra attack
		stats[15] = -1;
		speedY = 150;
		speedX = 150;
	}

	void update() {
		// In sub-states 4 and 16 the player is first released from whatever holds it. The steps
		// that follow must keep this order, because checkOthers computes the target position that
		// checkStage then commits.
		if ((Sprite.game.subState == 4
				|| Sprite.game.subState == 16) && equals(Sprite.game.player)) {
			detachOrFree();
		}
		actionUpdate();
		checkOthers();
		checkStage();
		tickEffect();
		handleEnding();
		advanceFrame();
		checkTimeout();
	}

	// fell below the bottom of the map
	private void checkTimeout() {
		// The limit is 48 pixels below the map, in 16-pixel tiles. For example, a map 20 tiles
		// high gives 368.
		if (y >= Sprite.game.mapTileHeight * 16 + 48) {
			velY = 0;
			velX = 0;
			// Zeroing speedX makes the life loss happen once, even though the position test stays
			// true on later frames.
			if (speedX > 0) {
				speedX = 0;
				onLifeLost();
			}
		}
	}

	private void onLifeLost() {
		// The visible flag guards against a second decrement before the respawn. With lives left,
		// endingFlag locks input and hands the respawn to handleEnding; with none, the game moves
		// to sub-state 2.
		if (visible) {
			visible = false;
			stats[5]--;
			if (stats[5] <= 0) {
				Sprite.game.setSubState((byte) 2);
			} else {
				endingFlag = true;
				Sprite.game.inputLocked = true;
				Sprite.game.eventFlags[2] = 1;
			}
		}
	}

	private void handleEnding() {
		// hitCount starts at 0 and is post-incremented, so each respawn comes on the twelfth call
		// after endingFlag is set; the respawn resets it to 0.
		if (endingFlag && equals(Sprite.game.player) && hitCount++ > 10) {
			// Restores the player at the point saved by savePointState, clears the scroll bounds
			// clampCase enforces, and refills speedX to speedY. effectTimer = 1 grants a fresh
			// invulnerability window.
			setState(state0);
			Control.scrollMin = -1;
			Control.scrollMax = -1;
			Sprite.level.loadPointState(this);
			visible = true;
			comboTimer = 0;
			onPath = false;
			endingFlag = false;
			hitCount = 0;
			effectTimer = 1;
			speedX = speedY;
			if (Sprite.game.stage == 7)
			{
				Sprite.game.enemySlots[0].x = x;
				Sprite.game.enemySlots[0].y = y;
			}
			Sprite.game.refreshScene();
		}
	}

	void advanceFrame() {
		if (Sprite.game.subState == 0 || Sprite.game.subState == 4 || Sprite.game.subState == 16) {
			// While frozen, the frame holds for one call. blinkCount goes 1 → 0 without advancing,
			// and the next call takes it to -1, unfreezes, restores 1 and advances.
			if (frozen) {
				blinkCount--;
				if (blinkCount < 0) {
					frozen = false;
					blinkCount = 1;
					frame++;
				}
			} else {
				frame++;
			}
		}
	}

	void startSequence(int seq) {
		// offsetY = -1 makes applyJump's pre-increment land on entry 0. The sequence index is
		// narrowed through byte, so values above 127 wrap to negative.
		offsetY = -1;
		offsetX = (short) (byte) seq;
		applyJump();
	}

	private void tickEffect() {
		// Counts 1 up to effectLimit and then back to 0, which gives 29 calls with the default of
		// 30. While it is nonzero, updateTarget ignores hits and isControllable returns false.
		if (effectTimer != 0) {
			effectTimer++;
			if (effectTimer >= effectLimit) {
				effectTimer = 0;
			}
		}
	}

	void onKey(int key) {
		// No input is taken while a respawn is pending.
		if (endingFlag)
		{
			return;
		}
		// The old value is compared before the increment. Starting from 1, the calls take it to 2,
		// then 3, then 4, and that fourth call clears it.
		if (comboTimer != 0 && comboTimer++ >= 3)
		{
			comboTimer = 0;
		}
		switch (state)
		{
			case 0:
				switch (key)
				{
					// The key codes here are bit values; 4, 8 and 16 are also read as held keys
					// below.
					case 1:
						setState(state5);
						break;
					case 2:
						if (isAttached())
						{
							setState(state3);
						}
						// A drop also starts when the tile at edge point 5 is of kind 5, and it
						// arms comboTimer.
						int[] area = getEdgePoint(5);
						if (Sprite.game.tileAt(area[0], area[1]) == 5)
						{
							setState(state3);
							comboTimer = 1;
						}
						break;
					case 16:
						// Repeated presses chain 8 → 9 → 10. Entering state 8 sets spinFlag, and a
						// press while it is set and bubbleTimer is positive goes to 9. State 9
						// sets shieldFlag in the same way, leading to 10.
						if (spinFlag)
						{
							if (bubbleTimer > 0)
							{
								setState(state9);
								spinFlag = false;
							}
						}
						else if (shieldFlag)
						{
							if (bubbleTimer > 0)
							{
								setState(state10);
								shieldFlag = false;
							}
						}
						else {
							setState(state8);
						}
						break;
					case 64:
						if (getFacing((byte) 0) == 1)
						{
							setFlag((byte) 0, (byte) 0);
						}
						attackMode = 1;
						setState(state4);
						break;
					case 128:
						if (getFacing((byte) 0) == 0)
						{
							setFlag((byte) 0, (byte) 1);
						}
						attackMode = 1;
						setState(state4);
						break;
				}
				// These held-key checks run after the key switch, so a held direction calls
				// setState(state1) after whatever state the switch chose in the same call.
				if (Control.isKeyHeld(4))
				{
					if (getFacing((byte) 0) == 1)
					{
						setFlag((byte) 0, (byte) 0);
					}
					setState(state1);
				}
				else if (Control.isKeyHeld(8))
				{
					if (getFacing((byte) 0) == 0)
					{
						setFlag((byte) 0, (byte) 1);
					}
					setState(state1);
				}
				if (Control.isKeyHeld(16))
				{
					// The counter is compared before it is incremented. With holdLimit 6, the
					// seventh consecutive held call enters the charge state 17; a release resets
					// it.
					if (holdCounter++ >= holdLimit)
					{
						Sprite.game.eventFlags[0] = 1;
						Sprite.game.actionTimer = 0;
						stateTimer = 0;
						Sprite.game.inputLocked = true;
						setState(state17);
						holdCounter = 0;
					}
				}
				else
				{
					holdCounter = 0;
				}
				break;
			case state1:
				if (Control.isKeyHeld(4))
				{
					if (getFacing((byte) 0) == 1)
					{
						setFlag((byte) 0, (byte) 0);
					}
					velX = -8;
				}
				else if (Control.isKeyHeld(8))
				{
					if (getFacing((byte) 0) == 0)
					{
						setFlag((byte) 0, (byte) 1);
					}
					velX = 8;
				}
				else
				{
					setState(state0);
				}

				switch (key)
				{
					case 1:
						sequenceStep = 0;
						setState(state5);
						break;
					case 16:
						if (spinFlag)
						{
							if (bubbleTimer > 0)
							{
								setState(state9);
								spinFlag = false;
							}
						}
						else if (shieldFlag)
						{
							if (bubbleTimer > 0)
							{
								setState(state10);
								shieldFlag = false;
							}
						}
						else {
							setState(state8);
						}
						break;
					case 64:
						if (getFacing((byte) 0) == 1)
						{
							setFlag((byte) 0, (byte) 0);
						}
						attackMode = 1;
						setState(state4);
						break;
					case 128:
						if (getFacing((byte) 0) == 0)
						{
							setFlag((byte) 0, (byte) 1);
						}
						attackMode = 1;
						setState(state4);
						break;
				}
				break;

			case state3:
			case state4:
			case state5:
			case state12:
			case state15:
			case 24:
				if (Control.isKeyHeld(4))
				{
					if (getFacing((byte) 0) == 1)
					{
						setFlag((byte) 0, (byte) 0);
					}
					// Steering in the air is cut to 0 whenever checkGround or snapToFloor reports
					// contact.
					velX = !(checkGround() || this.snapToFloor()) ? -6 : 0;
				}
				else if (Control.isKeyHeld(8))
				{
					if (getFacing((byte) 0) == 0)
					{
						setFlag((byte) 0, (byte) 1);
					}
					velX = !(checkGround() || this.snapToFloor()) ? 6 : 0;
				}
				switch (key)
				{
					case 16:
						// Key 16 works in the air at most maxUses (3) times; usedCount is reset
						// only on entering state 0. The early return also skips the combo-window
						// countdown and the frameCounter decrement below.
						if (usedCount >= maxUses)
						{
							return;
						}
						setState(state21);
						usedCount++;
						break;
				}
				break;
			// A press during state 8 or 9 only queues the next step. actionUpdate performs it when
			// the current animation ends.
			case state8:
				switch (key)
				{
					case 16:
						spinFlag = false;
						attackQueued = true;
						break;
				}
				break;
			case state9:
				switch (key)
				{
					case 16:
						shieldFlag = false;
						attackQueued = true;
						break;
				}
				break;
			case state17:
			case 19:
				// Each held call adds 4, capped at 68, so a full charge takes 17 calls. Releasing
				// at 68 fires state 18; releasing earlier cancels to state 0. Either way, input is
				// unlocked.
				if (Control.isKeyHeld(16))
				{
					stateTimer += 4;
					if (stateTimer >= 68)
					{
						stateTimer = 68;
					}
				}
				else
				{
					Sprite.game.inputLocked = false;

					if (stateTimer >= 68)
					{
						stateTimer = 0;
						setState(state18);
					}
					else
					{
						setState(state0);
					}
				}
				break;
		}
		// Both flags share one bubbleTimer. It falls by one per call, and once it goes below 0 the
		// window closes and the timer goes back to 20.
		if (spinFlag)
		{
			bubbleTimer--;
			if (bubbleTimer < 0)
			{
				spinFlag = false;
				bubbleTimer = 20;
			}
		}
		if (shieldFlag)
		{
			bubbleTimer--;
			if (bubbleTimer < 0)
			{
				shieldFlag = false;
				bubbleTimer = 20;
			}
		}
		Sprite.game.frameCounter--;
	}

	/**
	 * Actions 27 and 28 place the player beside a target. With checkGround true, slot 0 and
	 * targetX2 100 give x 70 for dir 0 and x 130 otherwise, while y gets offsetTable[slot][1]
	 * added. slot must be 0..2. Every action then enters through enterState.
	 */
	void startAction(byte action, int slot, int targetX2, int targetY2, int dir) {
		switch (action) {
			case 27:
			case 28:
				if (checkGround()) {
					x = targetX2 + ((dir == 0) ? offsetTable[slot][0] : -offsetTable[slot][0]);
				} else {
					x = targetX;
				}
				y = targetY2 + offsetTable[slot][1];
				velY = 0;
				velX = 0;
				break;
			default:
				break;
		}
		enterState(action, GameData.attackDelays[flagsC]);
	}

	void setState(byte state) {
		switch (state) {
			// Entering state 0 also resets the air-use count and the jump step, which re-enables
			// jumps and key 16 in the air.
			case 0:
				velY = 0;
				velX = 0;
				sequenceStep = 0;
				stateTimer = 0;
				usedCount = 0;
				break;
			case 1:
				velX = this.toFacing(8);
				velY = 0;
				break;
			case 3:
				// The horizontal drift is kept only when the player was already moving; velY 1
				// starts the fall that updateJump then accelerates.
				if (velX != 0) {
					velX = this.toFacing(3);
				} else {
					velX = 0;
				}
				velY = 1;
				Sprite.game.syncState();
				break;
			case 4:
				// The step is incremented first. Any call that leaves it at 2 or more returns
				// before enterState, so only the first call after a reset launches.
				if (++sequenceStep > 2) {
					return;
				}
				if (sequenceStep == 2)
				{
					return;
				}
				if (sequenceStep == 1) {
					velY = -13;
					velX = this.toFacing(5);
				} else {
					velY = -12;
					velX = this.toFacing(6);
				}
				break;
			case 5:
				if (++sequenceStep > 2) {
					return;
				}
				if (sequenceStep == 2)
				{
					return;
				}
				if (sequenceStep == 1) {
					velY = -13;
				} else {
					velY = -8;
				}
				// State 5 writes the state field directly before enterState.
				this.state = (short) state;
				break;
			case 6:
				velX = this.toFacing(0);
				velY = 0;
				break;
			case 7:
				velX = this.toFacing(3);
				velY = 0;
				break;
			case state8:
				velY = 0;
				velX = 0;
				bubbleTimer = 20;
				spinFlag = true;
				break;

			case state9:
				velY = 0;
				velX = 0;
				shieldFlag = true;
				bubbleTimer = 20;
				break;

			case 11:
				// The hit reaction starts invulnerability. It knocks the player downward when
				// moving vertically, and otherwise pushes them 3 back against the facing.
				effectTimer = 1;
				Sprite.game.syncState();
				if (velY != 0) {
					velX = 0;
					velY = Math.abs(velY);
				} else {
					velX = -this.toFacing(3);
				}
				break;
			case 12:
				velY = -25;
				break;
			case state13:
				velY = 0;
				velX = 0;
				stats[9] = 0;
				break;
			case state14:
				Sprite.game.syncState();
				// Resets the rise-then-drop phases that updateVelocity runs for state 14, and
				// releases any holder.
				landed = true;
				falling = false;
				velX = !(checkGround() || this.snapToFloor()) ? -this.toFacing(4) : 0;
				velY = -3;
				stateTimer = 0;
				if (holder != null) {
					detach();
				}
				break;
			case state15:
				velX = this.toFacing(7);
				velY = 1;
				Sprite.game.syncState();
				break;
			case state17:
				break;
			case 22:
				velY = 0;
				velX = 0;
				break;
			case 26:
				stateTimer = 0;
				break;
			default:
				velY = 0;
				velX = 0;
				break;
		}
		// Every state that gets here is entered with the attack delay for this flagsC.
		enterState(state, GameData.attackDelays[flagsC]);
	}

	private void checkStage() {
		// Physics only runs in game state 9. Sequence 6 skips the tile-collision moves but still
		// commits the target position.
		if (Sprite.game.gameState != 9) {
			return;
		}
		updateVelocity();
		if (sequence != 6)
		{
			updateMovement();
		}
		x = targetX;
		y = targetY;
		snapToFloor();
		clampCase();
	}

	private boolean snapToFloor() {
		// reach is the frame width plus its offset for the current state, indexed as state*2 in
		// GameData.
		int reach = GameData.frameSize[sequence][state << 1] + GameData.frameOffset[sequence][state << 1];
		if (Sprite.game.enemyList != null) {

			Sprite hit = (Enemy) Sprite.game.findNearest(getBorder(true), Sprite.game.enemyList);
			if (hit != null) {
				// Enemies in state 0 or 2 act as walls and push the player to the side it came
				// from, judged by pendingX. Enemies in state 1 act as solid from above and below.
				if (hit.state == 0 || hit.state == 2) {
					if (pendingX > hit.x) {
						x = hit.x + hit.width + reach;
						velX = 0;
						return true;
					} else {
						x = hit.x - reach;
						velX = 0;
						return true;
					}
				} else if (hit.state == 1) {
					if (pendingY > hit.y) {
						y = hit.y + hit.height + GameData.frameSize[sequence][state * 2 + 1];
						velY = 1;
						return true;
					} else {
						velY = 0;
						y = hit.y;
						setState(state0);
					}
				}
			}
		}
		return false;
	}

	private void actionUpdate() {
		try {
			// Past the last frame the animation wraps and the state switch picks the follow-up
			// state; that switch is the transition table between states.
			if (frame >= frameData.length) {
				frame = 0;
				switch (state) {
					case 4:
						setState(state15);
						break;
					case 5:
					case 12:
						attackMode = (byte) state;
						setState(state3);
						break;
					case 6:
						setState(state0);
						break;
					case state8:
						// The combo chain runs only for flagsC 0; other values keep state 8 or 9
						// looping.
						switch (flagsC)
						{
							case 0:
								if (attackQueued)
								{
									setState(state9);
									attackQueued = false;
								}
								else {
									setState(state0);
								}
								break;
						}
						break;
					case state9:
						switch (flagsC)
						{
							case 0:
								if (attackQueued)
								{
									setState(state10);
									attackQueued = false;
								}
								else {
									setState(state0);
								}
								break;
						}
						break;

					case 10:
						setState(state0);
						break;
					case 11:
						setState(state0);
						break;
					case 13:
						setState(state0);
						break;
					case 16:
						if (attackQueued)
						{
							setState(state9);
							attackQueued = false;
						}
						else {
							setState(state2);
						}
						break;
					case 17:
						setState(state19);
						break;
					case 18:
						setState(state0);
						break;
					case 20:
					case 25:
					case 29:
						setState(state25);
						break;
					case 21:
						setState(state3);
						break;
					case 22:
						onLifeLost();
						break;
					case 23:
						setState(state3);
						break;
					case 24:
						// After a platform bounce (state 24) the air state resumes from
						// attackMode: 0 goes to 5, 1 to 4 and 2 to 12.
						switch (attackMode)
						{
							case 0:
								setState(state5);
								break;
							case state1:
								setState(state4);
								break;
							case 2:
								setState(state12);
								break;
						}
						break;
					case 28:
						// takeDamage moves to state 22 when speedX reaches 0. Otherwise the player
						// recovers here.
						takeDamage(10);
						if (speedX > 0)
						{
							setState(state0);
						}
						break;
				}
			}
			frameIndex = frameData[frame];
			switch (state) {
				case 0:
					// Both timers tick only once started (nonzero) and reset to 0 one call after
					// reaching their cooldown.
					if (attackTimer != 0) {
						attackTimer = attackTimer >= attackCooldown ? 0 : attackTimer + 1;
					}
					if (guardTimer != 0) {
						guardTimer = guardTimer >= guardCooldown ? 0 : guardTimer + 1;
					}
					break;

				case state8:
				case state9:
				case 10:
				case 21:
				case 23:
					switch (flagsC) {
						case 0:
							collectItem();
							break;
					}
					break;

				case 13:
					// Pairs of (frameIndex, frame): when the shown image and frame number match a
					// pair, the banner and event fire.
					byte[] triggers = new byte[] {0x69, 0x00, 0x2d, 0x00, 0x74, 0x06};
					int[] offsets = new int[] {0, 30, 3};
					for (int idx = 0; idx < triggers.length >> 1; idx++) {
						if ((frameIndex == triggers[idx << 1] && frame == triggers[(idx << 1) + 1])) {
							Sprite.game.eventFlags[1] = 1;
							Sprite.game.actionTimer = 0;
							Sprite.game.sceneDirty = true;
							Effects.showBanner(x, y + offsets[flagsC], 1, 15, 0);
						}
					}
					switch (flagsC) {
						case 0:
							byte[] triggers1 = new byte[] {0x6b, 0x05, 0x6c, 0x0b, 0x6c, 0x11};
							for (int idx = 0; idx < triggers1.length >> 1; idx++) {
								if ((frameIndex == triggers1[idx << 1] && frame == triggers1[(idx << 1) + 1])) {
									Sprite.game.fireEvent(-1, 0, -1, 7);
									// The three pairs place banners 50, 70 and 90 pixels ahead
									// along the facing.
									Effects.showBanner(x + toFacing(50 + idx * 20), y, 1, 15, 1);
								}
							}
							break;
					}
					break;
				case 18:
					switch (flagsC)
					{
						case 0:
							if (frameIndex == 5 && frame == 2)
							{
								// Spawns the charged shot at a fixed animation point, 24 pixels
								// ahead, with 9 + stats[4].
								Actor.create(0, toFacing(10), 9 + stats[4], x + toFacing(24), y, 0x10, 0, Sprite.game.actors, 0, zoneMode);
							}
							break;
					}
					break;
			}
		}
		catch (Exception ex) {
			// Errors are printed and swallowed, so the rest of update still runs that frame.
			System.out.println("actionUpdate error " + ex + " actionState = " + state);
		}
	}

	private boolean checkHitMode() {
		// True when the tile at edge point 6 counts as a hit for the current vertical speed;
		// updateMovement then runs the velY pass first.
		int[] area = this.getEdgePoint(6);
		if (Actor2.isHitState(Sprite.game.tileAt(area[0], area[1]), velY)) {
			return true;
		}
		return false;
	}

	private void updateMovement() {
		// updateHorizontal handles velY (tryMove(1)) and updateVertical handles velX (tryMove(0)).
		// Airborne states move vertically first, and the rest move horizontally first.
		switch (state) {
			case 2:
			case 3:
			case 5:
			case state14:
			case 15:
			case 20:
				this.updateHorizontal();
				this.updateVertical();
				break;
			case 4:
			case 28:
				if (this.checkHitMode()) {
					this.updateHorizontal();
					this.updateVertical();
				} else {
					this.updateVertical();
					this.updateHorizontal();
				}
				break;
			default:
				this.updateVertical();
				this.updateHorizontal();
				break;
		}
	}

	private void updateVertical() {
		if (velX != 0) {
			// When the horizontal move reports a block, horizontal speed is dropped and the
			// vertical pass runs again.
			if (tryMove(0)) {
				velX = 0;
				updateHorizontal();
			}
		} else {
			checkStepAction(0);
		}
	}

	private void updateHorizontal() {
		// A block while rising in states 4 or 5 turns the rise into a fall. A block while falling
		// lands the player and picks the landing state.
		if (velY < 0) {
			if (tryMove(1)) {
				switch (state) {
					case 4:
					case 5:
						velY = 1;
						break;
				}
			}
		} else if (velY > 0) {
			if (tryMove(1)) {
				switch (state) {
					case 3:
					case 4:
					case 5:
					case 15:
						setState(state0);
						break;
					case 7:
						setState(state2);
						break;
					case state14:
						setState(state22);
						break;
				}
			}
		} else {
			checkStepAction(1);
		}
	}

	private void checkStepAction(int phase) {
		if (phase == 1) {
			// A ground state with nothing below (tryMove false), no platform, path or walker, and
			// no tile of kind ±5 starts falling.
			switch (state) {
				case 0:
				case 1:
				case 2:
				case 6:
				case 7:
				case 22: {
					int[] area = this.getEdgePoint(5);
					if (!tryMove(1)
							&& !isAttached() && !onPath && !isHolding()
							&& Sprite.game.tileAt(area[0], area[1]) != 5
							&& Sprite.game.tileAt(area[0], area[1]) != -5) {
						setState(state3);
					}
					break;
				}
			}
			switch (state) {
				case 0:
				case 2: {
					int[] area = this.getEdgePoint(6);
					int tile = Sprite.game.tileAt(area[0], area[1]);
					if (tile != 5 && tile != -5 && Actor2.isHitState(tile, velY) && isAttached()) {
						setState(state3);
					}
					break;
				}
			}
		}
	}

	private void updateJump() {
		int[] area = this.getEdgePoint(5);
		int tileA = area[1] + 1;
		int tile = Sprite.game.tileAt(area[0], area[1]);
		int tileB = Sprite.game.tileAt(area[0], tileA);
		// Above 15, speed is cut to 6 or 5 when the tile below or at the edge point counts as a
		// hit. Gravity then adds 3 per call below 12 and 1 from 12 up, so from 0 it runs 3, 6, 9,
		// 12, 13.
		if (velY > 15) {
			if (Actor2.isHitState(tileB, velY)) {
				velY = 6;
			} else if (Actor2.isHitState(tile, velY)) {
				velY = 5;
			}
		}
		velY = velY >= 12 ? velY + 1 : velY + 3;
	}

	private void updateVelocity() {
		switch (state) {
			case 3:
			case 15:
				this.updateJump();
				break;
			case 4:
			case 5:
			case 12:
				velY++;
				break;
			case 8:
			case 9:
			case 10:
			case 21:
			case 23:
				// Rising speed shrinks by 8 per call, and falling speed grows by 1 to a cap of 18.
				// For example, -13 goes to -5, then 3, then 4.
				if (velY < 0) {
					velY += 8;
				} else if (velY > 0) {
					velY = velY > 18 ? 18 : velY + 1;
				}
				break;

			case state14:
				// After setState's -3 this gives -6, -9, then -12. That switches to the drop
				// phase, which adds 6 in the same call to -6, then 0, then 6.
				if (landed) {
					velY -= 3;
					if (velY <= -10) {
						falling = true;
						landed = false;
					}
				}
				if (falling && velY <= 0) {
					velY += 6;
				}
				break;
		}
		if (sequence != 6)
		{
			checkGround();
		}
	}

	void applyJump() {
		offsetY++;
		// Past the last entry of the sequence, stage-specific completion actions run and levelDone
		// is always set.
		if (offsetY >= GameData.personIndexA[offsetX].length) {
			switch (Sprite.game.stage) {
				case 0:
				case 1:
				case 5:
				case 6:
				case 9:
				case 11:
				case 13:
				case 14:
					switch (offsetX) {
						case 4:
						case 5:
							skipFlag = true;
							break;
						case 16:
						case 19:
						case 21:
						case 26:
						case 27:
						case 31:
						case 34:
						case 35:
							Sprite.game.triggerScene();
							break;
						case 37:
							if (Sprite.game.stage == 14) {
								Sprite.game.setSubState((byte) 1);
								break;
							}
							Sprite.game.eventState = 1;
							break;
						case 39:
							Sprite.game.levelDone = true;
							break;
						case 40:
							Sprite.level.changeSceneImages(16, false);
							Sprite.game.switchState((byte) 18, (byte) 3);
							break;
					}
					break;
				case 2:
					switch (offsetX) {
						case 6:
							Sprite.game.eventState = 0;
							break;
						case 7:
							Sprite.game.eventState = 1;
							break;
					}
					break;
				case 3:
					switch (offsetX) {
						case 8:
							Sprite.game.eventState = 1;
							break;
						case 23:
							Sprite.game.triggerScene();
							break;
					}
					break;
				case 4:
					switch (offsetX) {
						case 24:
							Sprite.game.triggerScene();
							break;
						case 37:
							Sprite.game.eventState = 1;
							break;
					}
					break;
				case 7:
					switch (offsetX) {
						case 10:
							Sprite.game.enemySlots[0].offsetX = 9;
							Sprite.game.triggerScene();
							break;
						case 11:
							Sprite.game.setSubState((byte) 2);
							break;
					}
					break;
				case 12:
					switch (offsetX) {
						case 12:
							Sprite.game.eventState = 1;
							break;
						case 36:
							Sprite.game.triggerScene();
							break;
					}
					break;
				case 15:
					if (offsetX == 38)
					{
						Sprite.game.eventState = 1;
					}
					break;
			}
			Sprite.game.levelDone = true;
		} else {
			animData = GameData.personIndexA[offsetX][offsetY];
			switch (animData[0]) {
				case 4:
					setState(state4);
					if (animData.length > 1) {
						// A second element on a state-4 entry makes it wait until stunTimer passes
						// stunLimit; isOnGround checks that.
						stunTimer = 1;
						stunLimit = animData[1];
					}
					break;

				case 13:
					setState((byte) animData[0]);
					break;
				case 100:
					stunTimer = 1;
					stunLimit = animData[1];
					break;
				case 101:
					setFlag((byte) 0, (byte) animData[1]);
					break;
				case 104:
					Sprite.game.gauge = 0;
					stunTimer = 1;
					stunLimit = animData[1];
					break;
				case 105:
					stunTimer = 1;
					stunLimit = animData[1];
					Sprite.game.cameraTarget = this;
					Control.warpFlag = false;
					break;
				case 106:
					warpX = animData[1];
					warpY = animData[2];
					warpW = animData[3];
					warpH = animData[4];
					Control.warpFlag = true;
					break;
				case 107:
					stunTimer = 1;
					stunLimit = animData[1];
					Control.warpFlag = true;
					break;
				default:
					if (animData[0] >= 0) {
						setState((byte) animData[0]);
					} else {
						// negative entries start a scripted event
						int eventIndex = Math.abs(animData[0]) - 1;
						Sprite.game.setSubState((byte) 5);
						Sprite.game.actionX = animData[1];
						Sprite.game.runEvent(eventIndex);
					}
			}
		}
	}

	private void collectItem() {
		// Probes at the attach point for flagsC. An item in state 0 is sent travelling and moved
		// to state 4, and either state 0 or 1 is triggered while in zone mode 1.
		int[] area = this.getAttachPoint(flagsC);
		Sprite.game.refreshNear(area);
		if (Sprite.game.itemList != null) {
			Gadget item = (Gadget) Sprite.game.findNearest(area, Sprite.game.itemList);
			if (item != null && (item.state == 0 || item.state == 1)) {
				if (item.state == 0) {
					Effects.showBanner(item.x + item.width / 2, item.y + item.height / 2, 1, 12, 5);
					item.travel();
					item.state = 4;
				}
				if (zoneState == 1 && zoneMode == 1) {
					item.trigger();
				}
			}
		}
	}

	private void checkOthers() {
		try {
			// The targets come from the current velocity, and pendingX/pendingY keep the position
			// before the move for side tests and overshoot checks.
			targetX = x + velX;
			targetY = y + velY;
			pendingX = x;
			pendingY = y;
			checkFloor();
			// While knocked down, dying or respawning, only the floor check runs.
			if (state == state14 || state == 22 || endingFlag) {
				return;
			}
			checkStage2();
			checkSpring();
			checkGene();
			checkDoors2();
			checkTransitions();
			checkPlatforms();
			updateTarget();
			checkTrigger();
			checkItems();
			checkZone();
			checkPickup();
		} catch (Exception ex) {
			System.out.println("checkother erro =  " + ex);
		}
	}

	private void clampCase() {
		if (!equals(Sprite.game.player)) {
			return;
		}
		// Bounds are active once either is set. For example, scrollMin 0, scrollMax 240 and reach
		// 20 keep x within 20..220.
		if (Control.scrollMin != -1 || Control.scrollMax != -1) {
			int reach = GameData.frameSize[sequence][state << 1] + GameData.frameOffset[sequence][state << 1];
			if (x >= Control.scrollMax - reach) {
				x = targetX = Control.scrollMax - reach;
			} else if (x <= Control.scrollMin + reach) {
				x = targetX = Control.scrollMin + reach;
			}
		}
	}

	private void checkPickup() {
		if (Sprite.game.gadgetList != null) {
			Gadget gadget = (Gadget) Sprite.game.findNearest(this.getBorder(true), Sprite.game.gadgetList);
			// Each gadget direction works once. The player snaps to it, and as the player it saves
			// point state, which handleEnding loads on respawn.
			if (gadget != null && !gadget.usedFlags[gadget.direction]) {
				x = gadget.x;
				y = gadget.y;
				gadget.usedFlags[gadget.direction] = true;
				if (equals(Sprite.game.player)) {
					Sprite.level.savePointState(this);
				}
			}
		}
	}

	private void checkTrigger() {
		Enemy enemy = Sprite.game.findTrigger(this.getBorder(true), this.getBorder(false));
		// Only enemies in state 0 react, and changing them to state 1 keeps this from repeating.
		if (enemy != null && enemy.index != -1 && enemy.state == 0) {
			Sprite.game.enemySlots[enemy.index].kind = enemy.index;
			enemy.changeState(1);
			Sprite.game.pendingMode = 3;
		}
	}

	private void checkFloor() {
		if (equals(Sprite.game.player)) {
			if (getFloorState() == 0) {
				// Falling states land once descending. targetY snaps to groundY unless the player
				// is in state 4.
				if ((state == 3 || state == 15) && velY >= 0) {
					setState(state0);
				}
				if (state != 4 && velY >= 0) {
					targetY = groundY;
				}
			} else {
				groundIndex = -1;
				onPath = false;
			}
		}
	}

	// box below the feet, at the next position when next is true
	private int[] getFootBox(boolean next) {
		int left = next ? targetX : x;
		int top = next ? targetY : y;
		int shift = getFacing((byte) 0) == 1 ? GameData.frameOffset[sequence][state << 1]
				: -(GameData.frameSize[sequence][state << 1] + GameData.frameOffset[sequence][state << 1]);
		return new int[] {left + shift, top - GameData.frameSize[sequence][(state << 1) + 1] + 30,
				GameData.frameSize[sequence][state << 1], 14};
	}

	private boolean checkTransitions() {
		try {
			if (state != 27 && state != 26 && state != 28) {
				if (Sprite.game.platformList != null) {
					if (!isAttached()) {
						Platform platform = Sprite.game.findPlatform(getFootBox(true));
						if (platform != null) {
							boolean descending = velY >= 0;
							boolean outside = !Sprite.intersectsRect(platform.getBox()[0], platform.getBox()[1] + 5,
									platform.getBox()[2], platform.getBox()[3], getBorder(false));
							boolean above = y <= platform.getBox()[1] + 5;
							// Landing needs a downward speed, a current border clear of the
							// platform box shifted down 5, and a position no lower than 5 below
							// its top.
							if (descending && outside && above) {
								attach(platform);
								switch (platform.platformType) {
									case 1:
										targetY = platform.getBox()[1] + 1;
										sequenceStep = 0;
										attackMode = 2;
										setState(state24);
										platform.changeState(platform.state + 1);
										break;
									case 11:
										// Type 11 advances its state once per touch (touchState 1
										// → 2) unless it is in state 18, and it fires an event
										// while in state 1.
										if (platform.state != 18) {
											if (platform.touchState == 1) {
												platform.touchState = 2;
												if (platform.state != 18) {
													platform.changeState(platform.state + 1);
												}
											}
											if (platform.state == 1) {
												Sprite.game.fireEvent(-1, 4, -1, 11);
											}
											setState(getStoredState((byte) 0));
											targetY = platform.getBox()[1] + 1;
										}
										break;
									default:
										setState(getStoredState((byte) 0));
										targetY = platform.getBox()[1] + 1;
										break;
								}
								return true;
							}
						}
					} else {
						if (state == 1) {
							// While walking on platforms, each overlapping platform is attached in
							// turn. The holder is dropped once the foot box leaves it or sinks 5
							// below its top.
							for (int idx = 0; idx < Sprite.game.platformList.length; idx++) {
								if (Sprite.intersects(Sprite.game.platformList[idx].getBox(), getFootBox(true))) {
									Sprite.game.platformList[idx].touchIndex = (short) (byte) idx;
									Sprite.game.platformList[idx].touchState = 2;
									attach(Sprite.game.platformList[idx]);
								} else if (holder != null && (!Sprite.intersects(getFootBox(true), holder.getBox())
										|| y > holder.getBox()[1] + 5)) {
									detach();
								}
							}
							return false;
						}
						if (holder != null) {
							if (!Sprite.intersects(getFootBox(true), holder.getBox()) || y > holder.getBox()[1] + 5) {
								detach();
							}
							return false;
						}
					}
				}
				return false;
			}
			return false;
		} catch (Exception ex) {
			System.out.println("get trans =  " + ex);
			return false;
		}
	}

	private void checkItems() {
		if (Sprite.game.subState == 0) {
			Sprite.game.collectAt(getBorder(true));
		}
	}

	private void checkZone() {
		if (Sprite.game.subState == 0) {
			byte zone = findZone();
			if (zone != -1) {
				// Zone data is copied only on the transition from outside (2) to inside, so
				// standing in a zone does not reload it.
				if (zoneState == 2) {
					short[] entry = zoneTable[zone];
					zoneFlagA = (byte) entry[5];
					zoneKind = (byte) entry[6];
					zoneFlagB = (byte) entry[7];
					if (zoneFlagB != 1) {
						zoneX = entry[8];
						zoneY = entry[9];
					}
					zoneIndex = zone;
					lastZone = 0;
					zoneState = 1;
				}
			} else {
				zoneState = 2;
			}
		}
	}

	private byte findZone() {
		// Returns the first row for the current stage whose box meets the player's border, or -1.
		for (int idx = 0; idx < zoneTable.length; idx++) {
			if (zoneTable[idx][0] == Sprite.game.stage) {
				int[] box = {zoneTable[idx][1], zoneTable[idx][2], zoneTable[idx][3], zoneTable[idx][4]};
				if (Sprite.intersects(getBorder(false), box)) {
					return (byte) idx;
				}
			}
		}
		return -1;
	}

	private void updateTarget() {
		if (effectTimer == 0
				&& state != state14 && state != 22 && state != state13
				&& equals(Sprite.game.player)) {
			int[] area = this.getBorder(true);
			// Each source found calls onHit with its own value, so several can hit in one call.
			Actor actor = (Actor) Sprite.game.findNearest(area, Sprite.game.actorList);
			if (actor != null) {
				onHit(actor.variant);
			}

			if (Sprite.game.pickupList != null) {
				Gadget pickup = (Gadget) Sprite.game.findNearest(area, Sprite.game.pickupList);
				if (pickup != null) {
					if (((Canvas) Sprite.game).getWidth() == 240 && ((Canvas) Sprite.game).getHeight() == 320) {
						if (!Control.portraitFlag) {
							Control.portraitFlag = true;
						}
					} else {
						if (!Control.portraitFlag) {
							Control.portraitFlag = true;
						}
					}
					onHit(pickup.delay);
				}
			}
			if (Sprite.game.extraList != null) {
				Enemy extra = (Enemy) Sprite.game.findNearest(area, Sprite.game.extraList);
				if (extra != null) {
					onHit(extra.extra);
				}
			}
		}
	}

	private void checkPlatforms() {
		if (Sprite.game.walkerList != null) {
			Walker[] walkers = Sprite.game.walkerList;
			Walker candidate = null;
			int count = 0;
			for (int w = 0; w < walkers.length; w++) {
				// A walker is landed on when falling, not yet overlapping, about to overlap and at
				// or above its top. The last such walker wins.
				if (velY > 0 && !Sprite.intersects(walkers[w].getBox(), this.getBorder(false)) && Sprite.intersects(walkers[w].getBox(), this.getBorder(true)) && y <= walkers[w].y - walkers[w].height) {
					candidate = walkers[w];
					count++;
				}
			}
			if (count != 0) {
				setState(state0);
				holdTarget = candidate;
				targetY = candidate.y - candidate.height + 1;
				count = 0;
			}
			if (holdTarget != null && !Sprite.intersects(this.getBorder(true), holdTarget.getBox())) {
				holdTarget = null;
			}
			for (int w = 0; w < walkers.length; w++) {
				// Standing exactly one pixel below a walker's top in a walking state keeps riding
				// it.
				if (Sprite.intersects(walkers[w].getBox(), this.getBorder(true)) && y == walkers[w].y - walkers[w].height + 1 && (state == state7 || state == state1 || state == 6)) {
					candidate = walkers[w];
					count++;
				}
			}
			if (count != 0) {
				holdTarget = candidate;
				targetY = candidate.y - candidate.height + 1;
			}
			for (int w = 0; w < walkers.length; w++) {
				// Any other overlapping walker pushes the player 10 pixels past its half width.
				// For example, at x 100 and width 40, a player at x 90 goes to 70.
				if (Sprite.intersects(walkers[w].getBox(), this.getBorder(true)) && !walkers[w].equals(holdTarget) && state != 6) {
					if (x < walkers[w].x) {
						targetX = walkers[w].x - walkers[w].width / 2 - 10;
					} else if (x > walkers[w].x) {
						targetX = walkers[w].x + walkers[w].width / 2 + 10;
					}
				}
			}
		}
	}

	void updateShake() {
		switch (state) {

			case 25:
				if (Actor2.flashOn) {
					// Alternating +1/-1 by frame parity jitters the drawn position.
					if (frame % 2 == 0) {
						screenX++;
					}
					else {
						screenX--;
					}
				}
				break;

		}
	}

	void paint(Graphics graphics) {
		super.paint(graphics);
	}

	private void drawHud(Graphics graphics) {
	}

	private void checkDoors2() {
		if (Sprite.game.chaserList != null) {
			Chaser item = (Chaser) Sprite.game.findNearest(this.getBorder(false), Sprite.game.chaserList);
			if (item != null) {
				item.deactivate();
				addScore();
			}
		}
	}

	private void checkSpring() {
		if (Sprite.game.switchList != null) {
			Gadget sw = (Gadget) Sprite.game.findNearest(this.getBorder(true), Sprite.game.switchList);
			if (sw != null && sw.phase != 2) {
				switch (sw.state) {
					case 0:
						// Restores a third of speedY, capped at speedY. With speedY 150 that is
						// 50; state 1 switches only change phase.
						if (speedX != speedY) {
							speedX += speedY / 3;
							if (speedX >= speedY) {
								speedX = speedY;
							}
						}
						sw.alive = false;
						break;
					case 1:
						sw.phase = 2;
						break;
				}
			}
		}
	}

	void recheckState() {
		// Entry point for re-running the stage-goal check from outside.
		checkStage2();
	}

	private void checkStage2() {
		if (Sprite.game.subState == 0) {
			if (matchState(Sprite.game.stage)) {
				// Clearing eventState to -1 makes the goal fire once until it is set again.
				Sprite.game.eventState = -1;
				Sprite.game.setSubState((byte) 12);
			}
		}
	}

	private boolean matchState(int stageId) {
		// Row [0] is the eventState to match, [1] is a score bonus and [2] is a bonus level; -1
		// skips either.
		if (Sprite.game.eventState == GameData.paletteBlobO[stageId][0]) {
			if (GameData.paletteBlobO[stageId][2] != -1) {
				bonusLevel = GameData.paletteBlobO[stageId][2];
			}
			if (GameData.paletteBlobO[stageId][1] != -1) {
				stats[13] += GameData.paletteBlobO[stageId][1];
			}
			return true;
		}
		return false;
	}

	byte findGene(int[] pos) {
		// First hitboxTable row for the current stage whose box [1..4] meets pos, or -1.
		for (int idx = 0; idx < GameData.hitboxTable.length; idx++) {
			if (GameData.hitboxTable[idx][0] == Sprite.game.stage && Sprite.intersects(pos, new int[] {GameData.hitboxTable[idx][1], GameData.hitboxTable[idx][2], GameData.hitboxTable[idx][3], GameData.hitboxTable[idx][4]})) {
				return (byte) idx;
			}
		}
		return -1;
	}

	private void checkGene() {
		if (Sprite.game.subState == 0) {
			try {
				byte gene = findGene(this.getBorder(true));
				// Firing only while emptyBytes holds -1 and then writing 0 makes each entry fire
				// once. It also pins scrolling to the current 240-pixel camera window, which
				// clampCase enforces.
				if (gene != -1 && GameData.emptyBytes[gene] == -1) {
					Control.geneKind = (byte) GameData.hitboxTable[gene][6];
					Control.geneIndex = gene;
					GameData.emptyBytes[gene] = 0;
					Control.scrollMin = (short) Sprite.game.cameraX;
					Control.scrollMax = (short) (Sprite.game.cameraX + 240);
					Sprite.game.geneFlag = true;
				}
			} catch (Exception ex) {
				System.out.println("checkGene error =  " + ex);
			}
		}
	}

	private void regenHealth() {
		// With sceneFlags[2] 2 the threshold is 68, so one point comes back every 69 calls, up to
		// speedY.
		if (regenTick++ >= 80 - GameData.sceneFlags[2] * 6) {
			regenTick = 0;
			speedX = speedX >= speedY ? speedY : (short) (speedX + 1);
		}
	}

	boolean isControllable() {
		if (state != state14 && state != 22 && state != state13 && state != 11 && effectTimer == 0) {
			return true;
		}
		return false;
	}

	boolean isOnGround() {
		// Reports whether the current script command in animData has finished.
		switch (animData[0]) {
			case 1:
				short target = animData[1];
				if (x == target) {
					setState(state0);
					return true;
				}
				if (pendingX < target && getFacing((byte) 0) != 1) {
					setFlag((byte) 0, (byte) 1);
				} else if (pendingX > target && getFacing((byte) 0) != 0) {
					setFlag((byte) 0, (byte) 0);
				}
				velX = this.toFacing(velX);
				if (state == state0) {
					setState(state1);
				}
				// walked past the target this step
				if ((pendingX - target) * (x - target) < 0) {
					x = animData[1];
					setState(state0);
					return true;
				}
				break;
			case 3:
			case 4:
			case 5:
			case 15:
				if (state == 0) {
					return true;
				}
				// Timed variants finish once stunTimer passes stunLimit; the rest wait for state
				// 0.
				if (animData.length > 1 && stunTimer > stunLimit) {
					return true;
				}
				break;
			case 100:
			case 107:
				if (stunTimer > stunLimit) {
					return true;
				}
				break;
			case 104:
				if (Sprite.game.gauge >= 255) {
					return true;
				}
				break;
			case 105:
				if (Sprite.game.gauge <= 0) {
					return true;
				}
				break;
			case 106:
				if (Sprite.game.cameraX <= warpX) {
					warpX = -1;
					warpY = -1;
					return true;
				}
				break;
			default:
				if (animData[0] < 0) {
					return true;
				}
				if (frame >= frameData.length - 1) {
					return true;
				}
				break;
		}
		return false;
	}

	void advanceAnim(int eventCode) {
		// Stage-specific cues fire at exact stunTimer values during particular sequences.
		switch (Sprite.game.stage) {
			case 1:
				switch (offsetX) {
					case 3:
						if (stunTimer == 130) {
							Effects.showBannerSimple(x, y, 50, true);
						}
						break;
					case 21:
						if (stunTimer == 59) {
							Sprite.game.enemyList[0].visibleFlag = true;
							Sprite.game.cameraTarget = Sprite.game.sceneObjs[1];
						}
						break;
				}
				break;
			case 4:
				if (offsetX == 17 && eventCode == 3 && stunTimer == 20) {
					skipFlag = true;
				}
				break;
			case 8:
				switch (eventCode) {
					case 0x0d:
						if (stunTimer == 10) {
							Sprite.game.triggerScene();
						}
						break;
				}
				break;
			case 10:
				switch (eventCode) {
					case 0x0a:
						if (stunTimer == 10) {
							Sprite.game.triggerScene();
						}
						break;
				}
				break;
		}
	}

	void takeDamage(int amount) {
		// At least 1 is always removed. For example, 10 against defense 3 costs 7, and against
		// defense 12 costs 1. Reaching 0 ends invulnerability and moves state 28 to 22, and any
		// other state to 14.
		int net = amount - this.getDefense();
		if (net > 0) {
			speedX -= net;
		} else {
			speedX--;
		}
		if (speedX <= 0) {
			if (state == 28) {
				setState(state22);
			} else {
				setState(state14);
			}
			effectTimer = 0;
		}
	}

	private boolean isHolding() {
		return holdTarget != null;
	}

	int getAttack(int kind) {
		// The charged shot uses 8 + stats[4]; everything else sums base, bonus and extra attack.
		if (kind == 1 && state == 18) {
			return 8 + stats[4];
		}
		return stats[11] + stats[2] + stats[14];
	}

	private int getDefense() {
		return stats[12];
	}

	void addScore() {
		// For example, 9995 + 10 caps at 9999.
		if (stats[13] + 10 + stats[7] >= 9999) {
			stats[13] = 9999;
		} else {
			stats[13] += 10 + stats[7];
		}
	}

	void gainLife() {
		// With tickTable[0] 98, calls raise the counter to 98 and the 99th grants a life, up to
		// 11.
		if (stats[0] >= tickTable[0]) {
			if (stats[5] < 11) {
				stats[5]++;
			} else {
				stats[5] = 11;
			}
			stats[0] = 0;
		} else {
			stats[0]++;
		}
	}

	void onHit(int damage) {
		// Only the player reacts. Entering state 11 starts invulnerability before the damage, and
		// takeDamage may still override it with state 14.
		if (equals(Sprite.game.player)) {
			setState(state11);
			takeDamage(damage);
		}
	}
}
