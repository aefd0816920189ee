/*
 * Moves a map element from one SceneLoader.exitTable row, in one of four ways chosen by moveType.
 * It may stay still, circle a centre point, walk a closed loop of waypoints, or run a wait, seek
 * and hold cycle that finally drops an entity. Each update of an unhidden mover advances the
 * animation and keeps the old position. The circle, loop and, outside hold, track cases pass the
 * change to the observer through moveBy, so the observer shifts with the mover. setObserver sets
 * or clears that observer. Only kind 0 is configured, boxed or painted.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

/**
 * 地图单元路径配置
 */
public class PathMover extends Sprite {

	/*-----设置状态-----*/
	static final int MODE_WAIT = 1;
	static final int MODE_SEEK = 2;
	static final int MODE_HOLD = 3;

	/*-----设置移动类型-----*/
	static final byte MOVE_ORBIT = 2; // 绕着移动
	static final byte MOVE_PATROL = 3; // 不断循环移动，如巡航
	static final byte MOVE_STATIC = 1; // 地图单元静止不动
	static final byte MOVE_TRACK = 11;

	/*-----内部变量-----*/
	private int segStart[] = new int[2];
	private int segEnd[] = new int[2];
	private int originX;
	private int originY;
	private int fallSpeed;
	int mode;
	int step;
	static final byte KIND_FIXED = 0;
	private byte groupId; // 地图单元的群id
	byte linkId;
	private short waypoints[];
	private short hitCount;
	private short dirIndex = 0;
	private short fromWaypoint;
	private short kind;
	private short toWaypoint;
	private short spanX;
	private short spanY;
	short entityIndex;
	short moveType;
	boolean hidden;
	Actor2 observer;

	/**
	 * 构造[函数](地图单元配置)，初始类别
	 */
	PathMover(int exitId, int kind) {
		this.kind = (short) kind;
		switch (kind) {
		case PathMover.KIND_FIXED:
			loadConfig(exitId);
			break;
		}
	}

	/**
	 * 地图单元的配置
	 */
	private void loadConfig(int exitId) {
		entityIndex = (short) exitId;
		// 从地图配置类获得数据
		short pa[] = SceneLoader.exitTable[exitId];
		// Row layout as read here: 0 state, 1 moveType, 2 groupId, 3 and 4 position (also the
		// circle centre), 5 speed (and -1 for invisible), 6 hidden flag, and from 8 on spans or
		// waypoints.
		moveType = pa[1];
		switch (moveType) {
		case PathMover.MOVE_STATIC:
			velY = 0;
			velX = 0;
			break;
		case PathMover.MOVE_ORBIT:
			velX = pa[5];
			originX = pa[3];
			originY = pa[4];
			spanX = pa[8];
			spanY = pa[9];
			break;
		case PathMover.MOVE_PATROL:
			// Waypoints are x,y pairs from index 8; a 14-entry row gives 6 shorts, or 3 points.
			// The loop needs at least two points, because waypoint 1 is read at once.
			waypoints = new short[pa.length - 8];
			System.arraycopy(pa, 8, waypoints, 0, waypoints.length);
			fromWaypoint = 0;
			toWaypoint = (short) (fromWaypoint + 1);
			dirIndex = (short) SceneLoader.directionIndex(waypoints[toWaypoint << 1]
					- waypoints[fromWaypoint << 1], waypoints[(toWaypoint << 1)
					+ 1]
					- waypoints[(fromWaypoint << 1) + 1]);
			segStart[0] = waypoints[fromWaypoint << 1];
			segStart[1] = waypoints[(fromWaypoint << 1) + 1];
			segEnd[0] = waypoints[toWaypoint << 1];
			segEnd[1] = waypoints[(toWaypoint << 1) + 1];
			// For the loop, velX is the distance added each frame and velY holds the distance
			// covered on the current segment.
			velX = pa[5];
			velY = 0;
			break;
		case PathMover.MOVE_TRACK:
			mode = PathMover.MODE_WAIT;
			fallSpeed = 12;
			step = 0;
			hitCount = 0;
			break;
		}
		groupId = (byte) pa[2];
		x = pa[3];
		y = pa[4];
		hidden = pa[6] != 0;
		sequence = 0;
		state = (byte) pa[0];
		observer = null;
		alive = true;
		visible = pa[5] != -1;
	}

	/**
	 *地图单元的四个角
	 */
	int[] getBox() {
		switch (kind) {
		case PathMover.KIND_FIXED:
			// An invisible mover returns a null box, so callers must allow for null.
			if (!visible) {
				return null;
			}
			return (super.getBox());
		}
		return null;
	}

