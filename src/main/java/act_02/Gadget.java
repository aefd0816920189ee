/*
 * Builds one of five map object kinds from the SceneLoader table its kind selects, taking the
 * position from the row's first two entries. Door, kind 3, kind 5 and kind 7 objects size
 * themselves from drawIndex, while switches take their size from the row. update covers the two
 * moving cases. A door whose state-2 animation has played through calls warpTo with its stored
 * level and coordinates. A stage-2 kind-5 object flies to a fixed screen corner and calls gainLife
 * on arrival. trigger, travel, setOwner and detach are the calls that change door state or
 * ownership from outside.
 */
package act_02;

/**
 * 地图单元类
 */
public class Gadget extends Sprite {

	/*-----设置模式-----*/
	private static final byte MODE_IDLE = 0;
	private static final byte MODE_OPEN = 1;
	private static final byte MODE_CLOSED = 2;
	private static final byte MODE_LOCKED = 3;
	/*-----设置类型-----*/
	static final byte TYPE_DOOR = 1;
	static final byte TYPE_SWITCH = 2;
	static final byte TYPE_TURRET = 3;
	static final byte TYPE_SPIKE = 5;
	static final byte TYPE_GUARD = 7;
	static final byte STATE_OFF = 0;
	static final byte STATE_ON = 1;
	static final byte LEVEL_LOW = 1;
	static final byte LEVEL_HIGH = 2;

	/*-----内部变量-----*/
	private byte destX;
	private byte destY;
	private byte destLevel;
	boolean usedFlags[];
	short delay;
	byte kind;
	byte stage;
	Sprite owner;

	/**
	 * 构造函数(地图单元配置数量，类别)
	 */
	Gadget(int i, int kind) {
		this.kind = (byte) kind;
		short npcData[] = null;
		switch (this.kind) {
		case Gadget.TYPE_DOOR:
			npcData = SceneLoader.npcTable[i];
			sequence = 6;
			state = npcData[5];
			destX = (byte) npcData[2];
			destY = (byte) npcData[3];
			destLevel = (byte) npcData[4];
			direction = (byte) i;
			// drawIndex stores a width and height pair for each state, so state 2 reads entries 4
			// and 5.
			width = SceneLoader.drawIndex[sequence][state << 1];
			height = SceneLoader.drawIndex[sequence][(state << 1) + 1];
			break;
		case Gadget.TYPE_SWITCH:
			npcData = SceneLoader.itemTable[i];
			width = npcData[2];
			height = npcData[3];
			delay = npcData[4];
			break;
		case Gadget.TYPE_TURRET:
			npcData = SceneLoader.eventTable[i];
			sequence = 4;
			state = (byte) npcData[2];
			x = npcData[0];
			y = npcData[1];
			width = SceneLoader.drawIndex[sequence][state << 1];
			height = SceneLoader.drawIndex[sequence][(state << 1) + 1];
			break;
		case Gadget.TYPE_SPIKE:
			npcData = SceneLoader.doorTable[i];
			sequence = 11;
			state = npcData[2];
			width = SceneLoader.drawIndex[sequence][state << 1];
			height = SceneLoader.drawIndex[sequence][(state << 1) + 1];
			velX = 3;
			velY = 5;
			// Flight in update runs only at stage 2, so a new object of this kind stays put.
			stage = 1;
			break;
		case Gadget.TYPE_GUARD:
			npcData = SceneLoader.animTable[i];
			direction = (byte) i;
			usedFlags = new boolean[8];
			sequence = 9;
			state = 0;
			width = SceneLoader.drawIndex[sequence][state << 1];
			height = SceneLoader.drawIndex[sequence][(state << 1) + 1];
			// i indexes an 8-element array here, so a kind-7 row index above 7 would throw.
			usedFlags[i] = false;
			break;
		}
		// For a kind not handled above, npcData stays null and the position keeps its default.
		if (npcData != null) {
			x = npcData[0];
			y = npcData[1];
		}
		alive = true;
	}

