/*
 * Script-driven enemy built from one enemyTable row. Each update advances the animation and lets
 * refreshState propose tileX and tileY from dx and dy and fire stage-specific triggers. It then
 * commits that position only in game state 9 and runs Actor.tick, which drives isScriptDone,
 * nextScriptStep and checkSuspend. Script steps come from GameLoader.scriptGroups: opcode 100
 * waits, 101 sets facing, negative opcodes start a game event, and other values become the state
 * given to setState. States 0 to 3 are idle, walking, hurt and dying.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public class Enemy
  extends Actor
{
  static final byte SCRIPT_A = 1;
  static final byte SCRIPT_B = 2;
  static final byte SCRIPT_C = 3;
  int brIndex;
  byte endScript;
  boolean needsReset;
  private int idleTicks;
  
  Enemy(int id)
  {
    // Row layout: x, y, initial dir (overwritten by setState below), stage, endScript, facing
    // flags, kind.
    short[] src = GameLoader.enemyTable[id];
    
    this.x = src[0];
    this.y = src[1];
    this.dir = ((short) (byte) src[2]);
    this.stage = src[3];
    this.endScript = ((byte) src[4]);
    this.flags = ((byte) src[5]);
    this.kind = ((byte) src[6]);
    
    // Kind 5 gets double health, 300 instead of 150.
    int maxHealth = this.kind == 5 ? 300 : 150;
    this.maxHealth = ((short) maxHealth);
    this.health = ((short) maxHealth);
    
    this.scriptGroup = 0;
    // Starts at -1 so the nextScriptStep call below loads step 0 of group 0.
    this.scriptStep = -1;
    this.idleTicks = 0;
    this.alive = true;
    this.visible2 = true;
    this.needsReset = true;
    
    setState((byte) 0);
    nextScriptStep();
  }
  
  void update()
  {
    if (!this.alive) {
      return;
    }
    // At the end of a sequence, hurt returns to idle. Dying spawns a banner and removes the enemy,
    // and kind 5 also queues pendingCommand 11. Other states loop from frame 0.
    if (this.frameStep >= this.frames.length)
    {
      this.frameStep = 0;
      switch (this.dir)
      {
      case 2: 
        setState((byte) 0);
        break;
      case 3: 
        switch (this.kind)
        {
        case 5: 
          this.game.pendingCommand = 11;
          break;
        }
        Banner.spawnBanner(this.x, this.y, 1, 12, 0);
        this.alive = false;
      }
    }
    else
    {
      this.frameIndex = this.frames[this.frameStep];
    }
    refreshState();
    commitPosition();
    super.tick();
    this.frameStep += 1;
  }
  
  void setState(byte state)
  {
    switch (state)
    {
    case 0: 
      this.dy = (this.dx = 0);
      break;
    case 1: 
      switch (this.stage)
      {
      // Walking speed per tick depends on stage: 2 for stages 7 and 8, 4 for 9 and 1 otherwise,
      // signed by facing.
      case 7: 
      case 8: 
        this.dx = signedByDir(2);
        break;
      case 9: 
        this.dx = signedByDir(4);
        break;
      default: 
        this.dx = signedByDir(1);
      }
      this.dy = 0;
      break;
    case 2: 
      this.dy = (this.dx = 0);
      break;
    case 3: 
      this.dy = (this.dx = 0);
    }
    // The state number also becomes dir and picks its animation sequence through sequenceMaps[kind].
    selectSequence(state, GameLoader.sequenceMaps[this.kind]);
  }
  
  private void refreshState()
  {
    // This is only a proposal. commitPosition copies it into x and y only when state is 9.
    this.tileX = (this.x + this.dx);
    this.tileY = (this.y + this.dy);
    // An idle stage 10 kind 5 enemy switches to its endScript group as soon as the player is in
    // range; past x 2512 it also sets playerIndex to 1.
    if (this.game.mode == 0) {
      switch (this.dir)
      {
      case 0: 
        if ((this.stage == 10) && (this.kind == 5)) {
          if (isInRange())
          {
            this.scriptStep = -1;
            this.scriptGroup = this.endScript;
            nextScriptStep();
            if (this.x >= 2512) {
              this.game.playerIndex = 1;
            }
          }
        }
        break;
      }
    }
    if (this.stage == 10) {
      if (this.kind == 5)
      {
        if (this.game.mode == 0)
        {
          // idleTicks counts only while itemPending is clear, and the eleventh such update sets
          // it. While it is pending, the game switches to state 2 once this enemy's box leaves the
          // view.
          if ((!this.game.itemPending) && (this.idleTicks++ >= 10))
          {
            this.game.itemPending = true;
            this.idleTicks = 0;
          }
          if ((this.game.itemPending) && (!GameScreen.rectsOverlap(getBox(), this.game.viewRect()))) {
            this.game.setState((byte) 2);
          }
        }
      }
      else if ((this.kind == 6) && 
        (GameScreen.rectsOverlap(getBox(), this.game.viewRect())) && 
        (this.scriptGroup == 0) && 
        (this.endScript != 13))
      {
        // Kind 6 on stage 10 starts its endScript group the first time it is on screen while still
        // in group 0, unless endScript is 13.
        this.scriptStep = -1;
        this.scriptGroup = this.endScript;
        nextScriptStep();
      }
    }
    // A cleared needsReset switches to the endScript group once and sets the flag again.
    if (!this.needsReset)
    {
      this.scriptGroup = this.endScript;
      this.needsReset = true;
    }
    checkHold();
  }
  
  private void checkHold()
  {
    if ((this.stage == 10) && (this.health >= 0) && (this.kind == 6)) {}
  }
  
  /**
   * The player's proposed bounds must overlap a tall box starting 50 px left of x (250 wide, 800
   * above the foot). If both camera limits are set, findArenaRule must also return -1 for this
   * enemy's box.
   */
  private boolean isInRange()
  {
    if (Sprite.overlaps(this.game.player.getBounds(true), getBodyBox()))
    {
      if ((GameScreen.camMinX == -1) || (GameScreen.camMaxX == -1)) {
        return true;
      }
      if (this.game.player.findArenaRule(getBox()) == -1) {
        return true;
      }
    }
    return false;
  }
  
  private void commitPosition()
  {
    // Only game state 9 commits the proposal; in every other state the enemy stays put even while
    // dx is set.
    if (this.game.state != 9) {
      return;
    }
    this.x = this.tileX;
    this.y = this.tileY;
  }
  
  int[] getBox()
  {
    switch (this.stage)
    {
    case 10: 
      // Stage 10 uses a 127 by 85 box; the others are 32 by 48 around x, with the bottom on y.
      return new int[] { this.x - 68, this.y - 85, 127, 85 };
    }
    return new int[] { this.x - 16, this.y - 48, 32, 48 };
  }
  
  int[] getBodyBox()
  {
    return new int[] { this.x - 50, this.y - 800, 250, 800 };
  }
  
  void paint(Graphics g)
  {
    super.paint(g);
    switch (this.stage)
    {
    case 7: 
      if (this.dir == 0) {}
      break;
    case 10: 
      if ((this.stage == 10) && (this.health > 0))
      {
        g.setClip(0, 0, 128, 160);
        // Scales the bar to 93 px: 150 of 300 health gives 93 * 150 / 300 = 46 after integer
        // division.
        int deplete = 93 * this.health / this.maxHealth;
        g.setColor(16777215);
        
        int alertX = this.x - 50;
        int alertY = this.y - 92;
        
        g.drawRect(
        
          alertX - this.game.camX + 2 - 1 - 5, alertY - this.game.camY + 2 - 1 - 5, 94, 5);
        // Health bar blinks once it drops below half.
        if (this.health >= this.maxHealth / 2) {
          g.setColor(65280);
        } else if (this.game.spareCount++ % 2 == 0) {
          g.setColor(16711680);
        } else {
          g.setColor(16777215);
        }
        g.fillRect(alertX - this.game.camX + 2 - 5, alertY - this.game.camY + 2 - 5, deplete, 4);
      }
      break;
    }
  }
  
  void takeDamage(int body)
  {
    Banner.spawnBanner(this.x, this.y - 10, 1, 12, 0);
    applyDamage(body);
  }
  
  /**
   * Hurt is set first and replaced by the dying state when health reaches zero or below, so a
   * killing blow goes straight to the death sequence.
   */
  private void applyDamage(int damage)
  {
    setState((byte) 2);
    
    this.health -= damage;
    if (this.health <= 0) {
      setState((byte) 3);
    }
  }
  
  boolean isScriptDone()
  {
    // Opcode 1 walks to the x in script[1], using the proposed tileX to decide which way to face.
    switch (this.script[0])
    {
    case 1: 
      int a = this.script[1];
      if ((this.stage == 10) && (this.kind == 5) && (!isInRange()))
      {
        setState((byte) 0);
        return true;
      }
      if (this.x == a)
      {
        setState((byte) 0);
        return true;
      }
      if ((this.tileX < a) && (getFacing((byte) 0) != 1))
      {
        setFlags((byte) 0, (byte) 1);
      }
      else if ((this.tileX > a) && (getFacing((byte) 0) != 0))
      {
        setFlags((byte) 0, (byte) 0);
      }
      this.dx = signedByDir(this.dx);
      if (this.dir == 0) {
        setState((byte) 1);
      }
      // Target passed during this step: snap onto it.
      if ((this.tileX - a) * (this.x - a) < 0)
      {
        this.x = this.script[1];
        setState((byte) 0);
        return true;
      }
      break;
    case OP_TIMER: 
      if (this.waitTicks > this.waitLimit) {
        return true;
      }
      break;
    default: 
      // Negative opcodes finish at once; state opcodes finish on the last animation frame.
      if (this.script[0] < 0) {
        return true;
      }
      if (this.frameStep >= this.frames.length - 1) {
        return true;
      }
      break;
    }
    return false;
  }
  
  void nextScriptStep()
  {
    this.scriptStep += 1;
    // Past the end, the cursor goes back to -1, so the next call starts step 0 of whichever group
    // is then selected; that choice depends on game.stage and this enemy's stage or endScript.
    if (this.scriptStep >= GameLoader.scriptGroups[this.scriptGroup].length)
    {
      this.scriptStep = -1;
      switch (this.game.stage)
      {
      case 0: 
      case 1: 
      case 5: 
      case 8: 
      case 9: 
        switch (this.stage)
        {
        case 8: 
        case 9: 
          this.scriptGroup = this.endScript;
        }
        break;
      case 11: 
        switch (this.endScript)
        {
        case 33: 
          this.scriptGroup = this.endScript;
          break;
        default: 
          switch (this.scriptGroup)
          {
          case 13: 
          case 14: 
          case 15: 
            // In game stage 11, finishing group 13, 14 or 15 switches the game to state 2 unless
            // endScript is 33.
            this.game.setState((byte) 2);
          }
          break;
        }
        break;
      }
    }
    else
    {
      this.script = GameLoader.scriptGroups[this.scriptGroup][this.scriptStep];
      switch (this.script[0])
      {
      case OP_TIMER: 
        // Starts the counter that Actor.tick advances and isScriptDone compares against script[1].
        this.waitTicks = 1;
        this.waitLimit = this.script[1];
        break;
      case OP_SET_FLAG: 
        setFlags((byte) 0, (byte) this.script[1]);
        break;
      default: 
        if (this.script[0] >= 0)
        {
          setState((byte) this.script[0]);
        }
        else
        {
          // Negative opcodes trigger a game event.
          int index = Math.abs(this.script[0]) - 1;
          this.game.setState((byte) 5);
          this.game.stageCounter = this.script[1];
          this.game.showIntro(index);
        }
        break;
      }
    }
  }
  
  /**
   * In groups 1 and 2 during game mode 4, this enemy dies once the enemy at brIndex has left the
   * view.
   */
  void checkSuspend(int step)
  {
    if ((this.scriptGroup == 1) || (this.scriptGroup == 2)) {
      if ((this.game.mode == 4) && 
        (!GameScreen.rectsOverlap(this.game.enemies[this.brIndex].getBounds(true), this.game.viewRect()))) {
        this.alive = false;
      }
    }
  }
}