	/**
	 * 地图单元执行动画更新类型
	 */
	void update() {
		if (hidden) {
			return;
		}
		advanceFrame();
		int oldX = x;
		int oldY = y;
		switch (kind) {
		case PathMover.KIND_FIXED:
			switch (moveType) {
			case PathMover.MOVE_STATIC:
				if ((state == 15 || state == 13)
						&& frame > SceneLoader.drawBytesA[sequence][state].length - 1) {
					setAction(state - 1);
				}
				break;
			case PathMover.MOVE_ORBIT:
				// 人物绕着某个中点移动
				x = originX
						+ (spanX / 2 * SceneLoader.angleTable[dirIndex] >> 6);
				y = originY
						+ (spanY / 2 * SceneLoader.angleTable[(dirIndex + 10) % 40] >> 6);
				dirIndex++;
				if (dirIndex > SceneLoader.angleTable.length - 1) {
					dirIndex = 0;
				}
				if (observer != null) {
					observer.moveBy(x - oldX, y - oldY);
				}
				break;
			case PathMover.MOVE_PATROL:
				velY += velX;
				x = segStart[0]
						+ (velY * SceneLoader.angleTable[dirIndex] >> 6);
				y = segStart[1]
						+ (velY * SceneLoader.angleTable[(dirIndex + 10) % 40] >> 6);
				// On passing segEnd the mover snaps onto it and takes the next pair as its target,
				// going back to 0 after the last. With 3 points the order is 0, 1, 2, 0. The
				// segment distance also restarts at 0.
				if (reachedLimit(dirIndex)) {
					// 到达路径点后转向下一个路径点
					x = segEnd[0];
					y = segEnd[1];
					fromWaypoint = toWaypoint;
					toWaypoint = (short) (toWaypoint >= waypoints.length / 2 - 1 ? 0
							: toWaypoint + 1);
					dirIndex = (short) SceneLoader.directionIndex(waypoints[toWaypoint << 1]
							- waypoints[fromWaypoint << 1], waypoints[(toWaypoint << 1)
							+ 1]
							- waypoints[(fromWaypoint << 1) + 1]);
					segStart[0] = segEnd[0];
					segStart[1] = segEnd[1];
					segEnd[0] = waypoints[toWaypoint << 1];
					segEnd[1] = waypoints[(toWaypoint << 1) + 1];
					velY = 0;
				}
				if (observer != null) {
					observer.moveBy(x - oldX, y - oldY);
				}
				break;
			case PathMover.MOVE_TRACK:
				// In seek mode, states 16 and 17 hide the entity once their animation ends. When
				// its counter reads 20 (the twenty-first count) it shows again and action 18
				// plays. After 18, the mover goes back to wait and action 16. Any other state
				// counts to 10 and then switches to hold.
				if (mode == PathMover.MODE_SEEK) {
					switch (state) {
					case 16:

					case 17:
						if (frame > SceneLoader.drawBytesA[sequence][state].length - 1) {
							Sprite.game.entities[entityIndex].visible = false;
							if (Sprite.game.entities[entityIndex].hitCount++ >= 20) {
								Sprite.game.entities[entityIndex].visible = true;
								setAction(18);
							}
						}
						break;
					case 18:
						if (frame > SceneLoader.drawBytesA[sequence][state].length - 1) {
							mode = MODE_WAIT;
							hitCount = 0;
							setAction(16);
						}
						break;
					default:
						if (Sprite.game.entities[entityIndex].hitCount++ >= 10) {
							mode = PathMover.MODE_HOLD;
						}
						break;
					}
				}
				// In hold the entity drops 12 pixels each update until its box fails the hit test,
				// when it is marked dead. The observer is not moved in this mode.
				if (mode == PathMover.MODE_HOLD) {
					// 地图单元持续下落
					Sprite.game.entities[entityIndex].y = Sprite.game.entities[entityIndex].y
					//变量《下落速度》
							+ fallSpeed;
					if (!Game.hitTest(Sprite.game.entities[entityIndex].getBox(), Sprite.game.getTick())) {
						Sprite.game.entities[entityIndex].alive = false;
					}
				}
				if (mode != PathMover.MODE_HOLD && observer != null) {
					observer.moveBy(x - oldX, y - oldY);
				}
				break;
			}
			break;
		}
	}

	/**
	 * 根据移动方向判断是否越过路径终点
	 */
	private boolean reachedLimit(int i) {
		// The 40 direction indices are split into four ranges of ten. Each range checks the two
		// comparisons that fit its direction of travel, and passing segEnd on either axis counts
		// as arrival.
		if (i >= 0 && i < 10) {
			if (x > segEnd[0] || y < segEnd[1]) {
				return true;
			}
		} else if (i >= 10 && i < 20) {
			if (x < segEnd[0] || y < segEnd[1]) {
				return true;
			}
		} else if (i >= 20 && i < 30) {
			if (x < segEnd[0] || y > segEnd[1]) {
				return true;
			}
		} else if (i >= 30 && i < 40) {
			if (x > segEnd[0] || y > segEnd[1]) {
				return true;
			}
		}
		return false;
	}

	/**
	 * 绘制地图单元
	 */
	void paint(Graphics g) {
		switch (kind) {
		case PathMover.KIND_FIXED:
			if (!visible) {
				return;
			}
			super.paint(g);
			break;
		}
	}

	/**
	 * 地图单元移动设置观察者
	 */
	void setObserver(Actor2 actor) {
		observer = actor;
	}
}
