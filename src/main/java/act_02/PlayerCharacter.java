/*
 * Drives the player-controlled fighter each frame: input picks and chains states, and update runs
 * the animation step, the interaction passes, the movement resolve, recovery and respawn in a
 * fixed order, while a small command script can steer the character in cut scenes. runInteractions
 * first writes the proposed position into tileX and tileY and keeps the old one in frameSpeed and
 * frameTimer. The collision passes adjust the proposed values, and moveAndResolve only then copies
 * them into x and y. The current state is read from dir and compared with the STATE_ constants,
 * while setState applies each state's velocities before calling selectSequence. Lives, score and
 * the combo buffer flags are static, so every instance shares them.
 */
package act_02;

public class PlayerCharacter extends Actor
{

	/**
	 * The STATE_ constants are the values that handleInput, advanceAnimation and the physics
	 * passes compare dir with. setState and selectSequence take them as action codes, and a script
	 * command with a nonnegative first entry is passed straight to setState as one of them.
	 */
	static final byte STATE_NONE = 0;

	static final byte STATE_WALK = 1;

	static final byte STATE_FALL = 3;

	static final byte STATE_LEAP = 4;

	static final byte STATE_JUMP = 5;

	static final byte STATE_PUNCH = 8;

	static final byte STATE_KICK = 9;

	static final byte STATE_FINISH = 10;

	static final byte STATE_HURT = 11;

	static final byte STATE_SPRING = 12;

	static final byte STATE_DYING = 14;

	static final byte STATE_ROLL = 15;

	static final byte STATE_DEAD = 22;

	static final byte STATE_CROUCH = 24;

	static final byte STATE_CAUGHT = 26;

	static final byte STATE_HELD = 27;

	static final byte STATE_THROWN = 28;

	/**
	 * Counts update calls after a lost life; respawnWhenReady reads it and resets it.
	 */
	private int pauseTimer;

	/**
	 * Shared counters: index 0 is counted up by tickCoins, 5 holds lives, 7 adds to each addScore,
	 * 11, 2 and 14 sum to the defense total, 12 is subtracted from incoming damage and 13 holds
	 * the score.
	 */
	static int[] stats = new int[16];

	/**
	 * Set to 1 by a drop through a type-5 tile, and then stays nonzero until the third following
	 * handleInput call clears it.
	 */
	static int comboTimer = 0;

	int animFrame;

	private byte idleFrames = 4;

	private byte attackType;

	private byte guardFrames = 4;

	private byte attackCount;

	/**
	 * Shared countdown for bufferedPunch and bufferedKick. It is reset to 20 when PUNCH or KICK
	 * starts and decremented once per handleInput call while either flag is set. A follow-up press
	 * only chains while the count is still above zero.
	 */
	private byte bufferFrames = 20;

	/**
	 * Hit-stop counter for advanceFrame. With its start value of 1, a blocked character holds its
	 * frame for one call and advances on the next.
	 */
	private byte hitStopFrames = 1;

	/**
	 * Length of the recovery window: tickRecovery clears recoverTimer once it reaches this value.
	 */
	private byte comboWindow = 30;

	/**
	 * Set to 1 by STATE_HURT and by a respawn; tickRecovery counts it up from there.
	 */
	byte recoverTimer;

	byte targetIndex = -1;

	/**
	 * Set when the attack button is pressed again during PUNCH or KICK; advanceAnimation consumes
	 * and clears it at the animation end.
	 */
	private static boolean bufferedAttack = false;

	/**
	 * True from a lost life until respawnWhenReady finishes. Meanwhile handleInput ignores all
	 * input and runInteractions skips every pass after updateStandingState.
	 */
	private static boolean defeated = false;

	/**
	 * bufferedPunch and bufferedKick are set when PUNCH or KICK starts. They let a fresh press
	 * made while bufferFrames is above zero jump straight to the next hit of the chain.
	 */
	private static boolean bufferedPunch = false;

	private static boolean bufferedKick = false;

	boolean skipFlag = false;

	static final byte[][] skillBonus = {
			{ 0, 5, 8, 10, 12 }, { 1, 1, 2, 2, 4 }, { 10, 10, 10, 10, 10 },
			{ 1, 1, 2, 2, 4 }, { 10, 10, 10, 10, 10 }, { 1, 1, 2, 2, 2 },
			{ 2, 3, 4, 5, 6 } };

	/**
	 * Rows, indexed by startAction's slot, hold an x and a y offset from the target point; the x
	 * value is mirrored by dir.
	 */
	private static final byte[][] offsetTable = { { -30, -15 }, { -10, -52 }, { -40, 0 } };

	static long updateStartTime;

	static long inputEndTime;

	static long moveEndTime;

	static long lastMoveDuration;

	static long lastUpdateDuration;

	/**
	 * canMove and stuck drive the rise and fall of STATE_DYING in stepPhysics; setState resets
	 * both when that state starts.
	 */
	boolean canMove = true;

	boolean stuck = false;

	/**
	 * phaseTimes holds 12 timestamps taken around the passes of runInteractions, and
	 * phaseDurations holds the 11 gaps between neighbouring stamps.
	 */
	static long[] phaseTimes = new long[12];

	static long[] phaseDurations = new long[11];

	/**
	 * Each row holds a stage, a box given as x, y, width and height, then kind, slot and phase.
	 * Rows whose phase is not 1 carry two more values, which are read as itemDx and itemDy.
	 * findItemIndex picks the first row for the current stage whose box overlaps the character.
	 */
	static short[][] itemTable = { { 0, 32, 288, 144, 80, 71, 1, 1 },
			{ 0, 272, 288, 128, 80, 72, 1, 1 },
			{ 0, 480, 192, 112, 128, 73, 1, 1 },
			{ 7, 0, 240, 80, 48, 90, 1, 1 },
			{ 8, 0, 176, 16, 128, 92, 1, 1 },
			{ 11, 0, 160, 80, 112, 93, 1, 1 },
			{ 13, 448, 1504, 48, 80, 94, 1, 1 },
			{ 2, 1340, 104, 6, 30, 1, 1, 2, 1358, 90 },
			{ 4, 592, 104, 6, 30, 1, 1, 2, 603, 71 },
			{ 14, 1, 217, 100, 80, 94, 1, 1 } };


	static byte itemKind;

	static byte itemPhase;

	static byte itemSlot;

	static byte itemIndex;

	static short itemDx;

	static short itemDy;

	static byte[] tipStates = { 1, 1, 1, 3 };

	/**
	 * 2 arms the item zones and 1 means a zone was entered and is latched. It starts at 0, so no
	 * zone fires until the character has been outside every zone in mode 0 at least once.
	 */
	static byte spawnState;

	static final byte DIR_LEFT = 1;

	static final byte DIR_RIGHT3 = 2;

	/**
	 * Set to 0 when an item zone is entered.
	 */
	static int lockMin = -1;

	static byte[] knockbackTable = { 0, 0, -30, 0, 0, 0, 0, 0, 0, 0, 0 };

	/**
	 * Because stats is static, constructing an instance resets lives, score and every other
	 * counter for all code that reads them. The character starts with 3 lives and 150 health.
	 */
	public PlayerCharacter()
	{
		moveMode = 0;
		stage = 0;
		kind = 0;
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
		stats[11] = 9;
		stats[12] = 0;
		stats[13] = 0;
		stats[14] = 0;
		stats[15] = -1;
		maxHealth = (health = 150);
	}

