/*
 * Shared base for scripted characters. It keeps health, a two-bit facing field, and a proposed
 * position (tileX, tileY) held apart from the committed one (x, y), plus a script cursor whose
 * opcodes subclasses interpret. Collision helpers turn the proposed body box into tile-cell
 * anchors. tryMove, seekEdge and findLandingTile then test tiles or slope rectangles and snap the
 * proposed coordinates. Body sizes, sprite parts and hit boxes are looked up in GameLoader tables
 * by stage and dir. tick runs once per update: it advances a finished script step, runs the
 * suspend check, advances the wait counter and drifts the camera.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Actor
  extends Sprite
{
  short attackPower;
  short armor;
  short health;
  short maxHealth;
  static final byte DIR_NONE = 0;
  static final byte DIR_RIGHT = 1;
  static final byte STATE_IDLE = 0;
  static final byte STATE_ACTIVE = 1;
  PathSprite parent = null;
  static final byte MODE_NORMAL = 0;
  static final byte MODE_CLIMB = 2;
  static final byte MODE_JUMP = 0;
  static final byte MODE_FALL = 5;
  static final byte MODE_STILL = 0;
  byte flags;
  byte moveMode;
  byte kind;
  boolean visible2;
  boolean blocked;
  /**
   * Scratch buffer refilled for every part drawn by paintFrames; entry 2 is subtracted from the
   * position when the part is mirrored.
   */
  short[] partData;
  final short pivotX = 1;

  final short pivotY = 2;
  /**
   * Zero means no timer is running; a timer step sets it to 1 and tick raises it until it passes
   * waitLimit.
   */
  short waitTicks;
  short waitLimit;
  short scriptGroup;
  short scriptStep;
  short[] script;
  static final byte OP_TIMER = 100;
  static final byte OP_SET_FLAG = 101;
  
  static final byte OP_STOP_WALK = 104;
  static final byte OP_SET_DIR = 105;
  static final byte OP_WAIT_ANIM = 106;
  static final byte OP_END = 107;
  /**
   * -1 in both marks that no background drift is active; otherwise tick adds bgOffsetX and
   * bgOffsetY to the camera on every tick.
   */
  static short lastTileX = -1;
  static short lastTileY = -1;
  static short bgOffsetX;
  static short bgOffsetY;
  static boolean attackReady;
  
  Actor()
  {
    this.blocked = false;
    this.partData = new short[4];
    this.frameStep = 0;
    this.visible2 = true;
    this.visible = true;
    this.alive = true;
  }
  
  // Tile -6 only blocks sprites that are not bosses.
  static boolean isPassable(int tile, Sprite sprite)
  {
    if ((sprite instanceof Boss)) {
      return (tile == -1) || (tile == -2) || (tile == 0);
    }
    return (tile == -1) || (tile == -2) || (tile == 0) || (tile == -6);
  }
  
  /**
   * Tiles that stop vertical movement. While falling or level (dY >= 0), tiles 5 and -5 also
   * count; while rising only -2 and 2 do, so 5 and -5 can be passed from below.
   */
  static boolean isWalkableTile(int tile, int dY)
  {
    if (dY >= 0) {
      return (tile == -2) || (tile == 2) || (tile == 5) || (tile == -5);
    }
    return (tile == -2) || (tile == 2);
  }
  
  /**
   * Mode 0 tests horizontal movement against wall tiles and mode 1 tests vertical movement against
   * floor or ceiling tiles; a hit snaps tileX or tileY to the tile boundary and returns true. Any
   * other mode, or mode 0 while onSurface, returns false without touching the position.
   */
  boolean tryMove(int mode)
  {
    int i1;
    if (mode == 0)
    {
      if (this.onSurface) {
        return false;
      }
      // Horizontal reach of the body on the leading side: the width plus the offset for the
      // current stage and dir.
      i1 = GameLoader.bodySizes[this.stage][(this.dir << 1)] + GameLoader.bodyOffsets[this.stage][(this.dir << 1)];
      int i2;
      int i3;
      int limit;
      int x;
      if (this.dx > 0)
      {
        i2 = getAnchor(2)[1];
        i3 = getAnchor(3)[1];
        int minX = this.game.floorDivCell(this.tileX + i1);
        int maxX = this.game.floorDivCell(this.x);
        // Moves under 8 px scan only the column at the new edge; faster ones scan from the column
        // of the committed x as well, so a wall jumped over in one step is still found.
        if (this.dx < 8) {
          maxX = minX;
        }
        for (limit = maxX; limit <= minX; limit++) {
          for (x = i2; x <= i3; x++)
          {
            int tileType = this.game.tileAt(limit, x);
            if ((isPassable(tileType, this)) || (tileType == -5))
            {
              // Puts the leading edge on the left border of the blocking column: with column 5 and
              // a reach of 12, tileX becomes 80 - 12 = 68.
              this.tileX = (limit * 16 - i1);
              return true;
            }
          }
        }
      }
      else if (this.dx < 0)
      {
        i2 = getAnchor(0)[1];
        i3 = getAnchor(1)[1];
        int minX = this.game.floorDivCell(this.tileX - i1);
        int maxX = this.game.floorDivCell(this.x);
        if (this.dx > -8) {
          maxX = minX;
        }
        for (limit = maxX; limit >= minX; limit--) {
          for (x = i2; x <= i3; x++)
          {
            int tileType = this.game.tileAt(limit, x);
            if (isPassable(tileType, this))
            {
              // Mirror of the right-hand case: the body starts just past the blocking column, at
              // (limit + 1) * 16 plus the reach.
              this.tileX = ((limit + 1) * 16 + i1);
              return true;
            }
          }
        }
      }
    }
    else if (mode == 1) {
      if (this.dy >= 0)
      {
        int[] leftLower = getAnchor(5);
        i1 = leftLower[1];
        int rowStart = leftLower[1];
        // The scanned rows grow with fall speed: from 16 one row above the foot is added, from 19
        // one row below, and from 28 the lower bound returns to the foot row. With the foot on row
        // 7 and dy 20, rows 6 to 8 are checked.
        if (this.dy >= 16) {
          rowStart = leftLower[1] - 1;
        }
        if (this.dy >= 19) {
          i1 = leftLower[1] + 1;
        }
        if (this.dy >= 28) {
          i1 = leftLower[1];
        }
        int leftCol = leftLower[0];
        int x = rowStart;
        while (x <= i1)
        {
          int tileType = this.game.tileAt(leftCol, x);
          if (isWalkableTile(tileType, this.dy)) {
            // The player only lands while comboTimer is zero; otherwise the scan stops at the
            // first floor row and reports no hit.
            if ((this instanceof PlayerCharacter))
            {
              if (PlayerCharacter.comboTimer == 0)
              {
                this.tileY = (x * 16);
                return true;
              }
              return false;
            }
            else
            {
              this.tileY = (x * 16);
              return true;
            }
          }
          x++;
        }
      }
      else
      {
        int[] topLower = getAnchor(6);
        i1 = topLower[1];
        int rowStart = topLower[1] + 1;
        // dy is negative in this branch, so this test always holds and the scan covers the row
        // below the head, then the head row.
        if (this.dy <= 16) {
          rowStart = topLower[1];
        }
        int leftCol = topLower[0];
        int x = rowStart + 1;
        while (x >= i1)
        {
          int tileType = this.game.tileAt(leftCol, x);
          if (isWalkableTile(tileType, this.dy))
          {
            // Places the head just under the ceiling row: one row lower, plus the body height for
            // the foot.
            this.tileY = ((x + 1) * 16 + GameLoader.bodySizes[this.stage][((this.dir << 1) + 1)]);
            return true;
          }
          x--;
        }
      }
    }
    return false;
  }
  
  boolean tileMatches(int point, int mask)
  {
    int[] cell = getAnchor(point);
    if (this.game.tileAt(cell[0], cell[1]) == mask) {
      return true;
    }
    return false;
  }
  
  /**
   * The index doubles as dir; a -1 entry in map means the index itself is the sequence number. The
   * animation restarts at its first frame.
   */
  void selectSequence(int i, byte[] map)
  {
    this.dir = ((short) (byte) i);
    int seq = map[i];
    if (seq == -1) {
      seq = i;
    }
    this.frames = GameLoader.actorSequences[this.stage][seq];
    this.frameStep = 0;
    this.frameIndex = this.frames[this.frameStep];
  }
  
  void paintFrames(Graphics g)
  {
    // Each frame holds four shorts per part: an image index into splashImages, a part index, an x
    // offset and a y offset; the first two may be signed.
    short[] frame = GameLoader.actorFrames[this.stage][this.frameIndex];
    int offX = this.game.camX;
    int offY = this.game.camY;
    int tileX = 0;
    Image tileset = null;
    int k = 0;
    while (k < frame.length / 4)
    {
      int ti = frame[(k * 4 + 1)];
      // Part indices are 1-based and their sign is ignored. Part -3 reads actorParts entries 8 to
      // 11.
      int ti2 = (Math.abs(ti) - 1) * 4;
      int i2 = 0;
      while (i2 < 4)
      {
        this.partData[i2] = GameLoader.actorParts[this.stage][(ti2 + i2)];
        i2++;
      }
      // Facing right draws the part at x plus its offset; facing left negates the offset and also
      // subtracts partData[2].
      if (getFacing((byte) 0) == 1) {
        this.screenX = (this.x + frame[(k * 4 + 2)] - offX);
      } else {
        this.screenX = (this.x - frame[(k * 4 + 2)] - this.partData[2] - offX);
      }
      this.screenY = (this.y + frame[(k * 4 + 3)] - offY);
      i2 = getDirCode(frame[(k * 4)], frame[(k * 4 + 1)]);
      tileset = this.game.splashImages[Math.abs(frame[(k * 4)])];
      // Subclass hook, called after the screen position is set and before the part is drawn.
      onPaintStep();
      if (getFacing((byte) 0) == 1) {
        GameLoader.drawClipped(g, this.partData, this.screenX, this.screenY, 
          (byte) i2, tileset);
      } else {
        GameLoader.drawRotatedClipped(g, this.partData, this.screenX, this.screenY, 
          (byte) i2, tileset);
      }
      k++;
    }
  }
  
  abstract void update();
  
  void paint(Graphics g)
  {
    paintFrames(g);
  }
  
  abstract void nextScriptStep();
  
  abstract void checkSuspend(int paramInt);
  
  abstract boolean isScriptDone();
  
  abstract void setState(byte paramByte);
  
  int[] getBox()
  {
    return null;
  }
  
  /**
   * A finished step is replaced before checkSuspend and before the timer update. A timer step is
   * therefore judged on the counter value it had before the reset below.
   */
  void tick()
  {
    if (isScriptDone()) {
      nextScriptStep();
    }
    checkSuspend(this.scriptStep);
    // A timer started with waitLimit 3 is set to 1 on its first tick and reads 4 after two more
    // ticks. On the next tick isScriptDone sees 4 > 3, and only then does this block clear both
    // fields.
    if ((this.waitTicks != 0) && 
      (this.waitTicks++ > this.waitLimit))
    {
      this.waitTicks = 0;
      this.waitLimit = 0;
    }
    if ((lastTileX != -1) || (lastTileY != -1))
    {
      this.game.camX += bgOffsetX;
      this.game.camY += bgOffsetY;
    }
  }
  
  /**
   * Each slopeTable row holds x, y, width, height, direction and profile type. The first rectangle
   * containing the proposed foot decides; a landing sets landY, hitIndex and onSurface but leaves
   * tileY for the caller.
   */
  int findLandingTile()
  {
    if (GameLoader.slopeTable == null) {
      return -1;
    }
    int result = -1;
    int x = 0;
    // Returns 0 when the foot lands on a slopeTable rectangle and -1 otherwise. It never returns
    // the row index. Only the first rectangle that contains the foot point is tested.
    this.landY = 0;
    int i = 0;
    while (i < GameLoader.slopeTable.length)
    {
      short rx = GameLoader.slopeTable[i][0];
      short ry = GameLoader.slopeTable[i][1];
      short rw = GameLoader.slopeTable[i][2];
      short rh = GameLoader.slopeTable[i][3];
      short direction = GameLoader.slopeTable[i][4];
      short type = GameLoader.slopeTable[i][5];
      int height = 0;
      if ((this.tileX < rx) || (this.tileX > rx + rw) || (this.tileY < ry) || (this.tileY > ry + rh))
      {
        // Walking off the side of the slope last stood on pins tileY to that slope's end height on
        // that side.
        if ((this.dy >= 0) && (this.onSurface) && (this.hitIndex == i)) {
          if (this.tileX > rx + rw)
          {
            if (direction == 1) {
              this.tileY = (ry + rh);
            } else {
              this.tileY = ry;
            }
          }
          else if (this.tileX < rx) {
            if (direction == 1) {
              this.tileY = ry;
            } else {
              this.tileY = (ry + rh);
            }
          }
        }
      }
      else
      {
        // Square slopes are linear; others use the step profile table.
        if (rw == rh) {
          height = this.tileX - rx;
        } else {
          height = GameLoader.slopeHeights[type][this.tileX - rx <= 0 ? 0 : this.tileX - rx];
        }
        // Direction 0 rises to the right (y grows downward) and direction 1 falls. For a square at
        // x 100, y 50, size 32, tileX 110 with direction 0 gives landY 50 + 32 - 10 = 72.
        if (direction == 0) {
          this.landY = (ry + rh - height);
        } else {
          this.landY = (ry + height);
        }
        x = 0;
        // Snap tolerance: the foot counts as landed within 5 px above the surface while falling or
        // standing, and within 13 px while moving sideways.
        if (this.dy > 0)
        {
          if (this.tileY >= this.landY - 5) {
            x = 1;
          }
        }
        else if (this.dx != 0)
        {
          if (this.tileY >= this.landY - 13) {
            x = 1;
          }
        }
        else if (this.tileY >= this.landY - 5) {
          x = 1;
        }
        if (x != 0)
        {
          result = i;
          this.hitIndex = ((byte)i);
          this.onSurface = true;
        }
        return result != -1 ? 0 : -1;
      }
      i++;
    }
    return -1;
  }
  
  /**
   * Only moveMode 0 maps anything, and only actions 0 and 5, each to itself; every other input
   * gives -1.
   */
  byte mapAction(byte a)
  {
    switch (this.moveMode)
    {
    case 0: 
      switch (a)
      {
      case 0: 
        return 0;
      case 5: 
        return 5;
      }
      break;
    }
    return -1;
  }
  
  void moveBy(int dxx, int dyy)
  {
    this.x += dxx;
    this.y += dyy;
  }
  
  /**
   * Returns left, top, width and height with the bottom edge on the foot; overlap picks the
   * proposed position instead of the committed one. With width 20 and offset 4, the box spans px+4
   * to px+24 facing right and px-24 to px-4 facing left.
   */
  int[] getBounds(boolean overlap)
  {
    int px = overlap ? this.tileX : this.x;
    int py = overlap ? this.tileY : this.y;
    int extraX = 0;
    int widthReduction = 0;
    int extraY = 0;
    int offX = 0;
    if (getFacing((byte) 0) == 1) {
      offX += GameLoader.bodyOffsets[this.stage][(this.dir << 1)];
    } else {
      offX = -(GameLoader.bodySizes[this.stage][(this.dir << 1)] + GameLoader.bodyOffsets[this.stage][(this.dir << 1)]);
    }
    return new int[] { px + offX + extraX, py - GameLoader.bodySizes[this.stage][((this.dir << 1) + 1)] - extraY, GameLoader.bodySizes[this.stage][(this.dir << 1)] - widthReduction, GameLoader.bodySizes[this.stage][((this.dir << 1) + 1)] + extraY };
  }
  
  /**
   * Hit box of one effect track at the current frameStep, placed from the committed position and
   * mirrored when facing left. Returns null when the tables are missing, the actor is blocked or
   * the track has no frame here.
   */
  int[] getPartBox(int part)
  {
    if ((GameLoader.shapeBytes != null) && (!this.blocked))
    {
      byte activeIdx = GameLoader.shapeBytes[part][this.dir];
      if ((activeIdx != -1) && (GameLoader.trackFrames[part][activeIdx][this.frameStep] != -1))
      {
        int[] local2 = new int[4];
        byte frameId = GameLoader.trackFrames[part][activeIdx][this.frameStep];
        local2[0] = (this.x + GameLoader.effectFrames[part][frameId][0]);
        local2[1] = (this.y + GameLoader.effectFrames[part][frameId][1]);
        local2[2] = GameLoader.effectFrames[part][frameId][2];
        local2[3] = GameLoader.effectFrames[part][frameId][3];
        if (getFacing((byte) 0) == 0) {
          local2[0] = (this.x - GameLoader.effectFrames[part][frameId][0] - local2[2]);
        }
        return local2;
      }
    }
    return null;
  }
  
  /**
   * Same lookup as getPartBox but for animIndex, and not suppressed by blocked.
   */
  int[] getHitBoxAlt()
  {
    if (GameLoader.shapeBytes != null)
    {
      byte activeIdx = GameLoader.shapeBytes[this.animIndex][this.dir];
      if ((activeIdx != -1) && (GameLoader.trackFrames[this.animIndex][activeIdx][this.frameStep] != -1))
      {
        int[] local2 = new int[4];
        byte frameId = GameLoader.trackFrames[this.animIndex][activeIdx][this.frameStep];
        local2[0] = (this.x + GameLoader.effectFrames[this.animIndex][frameId][0]);
        local2[1] = (this.y + GameLoader.effectFrames[this.animIndex][frameId][1]);
        local2[2] = GameLoader.effectFrames[this.animIndex][frameId][2];
        local2[3] = GameLoader.effectFrames[this.animIndex][frameId][3];
        if (getFacing((byte) 0) == 0) {
          local2[0] = (this.x - GameLoader.effectFrames[this.animIndex][frameId][0] - local2[2]);
        }
        return local2;
      }
    }
    return null;
  }
  
  /**
   * Converts a point of the proposed body to a cell pair. Kinds 0 to 3 are the top-left,
   * bottom-left, top-right and bottom-right corners; 4 is one cell above the head, 5 the foot, 6
   * the head and 7 one cell above the foot.
   */
  int[] getAnchor(int kind)
  {
    int[] bounds = getBounds(true);
    int left = 0;
    int top = 1;
    int right = 2;
    int bottom = 3;
    int px = 0;
    int py = 0;
    switch (kind)
    {
    case 0: 
      px = bounds[left];
      py = bounds[top];
      break;
    case 1: 
      px = bounds[left];
      // The -1 keeps the bottom corners on the last pixel row inside the box.
      py = bounds[top] + bounds[bottom] - 1;
      break;
    case 2: 
      px = bounds[left] + bounds[right];
      py = bounds[top];
      break;
    case 3: 
      px = bounds[left] + bounds[right];
      py = bounds[top] + bounds[bottom] - 1;
      break;
    case 4: 
      px = this.tileX;
      py = (this.tileY - GameLoader.bodySizes[this.stage][((this.dir << 1) + 1)] - 16);
      break;
    case 5: 
      px = this.tileX;
      py = this.tileY;
      break;
    case 6: 
      px = this.tileX;
      py = (this.tileY - GameLoader.bodySizes[this.stage][((this.dir << 1) + 1)]);
      break;
    case 7: 
      px = this.tileX;
      py = (this.tileY - 16);
      break;
    }
    return new int[] { this.game.floorDivCell(px), this.game.floorDivCellY(py) };
  }
  
  void attachTo(PathSprite pathSprite)
  {
    this.parent = pathSprite;
    this.parent.setListener(this);
  }
  
  /**
   * Call only while attached, since parent is dereferenced before it is cleared.
   */
  void detach()
  {
    this.parent.setListener((Actor)null);
    this.parent = null;
  }
  
  boolean isAttached()
  {
    return this.parent != null;
  }
  
  // Bit 0 of flags holds the horizontal facing, bit 1 the vertical one.
  byte getFacing(byte axis)
  {
    if ((axis & 0x1) == 0) {
      return (byte)(this.flags & 0x1);
    }
    return (byte)(this.flags >>> 1 & 0x1);
  }
  
  /**
   * Replaces one facing bit and keeps the other. value is OR-ed in unmasked, so it must be 0 or 1.
   * Any change made on the player also calls toggleShake.
   */
  void setFlags(byte axis, byte value)
  {
    if ((axis & 0x1) == 0)
    {
      this.flags &= 0x2;
      this.flags |= value;
    }
    else
    {
      this.flags &= 0x1;
      this.flags |= value << 1;
    }
    if (equals(this.game.player)) {
      this.game.toggleShake();
    }
  }
  
  /**
   * Like tryMove mode 0, but it tests the column already under each body edge, picked by movement
   * or facing, and both sides can be tried in one call. In dir 0 the body is pushed a further 7 px
   * from the tile.
   */
  boolean seekEdge()
  {
    int offX = 0;
    int offY = 0;
    int width = 0;
    int height = 0;
    int edgeWidth = GameLoader.bodySizes[this.stage][(this.dir << 1)] + GameLoader.bodyOffsets[this.stage][(this.dir << 1)];
    offX = 0;
    offY = getAnchor(2)[1];
    height = getAnchor(3)[1];
    width = getAnchor(2)[0];
    int i2 = 0;
    if ((this.dx > 0) || (getFacing((byte) 0) == 1))
    {
      i2 = offY;
      while (i2 <= height)
      {
        int i3 = this.game.tileAt(width, i2);
        if (isPassable(i3, this))
        {
          if (this.dir == 0) {
            offX = 7;
          }
          this.tileX = (width * 16 - edgeWidth - offX);
          return true;
        }
        i2++;
      }
    }
    if ((this.dx < 0) || (getFacing((byte) 0) == 0))
    {
      offY = getAnchor(0)[1];
      height = getAnchor(1)[1];
      width = getAnchor(0)[0];
      i2 = offY;
      while (i2 <= height)
      {
        int i3 = this.game.tileAt(width, i2);
        if (this.dir == 0) {
          offX = 7;
        }
        if (isPassable(i3, this))
        {
          this.tileX = ((width + 1) * 16 + edgeWidth + offX);
          return true;
        }
        i2++;
      }
    }
    return false;
  }
  
  /**
   * Gives the magnitude a sign from the facing: facing left, 2 becomes -2.
   */
  int signedByDir(int dxAbs)
  {
    dxAbs = Math.abs(dxAbs);
    if (getFacing((byte) 0) == 1) {
      return dxAbs;
    }
    return -dxAbs;
  }
}
