/*
 * Builds a map monster from one SceneLoader.flagTable row and runs it from script rows. The
 * constructor copies position, animation, type and script start, and sets speedX and speedY to the
 * same start value. Each update steps the frame list, runs the range, lock and hit checks, copies
 * the target position in game state 9, then calls stepActor. applyJump walks
 * SceneLoader.personIndexA, with offsetX choosing the script and offsetY the row, and isOnGround
 * reports when a row is done. speedX acts as remaining health and speedY as its full amount for
 * the health bar.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

/**
 * 小怪物
 */
public class Enemy2 extends Actor2 {

	/* 设置状态 */
	static final byte MODE_PATROL = 1;
	static final byte MODE_CHASE = 2;
	static final byte MODE_ATTACK = 3;

	/*-----内部变量-----*/
	private int hitCounter; // 锁定玩家前的计数
	int bossIndex; // BOSS怪物索引
	byte scriptStart; // 重置脚本开始
	boolean resetPending; // 重置标志

	/**
	 * 构造[函数](地图单元索引)
	 */
	Enemy2(int i) {
		// 从地图配置类《Sceneloader》得到《人物脚本》参数
		short pa[] = SceneLoader.flagTable[i];
		this.x = pa[0];// 当前地图单元的横坐标——像素
		this.y = pa[1];// 当前地图单元的纵坐标——像素
		this.state = (byte) pa[2];// 《人物动画索引》
		this.sequence = pa[3];// 人物类型——动作序列
		this.scriptStart = (byte) pa[4]; // 脚本开始索引
		this.initFlag = (byte) pa[5];
		this.mirrorFlags = (byte) pa[6];
		// speedX later falls with damage while speedY keeps this value, so the bar in paint can
		// show speedX as a fraction of it.
		short Mindex = mirrorFlags == 5 ? (short) 300 : (short) 150;
		this.speedY = Mindex;

		this.speedX = Mindex;

		this.offsetX = 0;
		// offsetY starts at -1 so that applyJump below moves it to 0 and loads row 0 of script 0,
		// because offsetX is still 0 here.
		this.offsetY = -1;
		this.hitCounter = 0;
		this.alive = true;
		this.visible2 = true;
		this.resetPending = true;
		setState((byte) 0);
		applyJump();
	}

	/*
	 * 更新：1.位置 2.人物动作的执行
	 */
	void update() {
		if (!alive) {
			return;
		}
		// When the frame list runs out, state 2 (hit) returns to state 0. State 3 shows a banner,
		// marks the monster dead, and for mirrorFlags 5 also sets stateBoss to 11.
		if (frame >= frameData.length) { // 各个关键帧数据的数组
			frame = 0;// 默认从第0帧开始
			switch (state) {
			case 2:
				setState((byte) 0);
				break;

			case 3:
				// 当怪物死亡动画执行完放到最后一帧时
				switch (mirrorFlags) {
				case 5:
					Sprite.game.stateBoss = 11;
					break;
				}
				RescueBanner.showBanner(x, y, 1, 12, 5);
				alive = false;
				break;
			}
		} else {// 通过执行 动作（人物动画索引&状态）数组连续显示
			frameIndex = frameData[frame];
		}
		checkOthers();
		syncPosition();
		stepActor();
		frame++;
	}

	/**
	 * 设置人物状态
	 */
	void setState(byte state) {
		// States 0, 2 and 3 stop all motion. State 1 walks with toFacing(2) for sequences 7 and 8
		// (case 7 falls through), toFacing(4) for 9 and toFacing(1) otherwise.
		switch (state) {

		case 1:
			// 需要位移怪物
			switch (sequence) {
			case 7:

			case 8:
				velX = toFacing(2);
				break;
			case 9:
				velX = toFacing(4);
				break;
			default:
				velX = toFacing(1);
			}
			velY = 0;
			break;
		case 0:
			velY = 0;
			velX = 0;
			break;

		case 2:
			velY = 0;
			velX = 0;
			break;

		case 3:
			velY = 0;
			velX = 0;
			break;
		}
		setStateAnim(state, SceneLoader.reloadIds[mirrorFlags]);
	}