	/**
	 * advanceAnimation runs before runInteractions, so a state change at an animation end sets the
	 * dx and dy that runInteractions turns into this tick's proposed position. The fall check runs
	 * last, on the committed y.
	 */
	void update()
	{
		if (Sprite.game.mode == 4)
			tick();
		advanceAnimation();
		updateStartTime = System.currentTimeMillis();
		runInteractions();
		inputEndTime = System.currentTimeMillis();
		moveAndResolve();
		moveEndTime = System.currentTimeMillis();
		tickRecovery();
		respawnWhenReady();
		advanceFrame();
		checkFellOff();
		// lastUpdateDuration times runInteractions, and lastMoveDuration times moveAndResolve.
		lastUpdateDuration = inputEndTime - updateStartTime;
		lastMoveDuration = moveEndTime - inputEndTime;
	}

	/**
	 * Example: with 20 map rows the limit is 20 * 16 + 48 = 368. The health check makes the life
	 * loss happen once, since later calls find health already at 0.
	 */
	private void checkFellOff()
	{
		if (y >= Sprite.game.mapRows * 16 + 48)
		{
			dy = 0;
			dx = 0;
			if (health > 0) {
				health = 0;
				loseLife();
			}
		}
	}

	/**
	 * visible guards against a second decrement before the respawn. Example: with 1 life left,
	 * stats[5] becomes 0 and the game state is set to 2. With 3 lives it becomes 2, and the
	 * respawn sequence starts through defeated.
	 */
	private void loseLife()
	{
		if (visible)
		{
			visible = false;
			stats[5]--;
			if (stats[5] <= 0)
				Sprite.game.setState((byte) 2);
			else
			{
				defeated = true;
				Sprite.game.fadeIn = true;
				Sprite.game.pendingFlags[2] = 1;
			}
		}
	}

	/**
	 * Reloads the position through loadPointInfo and clears the arena camera lock, since -1 on
	 * both sides switches clampToBounds off. It also restores full health and opens a fresh
	 * recovery window.
	 */
	private void respawnWhenReady()
	{
		// pauseTimer is post-incremented, so each respawn waits until the 12th call.
		if ((defeated) && (pauseTimer++ > 10))
		{
			setState(STATE_NONE);
			GameScreen.camMinX = -1;
			GameScreen.camMaxX = -1;
			Sprite.data.loadPointInfo(this);
			visible = true;
			comboTimer = 0;
			onSurface = false;
			defeated = false;
			pauseTimer = 0;
			recoverTimer = 1;
			health = maxHealth;
			// On stage 7, enemies[0] is moved onto the character's new position.
			if (Sprite.game.stage == 7)
			{
				Sprite.game.enemies[0].x = x;
				Sprite.game.enemies[0].y = y;
			}
			Sprite.game.refreshInfo();
		}
	}

	/**
	 * Runs only in modes 0 and 4; in any other mode frameStep stays put.
	 */
	void advanceFrame()
	{
		if ((Sprite.game.mode == 0) || (Sprite.game.mode == 4))
			if (blocked)
			{
				hitStopFrames--;
				if (hitStopFrames < 0)
				{
					blocked = false;
					hitStopFrames = 1;
					frameStep++;
				}
			}
			else
			{
				frameStep++;
			}
	}

	/**
	 * The cast through byte keeps only the low 8 bits, so an id outside -128..127 changes value.
	 * scriptStep starts at -1 because nextScriptStep increments before reading, which lands on
	 * command 0.
	 */
	void startScript(int id)
	{
		scriptStep = -1;
		scriptGroup = (short) (byte) id;
		nextScriptStep();
	}

	private void tickRecovery()
	{
		// recoverTimer runs from 1 up to comboWindow (30) and then clears. While it is nonzero,
		// takeContactDamage skips all contact damage and isActionable is false.
		if (recoverTimer != 0)
		{
			recoverTimer = (byte)(recoverTimer + 1);
			if (recoverTimer >= comboWindow)
				recoverTimer = 0;
		}
	}

	/**
	 * Input code 1 starts a jump, 2 tries to drop down, 16 attacks, and 64 or 128 turn and then
	 * leap. Keys 4 and 8 are read as held through GameScreen.isKeyDown. Facing flag 0 goes with
	 * negative dx and flag 1 with positive dx.
	 */
	void handleInput(int input)
	{
		if (defeated)
			return;
	
		if (comboTimer != 0)
			if (comboTimer++ >= 3)
				comboTimer = 0;
		switch (dir)
		{
		case STATE_NONE:
			switch (input)
			{
			case 1:
				setState(STATE_JUMP);
				break;
			case 2:
			{
				// A drop happens when isAttached() holds, or when the tile under anchor 5 is type
				// 5. Only the tile case starts comboTimer.
				if (isAttached())
				{
					setState(STATE_FALL);
				}
				int[] probe = getAnchor(5);
				if (Sprite.game.tileAt(probe[0], probe[1]) == 5)
				{
					setState(STATE_FALL);
					comboTimer = 1;
				}
				break;
			}
			// A press while bufferedPunch or bufferedKick is still inside its window continues the
			// chain at KICK or FINISH. With neither set, the chain starts at PUNCH.
			case 16:
				if (bufferedPunch)
				{
					if (bufferFrames > 0)
					{
						setState(STATE_KICK);
						bufferedPunch = false;
					}
				}
				else if (bufferedKick)
				{
					if (bufferFrames > 0)
					{
						setState(STATE_FINISH);
						bufferedKick = false;
					}
				}
				else {
					setState(STATE_PUNCH);
				}
				break;
			case 64:
				if (getFacing((byte) 0) == DIR_LEFT)
				{
					setFlags((byte) 0, (byte) 0);
				}
				attackType = DIR_LEFT;
				setState(STATE_LEAP);
				break;
			case 128:
				if (getFacing((byte) 0) == 0)
				{
					setFlags((byte) 0, (byte) 1);
				}
				attackType = DIR_LEFT;
				setState(STATE_LEAP);
				break;
			}
			// This check runs after the input switch, so a held direction key decides the state
			// last in this call.
			if (GameScreen.isKeyDown(4))
			{
				if (getFacing((byte) 0) == DIR_LEFT)
				{
					setFlags((byte) 0, (byte) 0);
				}
				
				setState(STATE_WALK);
			}
			else if (GameScreen.isKeyDown(8))
			{
				if (getFacing((byte) 0) == 0) {
					setFlags((byte) 0, (byte) 1);
				}
				setState(STATE_WALK);
			}
			break;
		case STATE_WALK:
			if (GameScreen.isKeyDown(4))
			{
				if (getFacing((byte) 0) == DIR_LEFT) {
					setFlags((byte) 0, (byte) 0);
				}
				// dx is set on every call while a key is held. Releasing both keys returns to
				// STATE_NONE, whose setState zeroes dx.
				dx = -8;
			}
			else if (GameScreen.isKeyDown(8))
			{
				if (getFacing((byte) 0) == 0) {
					setFlags((byte) 0, (byte) 1);
				}
				dx = 8;
			}
			else
			{
				setState(STATE_NONE);
			}
			switch (input)
			{
			case 1:
				// attackCount is cleared here so that STATE_JUMP's counter starts fresh and its
				// impulse applies.
				attackCount = 0;
				setState(STATE_JUMP);
				break;
			case 16:
				if (bufferedPunch)
				{
					if (bufferFrames > 0)
					{
						setState(STATE_KICK);
						bufferedPunch = false;
					}
				}
				else if (bufferedKick)
				{
					if (bufferFrames > 0)
					{
						setState(STATE_FINISH);
						bufferedKick = false;
					}
				}
				else {
					setState(STATE_PUNCH);
				}
				break;
			case 64:
				if (getFacing((byte) 0) == DIR_LEFT)
				{
					setFlags((byte) 0, (byte) 0);
				}
				attackType = DIR_LEFT;
				setState(STATE_LEAP);
				break;
			case 128:
				if (getFacing((byte) 0) == 0)
				{
					setFlags((byte) 0, (byte) 1);
				}
				attackType = DIR_LEFT;
				setState(STATE_LEAP);

			}
			break;
		case STATE_FALL:
		case STATE_LEAP:
		case STATE_JUMP:
		case STATE_SPRING:
		case STATE_ROLL:
		case STATE_CROUCH:
			// Airborne steering turns the facing at once. dx is 6 unless seekEdge or
			// pushOutOfPlatforms reports a block, in which case horizontal motion stops.
			// pushOutOfPlatforms can also move x while making this check.
			if (GameScreen.isKeyDown(4))
			{
				if (getFacing((byte) 0) == DIR_LEFT)
				{
					setFlags((byte) 0, (byte) 0);
				}
				dx = !seekEdge() && !pushOutOfPlatforms() ? -6 : 0;
			
			}
			else if (GameScreen.isKeyDown(8))
			{
				if (getFacing((byte) 0) == 0) {
					setFlags((byte) 0, (byte) 1);
				}
				dx = !seekEdge() && !pushOutOfPlatforms() ? 6 : 0;
			}
			break;
		case STATE_PUNCH:
			switch (input)
			{
			case 16:
				// Pressing again mid-PUNCH swaps the window flag for bufferedAttack. The chain
				// then advances at the animation end in advanceAnimation instead of at once.
				bufferedPunch = false;
				bufferedAttack = true;
			}
			break;
		case STATE_KICK:
			switch (input)
			{
			case 16:
				bufferedKick = false;
				bufferedAttack = true;
			}
		}
		// Both windows count down the single shared bufferFrames. When it drops below 0, the flag
		// ends and the counter is rearmed to 20.
		if (bufferedPunch)
		{
			bufferFrames = (byte)(bufferFrames - 1);
			if (bufferFrames < 0)
			{
				bufferedPunch = false;
				bufferFrames = 20;
			}
		}
		if (bufferedKick)
		{
			bufferFrames = (byte)(bufferFrames - 1);
			if (bufferFrames < 0)
			{
				bufferedKick = false;
				bufferFrames = 20;
			}
		}
		// keyRepeat is decremented on every call that gets past the defeated check.
		Sprite.game.keyRepeat -= 1;
	}

