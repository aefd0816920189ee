/*
 * Pickup that drops to the ground, bobs in place, then flies to the player and adds score on
 * contact. It stays inactive until start is called. update runs seekStep before chaseStep, so
 * landing and the first bob can happen on the same tick. The state only moves forward, from seek
 * to hover to chase.
 */
package act_02;

public class Follower
  extends Sprite
{
  Banner target = null;
  private static final int STATE_SEEK = 1;
  private static final int STATE_HOVER = 2;
  private static final int STATE_CHASE = 3;
  private int state;
  private int bounceIndex;
  
  Follower()
  {
    this.alive = false;
  }
  
  void start(int x, int y)
  {
    this.x = x;
    this.y = y;
    this.tileX = this.x;
    this.tileY = this.y;
    this.stage = 10;
    this.dy = 0;
    this.dir = 0;
    bounceIndex = 0;
    state = STATE_SEEK;
    this.alive = true;
  }
  
  void update()
  {
    advanceFrame();
    seekStep();
    chaseStep();
  }
  
  private void chaseStep()
  {
    if (state == STATE_HOVER)
    {
      // The 22 steps sum to zero, so each full cycle ends at the starting height.
      byte[] steps = { -1, -1, -2, -2, -3, -3, -3, -2, -2, -1, -1, 1, 1, 2, 2, 3, 3, 3, 2, 2, 1, 1 };
      if (bounceIndex < steps.length - 1) {
        bounceIndex += 1;
      } else {
        bounceIndex = 0;
      }
      this.y += steps[bounceIndex];
      // Only horizontal distance is checked: 70 px or less starts the chase.
      if (Math.abs(this.game.player.x - this.x) <= 70) {
        state = STATE_CHASE;
      }
    }
    else if (state == STATE_CHASE)
    {
      // Aims 20 px above the player's foot. Both components read angleTable, the second one ten
      // entries further on with wrap at 40, and each is multiplied by speed and divided by 64; a
      // table value of 64 gives 7 px.
      int angle = GameLoader.directionIndex(this.game.player.x - this.x, this.game.player.y - 20 - this.y);
      int speed = 7;
      this.dx = (speed * GameLoader.angleTable[angle] >> 6);
      this.dy = (speed * GameLoader.angleTable[((angle + 10) % 40)] >> 6);
      this.x += this.dx;
      this.y += this.dy;
      if (Sprite.overlaps(getBox(), this.game.player.getBounds(true)))
      {
        this.game.player.addScore();
        this.alive = false;
      }
    }
  }
  
  private void seekStep()
  {
    if (state == STATE_SEEK)
    {
      // Slope rectangles are tried first; findLandingTile does not move tileY itself, so landY is
      // copied here.
      if (findLandingTile() == 0)
      {
        this.tileY = this.landY;
        state = STATE_HOVER;
      }
      else
      {
        this.hitIndex = -1;
        this.onSurface = false;
      }
      // onSurface is still true after a slope landing, which skips the tile scan.
      if (this.onSurface) {
        return;
      }
      // Scans the tiles under an 8 px wide strip at the current row. A hit snaps y to that row's
      // top; otherwise the follower falls 7 px.
      int startTile = this.game.floorDivCell(this.x);
      int endTile = this.game.floorDivCell(this.x + 8);
      int row = this.game.floorDivCell(this.y);
      boolean hit = false;
      int i = startTile;
      while (i <= endTile)
      {
        int tile = this.game.tileAt(i, row);
        if (Actor.isWalkableTile(tile, this.dy))
        {
          this.dy = 0;
          hit = true;
          this.y = (row * 16);
          break;
        }
        i++;
      }
      if (hit)
      {
        this.dy = 0;
        this.y = (row * 16);
        state = STATE_HOVER;
      }
      else
      {
        this.dy = 7;
        this.y += this.dy;
      }
    }
  }
  
  int[] getBox()
  {
    return super.getBox();
  }
  
  /**
   * Also kills the attached banner, if there is one.
   */
  void release()
  {
    this.alive = false;
    if (this.target != null) {
      this.target.alive = false;
    }
  }
}
