/*
 * Runs one scripted boss actor each tick. update plays the current animation, fires events tied to
 * exact frames (shots, grabs) and then runs a fixed chain: attack areas, movement proposal and
 * collision, physics commit, script AI, frame advance and off-map check. Movement mode 1 steps
 * through opcode entries from GameLoader.spriteLayer. Mode 2 steps through GameLoader.tierScripts
 * groups, or ownScript for group 3, and switches groups based on the player's distance and hit-box
 * overlap. setState sets velocity per state and picks the animation, while nextScriptStep,
 * gotoScript and isScriptDone move the shared pointer held in scriptGroup, scriptStep and script.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A scripted boss with two behaviour modes chosen by moveMode. Mode 1 follows opcode sequences from
 * spriteLayer. Mode 2 follows tier scripts from tierScripts, or its own script, and reacts to
 * the player by range and hit box.
 */
public class Boss extends Actor {
   private static final byte STATE_STAND = 0;
   private static final byte STATE_WALK = 1;
   private static final byte STATE_ATTACK = 2;
   private static final byte STATE_HURT = 3;
   private static final byte STATE_DIE = 4;
   private static final byte STATE_JUMP = 5;
   private static final byte STATE_SPECIAL = 6;
   /**
    * Opcode values read from script[0] in mode 1. updateAi and nextScriptStep switch on these
    * names, while isScriptDone matches the same values as the literals 50 to 55.
    */
   private static final byte OP_WAIT = 50;
   private static final byte OP_MOVE = 51;
   private static final byte OP_FACE = 53;
   private static final byte OP_DELAY = 54;
   private static final byte OP_LOOP = 55;
   private static final byte KIND_HOME = 1;
   private static final byte KIND_AWAY = 2;
   private static final byte SIDE_LEFT = 1;
   private static final byte SIDE_RIGHT = 2;
   private static final byte SIDE_UP = 3;
   private static final byte SIDE_DOWN = 4;
   /**
    * X position captured from the player for the mode-1 dash in state 13. update stops the dash
    * and snaps x here once the boss reaches or passes it in its facing direction.
    */
   private int targetX2;
   private int homeY;
   /**
    * Script group and step recorded just before a switch to attack group 2. nextScriptStep
    * restores them when group 2 runs out of entries.
    */
   private int savedGroup;
   private int savedStep;
   /**
    * Set to the amount of the last hit whose source is not 101. advanceFrame counts hitPause down
    * from 5 to 0 and clears this on the sixth advancing frame.
    */
   private int hitCooldown;
   /**
    * Velocity taken from the current mode-1 walk or jump entry. setState applies moveDx in the
    * facing direction and moveDy unchanged.
    */
   private short moveDx;
   private short moveDy;
   /**
    * Target coordinate of a mode-1 walk entry. isScriptDone compares x to it for entries 1 and 2,
    * and compares y to it for entry 3.
    */
   private short patrolX;
   /**
    * Amount added to dy per tick during mode-1 state 7. Each jump entry replaces it.
    */
   private short gravity = 3;
   /**
    * Chooses the mode-1 fall curve in accelerate. 0 adds 2 per tick up to 16, 1 adds 4 per tick up
    * to 28, and any other value leaves dy unchanged.
    */
   private short fallMode;
   private byte hitPause = 5;
   /**
    * Counts qualifying walker hits on a mode-2 boss. When it reaches 0, the hit uses state 22
    * instead of state 10.
    */
   private byte attacksLeft;
   /**
    * applyTriggers sets this to 20 on each walker contact. advanceFrame decrements it while
    * positive; otherwise it refills attacksLeft to 3 and parks the timer at -1, so the refill
    * repeats on every advancing frame until the next contact.
    */
   private byte rechargeTimer = -1;
   /**
    * Row index into GameLoader.hotspotTable for mode 1. Values 0 and 2 get special handling on
    * landing, at zero health and when a walk finishes.
    */
   private byte personIndex;
   private byte species;
   /**
    * Ticks the player must stay inside the hit box, taken from bossStats column 3. patienceCount
    * counts toward it, and state 13's replay count uses the same counter.
    */
   private byte patience;
   private byte patienceCount;
   /**
    * Set to 1 by the constructor and to 2 by enterScript. In mode 2 it picks the fallback group: 1
    * chooses 3 or 6, and 2 always chooses 5.
    */
   private byte entryMode;
   /**
    * Group that mode 1 jumps to after its current group runs out, read from hotspot column 6.
    */
   private byte finalScript;
   /**
    * Walking speed for mode-2 states 3 and 9, from bossStats column 5.
    */
   private byte moveSpeed;
   /**
    * Set when attack, grab or landing sequences finish. In mode 2, while it is set, closing in on
    * the player or leaving the hit box switches the script group.
    */
   private boolean chasing = false;
   /**
    * Set when mode-2 state 17 lands on a floor. isScriptDone then reports entry 17 as finished.
    */
   private boolean charging = false;
   /**
    * Row used in GameLoader.tierScripts and hitBoxOffsets, read from column 3 of the boss row.
    */
   byte tier;
   static final byte EVENT_01 = 1;
   static final byte EVENT_02 = 2;
   static final byte EVENT_03 = 3;
   static final byte EVENT_04 = 4;
   static final byte EVENT_05 = 5;
   static final byte EVENT_06 = 6;
   static final byte EVENT_07 = 7;
   static final byte EVENT_08 = 8;
   static final byte EVENT_09 = 9;
   static final byte EVENT_10 = 10;
   static final byte EVENT_11 = 11;
   static final byte EVENT_12 = 12;
   static final byte EVENT_13 = 13;
   static final byte EVENT_14 = 14;
   static final byte EVENT_15 = 15;
   static final byte EVENT_16 = 16;
   static final byte EVENT_17 = 17;
   static final byte EVENT_18 = 18;
   static final byte EVENT_19 = 19;
   static final byte EVENT_20 = 20;
   static final byte EVENT_21 = 21;
   static final byte EVENT_22 = 22;
   static final byte EVENT_23 = 23;
   static final byte EVENT_24 = 24;
   static final byte STEP_01 = 1;
   static final byte STEP_02 = 2;
   static final byte STEP_03 = 3;
   static final byte STEP_04 = 4;
   static final byte STEP_05 = 5;
   static final byte STEP_06 = 6;
   static final byte STEP_07 = 7;
   static final byte STEP_08 = 8;
   static final byte STEP_09 = 9;
   static final byte STEP_10 = 10;
   static final byte STEP_11 = 11;
   static final byte STEP_12 = 12;
   static final byte STEP_13 = 13;
   static final byte STEP_14 = 14;
   static final byte STEP_15 = 15;
   static final byte STEP_16 = 16;
   static final byte STEP_17 = 17;
   static final byte STEP_18 = 18;
   static final byte STEP_19 = 19;
   static final byte STEP_20 = 20;
   static final byte STEP_21 = 21;
   static final byte STEP_22 = 22;
   static final byte STEP_23 = 23;
   static final byte STEP_24 = 24;
   static final byte STEP_25 = 25;
   /**
    * Per-tier detection box relative to the boss origin: x offset, y offset, width, height;
    * getHitBox does not read the fifth column. Facing 0 mirrors the x offset, and a null row gives
    * no box. For tier 2 at x 500, facing 1 gives a box from 515 that is 80 wide, and facing 0
    * gives 500 - 15 - 80 = 405.
    */
   private static final short[][] hitBoxOffsets = new short[][]{{10, -50, 24, 31, 31}, {-130, -43, 260, 60, 30}, {15, -36, 80, 30, 50}, {-30, -20, 60, 150, 50}, null, {10, -50, 44, 31, 31}, {5, -50, 24, 31, 31}, {0, -30, 48, 31, 31}, {-20, -53, 120, 70, 50}};
   /**
    * Read in place of the shared tables when scriptGroup is 3.
    */
   private short[][] ownScript = null;
   /**
    * ownScript becomes this after enterScript. Entry {0} enters state 0 and entry {100, 10} waits
    * 10 ticks.
    */
   private static final short[][] fallbackScript = new short[][]{{0}, {100, 10}};
   /**
    * Each row is indexed by species and holds attackPower, armor, type, patience,
    * animIndex and moveSpeed. Row 1, for example, gives 6 damage, 0 armour, type 1, 20 ticks of
    * patience, sprite 4 and a mode-2 move speed of 5.
    */
   private static final short[][] bossStats = new short[][]{{6, 0, 1, 8, 4, 4}, {6, 0, 1, 20, 4, 5}, {10, 0, 3, 1, 3, 2}, {10, 0, 2, 10, 5, 3}, {12, 0, 3, 5, 3, 4}, {8, 0, 1, 10, 4, 4}, {12, 0, 3, 1, 3, 2}, {10, 0, 11, -1, 8, -1}, {15, 0, 2, -1, 5, -1}, {20, 0, 4, -1, 7, -1}};

   /**
    * Creates a dormant boss; with visible2 false, update returns at once until a later
    * enterScript.
    */
   public Boss() {
      this.visible2 = false;
   }