	/**
	 * Only actions 27 and 28 reposition the character, and slot must be 0, 1 or 2 to index
	 * offsetTable. Example: when seekEdge returns true, slot 1 with dir 0 puts x at targetX2 - 10,
	 * and with another dir at targetX2 + 10. In both cases y goes to targetY2 - 52.
	 */
	void startAction(byte action, int slot, int targetX2, int targetY2, int dir)
	{
		switch (action)
		{
		case 27:
		case 28:
			// The x offset is mirrored by dir. When seekEdge finds no wall beside the character,
			// the proposed x is kept instead.
			if (seekEdge())
				x = targetX2 + ((dir == 0) ? offsetTable[slot][0] : -offsetTable[slot][0]);
			else
				x = tileX;
			y = targetY2 + offsetTable[slot][1];
			dy = 0;
			dx = 0;
			break;
		default:
			break;
		}
		// selectSequence receives the action code for every action, including those that do not
		// change the position.
		selectSequence(action, GameLoader.sequenceMaps[kind]);
	}

	/**
	 * Sets the velocities and timers for the new state and ends with selectSequence. The early
	 * returns in STATE_LEAP and STATE_JUMP skip selectSequence altogether.
	 */
	void setState(byte state)
	{
		switch (state)
		{
		case STATE_NONE:
			dy = 0;
			dx = 0;
			attackCount = 0;
			animFrame = 0;
			break;
		case STATE_WALK:
			dx = signedByDir(8);
			dy = 0;
			break;
		case STATE_FALL:
			if (dx != 0)
				dx = signedByDir(3);
			else {
				dx = 0;
			}
			dy = 1;
			Sprite.game.clearPendingFade();
			break;
		case STATE_LEAP:
			// attackCount counts calls since the last STATE_NONE. The first call applies the
			// impulse of dy -13 and dx signedByDir(5). The second and later calls return early and
			// change only the counter.
			if (++attackCount > 2)
				return;
			if (attackCount == 2)
				return;
			if (attackCount == 1)
			{
				dy = -13;
				dx = signedByDir(5);
			}
			else
			{
				dy = -12;
				dx = signedByDir(6);
			}
			break;
		// Same counting as STATE_LEAP, but this case sets actionType itself.
		case STATE_JUMP:
			if (++attackCount > 2)
				return;
			if (attackCount == 2)
			{
				return;
			}
			if (attackCount == 1) {
				// Example: dy -13 rises for 13 ticks under stepPhysics' dy++ before the character
				// starts to fall.
				dy = -13;
			} else {
				dy = -8;
			}
			dir = state;
			break;
		case STATE_PUNCH:
			dy = 0;
			dx = 0;
			// Starting PUNCH or KICK opens a fresh follow-up window of 20.
			bufferFrames = 20;
			bufferedPunch = true;
			break;
		case STATE_KICK:
			dy = 0;
			dx = 0;
			bufferedKick = true;
			bufferFrames = 20;
			break;
		case STATE_HURT:
			recoverTimer = 1;
			Sprite.game.clearPendingFade();
			// When hit in mid-air, horizontal motion stops and dy is made positive so the
			// character drops. On the ground, dx becomes the negation of signedByDir(3).
			if (dy != 0)
			{
				dx = 0;
				dy = Math.abs(dy);
			}
			else
			{
				dx = -signedByDir(3);
			}
			break;
		case STATE_SPRING:
			dy = -25;
			break;
		// Death arc traced with stepPhysics: dy starts at -3, then goes to -6, -9 and -12, where
		// stuck is set and 6 is added at once, giving -6. The next ticks give 0 and then 6, after
		// which dy stays at 6.
		case STATE_DYING:
			Sprite.game.clearPendingFade();
			canMove = true;
			stuck = false;
			dx = !seekEdge() && !pushOutOfPlatforms() ? -signedByDir(4) : 0;
			dy = -3;
			animFrame = 0;
			if (parent != null)
				detach();
			break;
		case STATE_ROLL:
			dx = signedByDir(7);
			dy = 1;
			Sprite.game.clearPendingFade();
			break;
		case STATE_DEAD:
			dy = 0;
			dx = 0;
			break;
		case STATE_CAUGHT:
			animFrame = 0;
			break;
		default:
			dy = 0;
			dx = 0;
		}
		selectSequence(state, GameLoader.sequenceMaps[kind]);
	}