	/**
	 * 地图单元的坐标边框类型
	 */
	int[] getBox() {
		switch (kind) {
		// A switch box starts at its own x and y with the row's width and height; other kinds use
		// the Sprite box.
		case Gadget.TYPE_SWITCH:
			return (new int[] { x, y, width, height });
		}
		return super.getBox();
	}

	/**
	 * 地图单元的更新
	 */
	void update() {
		advanceFrame();
		// A door in state 2 that has played past its last frame moves to action 3, zeroes the
		// current zone's hit cost, then warps.
		if (kind == Gadget.TYPE_DOOR && state == 2 && frame > SceneLoader.drawBytesA[sequence][state].length - 1) {
			setAction(3);
			Player2.hitCosts[Player2.zoneKind] = 0;
			Sprite.game.warpTo(destLevel, destX, destY);
		}
		if (kind == Gadget.TYPE_SPIKE && stage == LEVEL_HIGH) {
			// 飞向屏幕上的目标位置
			int i = 0;
			int j = 0;
			// The flight target is fixed to the camera: state 0 aims near the lower-left corner
			// (camera x+2, y+302) and state 1 near the top (x+185, y+4). The 8x8 boxes in
			// getTargetBox sit just beside these points.
			switch (state) {
			case Gadget.STATE_OFF:
				i = Sprite.game.cameraX + 2;
				j = 2 + 300 + Sprite.game.cameraY;
				break;
			case Gadget.STATE_ON:
				i = Sprite.game.cameraX + 185;
				j = 4 + Sprite.game.cameraY;
				break;
			}
			int k = SceneLoader.directionIndex(i - x, j - y);
			int speed = 12;
			velX = speed * SceneLoader.angleTable[k] >> 6;
			velY = speed * SceneLoader.angleTable[(k + 10) % 40] >> 6;
			x += velX;
			y += velY;
			// Arrival needs the 15x15 flight box to overlap that 8x8 box; at 12 pixels per frame
			// the object reaches it without passing through.
			if (Sprite.intersects(getTriggerBox(), getTargetBox(state))) {
				Sprite.game.player.gainLife();
				alive = false;
			}
		}
	}

	/**
	 * 飞行物的碰撞框
	 */
	private int[] getTriggerBox() {
		return new int[] { x, y, 15, 15 };
	}

	/**
	 * 飞行物的目标盒子
	 */
	private int[] getTargetBox(int i) {
		int j[] = new int[4];
		switch (i) {

		case Gadget.STATE_OFF:
			j[0] = Sprite.game.cameraX + 2;
			j[1] = Sprite.game.cameraY + 320 - 10;
			break;
		case Gadget.STATE_ON:
			j[0] = Sprite.game.cameraX + 240 - 55;
			j[1] = Sprite.game.cameraY + 2;
			break;
		}
		j[2] = 8;
		j[3] = 8;
		return (j);
	}

	/**
	 * 传送到目标位置
	 */
	void travel() {
		Sprite.game.teleport(destX, destY);
	}

	/**
	 * 触发器
	 */
	void trigger() {
		// A state-1 door only starts action 2, and the warp follows in update when that animation
		// ends. A door in any other state warps at once.
		if (kind == Gadget.TYPE_DOOR) {
			if (state == Gadget.STATE_ON) {
				setAction(2);
			} else {
				// 这里涉及到[人物所在地图]切换与小人物坐标更新
				Sprite.game.warpTo(destLevel, destX, destY);
			}
		}
	}

	/**
	 * 设置领有物品
	 */
	void setOwner(Sprite sprite) {
		// Taking an owner turns state 0 into 1; detach turns state 3 back into 2, and other states
		// are left as they are.
		owner = sprite;
		if (state == Gadget.STATE_OFF) {
			state = Gadget.STATE_ON;
		}
	}

	/**
	 * 分离
	 */
	void detach() {
		owner = null;
		if (state == 3) {
			state = 2;
		}
	}
}