   /**
    * Builds a boss from a table row. Type 1 reads a hotspot row and the spriteLayer group named in
    * column 3. Type 2 reads a boss row or spare row, chosen by variant, with the matching script
    * as ownScript. Any exception is printed, and the boss stays as far as it was set up.
    */
   public Boss(int bossType, int index, int variant) {
      try {
         short[] data = null;
         this.moveMode = (byte)bossType;
         switch(bossType) {
         case 1:
            this.personIndex = (byte)index;
            data = GameLoader.hotspotTable[index];
            this.scriptGroup = data[3];
            this.finalScript = (byte)data[6];
            // Starts with flags 1 when the player's flags are 0, and 0 otherwise.
            this.flags = Sprite.game.player.flags == 0 ? (byte)1 : (byte)0;
            Sprite.game.player.skipFlag = false;
            break;
         case 2:
            if (variant == 0) {
               data = GameLoader.bossTable[index];
            } else {
               data = GameLoader.spareTable[index];
            }

            if (variant == 0) {
               this.ownScript = GameLoader.bossScripts[index];
            } else {
               this.ownScript = GameLoader.spriteLayer[index];
            }

            // Sequence 3 sends nextScriptStep to the script chosen above.
            this.scriptGroup = 3;
            break;
         default:
            break;
         }

         // Columns 0 and 1 give the start position in every table kind used here.
         this.x = data[0];
         this.y = data[1];
         // Stats load before setState, because setFrame reads species. scriptStep is set to -1 so
         // that nextScriptStep's increment starts at entry 0.
         this.loadStats(data);
         this.entryMode = 1;
         this.setState((byte)0);
         this.scriptStep = -1;
         this.nextScriptStep();
      } catch (Exception ex) {
         System.out.println("boss init error = " + ex + " type = " + bossType);
      }

   }

   /**
    * Row layout: x, y, health, tier, species. homeY records the start height for the
    * fall check in updateAi. The attack-ready flag is static, so loading any boss clears it for
    * every Actor.
    */
   private void loadStats(short[] data) {
      this.homeY = this.y;
      this.health = data[2];
      this.tier = (byte)data[3];
      this.species = (byte)data[4];
      this.attackPower = this.statAt(0);
      this.armor = this.statAt(1);
      this.stage = this.statAt(2);
      this.patience = (byte)this.statAt(3);
      this.animIndex = (byte)this.statAt(4);
      this.moveSpeed = (byte)this.statAt(5);
      Actor.attackReady = false;
      this.visible2 = true;
      // Three qualifying walker hits are allowed before state 22, matching the refill value in
      // advanceFrame.
      this.attacksLeft = 3;
   }

   /**
    * Reads one bossStats column for this boss's species, so species must be a row index from 0 to
    * 9.
    */
   private short statAt(int column) {
      return bossStats[this.species][column];
   }

   /**
    * Re-enters this boss from row index of entries and switches it to mode 2 with group 5. Column
    * 0 picks the spawn: 1 places it left of the camera, 2 right of a 240-pixel view, 3 at the
    * camera top with x from column 1, and other values give x and y directly. For index 2 and camX
    * 400, side 1 gives x 400 - 5 - 10 = 385, and side 2 gives 400 + 245 + 20 = 665.
    */
   void enterScript(short[][] entries, int index) {
      short[] data = entries[index];
      switch(data[0]) {
      case 1:
         this.x = Sprite.game.camX - 5 - index * 5;
         this.y = data[1];
         break;
      case 2:
         this.x = Sprite.game.camX + 240 + 5 + index * 10;
         this.y = data[1];
         break;
      case 3:
         this.x = data[1];
         this.y = Sprite.game.camY;
         break;
      default:
         this.x = data[0];
         this.y = data[1];
         break;
      }

      this.ownScript = fallbackScript;
      this.scriptGroup = 5;
      this.loadStats(data);
      // entryMode 2 skips the ledge stop in moveAndCollide and picks sequence 5 where 1 would
      // choose 3 or 6.
      this.entryMode = 2;
      this.moveMode = 2;
      this.scriptStep = -1;
      this.charging = false;
      this.setState((byte)0);
      this.nextScriptStep();
   }

   /**
    * Sets dx and dy for newState according to moveMode. It then always selects the animation
    * through the species' entry in GameLoader.sequenceMaps, so callers get both a velocity and a
    * sequence from one call.
    */
   void setState(byte newState) {
      stateSwitch:
      switch(this.moveMode) {
      case 1:
         switch(newState) {
         case 1:
         case 2:
         case 3:
         case 7:
            // Walk, attack, hurt and jump states take the script velocity, with moveDx signed by
            // facing.
            this.dx = this.signedByDir(this.moveDx);
            this.dy = this.moveDy;
            break stateSwitch;
         case 4:
         case 18:
            // A falling state keeps a zero dx. A moving one gets 0 if checkWall finds a wall
            // (which also clamps tileX), otherwise 6 px per tick in the facing direction.
            if (this.dx != 0) {
               this.dx = this.checkWall() ? this.signedByDir(0) : this.signedByDir(6);
            } else {
               this.dx = 0;
            }

            this.dy = 1;
            break stateSwitch;
         case 12:
            // State 12 shows the boss, then leaves the inner switch without skipping the push-away
            // code below, the same as state 22.
            this.visible = true;
            break;
         case 13:
            this.dx = this.signedByDir(9);
            this.dy = 0;
            break stateSwitch;
         case 19:
            this.dy = 0;
            this.dx = 0;
            // With targetIndex cleared, update picks state 21 when state 19 ends, unless
            // targetIndex is 0 by then.
            Sprite.game.player.targetIndex = -1;
            break stateSwitch;
         case 22:
            break;
         case 23:
            // Moves 4 px per tick away from the player with dy 2. accelerate adds 3 per tick, and
            // landing moves to state 24.
            this.dx = Sprite.game.player.x < this.x ? 4 : -4;
            this.dy = 2;
            break stateSwitch;
         default:
            this.dy = 0;
            this.dx = 0;
            break stateSwitch;
         }

         // states 12 and 22: pushed away from the player with a hit effect
         this.dx = Sprite.game.player.x < this.x ? 3 : -3;
         // dy is -10 only when checkGround finds no walkable tile at the head; a found tile gives
         // 0 and also moves tileY below it.
         this.dy = this.checkGround() ? 0 : -10;
         // Banner effect 13 for player flags 0, 12 for flags 1, and none otherwise. It appears 10
         // px against the player's facing and 10 px above the boss origin.
         switch(Sprite.game.player.flags) {
         case 0:
            Banner.spawnBanner(this.x - Sprite.game.player.signedByDir(10), this.y - 10, 1, 13, 13);
            break;
         case 1:
            Banner.spawnBanner(this.x - Sprite.game.player.signedByDir(10), this.y - 10, 1, 13, 12);
            break;
         default:
            break;
         }
         break;
      case 2:
         switch(newState) {
         case 0:
            this.dx = 0;
            break;
         case 2:
         case 7:
            this.dx = this.signedByDir(4);
            this.dy = 0;
            break;
         case 3:
         case 9:
            this.dx = this.signedByDir(this.moveSpeed);
            this.dy = 0;
            break;
         case 4:
            this.dx = 0;
            this.dy = 1;
            break;
         // Jump velocity: species 2 rises straight up at 15 px per tick, and other species leap 8
         // px forward and 20 px up.
         case 5:
            switch(this.species) {
            case 2:
               this.dx = 0;
               this.dy = -15;
               break;
            default:
               this.dx = this.signedByDir(8);
               this.dy = -20;
               break;
            }

            this.dir = 5;
            break;
         case 10:
         case 25:
            // Unless the game is in mode 16, a boss whose facing equals the player's flags is
            // turned to the opposite facing before the hurt state.
            if (Sprite.game.mode != 16 && this.getFacing((byte)0) == Sprite.game.player.flags) {
               if (this.getFacing((byte)0) == 1) {
                  this.setFlags((byte)0, (byte)0);
               } else {
                  this.setFlags((byte)0, (byte)1);
               }
            }

            this.dx = 0;
            break;
         case 11:
            break;
         case 12:
            this.dx = -this.signedByDir(4);
            this.dy = 0;
            break;
         case 13:
            // Entering state 13 restarts the counter that update uses to count replays of state
            // 13.
            this.patienceCount = 0;
            this.dy = 0;
            this.dx = 0;
            break;
         case 14:
            this.dy = 0;
            this.dx = 0;
            Sprite.game.player.targetIndex = -1;
            break;
         case 17:
            // State 17 descends at 9 px per tick, and landing sets charging.
            this.dx = 0;
            this.dy = 9;
            break;
         case 22:
            this.dx = Sprite.game.player.x < this.x ? 3 : -3;
            this.dy = this.checkGround() ? 0 : -10;
            switch(Sprite.game.player.flags) {
            case 0:
               Banner.spawnBanner(this.x - Sprite.game.player.signedByDir(10), this.y - 10, 1, 13, 13);
               break;
            case 1:
               Banner.spawnBanner(this.x - Sprite.game.player.signedByDir(10), this.y - 10, 1, 13, 12);
               break;
            default:
               break;
            }
            break;
         case 23:
            this.dx = Sprite.game.player.x < this.x ? 4 : -4;
            this.dy = 2;
            break;
         default:
            this.dy = 0;
            this.dx = 0;
            break;
         }
         break;
      default:
         break;
      }

      this.selectSequence(newState, GameLoader.sequenceMaps[this.species]);
   }

   /**
    * Used by moveAndCollide to stop a mode-2 walk; a true result sets dx to 0 and dy to 1. It
    * returns false on a surface and true when the foot tile is not walkable. Otherwise the result
    * is the negated walkable test of one neighbour on the foot row: the left column when facing
    * equals 1 for state 12 (0 for other states), and the right column otherwise.
    */
   private boolean isInLine(int checkState) {
      if (this.onSurface) {
         return false;
      }

      int[] foot = this.getAnchor(5);
      int col = foot[0];
      int leftCol = foot[0] - 1;
      int rightCol = foot[0] + 1;
      int row = foot[1];
      boolean flag = false;
      if (Actor.isWalkableTile(Sprite.game.tileAt(col, row), this.dy)) {
         int wantedFacing = checkState == 12 ? 1 : 0;
         if (this.getFacing((byte)0) == wantedFacing) {
            for(int c = leftCol; c <= col; ++c) {
               flag = Actor.isWalkableTile(Sprite.game.tileAt(leftCol, row), this.dy) ? false : true;
            }

            return flag;
         }

         for(int c = rightCol; c >= col; --c) {
            flag = Actor.isWalkableTile(Sprite.game.tileAt(rightCol, row), this.dy) ? false : true;
         }

         return flag;
      }

      flag = true;
      return flag;
   }