	/**
	 * Runs only in game state 9. The resolved tileX and tileY become the real position before the
	 * gate push and the camera clamp, because both of those act on x and y.
	 */
	private void moveAndResolve()
	{
		if (Sprite.game.state != 9)
			return;
		stepPhysics();
		resolveMovement();
		x = tileX;
		y = tileY;
		pushOutOfPlatforms();
		clampToBounds();
	}

	private boolean pushOutOfPlatforms()
	{
		// reach is the body width plus the body offset from the current state's column of the body
		// tables; the character is placed that far from the gate edge.
		int reach = GameLoader.bodySizes[stage][(dir << 1)] + GameLoader.bodyOffsets[stage][(dir << 1)];
		if (Sprite.game.gates != null)
		{
			Sprite hit = (Platform)Sprite.game.findActive(getBounds(true), Sprite.game.gates);
			if (hit != null)
			{
				// Gates with dir 0 or 2 act as walls, and the pre-move x saved in frameSpeed picks
				// the side. Example: for a gate at x 100 with width 16 and reach 12, approaching
				// from x 130 puts x at 128, and approaching from x 80 puts it at 88.
				if ((hit.dir == 0) || (hit.dir == 2))
				{
					if (frameSpeed > hit.x)
					{
						x = (hit.x + hit.width + reach);
						dx = 0;
						return true;
					}
					x = hit.x - reach;
					dx = 0;
					return true;
				}
				// A gate with dir 1 acts as a floor or ceiling, judged by the pre-move y in
				// frameTimer. From below, the character is placed under it and sent down with dy
				// 1. From above, it lands on the top edge, and that case returns false, so callers
				// see no block.
				if (hit.dir == 1)
				{
					if (frameTimer > hit.y)
					{
						y = (hit.y + hit.height + GameLoader.bodySizes[stage][(dir << 1) + 1]);
						dy = 1;
						return true;
					}
					dy = 0;
					y = hit.y;
					setState(STATE_NONE);
				}
			}
		}
		return false;
	}

