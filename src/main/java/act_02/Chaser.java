/*
 * Moves a sprite through three phases: it falls until a hit tile is found under it, then bobs in
 * place until the player is within 70 pixels horizontally, then flies at the player and adds score
 * on contact. reset must run before update, since it places the sprite, sets the search phase and
 * makes it alive. Each update advances the animation, then runs the landing scan, then the
 * movement step. deactivate also clears the paired banner's alive flag.
 */
package act_02;

/**
 * 落地后追向玩家的物体
 */
public class Chaser extends Sprite {

	RescueBanner pairedEnemy;

	Chaser() {
		this.pairedEnemy = null;
		this.alive = false;
	}

	void reset(int i, int j) {
		this.x = i;
		this.y = j;
		this.targetX = this.x;
		this.targetY = this.y;
		this.sequence = 10;
		this.velY = 0;
		this.state = 0;
		this.wobbleIndex = 0;
		this.phase = STATE_SEARCH;
		this.alive = true;
	}

	void update() {
		advanceFrame();
		scanTiles();
		moveChase();
	}

	private void moveChase() {
		// The 22 offsets sum to zero (-21 going up, +21 coming down), so one full cycle leaves y
		// where it started. The index is advanced before it is read, so the first frame uses
		// offsets[1].
		if (phase == STATE_PREPARE) {
			byte[] offsets = {
					-1, -1, -2, -2, -3, -3, -3, -2,
					-2, -1, -1, 1, 1, 2, 2, 3,
					3, 3, 2, 2, 1, 1 
			};
			if (wobbleIndex < offsets.length - 1) {
				wobbleIndex++;
			} else {
				wobbleIndex = 0;
			}
			y += offsets[wobbleIndex];
			// Only the horizontal distance is tested, so a player far above or below still starts
			// the chase.
			if (Math.abs(Sprite.game.player.x - x) <= 70) {
				phase = STATE_CHASE;
			}
		} else if (phase == STATE_CHASE) {
			// The aim point is 20 pixels above the player's y.
			int idx = SceneLoader.directionIndex(Sprite.game.player.x - x,
					(Sprite.game.player.y - 20) - y);
			int speed = 7;
			// The shift by 6 divides by 64, and the vertical part reads the entry ten steps
			// further round the 40-step table. With an entry of 64 a component is 7*64>>6 = 7
			// pixels per frame.
			velX = SceneLoader.angleTable[idx] * speed >> 6;
			velY = speed * SceneLoader.angleTable[(idx + 10) % 40] >> 6;
			x += velX;
			y += velY;
			if (Sprite.intersects(getBox(), Sprite.game.player.getBorder(true))) {
				Sprite.game.player.addScore();
				alive = false;
			}
		}
	}

	private void scanTiles() {
		if (phase == STATE_SEARCH) {
			if (findGroundPath() == 0) {
				targetY = groundY;
				phase = STATE_PREPARE;
			} else {
				pathIndex = -1;
				onPath = false;
			}
			if (onPath)
				return;
			// Only the tiles under x and x+8 in the current row are tested. The first hit tile
			// snaps y to row*16 and ends the fall.
			int left = Sprite.game.toTile(x);
			int right = Sprite.game.toTile(x + 8);
			int row = Sprite.game.toTile(y);
			boolean found = false;
			for (int col = left; col <= right; col++) {
				if (Actor2.isHitState(Sprite.game.tileAt(col, row), velY)) {
					velY = 0;
					found = true;
					y = row * 16;
					break;
				}
			}
			if (found) {
				velY = 0;
				y = row * 16;
				phase = STATE_PREPARE;
			} else {
				// With no hit tile the sprite drops 7 pixels per frame.
				velY = 7;
				y += velY;
			}
		}
	}

	int[] getBox() {
		return (super.getBox());
	}

	void deactivate() {
		alive = false;
		if (pairedEnemy != null)
			pairedEnemy.alive = false;
	}

	private static final int STATE_SEARCH = 1;
	private static final int STATE_PREPARE = 2;
	private static final int STATE_CHASE = 3;
	/**
	 * Each Chaser keeps its own phase and wobble position.
	 */
	private int phase;
	private int wobbleIndex;
}