   /**
    * Looks for a walkable tile in the head column, on the head row or the row above. On a hit it
    * sets tileY just below that tile plus the body height and returns true. With the tile on row
    * 4, tileY becomes 80 plus bodySizes at column dir * 2 + 1.
    */
   private boolean checkGround() {
      int[] head = this.getAnchor(6);
      int fromRow = head[1] - 1;
      int toRow = head[1];
      int col = head[0];

      for(int row = fromRow; row <= toRow; ++row) {
         if (Actor.isWalkableTile(Sprite.game.tileAt(col, row), this.dy)) {
            this.tileY = (row + 1) * 16 + GameLoader.bodySizes[this.stage][this.dir * 2 + 1];
            return true;
         }
      }

      return false;
   }

   /**
    * Lists the states in which the boss can be hit. Mode 1 excludes 14, 22, 23 and 24, mode 2
    * excludes 11, 17, 18, 22, 23 and 24, and any other mode is never hittable.
    */
   boolean isAttackable() {
      switch(this.moveMode) {
      case 1:
         if (this.dir != 14 && this.dir != 22 && this.dir != 23 && this.dir != 24) {
            return true;
         }

         return false;
      case 2:
         if (this.dir != 11 && this.dir != 24 && this.dir != 22 && this.dir != 23 && this.dir != 17 && this.dir != 18) {
            return true;
         }

         return false;
      default:
         return false;
      }
   }

   /**
    * Handles a player strike. It spawns the hit effect and sends a mode-2 boss to state 22 for hit
    * kind 10, or to state 10 otherwise (species 2 and 6 skip this). It rolls the bonus in
    * stats[14], then deals the player's defence total with source -1, which also raises stats[9]
    * in damage.
    */
   void onHit(int hitKind) {
      try {
         int effectType = Sprite.game.player.flags == 1 ? 12 : 13;
         Banner.spawnBanner(this.x - Sprite.game.player.signedByDir(10), this.y - 10, 1, 13, effectType);
         switch(this.moveMode) {
         case 2:
            switch(hitKind) {
            case 10:
               this.setState((byte)22);
               break;
            default:
               if (this.species != 2 && this.species != 6) {
                  this.setState((byte)10);
               }
               break;
            }
            break;
         default:
            break;
         }

         // When stats[15] is not -1, a random draw between 0 and 20 - stats[15] that equals 2
         // stores stats[11] + stats[2] in stats[14] and shows an effect. Any other draw clears
         // stats[14].
         if (PlayerCharacter.stats[15] != -1) {
            if (GameLoader.nextRandomRange(0, 20 - PlayerCharacter.stats[15]) == 2) {
               PlayerCharacter.stats[14] = PlayerCharacter.stats[11] + PlayerCharacter.stats[2];
               Banner.spawnBanner(this.x, this.y, 1, 12, 5);
            } else {
               PlayerCharacter.stats[14] = 0;
            }
         }

         this.damage(Sprite.game.player.getDefenseTotal(Sprite.game.player.kind), -1);
      } catch (Exception ex) {
         System.out.println("attack err-r " + ex);
      }

   }