	/**
	 * 判断地图单元与其它怪物有没有接触
	 */
	private void checkOthers() {
		try {
			// The next position is computed before the checks; syncPosition copies it into x and y
			// only in game state 9.
			targetX = x + velX;
			targetY = y + velY;
			if (Sprite.game.cST == 0) {
				switch (state) {
				case 0:
					// 从地图配置类获取小怪物【人物类型：动作序列】
					if (sequence == 10 && mirrorFlags == 5) {
						// 玩家进入范围时跳转到脚本
						if (isInRange()) {
							offsetY = -1;
							offsetX = scriptStart;
							applyJump();
							if (x >= 2512) {
								Sprite.game.savedPos = 1;
							}
						}
					}
				}
			}

			if (sequence == 10) {
				if (mirrorFlags == 5) {
					if (Sprite.game.cST == 0) {
						if (!Sprite.game.playerLocked) {
							// The post-increment means the lock is set on the eleventh call: the
							// test passes when the counter reads 10. The counter then restarts at
							// 0.
							if (hitCounter++ >= 10) {
								Sprite.game.playerLocked = true;
								hitCounter = 0;
							}
						}
						if (Sprite.game.playerLocked
								&& !Game.hitTest(getBox(), Sprite.game.getTick())) {
							Sprite.game.setSubState((byte) 2);
						}
					}
				} else if (mirrorFlags == 6) {
					if (Game.hitTest(getBox(), Sprite.game.getTick())) {
						// A mirrorFlags 6 monster restarts its script on the hit test only while
						// offsetX is 0 and scriptStart is not 13.
						if (offsetX == 0 && scriptStart != 13) {
							offsetY = -1;
							offsetX = scriptStart;
							applyJump();
						}
					}
				}
			}
			// Once resetPending is false, offsetX goes back to scriptStart and the flag is raised
			// again, so this runs once for each time the flag is cleared.
			if (!resetPending) {
				offsetX = scriptStart;
				resetPending = true;
			}
			checkTraps();
		} catch (Exception e) {
			System.out.println("checkOthers ERROR=  " + e);
		}
	}

	/**
	 * 敌人被攻击物击中的判断
	 */
	private void checkTraps() {
		Event object = null;
		// Only sequence 10 takes trap damage. The test is speedX < 0, so a monster at exactly 0
		// health is still checked.
		if (sequence != 10 || speedX < 0) {
			return;
		}
		// 查找与怪物碰撞的攻击对象
		object = (Event) Sprite.game.findEvent(getBorder(true),
				Sprite.game.triggerA);
		// 如果找到攻击对象，且攻击对象有生命值
		if (object != null && object.alive) {
			takeDamage(5);
			object.alive = false;
		}
		// 判断怪物的另一种受击方式
		if (mirrorFlags == 6) {
			RescueBanner bubble = Sprite.game.findBanner(getBorder(true),
					Sprite.game.triggerB);
			if (bubble != null) {
				takeDamage(10);
			}
			object = (Event) Sprite.game.findEvent(getBorder(true),
					Sprite.game.triggerC);
			if (object != null && object.alive) {
				takeDamage(5);
				object.alive = false;
			}
		}
	}

	/**
	 * 判断玩家是否在怪物的攻击范围内
	 * @return
	 */
	private boolean isInRange() {
		boolean flag1 = Sprite.intersects(Sprite.game.player.getBorder(true),
				getAttackBox());
		if (flag1) {
			// Inside the box, if spinFlag and STATE_DIE are both not -1, the player counts as in
			// range only when findGene finds nothing for this monster's box.
			if (Game.spinFlag != -1 && Game.STATE_DIE != -1) {
				int i = Sprite.game.player.findGene(getBox());
				if (i == -1) {
					return true;
				}
			} else {

				return true;
			}
		}
		return false;
	}

	/**
	 * 设置当前地图单元的同步位置
	 */
	private void syncPosition() {
		if (Sprite.game.state != 9) {
			return;
		}
		this.x = this.targetX;
		this.y = this.targetY;
	}

	/**
	 * 地图单位四个角
	 */
	int[] getBox() {
		switch (sequence) {
		case 10:
			return (new int[] { x - 68, y - 85, 127, 85 });
		}
		return (new int[] { x - 16, y - 48, 32, 48 });
	}

	/**
	 * 地图单位的攻击范围
	 */
	int[] getAttackBox() {
		// The attack area runs from 50 pixels left of x to 200 right of it, and from 800 pixels
		// above y down to y.
		return (new int[] { x - 50, y - 800, 250, 800 });
	}

	/**
	 * 画出地图单元的图片
	 */
	void paint(Graphics g) {
		super.paint(g);
		switch (sequence) {
		case 7:
			if (state == 0) {
			}
			break;
		case 10:
			if (sequence == 10 && speedX > 0) {
				g.setClip(0, 0, 240, 320);
				// 画怪物的血条
				int i1 = 93 * speedX / speedY;
				g.setColor(0xffffff);
				g.drawRect(((x - 50) - Sprite.game.cameraX + 2 - 1) - 5, (y - 92)- Sprite.game.cameraY + 2 - 1 - 5,
						94, 5);
				if (speedX >= speedY / 2) {
					g.setColor(65280);
				} else if (Sprite.game.flickCounter++ % 2 == 0) {
					g.setColor(0xff0000);
				} else {
					g.setColor(0xffffff);
				}

				g.fillRect((x - 50) - Sprite.game.cameraX + 2 - 5,(y - 92) - Sprite.game.cameraY + 2- 5, i1, 4);
			}
			break;
		}
	}