	/**
	 * Runs at the start of update. Once the animation has passed its last frame, frameStep wraps
	 * and the state chains onward. The wrap must come before the frames[frameStep] read.
	 */
	private void advanceAnimation()
	{
		if (frameStep >= frames.length)
		{
			frameStep = 0;
			switch (dir)
			{
			case STATE_LEAP:
				setState(STATE_ROLL);
				break;
			case STATE_JUMP:
			case STATE_SPRING:
				attackType = (byte) dir;
				setState(STATE_FALL);
				break;
			// PUNCH chains into KICK, and KICK into FINISH, only if the button was pressed
			// again during the animation, which sets bufferedAttack in handleInput.
			case STATE_PUNCH:
				switch (kind)
				{
				case 0:
					if (bufferedAttack) {
						setState(STATE_KICK);
						bufferedAttack = false;
					} else {
						setState(STATE_NONE);
					}
					break;
				}
				break;
			case STATE_KICK:
				switch (kind)
				{
				case 0:
					if (bufferedAttack) {
						setState(STATE_FINISH);
						bufferedAttack = false;
					} else {
						setState(STATE_NONE);
					}
					break;
				}
				break;
			case STATE_FINISH:
			case STATE_HURT:
				setState(STATE_NONE);
				break;
			case STATE_DEAD:
				loseLife();
				break;
			// attackType picks the exit: 0 goes to STATE_JUMP, 1 to STATE_LEAP and 2 to
			// STATE_SPRING.
			case STATE_CROUCH:
				switch (attackType)
				{
				case 0:
					setState(STATE_JUMP);
					break;
				case 1:
					setState(STATE_LEAP);
					break;
				case 2:
					setState(STATE_SPRING);
				}
				break;
			// A throw landing costs 10 before reduction; for example, 150 health drops to 140 when
			// stats[12] is 0. A fatal throw leaves the STATE_DEAD that applyDamage set.
			case STATE_THROWN:
				applyDamage(10);
				if (health > 0)
					setState(STATE_NONE);
				break;
			default:
				break;
			}
		}
		frameIndex = frames[frameStep];
		// The attack check runs on every update of PUNCH, KICK and FINISH for kind 0, not once per
		// animation.
		switch (dir)
		{
		case STATE_PUNCH:
		case STATE_KICK:
		case STATE_FINISH:
			switch (kind)
			{
			case 0:
				applyDamageToTarget();
				break;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * True when the tile at anchor 6 counts as walkable for the current dy.
	 */
	private boolean isHeadInWalkable()
	{
		int[] probe = getAnchor(6);
		if (Actor.isWalkableTile(Sprite.game.tileAt(probe[0], probe[1]), dy)) {	
				return true;
		}
		return false;
	}

	/**
	 * Falling, jumping, dying and rolling resolve y before x. LEAP and THROWN pick the order from
	 * the tile at the head anchor, and all other states resolve x first.
	 */
	private void resolveMovement()
	{
		switch (dir)
		{
		case STATE_FALL:
		case STATE_JUMP:
		case STATE_DYING:
		case STATE_ROLL:
			resolveVertical();
			resolveHorizontal();
			break;
		case STATE_LEAP:
		case STATE_THROWN:
			if (isHeadInWalkable()) {
				resolveVertical();
				resolveHorizontal();
			} else {
				resolveHorizontal();
				resolveVertical();
			}
			break;
		default:
			resolveHorizontal();
			resolveVertical();
		}
	}

	/**
	 * Moves along x, using tryMove(0) with dx. When x is blocked, dx is
	 * dropped and the y pass runs again so a fall still resolves.
	 */
	private void resolveHorizontal()
	{
		if (dx != 0)
		{
			if (tryMove(0))
			{
				dx = 0;
				resolveVertical();
			}
		}
		else
		{
			// With no horizontal speed this passes mode 0, and startFallIfUnsupported acts only
			// for mode 1.
			startFallIfUnsupported(0);
		}
	}

	/**
	 * Handles the y axis through tryMove(1). A block while rising makes STATE_LEAP and
	 * STATE_JUMP start falling, and a block while falling counts as landing.
	 */
	private void resolveVertical()
	{
		// A true result from tryMove is handled as a block on this axis.
		if (dy < 0)
		{
			if (tryMove(1))
			{
				switch (dir)
				{
				case STATE_LEAP:
				case STATE_JUMP:
					dy = 1;
				}
			}
		}
		else if (dy > 0)
		{
			if (tryMove(1))
			{
				switch (dir)
				{
				case STATE_LEAP:
				case STATE_JUMP:
				case STATE_FALL:
				case STATE_ROLL:
					setState(STATE_NONE);
					break;
				case STATE_DYING:
					// A STATE_DYING that lands goes to STATE_DEAD, whose animation end calls
					// loseLife.
					setState(STATE_DEAD);
					break;
				}
			}
		}
		else
		{
			startFallIfUnsupported(1);
		}
	}

	/**
	 * Only mode 1 acts. A standing, walking or dead character starts falling when tryMove(1)
	 * reports no block, it is not attached, onSurface is false, and the foot tile is neither 5 nor
	 * -5. A standing character that is attached also falls when its head tile is walkable and not
	 * ±5.
	 */
	private void startFallIfUnsupported(int mode)
	{
		if (mode == 1)
		{
			switch (dir)
			{
			case STATE_NONE:
			case STATE_WALK:
			case STATE_DEAD:
				int[] probe = getAnchor(5);
				if ((!tryMove(1)) && (!isAttached()) && (!onSurface))
				{
	
					if ((Sprite.game.tileAt(probe[0], probe[1]) != 5) && (Sprite.game.tileAt(probe[0], probe[1]) != -5)) {
						setState(STATE_FALL);
					}
				}
				break;
			}
			switch (dir)
			{
			case STATE_NONE:
				int[] probe = getAnchor(6);
				int tile = Sprite.game.tileAt(probe[0], probe[1]);
				if ((tile != 5) && (tile != -5) && Actor.isWalkableTile(tile, dy) && isAttached())
					setState(STATE_FALL);
			}
		}
	}

	/**
	 * Above 15, dy drops to 6 if the tile below the foot anchor is walkable, or else to 5 if the
	 * tile at the anchor is walkable. dy then grows by 3 while it is below 12 and by 1 from 12 on.
	 * Example: 0, 3, 6, 9, 12, 13, 14; dy 16 over a walkable tile becomes 6 and then 9.
	 */
	private void applyFallGravity()
	{
		int[] probe = getAnchor(5);
		int belowY = probe[1] + 1;
		int tileHere = Sprite.game.tileAt(probe[0], probe[1]);
		int tileBelow = Sprite.game.tileAt(probe[0], belowY);
		if (dy > 15)
		{
			if (Actor.isWalkableTile(tileBelow, dy)) {
				dy = 6;
			} else if (Actor.isWalkableTile(tileHere, dy)) {
				dy = 5;
			}
		}
		dy = dy >= 12 ? dy + 1 : dy + 3;
	}

	/**
	 * seekEdge runs after the velocity update in every state.
	 */
	private void stepPhysics()
	{
		switch (dir)
		{
		case STATE_FALL:
		case STATE_ROLL:
			applyFallGravity();
			break;
		case STATE_JUMP:
		case STATE_LEAP:
		case STATE_SPRING:
			dy++;
			break;
		case STATE_PUNCH:
		case STATE_KICK:
		case STATE_FINISH:
			// During attacks, an upward dy is cut by 8 per tick and a downward one grows by 1. At
			// 18 it steps to 19, and any value above 18 is set back to 18.
			if (dy < 0)
			{
				dy += 8;
			}
			else if (dy > 0)
			{
				dy = dy > 18 ? 18 : dy + 1;
				break;
			}
			break;
		case STATE_DYING:
			if (canMove)
			{
				dy -= 3;
				if (dy <= -10)
				{
					stuck = true;
					canMove = false;
				}
			}
			if ((stuck) && (dy <= 0)) {
				dy += 6;
				break;
			}
		}
		seekEdge();
	}

	/**
	 * Advances the command script of scriptGroup. Past the last command, it runs stage- and
	 * group-specific follow-ups and then sets fadeReady. Otherwise it loads the next command into
	 * script and starts it. Commands that set waitTicks to 1 and a waitLimit finish in
	 * isScriptDone once waitTicks exceeds waitLimit.
	 */
	void nextScriptStep()
	{
		scriptStep++;
		if (scriptStep >= GameLoader.scriptGroups[scriptGroup].length)
		{
			switch (Sprite.game.stage)
			{
			case 0:
			case 1:
			case 5:
			case 6:
			case 9:
			case 11:
			case 13:
				switch (scriptGroup)
				{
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
					Sprite.game.onStageStart();
					break;
				case 37:
					if (Sprite.game.stage == 14)
					{
						Sprite.game.setState((byte) 1);
						break;
					}
					Sprite.game.remainingEnemies = 1;
					break;
				case 39:
					Sprite.game.fadeReady = true;
				}
				break;
			case 2:
				switch (scriptGroup)
				{
				case 6:
					Sprite.game.remainingEnemies = 0;
					break;
				case 7:
					Sprite.game.remainingEnemies = 1;
				}
				break;
			case 3:
				switch (scriptGroup)
				{
				case 8:
					Sprite.game.remainingEnemies = 1;
					break;
				case 23:
					Sprite.game.onStageStart();
				}
				break;
			case 4:
				switch (scriptGroup)
				{
				case 24:
					Sprite.game.onStageStart();
					break;
				case 37:
					Sprite.game.remainingEnemies = 1;
				}
				break;
			case 7:
				switch (scriptGroup)
				{
				case 10:
					Sprite.game.enemies[0].scriptGroup = 9;
					Sprite.game.onStageStart();
					break;
				case 11:
					Sprite.game.setState((byte) 2);
				}
				break;
			case 12:
				switch (scriptGroup)
				{
				case 12:
					Sprite.game.remainingEnemies = 1;
					break;
				case 36:
					Sprite.game.onStageStart();
				}
				break;
			case 14:
				switch (scriptGroup)
				{
				case 7:
					Sprite.game.setState((byte) 1);
				}
				break;
			}
			Sprite.game.fadeReady = true;
		}
		else
		{
			// script[0] is the opcode and the later entries are its arguments.
			script = GameLoader.scriptGroups[scriptGroup][scriptStep];
			switch (script[0])
			{
			// Opcode 4 sets that state number, and an optional second entry also bounds the
			// command by a wait.
			case 4:
				setState((byte) script[0]);
				if (script.length <= 1)
					break;
				waitTicks = 1;
				waitLimit = script[1];
				break;
			case OP_TIMER:
				waitTicks = 1;
				waitLimit = script[1];
				break;
			case OP_SET_FLAG:
				setFlags((byte) 0, (byte) script[1]);
				break;
			case 104:
				Sprite.game.fadeAlpha = 0;
				waitTicks = 1;
				waitLimit = script[1];
				break;
			case 105:
				waitTicks = 1;
				waitLimit = script[1];
				Sprite.game.focus = this;
				GameScreen.camFrozen = false;
				break;
			case 106:
				// Opcode 106 stores a camera goal in Actor's statics. isScriptDone ends the
				// command once camX reaches lastTileX, and then resets both values to -1.
				Actor.lastTileX = script[1];
				Actor.lastTileY = script[2];
				Actor.bgOffsetX = script[3];
				Actor.bgOffsetY = script[4];
				GameScreen.camFrozen = true;
				break;
			case 107:
				waitTicks = 1;
				waitLimit = script[1];
				GameScreen.camFrozen = true;
				break;
			default:
				if (script[0] >= 0)
				{
					setState((byte) script[0]);
				}
				else
				{
					// negative commands show a text in mode 5
					int index = Math.abs(script[0]) - 1;
					// For example, command {-3, p} shows text 2 with stageCounter p.
					Sprite.game.setState((byte) 5);
					Sprite.game.stageCounter = script[1];
					Sprite.game.showIntro(index);
				}
				break;
			}
		}
	}

		/**
		 * Hits triggers with the kind-specific part box, then checks the switch that findActive
		 * returns for that box. A dir 0 switch gets a banner at its centre, is sent to its target
		 * and is set to dir 4, so later frames of the same swing skip it. triggerAction also needs
		 * spawnState 1 and flags 1.
		 */
		private void applyDamageToTarget()
	{
		int[] attackBox = getPartBox(kind);
		Sprite.game.hitTriggers(attackBox);
		if (Sprite.game.switches != null)
		{
			Mover target = (Mover)Sprite.game.findActive(attackBox, Sprite.game.switches);
			if ((target != null) && ((target.dir == 0) || (target.dir == 1)))
			{
				if (target.dir == 0)
				{
					Banner.spawnBanner(target.x + target.width / 2, target.y + target.height / 2, 1, 12, 0);
					target.sendToTarget();
					target.dir = 4;
				}
				if ((spawnState == 1) && (flags == 1)) {
					target.triggerAction();
				}
			}
		}
	}

	/**
	 * tileX and tileY receive the proposed position, while frameSpeed and frameTimer keep the old
	 * one. The passes below read and adjust these values before moveAndResolve commits them.
	 */
	private void runInteractions()
	{
		tileX = (x + dx);
		tileY = (y + dy);
		frameSpeed = x;
		frameTimer = y;
		// each pass is timed for profiling
		phaseTimes[0] = System.currentTimeMillis();
		updateStandingState();
		phaseTimes[1] = System.currentTimeMillis();
		// STATE_DYING and STATE_DEAD skip all interaction passes.
		if ((dir == STATE_DYING) || (dir == STATE_DEAD))
			return;
		if (!defeated)
		{
			checkStageGoal();
			phaseTimes[2] = System.currentTimeMillis();
			collectPickups();
			phaseTimes[3] = System.currentTimeMillis();
			checkArenaTrigger();
			phaseTimes[4] = System.currentTimeMillis();
			collectDrops();
			phaseTimes[5] = System.currentTimeMillis();
			landOnPath();
			phaseTimes[6] = System.currentTimeMillis();
			takeContactDamage();
			phaseTimes[7] = System.currentTimeMillis();
			checkExitPad();
			phaseTimes[8] = System.currentTimeMillis();
			notifyPositionChanged();
			phaseTimes[9] = System.currentTimeMillis();
			updateItemSpawn();
			phaseTimes[10] = System.currentTimeMillis();
			touchCheckpoints();
			phaseTimes[11] = System.currentTimeMillis();
			// Each gap i is phaseTimes[i + 1] - phaseTimes[i]; the durations update only when all
			// the passes ran.
			for (int i = 0; i < phaseDurations.length; i++)
				phaseDurations[i] = (phaseTimes[(i + 1)] - phaseTimes[i]);
		}
	}

	/**
	 * camMinX and camMaxX at -1 mean no lock. Example: camX 200 in checkArenaTrigger sets the
	 * range 160 to 368. With a margin of 20, x is kept between 180 and 348, and tileX is set along
	 * with x.
	 */
	private void clampToBounds()
	{
		if ((GameScreen.camMinX != -1) || (GameScreen.camMaxX != -1))
		{
			int margin = GameLoader.bodySizes[stage][(dir << 1)] + GameLoader.bodyOffsets[stage][(dir << 1)];
			if (x >= GameScreen.camMaxX - margin)
				x = (tileX = GameScreen.camMaxX - margin);
			else if (x <= GameScreen.camMinX + margin) {
				x = (tileX = GameScreen.camMinX + margin);
			}
		}
	}

	/**
	 * Only alive checkpoints in view count. Touching one sets its flag at typeId and saves the
	 * spot through savePointInfo, on every tick the overlap lasts.
	 */
	private void touchCheckpoints()
	{
		if (Sprite.game.checkpoints != null)
		{
			int[] box = getBounds(true);
			for (int i = 0; i < Sprite.game.checkpoints.length; i++)
			{
				if (Sprite.game.checkpoints[i] != null && Sprite.game.checkpoints[i].alive && GameScreen.rectsOverlap(Sprite.game.checkpoints[i].getBox(), Sprite.game.viewRect()) && Sprite.overlaps(box, Sprite.game.checkpoints[i].getBox()))
				{
					// The character snaps to the checkpoint's position before its scripts run.
					x = Sprite.game.checkpoints[i].x;
					y = Sprite.game.checkpoints[i].y;
					Sprite.game.checkpoints[i].flags[Sprite.game.checkpoints[i].typeId] = true;
					Sprite.data.savePointInfo(this);
				}
			}
		}
	}

	/**
	 * When findPlatform returns a platform with a linkIndex and dir 0, the link goes into that
	 * enemy's brIndex, the platform switches to frame 1 and command 3 is queued.
	 */
	private void checkExitPad()
	{
		Platform platform = Sprite.game.findPlatform(getBounds(true), getBounds(false));
		if ((platform != null) && (platform.linkIndex != -1) && (platform.dir == 0))
		{
			Sprite.game.enemies[platform.linkIndex].brIndex = platform.linkIndex;
			platform.setFrame(1);
			Sprite.game.pendingCommand = 3;
		}
	}

	private void updateStandingState()
	{
		// When checkGround() returns 0, a falling jump or roll ends. Outside STATE_LEAP, nextY
		// snaps to residual.
		if (findLandingTile() == 0)
		{
			if (((dir == STATE_FALL) || (dir == STATE_ROLL)) && (dy >= 0)) {
				setState(STATE_NONE);
			}
			if ((dir != STATE_LEAP) && (dy >= 0)) {
				tileY = landY;
			}
		}
		else
		{
			// Off the ground, hitIndex and onSurface are cleared.
			hitIndex = -1;
			onSurface = false;
		}

	}

	/**
	 * Builds the 14-high foot strip used for the platform checks. Its top is the body top plus 30,
	 * and its x side follows the facing. Example: with width 20 and offset 4, the strip starts at
	 * cx + 4 when facing is 1, and at cx - 24 otherwise.
	 */
	private int[] getHitbox(boolean useNext)
	{
		int cx = useNext ? tileX : x;
		int cy = useNext ? tileY : y;
		int offsetX = getFacing((byte) 0) == 1 ? (int)GameLoader.bodyOffsets[stage][(dir << 1)] : -(GameLoader.bodySizes[stage][(dir << 1)] + GameLoader.bodyOffsets[stage][(dir << 1)]);
		return new int[] { cx + offsetX, cy - GameLoader.bodySizes[stage][(dir << 1) + 1] + 30, GameLoader.bodySizes[stage][(dir << 1)], 14 };
	}

	private boolean landOnPath()
	{
		// Held, caught or thrown characters never touch platforms here.
		if ((dir == STATE_HELD) || (dir == STATE_CAUGHT) || (dir == STATE_THROWN))
			return false;
		if (Sprite.game.movingPlats != null)
			if (!isAttached())
			{
				PathSprite path = Sprite.game.findPathSprite(getHitbox(true));
				if (path != null)
				{
					// Attaching needs a zero or downward dy, a current body that misses the path
					// box shifted 5 down, and a y no more than 5 below the path top.
					int movingDown = dy >= 0 ? 1 : 0;
					int clear = !Sprite.overlaps(path.getBox()[0], path.getBox()[1] + 5, path.getBox()[2], path.getBox()[3], getBounds(false)) ? 1 : 0;
					int above = y <= path.getBox()[1] + 5 ? 1 : 0;
					if ((movingDown != 0) && (clear != 0) && (above != 0))
					{
						attachTo(path);
						switch (path.kind)
						{
						// Kind 1 crouches with attackType 2, so the crouch animation ends in
						// STATE_SPRING with its dy of -25.
						case 1:
							tileY = (path.getBox()[1] + 1);
							attackCount = 0;
							attackType = 2;
							setState(STATE_CROUCH);
							path.setFrame( path.dir + 1);
							break;
						case 11:
							// Kind 11 with dir 18 attaches without a state change. Otherwise phase
							// 1 becomes 2 with a frame change, dir 1 also sets a move target, and
							// the character lands on the top edge.
							if (path.dir != 18) {
								if (path.phase == 1) {
									path.phase = 2;
									if (path.dir != 18)
										path.setFrame( path.dir + 1);
								}
								if (path.dir == 1)
									Sprite.game.setMoveTarget(-1, 4, -1, 11);
								setState(mapAction((byte) 0));
								tileY = (path.getBox()[1] + 1);
							}
							break;
						default:
							setState(mapAction((byte) 0));
							tileY = (path.getBox()[1] + 1);
						}
						return true;
					}
				}
			}
			else
			{
				// While attached and walking, every moving platform in view is checked. An overlap
				// attaches the character and records the platform's index. Leaving the parent, or
				// sinking more than 5 below its top, detaches it.
				if (dir == STATE_WALK)
				{
					for (int i = 0; i < Sprite.game.movingPlats.length; i++)
					{
						if ((Sprite.game.movingPlats[i] != null) && (GameScreen.rectsOverlap(Sprite.game.movingPlats[i].getBox(), Sprite.game.viewRect())))
						{
							if (Sprite.overlaps(Sprite.game.movingPlats[i].getBox(), getHitbox(true)))
							{
								Sprite.game.movingPlats[i].index = ((short) (byte)i);
								PathSprite path = Sprite.game.movingPlats[i];
								path.phase = 2;
								attachTo(Sprite.game.movingPlats[i]);
							}
							else if ((parent != null) && ((!Sprite.overlaps(getHitbox(true), parent.getBox())) || (y > parent.getBox()[1] + 5)))
							{
								detach();
							}

						}

					}
				}
				else if (parent != null)
				{
					if ((!Sprite.overlaps(getHitbox(true), parent.getBox())) || (y > parent.getBox()[1] + 5))
						detach();
					return false;
				}
			}
		return false;
	}

	private void notifyPositionChanged()
	{
		if (Sprite.game.mode == 0)
		{
			Sprite.game.checkAdvanceZone(getBounds(true));
		}
	}

	/**
	 * Fires once per entry into an item zone. Entering while spawnState is 2 copies the row into
	 * the item statics and latches spawnState at 1, and leaving every zone rearms it. Example: row
	 * 7 gives kind 1, slot 1 and phase 2, so dx 1358 and dy 90 are also read.
	 */
	private void updateItemSpawn()
	{
		if (Sprite.game.mode == 0)
		{
			byte found = findItemIndex();
			if (found != -1)
			{
				if (spawnState == 2)
				{
					short[] row = itemTable[found];
					itemKind = (byte)row[5];
					itemSlot = (byte)row[6];
					itemPhase = (byte)row[7];
					if (itemPhase != 1)
					{
						itemDx = row[8];
						itemDy = row[9];
					}
					itemIndex = found;
					lockMin = 0;
					spawnState = 1;

				}
			}
			else
				spawnState = 2;
		}
	}

	private byte findItemIndex()
	{
		for (int i = 0; i < itemTable.length; i++) {
			if (itemTable[i][0] == Sprite.game.stage)
			{
				int[] box = {itemTable[i][1], itemTable[i][2], itemTable[i][3], itemTable[i][4]};
				if (Sprite.overlaps(getBounds(false), box)) {
					return (byte)i;
				}
			}
		}
		return -1;
	}

	/**
	 * Skipped while recovering, dying or dead. Each source's damage comes from its own field:
	 * speedScale for boss shots, param for hazards and extraParam for traps.
	 */
	private void takeContactDamage()
	{
		if ((recoverTimer != 0) || (dir == STATE_DYING) || (dir == STATE_DEAD))
			return;
		int[] box = getBounds(true);
		for (int i = 0; i < Sprite.game.bossShots.length; i++)
		{
			// Every overlapping hazard, enemy and zone calls takeHit, so contacts in one tick add
			// up.
			if ((Sprite.game.bossShots[i].alive) && (GameScreen.rectsOverlap(Sprite.game.bossShots[i].getBox(), Sprite.game.viewRect())) && (Sprite.overlaps(box, Sprite.game.bossShots[i].getBox()))) {
				takeHit(Sprite.game.bossShots[i].speedScale);
			}
		}
		if (Sprite.game.hazards != null)
		for (int i = 0; i < Sprite.game.hazards.length; i++)
			if ((Sprite.game.hazards[i].alive) && (GameScreen.rectsOverlap(Sprite.game.hazards[i].getBox(), Sprite.game.viewRect())) && (Sprite.overlaps(box, Sprite.game.hazards[i].getBox()))) {
				takeHit(Sprite.game.hazards[i].param);
			}
		if (Sprite.game.traps == null)
			return;
		for (int i = 0; i < Sprite.game.traps.length; i++)
			if ((Sprite.game.traps[i] != null) && (Sprite.game.traps[i].alive) && (GameScreen.rectsOverlap(Sprite.game.traps[i].getBox(), Sprite.game.viewRect())) && (Sprite.overlaps(box, Sprite.game.traps[i].getBox()))) {
				takeHit(Sprite.game.traps[i].extraParam);
			}
	}

	/**
	 * Each overlapping follower in view is released and scores 10 plus stats[7].
	 */
	private void collectDrops()
	{
		if (Sprite.game.followers == null)
			return;
		int[] box = getBounds(true);
		for (int i = 0; i < Sprite.game.followers.length; i++) {
			if ((Sprite.game.followers[i] != null) && (Sprite.game.followers[i].alive) && (GameScreen.rectsOverlap(Sprite.game.followers[i].getBox(), Sprite.game.viewRect())) && (Sprite.overlaps(box, Sprite.game.followers[i].getBox())))
			{
				Sprite.game.followers[i].release();
				addScore();
			}
		}
	}

	private void collectPickups()
	{
		if (Sprite.game.pickups == null)
			return;
		int[] box = getBounds(true);
		for (int i = 0; i < Sprite.game.pickups.length; i++) {
			if ((Sprite.game.pickups[i] != null) && (Sprite.game.pickups[i].alive) && (GameScreen.rectsOverlap(Sprite.game.pickups[i].getBox(), Sprite.game.viewRect())) && (Sprite.overlaps(box, Sprite.game.pickups[i].getBox())) && (Sprite.game.pickups[i].subState != 2)) {
				switch (Sprite.game.pickups[i].dir)
				{
				// Type 0 heals a third of maxHealth, 50 of 150, capped at maxHealth. It is removed
				// even when health is already full.
				case 0:
					if (health != maxHealth)
					{
						health += maxHealth / 3;
						if (health >= maxHealth)
							health = maxHealth;
					}
					Sprite.game.pickups[i].alive = false;
					break;
				case 1:
					// Type 1 only moves to subState 2, which the filter above then skips.
					Sprite.game.pickups[i].subState = 2;
				}
			}
		}
	}

	void checkSpawnTriggerPublic()
	{
		checkStageGoal();
	}

	/**
	 * In mode 0, meeting the stage goal sets remainingEnemies to -1 and the game state to 12.
	 */
	private void checkStageGoal()
	{
		if ((Sprite.game.mode == 0) && (isStageGoalMet(Sprite.game.stage))) {
			Sprite.game.remainingEnemies = -1;
			Sprite.game.setState((byte) 12);
		}
	}

	/**
	 * The goal is met when remainingEnemies equals column 0 of the stage's row. Column 1, unless
	 * it is -1, is added to the score in stats[13] without addScore's 9999 cap.
	 */
	private boolean isStageGoalMet(int kind)
	{
		if (Sprite.game.remainingEnemies == GameLoader.stageGoals[kind][0])
		{
			if (GameLoader.stageGoals[kind][1] != -1) {
				stats[13] += GameLoader.stageGoals[kind][1];
			}
			return true;
		}
		return false;
	}

	/**
	 * spawnRules rows hold the stage in column 0, a box in columns 1 to 4 and the boss kind in
	 * column 6. The index of the first matching row is returned, or -1.
	 */
	byte findArenaRule(int[] box)
	{
		for (int i = 0; i < GameLoader.spawnRules.length; i++)
			if ((GameLoader.spawnRules[i][0] == Sprite.game.stage) && (Sprite.overlaps(box, new int[] { GameLoader.spawnRules[i][1], GameLoader.spawnRules[i][2], GameLoader.spawnRules[i][3], GameLoader.spawnRules[i][4] })))
				return (byte)i;
		return -1;
	}

	/**
	 * A rule whose spawnUsed is -1 starts the fight once. It is marked 0, the boss kind and slot
	 * are handed to GameScreen, and the camera is locked from camX - 40 to camX + 168.
	 */
	private void checkArenaTrigger()
	{
		if (Sprite.game.mode == 0)
		{
			byte spawnIndex = findArenaRule(getBounds(true));
			if ((spawnIndex != -1) && (GameLoader.spawnUsed[spawnIndex] == -1))
			{
				GameScreen.bossKind = (byte)GameLoader.spawnRules[spawnIndex][6];
				GameScreen.spawnSlot = spawnIndex;
				GameLoader.spawnUsed[spawnIndex] = 0;
				GameScreen.camMinX = ((short)(Sprite.game.camX - 40));
				GameScreen.camMaxX = ((short)(Sprite.game.camX + 128 + 40));
				Sprite.game.spawnBosses = true;
			}
		}
	}

	boolean isActionable()
	{
		if ((dir == STATE_DYING) || (dir == STATE_DEAD) || (dir == STATE_HURT) || (recoverTimer != 0))
			return false;
		return true;
	}

	/**
	 * Reports whether the command that nextScriptStep started has finished.
	 */
	boolean isScriptDone()
	{
		switch (script[0])
		{
		// Opcode 1 walks to x = script[1]. The crossing test catches a step over the target: with
		// target 100, an old x of 96 and a new x of 104, the product is -16, so x snaps to 100.
		case 1:
			short target = script[1];
			if (x == target) {
				setState(STATE_NONE);
				return true;
			}
			if ((frameSpeed < target) && (getFacing((byte) 0) != DIR_LEFT))
				setFlags((byte) 0, (byte) 1);
			else if ((frameSpeed > target) && (getFacing((byte) 0) != 0)) {
				setFlags((byte) 0, (byte) 0);
			}
			dx = (signedByDir(dx));
			if (dir == STATE_NONE) {
				setState(STATE_WALK);
			}
			// stepped past the target this frame
			if ((frameSpeed - target) * (x - target) < 0)
			{
				x = ((script[1]));
				setState(STATE_NONE);
				return true;
			}
			break;
		// These state commands finish when the character is back in STATE_NONE, or, if they carry
		// a limit, when the wait runs out.
		case 3:
		case 4:
		case 5:
		case 15:
			if (dir == STATE_NONE)
			{
				return true;
			}
			if (script.length > 1)
			{
				if (waitTicks > waitLimit)
					return true;
			}
			break;
		case OP_TIMER:
		case 107:
			if (waitTicks > waitLimit)
				return true;
			break;
		case 104:
			if (Sprite.game.fadeAlpha >= 255) {
				return true;
			}
			break;
		case 105:
			if (Sprite.game.fadeAlpha <= 0) {
				return true;
			}
			break;
		case 106:
			if (Sprite.game.camX <= Actor.lastTileX)
			{
				Actor.lastTileX = -1;
				Actor.lastTileY = -1;
				return true;
			}
			break;
		// Negative opcodes, the text commands, finish at once; other state commands finish on the
		// last frame of their animation.
		default:
			if (script[0] < 0) {
				return true;
			}
			if (frameStep >= frames.length - 1) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Fires stage-specific events at exact waitTicks values. Stage 1 selects them by scriptGroup,
	 * and stages 8 and 10 by the code argument.
	 */
	void checkSuspend(int code)
	{
		switch (Sprite.game.stage)
		{
		case 1:
			switch (scriptGroup)
			{
			case 3:
				if (waitTicks == 130) {
					Banner.spawnFade(this.x, this.y, 50, true);
				}
				break;
			case 21:
				if (waitTicks == 59) {
					Sprite.game.gates[0].turning = true;
					Sprite.game.focus = Sprite.game.actors[1];
				}
				break;
			}
			break;
		case 8:
			switch (code)
			{
			case 13:
				if (waitTicks == 10) {
					Sprite.game.onStageStart();
				}
			}
			break;
		case 10:
			switch (code)
			{
			case 10:
				if (waitTicks == 10) {
					Sprite.game.onStageStart();
				}
			}
			break;
		}
	}

	/**
	 * Damage is reduced by stats[12] but always costs at least 1. Example: 10 damage with a
	 * reduction of 0 costs 10; with a reduction of 12 it costs 1.
	 */
	void applyDamage(int damage)
	{
		int net = damage - getDamageReduction();
		if (net > 0)
			health -= net;
		else
			health -= 1;
		if (health <= 0)
		{
			// Dying in STATE_THROWN goes to STATE_DEAD, any other death to STATE_DYING.
			// runInteractions and takeContactDamage both skip their passes in these states.
			if (dir == STATE_THROWN)
				setState(STATE_DEAD);
			else
				setState(STATE_DYING);
			// A death clears the recovery window that takeHit's STATE_HURT has just opened.
			recoverTimer = 0;
		}
	}

	/**
	 * Sums stats 11, 2 and 14; with the constructor's values that is 9.
	 */
	int getDefenseTotal(int damage)
	{
		return stats[11] + stats[2] + stats[14];
	}

	private int getDamageReduction()
	{
		return stats[12];
	}

	/**
	 * Capped at 9999. Example: a score of 9990 with stats[7] at 0 would reach 10000, so it is set
	 * to 9999.
	 */
	void addScore()
	{
		if (stats[13] + 10 + stats[7] >= 9999)
			stats[13] = 9999;
		else
			stats[13] += 10 + stats[7];
	}

	/**
	 * Every 99th call resets the counter and grants a life, up to 11. The counter climbs from 0 to
	 * 98 over 98 calls, and the next call pays out.
	 */
	void tickCoins()
	{
		if (stats[0] >= 98)
		{
			if (stats[5] < 11)
				stats[5] += 1;
			else
				stats[5] = 11;
			stats[0] = 0;
		}
		else
		{
			stats[0]++;
		}
	}

	/**
	 * STATE_HURT is set before the damage, so a fatal hit can replace it with the dying state and
	 * clear its recovery window.
	 */
	void takeHit(int damage)
	{
		setState(STATE_HURT);
		applyDamage(damage);
	}
	

}