   /**
    * Runs the script-driven decisions each tick. In the listed states it returns before tick, so
    * entry timers do not advance there. Mode 1 then acts on the current opcode, and mode 2 acts on
    * scriptGroup.
    */
   private void updateAi() {
      if (this.moveMode == 2) {
         if (this.dir == 22 || this.dir == 23 || this.dir == 24 || this.dir == 10 || this.dir == 4 || this.dir == 11) {
            return;
         }
      } else if (this.moveMode == 1 && (this.dir == 17 || this.dir == 14 || this.dir == 22 || this.dir == 23 || this.dir == 24 || this.dir == 14)) {
         return;
      }

      this.tick();
      // Game mode 16 keeps the tick but skips every decision below.
      if (Sprite.game.mode == 16) {
         return;
      }

      switch(this.moveMode) {
      case 1:
         switch(this.script[0]) {
         // Opcodes 50 and 51 last one tick, and 51 first turns toward the player.
         case OP_WAIT:
            this.nextScriptStep();
            break;
         case OP_MOVE:
            this.faceTarget(Sprite.game.player.x);
            this.nextScriptStep();
            break;
         case OP_FACE:
            // Opcode 53 holds until waitTicks passes the 60-tick limit set by nextScriptStep.
            if (this.waitTicks > this.waitLimit) {
               this.nextScriptStep();
            }
            break;
         // Tick 3 decides once: attack in state 6 if the player is within 30 px, otherwise dash in
         // state 13 to the player's x of that tick. After that, coming within 40 px triggers the
         // attack on any tick.
         case OP_DELAY:
            switch(this.waitTicks) {
            case 3:
               if (Math.abs(Sprite.game.player.x - this.x) <= 30) {
                  this.setState((byte)6);
                  break;
               }

               this.targetX2 = Sprite.game.player.x;
               this.setState((byte)13);
               break;
            default:
               break;
            }

            if (Math.abs(Sprite.game.player.x - this.x) <= 40) {
               this.setState((byte)6);
            }

            this.faceTarget(Sprite.game.player.x);
            if (this.waitTicks > this.waitLimit) {
               this.nextScriptStep();
            }
            break;
         // Opcode 55 is a timed pattern. Tick 5 records the player's x and faces it. Tick 11
         // attacks and advances within 30 px, otherwise it dashes in state 13. Tick 31 advances.
         // When the dash reaches targetX2, update calls nextScriptStep itself.
         case OP_LOOP:
            switch(this.waitTicks) {
            case 5:
               this.targetX2 = Sprite.game.player.x;
               this.faceTarget(this.targetX2);
               break;
            case 11:
               if (Math.abs(this.x - this.targetX2) <= 30) {
                  this.setState((byte)6);
                  this.nextScriptStep();
                  break;
               }

               this.setState((byte)13);
               break;
            case 31:
               this.nextScriptStep();
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      case 2: {
         // Pixel distances: the gap at which patrol group 1 gives up, the chase stop gap, and the
         // tier 1 and 8 attack gap.
         int leaveRange = 100;
         int closeRange = 10;
         int attackRange = 50;
         switch(this.scriptGroup) {
         case 1:
         case 3:
            if (this.scriptGroup == 1) {
               this.faceTarget(Sprite.game.player.x);
               // Patrol sequence 1 watches the player and leaves once the gap reaches 100 px.
               // entryMode 1 returns to sequence 3; entryMode 2 uses 5.
               if (Math.abs(this.x - Sprite.game.player.x) >= leaveRange) {
                  if (this.entryMode == 1) {
                     this.gotoScript(3);
                  } else {
                     this.gotoScript(5);
                  }
               }
            }

            // Any y greater than homeY sends the boss to group 5, whichever group it is in.
            if (this.y > this.homeY) {
               this.gotoScript(5);
            }

            if (this.chasing && Math.abs(Sprite.game.player.x - this.x) <= closeRange) {
               if (this.entryMode == 1) {
                  this.gotoScript(6);
               } else {
                  this.gotoScript(5);
               }
            }

            // Overlap of the tier box with a visible player saves the group and step, then starts
            // attack group 2. nextScriptStep restores the saved values when group 2 ends.
            if (this.getHitBox() != null && Sprite.overlaps(this.getHitBox(), Sprite.game.player.getBounds(true)) && Sprite.game.player.visible) {
               this.faceTarget(Sprite.game.player.x);
               this.chasing = false;
               this.savedGroup = this.scriptGroup;
               this.savedStep = this.scriptStep;
               this.gotoScript(2);
            }
            break;
         case 2:
            switch(this.tier) {
            case 1:
            case 8:
               // Tiers 1 and 8 leave for group 6 when the player is within 50 px, but only for
               // bosses built by the constructor.
               if (Math.abs(Sprite.game.player.x - this.x) <= attackRange && this.entryMode == 1) {
                  this.gotoScript(6);
               }
               break;
            default:
               break;
            }

            // While chasing, leaving the hit box ends the attack group early.
            if (this.getHitBox() != null && this.chasing && !Sprite.overlaps(this.getHitBox(), Sprite.game.player.getBounds(true))) {
               if (this.entryMode == 1) {
                  this.gotoScript(3);
               } else {
                  this.gotoScript(5);
               }
            }
            break;
         case 5:
            // Group 5 turns only when the player is at least 30 px away, so facing does not flip
            // back and forth when the player is level with the boss.
            if (Math.abs(this.x - Sprite.game.player.x) >= 30) {
               this.faceTarget(Sprite.game.player.x);
            }

            if (this.getHitBox() != null) {
               if (Sprite.overlaps(this.getHitBox(), Sprite.game.player.getBounds(true)) && Sprite.game.player.visible) {
                  // The player has to stay inside the hit box for patience + 1 ticks before the
                  // attack starts; until then the boss stands.
                  if (this.patienceCount++ >= this.patience) {
                     this.patienceCount = 0;
                     this.faceTarget(Sprite.game.player.x);
                     this.chasing = false;
                     this.savedGroup = this.scriptGroup;
                     this.savedStep = this.scriptStep;
                     this.gotoScript(2);
                  } else {
                     this.setState((byte)0);
                  }
               }

               // On stage 7, overlap with enemies[0] also starts the attack group, without the
               // patience wait.
               if (Sprite.game.stage == 7 && Sprite.overlaps(this.getHitBox(), Sprite.game.enemies[0].getBounds(true))) {
                  this.faceTarget(Sprite.game.player.x);
                  this.chasing = false;
                  this.savedGroup = this.scriptGroup;
                  this.savedStep = this.scriptStep;
                  this.gotoScript(2);
               }
            }
            break;
         default:
            break;
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Faces side 1 when targetX is at or right of x, and side 0 otherwise, so equal positions face
    * side 1.
    */
   private void faceTarget(int targetX) {
      if (this.x <= targetX) {
         this.setFlags((byte)0, (byte)1);
      } else {
         this.setFlags((byte)0, (byte)0);
      }

   }

   /**
    * Per-frame driver, skipped while visible2 is false. When frameStep passes the last frame, the
    * finished state chooses the next state. Then the current frame is shown and frame-exact events
    * fire. The calls that follow run in a fixed order, and an exception prints and drops the rest
    * of the tick.
    */
   void update() {
      try {
         if (!this.visible2) {
            return;
         }

         // Wrapping frameStep before it indexes frames keeps the lookup within the array once an
         // animation finishes.
         int lastFrame = this.frames.length - 1;
         switch(this.moveMode) {
         case 1:
            if (this.frameStep > lastFrame) {
               this.frameStep = 0;
               // Mode-1 follow-ups when an animation ends. 6, 9 and 12 stand, 11 hides, and 14
               // removes the boss and resets attack state. 15 advances the script, and 19 picks 20
               // or 21 from targetIndex. 20 and 21 set chasing and advance, 22 becomes 23, and 24
               // becomes 14 at zero health, otherwise stand.
               switch(this.dir) {
               case 6:
               case 9:
               case 12:
                  this.setState((byte)0);
                  break;
               case 11:
                  this.visible = false;
                  break;
               case 14:
                  this.visible2 = false;
                  Sprite.game.player.skipFlag = false;
                  Sprite.game.resetAttackState();
                  break;
               case 15:
                  this.nextScriptStep();
                  break;
               case 19:
                  switch(Sprite.game.player.targetIndex) {
                  case 0:
                     this.setState((byte)20);
                     break;
                  default:
                     this.setState((byte)21);
                     break;
                  }
                  break;
               case 20:
               case 21:
                  this.chasing = true;
                  this.setState((byte)0);
                  this.nextScriptStep();
                  break;
               case 22:
                  this.setState((byte)23);
                  break;
               case 24:
                  if (this.health <= 0) {
                     this.setState((byte)14);
                     break;
                  }

                  this.setState((byte)0);
                  break;
               default:
                  break;
               }
            }

            this.frameIndex = this.frames[this.frameStep];
            switch(this.dir) {
            case 13:
               // The dash ends when x reaches or passes targetX2 in the facing direction. x is
               // snapped to the target before standing and advancing.
               if (this.getFacing((byte)0) == 1 && this.x >= this.targetX2 || this.getFacing((byte)0) == 0 && this.x <= this.targetX2) {
                  this.x = this.targetX2;
                  this.setState((byte)0);
                  this.nextScriptStep();
               }
               break;
            case 14:
               // Flickers: visible on even frame steps only.
               this.visible = this.frameStep % 2 == 0;
               break;
            case 15:
               // Frame 19 at step 6 fires one Walker into bossShots, 30 px ahead and 48 px above
               // the origin. Because frame and step must both match, it fires once per play of the
               // animation.
               if (this.frameIndex == 19 && this.frameStep == 6) {
                  Walker.spawnWalker(0, this.signedByDir(8), -8, 10, this.x + this.signedByDir(30), this.y - 43 - 5, 1, 1, Sprite.game.bossShots, 2);
               }
               break;
            case 20:
               // The grab drives the player through action 27 at two exact frames, then action 28
               // with damage at frame 22 step 12. Each test matches one frame and step, so each
               // call happens once per play.
               if (this.frameIndex == 20 && this.frameStep == 0) {
                  Sprite.game.player.startAction((byte)27, 0, this.x, this.y, this.flags);
               }

               if (this.frameIndex == 21 && this.frameStep == 3) {
                  Sprite.game.player.startAction((byte)27, 1, this.x, this.y, this.flags);
               }

               if (this.frameIndex == 22 && this.frameStep == 12) {
                  Sprite.game.setMoveTarget(-1, 0, -1, 7);
                  // In mode 1 the grab deals attackPower damage; the mode-2 grab below always deals
                  // 20.
                  Sprite.game.player.applyDamage(this.attackPower);
                  Sprite.game.player.startAction((byte)28, 2, this.x, this.y, this.flags);
               }
               break;
            default:
               break;
            }
            break;
         case 2:
            if (this.frameStep > lastFrame) {
               this.frameStep = 0;
               // Mode-2 follow-ups. 1, 6, 18 and 21 stand, 5 starts the fall, 10 becomes 13, and
               // 11 hides and notifies followers with one of four drop rolls. 14 picks 15 or 16,
               // 15 and 16 set chasing and advance, 20 clears attackReady, 22 becomes 23, and 24
               // becomes 11 at zero health.
               switch(this.dir) {
               case 1:
               case 6:
               case 18:
               case 21:
                  this.setState((byte)0);
                  break;
               case 5:
                  this.setState((byte)4);
                  break;
               case 10:
                  this.setState((byte)13);
                  break;
               case 11:
                  this.visible2 = false;
                  Sprite.game.notifyFollowers(this.x, this.y, GameLoader.dropRolls[GameLoader.nextRandomBelow(4)]);
                  break;
               case 13:
                  // When patienceCount reaches patience, the boss stands and sets chasing if it is
                  // in group 2. gotoScript(1) then runs on every end of state 13, and that call
                  // also sets state 0.
                  if (this.patienceCount++ >= this.patience) {
                     this.setState((byte)0);
                     if (this.scriptGroup == 2) {
                        this.chasing = true;
                     }
                  }

                  this.gotoScript(1);
                  break;
               case 14:
                  switch(Sprite.game.player.targetIndex) {
                  case 0:
                     this.setState((byte)15);
                     break;
                  default:
                     this.setState((byte)16);
                     break;
                  }
                  break;
               case 15:
               case 16:
                  this.chasing = true;
                  this.setState((byte)0);
                  this.nextScriptStep();
                  break;
               case 20:
                  Actor.attackReady = false;
                  this.setState((byte)0);
                  break;
               case 22:
                  this.setState((byte)23);
                  break;
               case 24:
                  if (this.health <= 0) {
                     this.setState((byte)11);
                     break;
                  }

                  this.setState((byte)0);
                  break;
               default:
                  break;
               }
            }

            this.frameIndex = this.frames[this.frameStep];
            switch(this.dir) {
            case 1:
            case 21:
               // States 1 and 21 switch to state 20 as soon as the static attackReady flag is set.
               if (Actor.attackReady) {
                  this.setState((byte)20);
               }
               break;
            case 6:
               switch(this.species) {
               case 1:
                  // Species 1 fires at frame 12 step 7, 25 px ahead and 24 px up. Species 4 fires
                  // at frame 27 step 6, 30 px ahead and 43 px up.
                  if (this.frameIndex == 12 && this.frameStep == 7) {
                     Walker.spawnWalker(0, this.signedByDir(10), this.signedByDir(0), 8, this.x + this.signedByDir(25), this.y - 24, 1, 0, Sprite.game.bossShots, 0);
                  }
                  break;
               case 4:
                  if (this.frameIndex == 27 && this.frameStep == 6) {
                     Walker.spawnWalker(0, this.signedByDir(8), -8, 10, this.x + this.signedByDir(30), this.y - 43, 1, 1, Sprite.game.bossShots, 2);
                  }
                  break;
               default:
                  break;
               }
               break;
            case 11:
               this.visible = this.frameStep % 2 == 0;
               break;
            case 15:
               if (this.frameIndex == 9 && this.frameStep == 0) {
                  Sprite.game.player.startAction((byte)27, 0, this.x, this.y, this.flags);
               }

               if (this.frameIndex == 10 && this.frameStep == 3) {
                  Sprite.game.player.startAction((byte)27, 1, this.x, this.y, this.flags);
               }

               if (this.frameIndex == 11 && this.frameStep == 12) {
                  Sprite.game.setMoveTarget(-1, 0, -1, 7);
                  Sprite.game.player.applyDamage(20);
                  Sprite.game.player.startAction((byte)28, 2, this.x, this.y, this.flags);
               }
               break;
            default:
               break;
            }

            this.alignSprites();
            break;
         default:
            break;
         }

         // Movement reads the velocities set above. updateAi runs after the new position is
         // committed, so its distance checks see this tick's x.
         this.alignSprites();
         this.moveAndCollide();
         this.stepPhysics();
         this.updateAi();
         this.advanceFrame();
         this.checkOffscreen();
      } catch (Exception ex) {
         System.out.println("update error  enemey =  " + ex);
      }

   }

   /**
    * Removes the boss once y reaches the map bottom at mapRows * 16 px (320 for 20 rows). A mode-1
    * boss also resets the game's attack state.
    */
   private void checkOffscreen() {
      if (this.y >= Sprite.game.mapRows * 16) {
         this.visible2 = false;
         if (this.moveMode == 1) {
            Sprite.game.resetAttackState();
         }
      }

   }

   /**
    * Counts frames and timers only in game modes 0, 4 and 16, so animations, the hit pause and the
    * recharge window freeze in any other mode.
    */
   void advanceFrame() {
      if (Sprite.game.mode == 0 || Sprite.game.mode == 4 || Sprite.game.mode == 16) {
         ++this.frameStep;
         if (this.hitCooldown != 0) {
            if (this.hitPause > 0) {
               --this.hitPause;
            } else {
               this.hitPause = 5;
               this.hitCooldown = 0;
            }
         }

         if (this.rechargeTimer > 0) {
            --this.rechargeTimer;
         } else {
            this.attacksLeft = 3;
            this.rechargeTimer = -1;
         }

      }
   }

   /**
    * Proposes the next position in tileX and tileY from dx and dy. Gates, trigger objects and the
    * landing test then adjust it, and stepPhysics copies the result to x and y.
    */
   private void moveAndCollide() {
      switch(this.moveMode) {
      case 2:
         // Constructor-built mode-2 bosses in states 3, 7, 9 or 12 stop and start falling when
         // isInLine returns true.
         if (this.entryMode != 2 && (this.dir == 3 || this.dir == 12 || this.dir == 9 || this.dir == 7) && this.isInLine(this.dir)) {
            this.dx = 0;
            this.dy = 1;
         }
         break;
      default:
         break;
      }

      this.tileX = this.x + this.dx;
      this.tileY = this.y + this.dy;
      // frameSpeed keeps the x from before the move, for the overshoot test in isScriptDone.
      this.frameSpeed = this.x;
      this.checkObstacle();
      this.applyTriggers();
      this.resolveTarget();
   }

   /**
    * Clamps against the first active gate overlapping the bounds. Gates with dir 0 or 2 block
    * sideways: the boss goes to the gate's right edge plus edgeOffset when it is to the right,
    * else to its left edge minus edgeOffset. Dir 1 blocks vertically: below the gate the boss is
    * pushed under it with dy 1, above it the boss stands on top.
    */
   private boolean checkObstacle() {
      // Horizontal edge offset: bodySizes plus bodyOffsets at column dir * 2 for this stage.
      int edgeOffset = GameLoader.bodySizes[this.stage][this.dir << 1] + GameLoader.bodyOffsets[this.stage][this.dir << 1];
      if (Sprite.game.gates != null) {
         Sprite obstacle = (Platform)Sprite.game.findActive(this.getBounds(true), Sprite.game.gates);
         if (obstacle != null) {
            if (obstacle.dir == 0 || obstacle.dir == 2) {
               if (this.x > obstacle.x) {
                  this.tileX = obstacle.x + obstacle.width + edgeOffset;
                  this.dx = 0;
                  return true;
               }

               this.tileX = obstacle.x - edgeOffset;
               this.dx = 0;
               return true;
            }

            if (obstacle.dir == 1) {
               if (this.y > obstacle.y) {
                  this.tileY = obstacle.y + obstacle.height + GameLoader.bodySizes[this.stage][this.dir * 2 + 1];
                  this.dy = 1;
                  return true;
               }

               this.dy = 0;
               this.tileY = obstacle.y;
               this.setState((byte)0);
            }
         }
      }

      return false;
   }

   /**
    * Skipped in game mode 16. When findLandingTile returns 0, state 4 with dy >= 0 stands, and any
    * state but 5 with dy >= 0 snaps tileY to landY. Any other result clears hitIndex and
    * onSurface.
    */
   private void resolveTarget() {
      if (Sprite.game.mode == 16) {
         return;
      }

      if (this.findLandingTile() == 0) {
         if (this.dir == 4 && this.dy >= 0) {
            this.setState((byte)0);
         }

         if (this.dir != 5 && this.dy >= 0) {
            this.tileY = this.landY;
         }
      } else {
         this.hitIndex = -1;
         this.onSurface = false;
      }

   }

   /**
    * Applies contact from banners, hazards, traps, walkers and boss shots, in that order, so
    * several can hit in one tick. Banners deal 20 plus stats[6] as source 100. Hazards and traps
    * deal their parameter as source 101, which skips the hit pause and gives state 11 at zero
    * health in mode 2.
    */
   private void applyTriggers() {
      Banner effects = (Banner)Sprite.game.findActive(this.getBounds(true), Sprite.game.banners);
      if (effects != null) {
         switch(this.moveMode) {
         case 1:
            if (this.dir != 4) {
               Banner.spawnBanner(this.x, this.y, 1, 12, 5);
               this.damage(20 + PlayerCharacter.stats[6], 100);
            }
            break;
         case 2:
            Banner.spawnBanner(this.x, this.y, 1, 12, 5);
            this.setState((byte)22);
            this.damage(20 + PlayerCharacter.stats[6], 100);
            break;
         default:
            break;
         }
      }

      if (Sprite.game.hazards != null) {
         int[] border = this.getBounds(false);
         Mover item = (Mover)Sprite.game.findActive(border, Sprite.game.hazards);
         // Hazard contact is ignored in states 11 and 24.
         if (item != null && this.dir != 11 && this.dir != 24) {
            this.damage(item.param, 101);
         }
      }

      if (Sprite.game.traps != null) {
         Platform trap = (Platform)Sprite.game.findActive(this.getBounds(true), Sprite.game.traps);
         if (trap != null) {
            this.damage(trap.extraParam, 101);
         }
      }

      // Each counted walker contact restarts the 20-frame window in which further hits wear down
      // attacksLeft.
      Walker actor = (Walker)Sprite.game.findActive(this.getBounds(true), Sprite.game.walkers);
      if (actor != null && this.canTrigger(actor)) {
         this.rechargeTimer = 20;
         switch(actor.moveMode) {
         case 0:
            // A stage-3 walker touching a boss in state 0 rolls the same stats[14] bonus as onHit.
            if (actor.stage == 3 && this.dir == 0) {
               if (PlayerCharacter.stats[15] != -1) {
                  if (GameLoader.nextRandomRange(0, 20 - PlayerCharacter.stats[15]) == 2) {
                     PlayerCharacter.stats[14] = PlayerCharacter.stats[11] + PlayerCharacter.stats[2];
                     Banner.spawnBanner(this.x, this.y, 1, 12, 5);
                  } else {
                     PlayerCharacter.stats[14] = 0;
                  }
               }
            }

            switch(Walker.sharedCounter) {
            default:
               if (actor.stage == 16 && actor.dir == 0) {
                  actor.airborne = true;
               }
               break;
            }
            break;
         case 2:
            Banner.spawnBanner(this.x, actor.y, 1, 12, 5);
            // Walkers in move mode 2 are consumed on contact and leave an effect at their own
            // height.
            actor.alive = false;
            break;
         default:
            break;
         }

         switch(this.moveMode) {
         case 1:
            if (this.dir != 4) {
               this.damage(actor.speedScale, actor.dir);
            }
            break;
         case 2:
            if (this.species != 2 && this.species != 6) {
               // rechargeTimer was just set to 20, so every stage-3 hit in dir 0 or 5 decrements
               // attacksLeft. Starting from 3, the first two hits give state 10 and the third
               // within the window gives state 22.
               if (actor.stage == 3 && (actor.dir == 0 || actor.dir == 5)) {
                  if (this.rechargeTimer > 0) {
                     --this.attacksLeft;
                  }

                  if (this.attacksLeft <= 0) {
                     this.setState((byte)22);
                  } else {
                     this.setState((byte)10);
                  }
               } else {
                  this.setState((byte)10);
               }
            }

            // Deals the walker's speedScale with its dir as source, so a walker in dir 2 does not
            // raise stats[9] in damage.
            this.damage(actor.speedScale, actor.dir);
            break;
         default:
            break;
         }
      }

      Walker bumped = (Walker)Sprite.game.findActive(this.getBounds(true), Sprite.game.bossShots);
      // Grounded, live boss shots hurt a mode-2 boss outside states 11, 22, 23 and 24, with the
      // shot's moveMode as source. Shots in move mode 0 are removed on contact.
      if (bumped != null && bumped.grounded && this.dir != 11 && this.dir != 24 && this.dir != 22 && this.dir != 23 && bumped.alive) {
         switch(bumped.moveMode) {
         case 0:
            switch(Walker.sharedCounter) {
            default:
               bumped.alive = false;
               break;
            }
            break;
         default:
            break;
         }

         switch(this.moveMode) {
         case 2:
            this.setState((byte)10);
            this.damage(bumped.speedScale, bumped.moveMode);
            break;
         default:
            break;
         }
      }

   }

   /**
    * Decides whether a walker contact counts. Mode 1 accepts it outside states 14, 22, 23 and 24
    * when other.hold is at most 0. Mode 2 accepts stage-1 and stage-3 walkers regardless of hold
    * outside states 4, 10, 11, 17, 18 and 24, and other walkers outside 4, 11, 17 and 18 when hold
    * is at most 0.
    */
   private boolean canTrigger(Walker other) {
      switch(this.moveMode) {
      case 1:
         if (this.dir != 14 && this.dir != 22 && this.dir != 23 && this.dir != 24 && other.hold <= 0) {
            return true;
         }

         return false;
      case 2:
         switch(other.stage) {
         case 1:
         case 3:
            if (this.dir != 11 && this.dir != 4 && this.dir != 17 && this.dir != 18 && this.dir != 10 && this.dir != 24) {
               return true;
            }

            return false;
         default:
            if (this.dir != 11 && this.dir != 4 && this.dir != 17 && this.dir != 18 && other.hold <= 0) {
               return true;
            }

            return false;
         }
      default:
         return false;
      }
   }

   /**
    * Only in game state 9 does it update dy, run the axis moves that clamp tileX and tileY, and
    * commit them to x and y. In any other state the boss does not move.
    */
   private void stepPhysics() {
      if (Sprite.game.state != 9) {
         return;
      }

      this.accelerate();
      this.moveInOrder();
      this.x = this.tileX;
      this.y = this.tileY;
   }

   private void moveInOrder() {
      switch(this.moveMode) {
      case 1:
         // In airborne states vertical movement goes first, so the state change on landing resets
         // dx before the horizontal step reads it.
         switch(this.dir) {
         case 4:
         case 12:
         case 18:
         case 22:
         case 23:
            this.moveVertical();
            this.moveHorizontal();
            return;
         default:
            this.moveHorizontal();
            this.moveVertical();
            return;
         }
      case 2:
         // Mode 2 also moves vertically first in states 4, 5, 17 and 23, so a state change on
         // landing happens before the horizontal step.
         switch(this.dir) {
         case 4:
         case 5:
         case 17:
         case 23:
            this.moveVertical();
            this.moveHorizontal();
            return;
         default:
            this.moveHorizontal();
            this.moveVertical();
            return;
         }
      default:
         break;
      }
   }

   /**
    * A moving body uses tryMove. A still one uses resolveSlide, which pushes it out of a blocking
    * column.
    */
   private void moveHorizontal() {
      switch(this.moveMode) {
      case 1:
      case 2:
         if (this.dx != 0) {
            this.tryMove(0);
            break;
         }

         this.resolveSlide(0);
         break;
      default:
         break;
      }
   }

   /**
    * dy < 0 uses the ceiling search and dy > 0 uses the floor search, reacting to landing by
    * state. In mode 1, dy of 0 runs resolveSlide's check for starting a fall.
    */
   private void moveVertical() {
      switch(this.moveMode) {
      case 1:
         if (this.dy < 0) {
            this.tryMove(1);
            break;
         }

         if (this.dy > 0) {
            if (this.tryMove(1)) {
               switch(this.dir) {
               case 4:
                  // Landing from state 4 advances the script, and personIndex 0 also sets a move
                  // target.
                  if (this.personIndex == 0) {
                     Sprite.game.setMoveTarget(-1, 1, -1, 5);
                  }

                  this.nextScriptStep();
                  break;
               case 23:
                  if (this.personIndex != 2) {
                     Sprite.game.setMoveTarget(-1, 1, -1, 5);
                  }

                  this.setState((byte)24);
                  this.dy = 0;
                  break;
               default:
                  this.setState((byte)0);
                  break;
               }
            }
            break;
         }

         this.resolveSlide(1);
         break;
      case 2:
         if (this.dy < 0) {
            this.tryMove(1);
         }

         if (this.dy > 0) {
            if (this.tryMove(1)) {
               switch(this.dir) {
               case 4:
                  this.setState((byte)0);
                  this.dy = 0;
                  return;
               case 17:
                  this.charging = true;
                  this.dy = 0;
                  return;
               case 23:
                  if (this.species == 2 || this.species == 3 || this.species == 4) {
                     Sprite.game.setMoveTarget(-1, 1, -1, 5);
                  }

                  this.setState((byte)24);
                  this.chasing = true;
                  this.dy = 0;
                  return;
               default:
                  return;
               }
            }

            // Falling with no floor found enters state 4 unless already in state 4, 22 or 23.
            if (this.dir != 4 && this.dir != 22 && this.dir != 23) {
               this.setState((byte)4);
            }
            break;
         }

         this.resolveSlide(1);
         break;
      default:
         break;
      }
   }

   /**
    * Moves along one axis and clamps targetX or targetY at the first blocking tile; returns true
    * on contact. Axis 0 is horizontal and is skipped while onPath. Axis 1 is vertical, and the
    * sign of dy picks the floor or ceiling test. Tiles are 16 pixels.
    */
   boolean tryMove(int axis) {
      if (axis == 0) {
         if (this.onSurface) {
            return false;
         }

         int edgeOffset = GameLoader.bodySizes[this.stage][this.dir << 1] + GameLoader.bodyOffsets[this.stage][this.dir << 1];
         if (this.dx > 0) {
            int topRow = this.getAnchor(2)[1];
            int bottomRow = this.getAnchor(3)[1];
            int endCol = Sprite.game.floorDivCell(this.tileX + edgeOffset);
            int startCol = Sprite.game.floorDivCell(this.x);
            // slow moves only test the destination column
            if (this.dx < 8) {
               startCol = endCol;
            }

            for(int col = startCol; col <= endCol; ++col) {
               for(int row = topRow; row <= bottomRow; ++row) {
                  int tile = Sprite.game.tileAt(col, row);
                  // Tile -5 also blocks, but only when moving right.
                  if (Actor.isPassable(tile, this) || tile == -5) {
                     // Puts the right edge against the left side of the blocking column: col 12
                     // with edgeOffset 10 gives tileX 192 - 10 = 182.
                     this.tileX = col * 16 - edgeOffset;
                     return true;
                  }
               }
            }

            return false;
         }

         if (this.dx < 0) {
            int topRow = this.getAnchor(0)[1];
            int bottomRow = this.getAnchor(1)[1];
            int endCol = Sprite.game.floorDivCell(this.tileX - edgeOffset);
            int startCol = Sprite.game.floorDivCell(this.x);
            if (this.dx > -8) {
               startCol = endCol;
            }

            for(int col = startCol; col >= endCol; --col) {
               for(int row = topRow; row <= bottomRow; ++row) {
                  if (Actor.isPassable(Sprite.game.tileAt(col, row), this)) {
                     // Puts the left edge against the right side of the blocking column: col 12
                     // with edgeOffset 10 gives 208 + 10 = 218.
                     this.tileX = (col + 1) * 16 + edgeOffset;
                     return true;
                  }
               }
            }

            return false;
         }
      } else if (axis == 1) {
         if (this.dy >= 0) {
            int[] foot = this.getAnchor(5);
            int lastRow = foot[1];
            int firstRow = lastRow;
            // More rows are tested as fall speed grows, so a fast fall cannot skip a tile. At dy
            // 16 the row above the foot is added, and from 22 the row below. With the foot on row
            // 10, dy 24 tests rows 9 to 11.
            if (this.dy >= 16) {
               firstRow = foot[1] - 1;
            }

            if (this.dy >= 22) {
               lastRow = foot[1] + 1;
            }

            int col = foot[0];

            for(int row = firstRow; row <= lastRow; ++row) {
               if (Actor.isWalkableTile(Sprite.game.tileAt(col, row), this.dy)) {
                  // Lands on top of the walkable row: row 10 gives tileY 160.
                  this.tileY = row * 16;
                  return true;
               }
            }

            return false;
         }

         int[] head = this.getAnchor(6);
         int lowRow = head[1];
         int nextRow = head[1] + 1;
         int col = head[0];

         // The ceiling search runs from two rows below the head up to the head row, so the lowest
         // matching tile wins.
         for(int row = nextRow + 1; row >= lowRow; --row) {
            if (Actor.isWalkableTile(Sprite.game.tileAt(col, row), this.dy)) {
               this.tileY = (row + 1) * 16 + GameLoader.bodySizes[this.stage][this.dir * 2 + 1];
               return true;
            }
         }

         return false;
      }

      return false;
   }

   /**
    * Handles a body that is not moving on an axis. Axis 0 scans the column of the leading-side
    * anchors, from the row under the top anchor to the bottom anchor; each row where isPassable
    * holds resets tileX, so the last match wins. Axis 1 starts state 4 in the listed states when
    * the floor test fails and the boss is neither on a surface nor attached.
    */
   private void resolveSlide(int axis) {
      switch(this.moveMode) {
      case 1:
         if (axis == 0) {
            int edgeOffset = GameLoader.bodySizes[this.stage][this.dir << 1] + GameLoader.bodyOffsets[this.stage][this.dir << 1];
            int[] top;
            int[] bottom;
            if (this.getFacing((byte)0) == 1) {
               top = this.getAnchor(2);
               bottom = this.getAnchor(3);
            } else {
               top = this.getAnchor(0);
               bottom = this.getAnchor(1);
            }

            for(int row = top[1] + 1; row <= bottom[1]; ++row) {
               if (Actor.isPassable(Sprite.game.tileAt(top[0], row), this)) {
                  if (this.getFacing((byte)0) == 1) {
                     this.tileX = top[0] * 16 - edgeOffset + 1;
                  } else {
                     this.tileX = top[0] * 16 + 16 + edgeOffset - 2;
                  }
               }
            }
            break;
         }

         if (axis == 1) {
            switch(this.dir) {
            case 0:
               if (!this.tryMove(1) && !this.onSurface && !this.isAttached()) {
                  this.setState((byte)4);
               }
               break;
            default:
               break;
            }
         }
         break;
      case 2:
         if (axis == 0) {
            int edgeOffset = GameLoader.bodySizes[this.stage][this.dir << 1] + GameLoader.bodyOffsets[this.stage][this.dir << 1];
            int[] top;
            int[] bottom;
            if (this.getFacing((byte)0) == 1) {
               top = this.getAnchor(2);
               bottom = this.getAnchor(3);
            } else {
               top = this.getAnchor(0);
               bottom = this.getAnchor(1);
            }

            for(int row = top[1] + 1; row <= bottom[1]; ++row) {
               if (Actor.isPassable(Sprite.game.tileAt(top[0], row), this)) {
                  if (this.getFacing((byte)0) == 1) {
                     this.tileX = top[0] * 16 - edgeOffset + 1;
                  } else {
                     this.tileX = top[0] * 16 + 16 + edgeOffset - 2;
                  }
               }
            }
            break;
         }

         if (axis == 1) {
            switch(this.dir) {
            case 0:
            case 2:
            case 3:
            case 7:
            case 9:
            case 10:
               if (!this.tryMove(1) && !this.onSurface && !this.isAttached()) {
                  this.setState((byte)4);
               }
               break;
            default:
               break;
            }
         }
         break;
      default:
         break;
      }
   }

   /**
    * Changes dy each tick by state, so falls, rises and knockbacks build speed. States without a
    * case keep their velocity.
    */
   private void accelerate() {
      switch(this.moveMode) {
      case 1:
         switch(this.dir) {
         case 4:
         case 18:
            switch(this.fallMode) {
            case 0:
               this.dy += 2;
               if (this.dy >= 16) {
                  this.dy = 16;
               }
               break;
            case 1:
               this.dy += 4;
               if (this.dy >= 28) {
                  this.dy = 28;
               }
               break;
            default:
               break;
            }
            break;
         // With moveDy -9 and gravity 3, dy goes -6, -3, 0, and state 4 starts on the third tick.
         case 7:
            // The rise ends once dy turns non-negative, and the fall state takes over.
            this.dy += this.gravity;
            if (this.dy >= 0) {
               this.setState((byte)4);
            }

            if (this.dy >= 16) {
               this.dy = 16;
            }
            break;
         case 22:
            ++this.dy;
            break;
         case 23:
            this.dy += 3;
            break;
         default:
            break;
         }

         // In mode 1 checkWall also clamps tileX against walls every tick.
         this.checkWall();
         break;
      case 2:
         switch(this.dir) {
         case 4:
            // A mode-2 fall adds 6 per tick and stops at 28: 6, 12, 18, 24, then 28.
            this.dy += 6;
            if (this.dy >= 28) {
               this.dy = 28;
            }
            break;
         case 5:
            if (this.dy < 0) {
               this.dy += 3;
               if (this.dy >= 0) {
                  // At the top of the jump dy becomes 1, so the downward floor test runs from
                  // the next tick on.
                  this.dy = 1;
               }
               break;
            }

            this.dy = this.dy >= 28 ? 28 : this.dy + 6;
            break;
         case 10:
         case 13:
            // Hurt state 10 and state 13 hold the boss still regardless of earlier velocity.
            this.dx = 0;
            this.dy = 0;
            break;
         case 22:
            ++this.dy;
            break;
         case 23:
            this.dy += 3;
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Shakes the drawn part by one pixel: +1 on even frame steps and -1 on odd ones. Mode 1 shakes
    * in every state and mode 2 only in states 10, 20 and 25. Only screenX changes, after
    * paintFrames has computed it.
    */
   void syncSprite() {
      switch(this.moveMode) {
      case 1:
         if (this.frameStep % 2 == 0) {
            ++this.screenX;
            break;
         }

         --this.screenX;
         break;
      case 2:
         switch(this.dir) {
         case 10:
         case 20:
         case 25:
            if (this.frameStep % 2 == 0) {
               ++this.screenX;
               return;
            }

            --this.screenX;
            return;
         default:
            return;
         }
      default:
         break;
      }
   }

   /**
    * Advances the script pointer and applies the new entry. Past the end of a group, mode 1
    * applies entry 0 of the same group and then jumps to finalScript, whose first entry replaces
    * it. Mode 2 lets the finished group choose: 0 goes to 3, 2 restores the saved position, 3 goes
    * to 0, 4 to 5, 6 to 3, and others restart.
    */
   void nextScriptStep() {
      switch(this.moveMode) {
      case 1:
         ++this.scriptStep;
         if (this.scriptStep >= GameLoader.spriteLayer[this.scriptGroup].length) {
            this.scriptStep = -1;
            this.nextScriptStep();
            this.gotoScript(this.finalScript);
            break;
         }

         this.script = GameLoader.spriteLayer[this.scriptGroup][this.scriptStep];
         // Entries with a negative opcode are ignored in mode 1. 53 holds for 60 ticks and faces
         // the side in script[1]. 54 and 55 hold for 40 and 30 ticks, and 100 holds for
         // script[1] ticks. 101 only sets facing, and any other value is entered as a state.
         if (this.script[0] >= 0) {
            switch(this.script[0]) {
            case OP_WAIT:
            case OP_MOVE:
               break;
            case OP_FACE:
               this.waitTicks = 1;
               this.waitLimit = 60;
               this.setState((byte)0);
               this.setFlags((byte)0, (byte)this.script[1]);
               break;
            case OP_DELAY:
               this.waitTicks = 1;
               this.waitLimit = 40;
               break;
            case OP_LOOP:
               this.waitTicks = 1;
               this.waitLimit = 30;
               break;
            case 100:
               this.waitTicks = 1;
               this.waitLimit = this.script[1];
               break;
            case 101:
               this.setFlags((byte)0, (byte)this.script[1]);
               break;
            default:
               switch(this.script[0]) {
               case 1:
               case 2:
               case 3:
                  // Walk entries have the layout {1|2|3, target, speed X, speed Y}. setState for
                  // states 1 to 3 reads moveDx and moveDy as velocities.
                  this.patrolX = this.script[1];
                  this.moveDx = this.script[2];
                  this.moveDy = this.script[3];
                  this.faceTarget(this.patrolX);
                  break;
               case 5:
                  this.waitTicks = 1;
                  this.waitLimit = this.script[1];
                  break;
               case 7:
                  // A jump entry has the layout {7, dx, dy, gravity per tick, fall mode}.
                  // fallMode chooses the fall in accelerate.
                  this.moveDx = this.script[1];
                  this.moveDy = this.script[2];
                  this.gravity = this.script[3];
                  this.fallMode = this.script[4];
                  break;
               default:
                  break;
               }

               this.setState((byte)this.script[0]);
               break;
            }
         }
         break;
      case 2:
         ++this.scriptStep;
         // Group 3 is measured against ownScript, and every other group against the tier's table.
         if (this.scriptGroup != 3 && this.scriptStep >= GameLoader.tierScripts[this.tier][this.scriptGroup].length || this.scriptGroup == 3 && this.scriptStep >= this.ownScript.length) {
            switch(this.scriptGroup) {
            case 0:
               this.gotoScript(3);
               break;
            case 2:
               switch(this.stage) {
               case 3:
                  break;
               default:
                  this.chasing = true;
                  break;
               }

               // After an attack script ends, the patrol sequence that was interrupted resumes.
               // savedStep - 1 is used because nextScriptStep increments first, so with savedStep 4 entry
               // 4 is read again. Both values pass through a byte, so anything above 127 wraps.
               this.scriptGroup = (short)(byte)this.savedGroup;
               this.scriptStep = (short)(byte)(this.savedStep - 1);
               this.nextScriptStep();
               break;
            case 3:
               this.gotoScript(0);
               break;
            case 4:
               this.gotoScript(5);
               break;
            case 6:
               this.gotoScript(3);
               break;
            default:
               this.scriptStep = -1;
               this.nextScriptStep();
               break;
            }
            break;
         }

         this.script = this.scriptGroup == 3 ? this.ownScript[this.scriptStep] : GameLoader.tierScripts[this.tier][this.scriptGroup][this.scriptStep];
         switch(this.script[0]) {
         case 3:
            break;
         // Entries 8 and 17 set a timer from script[1] and enter that state.
         case 8:
         case 17:
            this.waitTicks = 1;
            this.waitLimit = this.script[1];
            this.setState((byte)this.script[0]);
            break;
         case 100:
            this.waitTicks = 1;
            this.waitLimit = this.script[1];
            break;
         case 101:
            this.setFlags((byte)0, (byte)this.script[1]);
            break;
         default: {
            if (this.script[0] >= 0) {
               this.setState((byte)this.script[0]);
               break;
            }

            // negative entries start a game script
            int scriptId = Math.abs(this.script[0]) - 1;
            Sprite.game.setState((byte)5);
            Sprite.game.stageCounter = this.script[1];
            Sprite.game.showIntro(scriptId);
            break;
         }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Applies the boss's attack areas by state. stunPlayerIn uses the bounds or the alternative box
    * with attackPower. triggerAction covers the grab states. Mode-2 attack states also damage
    * enemies in the box by 5.
    */
   private void alignSprites() {
      switch(this.moveMode) {
      case 1:
         switch(this.dir) {
         case 1:
            Sprite.game.stunPlayerIn(this.getBounds(true), this.attackPower);
            break;
         case 4:
         case 6:
         case 7:
         case 9:
         case 13:
         case 15:
         case 18:
            Sprite.game.stunPlayerIn(this.getHitBoxAlt(), this.attackPower);
            break;
         case 19:
         case 20:
         case 21:
            Sprite.game.triggerAction(this.getHitBoxAlt());
            break;
         default:
            break;
         }
         break;
      case 2:
         switch(this.dir) {
         case 1:
         case 6:
         case 21:
            Sprite.game.stunPlayerIn(this.getHitBoxAlt(), this.attackPower);
            Sprite.game.damageEnemyIn(this.getHitBoxAlt(), 5);
            break;
         case 7:
            Sprite.game.stunPlayerIn(this.getBounds(true), this.attackPower);
            break;
         case 14:
         case 15:
         case 16:
            Sprite.game.triggerAction(this.getHitBoxAlt());
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }
   }

   /**
    * Returns a new box {x, y, width, height} for the tier. It returns null for the null tier row,
    * or while player.dir is 26, 27 or 28.
    */
   private int[] getHitBox() {
      if (Sprite.game.player.dir != 27 && Sprite.game.player.dir != 26 && Sprite.game.player.dir != 28) {
         int[] box = new int[4];
         if (hitBoxOffsets[this.tier] != null) {
            box[0] = this.x + hitBoxOffsets[this.tier][0];
            box[1] = this.y + hitBoxOffsets[this.tier][1];
            box[2] = hitBoxOffsets[this.tier][2];
            box[3] = hitBoxOffsets[this.tier][3];
            if (this.getFacing((byte)0) == 0) {
               box[0] = this.x - hitBoxOffsets[this.tier][0] - box[2];
            }

            return box;
         } else {
            return null;
         }
      } else {
         return null;
      }
   }

   /**
    * Draws each part of the current frame from four shorts: image index, zone, x offset and y
    * offset. The zone, 1-based with its sign ignored, selects four clip values from actorParts.
    * Facing 0 mirrors the offset and subtracts clip[2]: offset 10, clip[2] 20, x 300 and camX 100
    * give 210 for facing 1 and 170 for facing 0.
    */
   void paintFrames(Graphics g) {
      short[] parts = GameLoader.actorFrames[this.stage][this.frameIndex];
      short[] clip = new short[4];
      int camX = Sprite.game.camX;
      int camY = Sprite.game.camY;

      for(int part = 0; part < parts.length / 4; ++part) {
         int base = part * 4;
         int zone = (Math.abs(parts[base + 1]) - 1) * 4;

         for(int k = 0; k < 4; ++k) {
            clip[k] = GameLoader.actorParts[this.stage][zone + k];
         }

         this.screenX = this.getFacing((byte)0) == 1 ? this.x + parts[base + 2] - camX : this.x - parts[base + 2] - clip[2] - camX;
         this.screenY = this.y + parts[base + 3] - camY;
         byte dir = Sprite.getDirCode(parts[base], parts[base + 1]);
         Image image = Sprite.game.splashImages[Math.abs(parts[base])];
         this.syncSprite();
         if (this.getFacing((byte)0) == 1) {
            GameLoader.drawClipped(g, clip, this.screenX, this.screenY, dir, image);
         } else {
            GameLoader.drawRotatedClipped(g, clip, this.screenX, this.screenY, dir, image);
         }
      }

   }

   /**
    * In game modes 4 and 5, while the player runs the stage's opening script group, only tier-3 or
    * mode-1 bosses are drawn. In every other case the boss is drawn.
    */
   void paint(Graphics g) {
      if (Sprite.game.mode != 4 && Sprite.game.mode != 5) {
         this.paintFrames(g);
      } else if (Sprite.game.player.scriptGroup == GameLoader.openingScripts[Sprite.game.stage]) {
         if (this.tier == 3 || this.moveMode == 1) {
            this.paintFrames(g);
         }
      } else {
         this.paintFrames(g);
      }

   }

   /**
    * Outlines getBounds(true) in blue, in screen coordinates, with the clip reset to 240 by 320.
    */
   private void drawBounds(Graphics g) {
      g.setClip(0, 0, 240, 320);
      g.setColor(0, 0, 255);
      int[] border = this.getBounds(true);
      g.drawRect(border[0] - Sprite.game.camX, border[1] - Sprite.game.camY, border[2], border[3]);
   }

   /**
    * Returns true once the current script entry has finished, which lets the caller
    * move to the next entry. Opcodes 50 to 55 always return false here, because updateAi advances
    * those entries itself.
    */
   boolean isScriptDone() {
      switch(this.moveMode) {
      case 1:
         switch(this.script[0]) {
         case 1:
            // Entry 1 finishes when x reaches patrolX in the facing direction. For personIndex 0
            // it also sets a move target and drops two falling shots from the camera top, one at
            // the player's x and one 80 px further in the boss's facing.
            if (this.getFacing((byte)0) == 1 && this.x >= this.patrolX || this.getFacing((byte)0) == 0 && this.x <= this.patrolX) {
               this.x = this.patrolX;
               if (this.personIndex == 0) {
                  Sprite.game.setMoveTarget(2, -1, 11, -1);
                  Walker.spawnFalling(30, 16, 20, Sprite.game.player.x, Sprite.game.camY, 1, 1, Sprite.game.bossShots, 3);
                  Walker.spawnFalling(30, 16, 20, Sprite.game.player.x + this.signedByDir(80), Sprite.game.camY, 1, 1, Sprite.game.bossShots, 3);
               }

               this.setState((byte)0);
               return true;
            }
            break;
         case 2:
            if (this.getFacing((byte)0) == 1 && this.x >= this.patrolX || this.getFacing((byte)0) == 0 && this.x <= this.patrolX) {
               this.x = this.patrolX;
               this.setState((byte)0);
               return true;
            }
            break;
         case 3:
            // Entry 3 compares y against patrolX, finishing once y is at or below that value and
            // entering state 5.
            if (this.y <= this.patrolX) {
               this.setState((byte)5);
               return true;
            }
            break;
         case 4:
         case 18:
            // Falling entries finish when the foot column meets a walkable tile on the foot row or
            // the row above, or when the boss is on a surface or attached.
            if (this.dy >= 0) {
               int[] foot = this.getAnchor(5);
               int fromRow = foot[1] - 1;
               int toRow = foot[1];
               int col = foot[0];

               for(int row = fromRow; row <= toRow; ++row) {
                  if (Actor.isWalkableTile(Sprite.game.tileAt(col, row), this.dy) || this.onSurface || this.isAttached()) {
                     return true;
                  }
               }
            }
            break;
         case 5:
         case 100:
            if (this.waitTicks > this.waitLimit) {
               return true;
            }
            break;
         case 7:
         case 19:
            return false;
         case 10:
            if (Sprite.game.player.skipFlag) {
               return true;
            }
            break;
         case 50:
         case 51:
         case 53:
         case 54:
         case 55:
            return false;
         default:
            if (this.frameStep >= this.frames.length - 1) {
               return true;
            }
            break;
         }

         // A boss that is standing while its entry is unfinished re-enters the entry's state,
         // except for timer and facing entries.
         if (this.dir == 0 && this.dir != this.script[0] && this.script[0] != 100 && this.script[0] != 101) {
            this.setState((byte)this.script[0]);
         }
         break;
      case 2:
         // No entry finishes while the boss is in state 13.
         if (this.dir != 13) {
            switch(this.script[0]) {
            case 2:
            case 3: {
               short target = this.script[1];
               if (this.x == target) {
                  this.setState((byte)0);
                  return true;
               }

               // frameSpeed holds x from before this tick's move. The boss turns toward the target
               // and restarts state 3 from standing. Going from 90 to 110 with target 100 gives
               // (90 - 100) * (110 - 100) = -200, so x snaps to 100 and the entry ends.
               if (this.frameSpeed <= target && this.getFacing((byte)0) == 0) {
                  this.setFlags((byte)0, (byte)1);
               } else if (this.frameSpeed >= target && this.getFacing((byte)0) == 1) {
                  this.setFlags((byte)0, (byte)0);
               }

               this.dx = this.signedByDir(this.dx);
               if (this.dir == 0) {
                  this.setState((byte)3);
               }

               // passed the target during this step
               if ((this.frameSpeed - target) * (this.x - target) < 0) {
                  this.x = this.script[1];
                  this.setState((byte)0);
                  return true;
               }
               break;
            }
            case 8:
               return false;
            case 14:
               return false;
            case 17:
               if (this.charging) {
                  return true;
               }

               return false;
            case 19:
               // Entry 19 finishes once the game's fadeDelay is non-zero.
               if (Sprite.game.fadeDelay != 0) {
                  return true;
               }
               break;
            case 100:
               if (this.waitTicks > this.waitLimit) {
                  return true;
               }
               break;
            default:
               if (this.frameStep >= this.frames.length - 1) {
                  return true;
               }
               break;
            }
         }
         break;
      default:
         break;
      }

      return false;
   }

   /**
    * Restarts the given group from entry 0. Mode 2 first resets to state 0, so the new entry's
    * state starts from standing.
    */
   private void gotoScript(int scriptId) {
      switch(this.moveMode) {
      case 1:
         this.scriptStep = -1;
         this.scriptGroup = (short)scriptId;
         this.nextScriptStep();
         break;
      case 2:
         this.scriptStep = -1;
         this.scriptGroup = (short)scriptId;
         this.setState((byte)0);
         this.nextScriptStep();
         break;
      default:
         break;
      }

   }

   /**
    * Sources other than 100, 101 and 2 add 2 + stats[8] to stats[9], capped at stats[10]. With
    * stats[8] 1, stats[9] 8 and a cap of 10, the result is 10, not 11.
    */
   private void damage(int amount, int source) {
      if (source != 100 && source != 101 && source != 2) {
         PlayerCharacter.stats[9] += 2 + PlayerCharacter.stats[8];
         if (PlayerCharacter.stats[9] >= PlayerCharacter.stats[10]) {
            PlayerCharacter.stats[9] = PlayerCharacter.stats[10];
         }
      }

      this.applyDamage(amount, source);
   }

   /**
    * Tests the right-side anchor column when dx > 0 and the left-side one when dx < 0. On contact
    * it places tileX against that tile and returns true, and a boss in state 0 is kept 7 px
    * further off. setState uses the result to stop sideways motion when falling starts.
    */
   boolean checkWall() {
      int edgeOffset = GameLoader.bodySizes[this.stage][this.dir << 1] + GameLoader.bodyOffsets[this.stage][this.dir << 1];
      int topRow = this.getAnchor(2)[1];
      int bottomRow = this.getAnchor(3)[1];
      int col = this.getAnchor(2)[0];
      int standGap = 0;
      if (this.dx > 0) {
         for(int row = topRow; row <= bottomRow; ++row) {
            if (Actor.isPassable(Sprite.game.tileAt(col, row), this)) {
               if (this.dir == 0) {
                  standGap = 7;
               }

               this.tileX = col * 16 - edgeOffset - standGap;
               return true;
            }
         }
      }

      if (this.dx < 0) {
         int leftTop = this.getAnchor(0)[1];
         int leftBottom = this.getAnchor(1)[1];
         int leftCol = this.getAnchor(0)[0];

         for(int row = leftTop; row <= leftBottom; ++row) {
            int tile = Sprite.game.tileAt(leftCol, row);
            if (this.dir == 0) {
               standGap = 7;
            }

            if (Actor.isPassable(tile, this)) {
               this.tileX = (leftCol + 1) * 16 + edgeOffset + standGap;
               return true;
            }
         }

         return false;
      }

      return false;
   }

   private void applyDamage(int amount, int source) {
      // armor is subtracted from the hit. If the difference is zero it is dealt as
      // zero; only a negative difference becomes 1. With armour 3, a hit of 5 deals 2, a hit of 3
      // deals 0, and a hit of 2 deals 1.
      this.health -= amount - this.armor >= 0 ? amount - this.armor : 1;
      // At zero health, mode 1 enters state 22 for personIndex 0 or 2, and state 14 for others.
      // Mode 2 enters state 11 for source 101 and state 22 otherwise.
      if (this.health <= 0) {
         switch(this.moveMode) {
         case 1:
            if (this.personIndex != 0 && this.personIndex != 2) {
               this.setState((byte)14);
               break;
            }

            this.setState((byte)22);
            break;
         case 2:
            if (source == 101) {
               this.setState((byte)11);
               break;
            }

            this.setState((byte)22);
            break;
         default:
            break;
         }
      }

      // Hits with source 101 leave hitCooldown and hitPause untouched.
      if (source != 101) {
         this.hitCooldown = amount;
         this.hitPause = 5;
      }

   }

   /**
    * Has no effect for bosses; the value is ignored.
    */
   void checkSuspend(int value) {
   }
}