	/**
	 * 受到攻击
	 */
	void takeDamage(int i) {
		RescueBanner.showBanner(x, y - 10, 1, 12, 5);
		reduceHealth(i);
	}

	/**
	 * 怪物血量减少，血量不足时死亡
	 */
	private void reduceHealth(int i) {
		// Each hit first plays state 2; health at or below 0 then switches to state 3. For
		// example, 5 health minus 5 gives 0 and starts the death animation.
		setState((byte) 2);
		speedX -= i;
		if (speedX <= 0) {
			setState((byte) 3);
		}
	}

	/**
	 * 判断当前角色是否已经移动完成，人物不同的动画有不同的地图单元执行逻辑
	 * @return
	 */
	boolean isOnGround() {
		// Row type 1 walks toward x = animData[1], turning the facing flag toward the target and
		// stopping on arrival. A boss-type monster also stops at once when the player leaves its
		// range.
		switch (animData[0]) {
		case 1:
			int i = animData[1];
			// 从地图配置类获取小怪物【人物类型：动作序列】
			if (sequence == 10 && mirrorFlags == 5) {
				if (!isInRange()) {
					setState((byte) 0);
					return true;
				}
			}
			if (x == i) {
				setState((byte) 0);
				return true;
			}
			if (targetX < i && getFacing((byte) 0) != 1) {
				setFlag((byte) 0, (byte) 1);
			}
			else if (targetX > i && getFacing((byte) 0) != 0) {
				setFlag((byte) 0, (byte) 0);
			}
			velX = toFacing(velX);
			if (state == 0) {
				setState((byte) 1);
			}
			// 越过目标点时停在目标点
			if ((targetX - i) * (x - i) < 0) {
				x = animData[1];
				setState((byte) 0);
				return true;
			}
			break;
		case 100:
			if (stunTimer > stunLimit) {
				return true;
			}
			break;
		default:
			// A negative (dialog) row finishes at once; any other row finishes once its last
			// animation frame is reached.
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

	/**
	 * 执行怪物的人物行坐标数组
	 */
	void applyJump() {
		// Past the last row, offsetY goes back to -1. In stages 0, 1, 5, 8 and 9 sequences 8 and 9
		// loop back to scriptStart. In stage 11 script 33 loops, while scripts 13 to 15 end by
		// setting sub-state 2.
		offsetY++;
		// 人物动作行坐标数组
		if (offsetY >= SceneLoader.personIndexA[offsetX].length) {
			offsetY = -1;
			switch (Sprite.game.stage) {
			case 0:

			case 1:

			case 5:

			case 8:

			case 9:
				switch (sequence) {
				case 8:

				case 9:
					offsetX = scriptStart;
				}
				break;
			case 11:
				switch (scriptStart) {
				case 33:
					offsetX = scriptStart;
					break;
				default:
					switch (offsetX) {
					case 13:
					case 14:
					case 15:
						Sprite.game.setSubState((byte) 2);
						break;
					}
					break;
				}
				break;
			}
		}
		// 否则得到人物动画数组
		else {
			// Row code 100 starts a timed wait of animData[1], and 101 sets the facing flag. A
			// negative code starts dialog |code|-1, so -3 opens dialog 2 with animData[1] as the
			// dialog id; any other code becomes the monster state.
			animData = SceneLoader.personIndexA[offsetX][offsetY];
			switch (animData[0]) {
			case 100:
				stunTimer = 1;
				stunLimit = animData[1];
				break;

			case 101:
				setFlag((byte) 0, (byte) animData[1]);
				break;

			default:
				if (animData[0] < 0) {

					int i = Math.abs(animData[0]) - 1;

					Sprite.game.setSubState((byte) 5);

					Sprite.game.dialogId = animData[1];

					Sprite.game.startDialog(i);
				} else {

					setState((byte) animData[0]);
				}
			}
		}
	}

	/**
	 * 目标离开画面时使怪物失效
	 * @param i
	 */
	void advanceAnim(int i) {
		// Scripts 1 and 2, while cST is 4, remove this monster once the enemy at bossIndex fails
		// the hit test.
		if ((offsetX == 1 || offsetX == 2) && Sprite.game.cST == 4
				&& !Game.hitTest(Sprite.game.enemies[bossIndex].getBorder(true), Sprite.game.getTick())) {
			alive = false;
		}
	}
}
