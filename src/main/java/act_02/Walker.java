/*
 * Pooled projectiles and thrown objects, placed by spawnWalker with fixed dx and dy or by
 * spawnFalling with a speed that grows along an angle. Each update either waits out an airborne
 * pause or moves by moveMode. It ends the object when it lands on a slope, hits a tile while
 * moving in dir 1, frees a captive switch or leaves the view. paint mirrors the frame when dx is
 * negative, and getBox uses a small probe for dir 0.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Walker extends Sprite{
    private static int frameCounter= 0;
    private int jumpHeight= 50;
    private int airTimer;
    private int startX;
    private short velocity;
    private short baseX;
    private short baseY;
    private byte gravity;
    private byte angleIndex;
    private static int lastJumpSpeed= 0;
    private byte flagLand;
    private final byte stateIdle= 1;
    private final byte stateRun= 2;
    private final byte stateJump= 3;
    private final byte stateFall= 4;
    static final byte STATE_DEAD= 0;
    static final byte STATE_ALIVE= 1;
    static final byte STATE_HIT= 2;
    static final byte STATE_CLIMB= 3;
    static final byte STATE_END= 4;
    static int sharedCounter= 0;
    
    int hold= 4;
    short speedScale;
    byte moveMode;
    boolean grounded;
    boolean airborne;
    
    Walker(){
        alive= false;
    }
    
    void update(){
        // While airborne, only airTimer runs. When it goes below 0 the pause ends, the next timers
        // are chosen by stage (3 gives 0 and 1, others 2 and 3), and the frame advances once.
        if(airborne){
            airTimer--;
            if(airTimer < 0){
                airborne= false;
                airTimer= stage == 3 ? 0 : 2;
                hold= stage == 3 ? 1 : 3;
                frameStep++;
            }
        }
        else{
            if(hold <= 0){
                hold= 0;
            }
            else{
                hold--;
            }
            
            advanceFrame();
            switch(moveMode){
                case 0:
                    x+= dx;
                break;
                
                case 2:
                    x+= dx;
                    y+= dy;
                    // dy grows by 2 each update, giving an arc. Launched with dy -6, dir becomes
                    // 2, 3, 4, 4, 5 over the next five updates; odd dy values match nothing and
                    // keep dir.
                    dy+= 2;
                    
                    if(stage != 1 && dir != 6){
                        if(dy == -4)
                            dir= 2;
                        else if(dy == -2)
                            dir= 3;
                        else if(dy == 0 || dy == 2)
                            dir= 4;
                        else if(dy >= 4)
                            dir= 5;
                    }
                break;
                
                default:
                    // move along the angle from the base point
                    velocity+= gravity;
                    // >> 6 divides by 64, rounding down. (angleIndex + 10) % 40 reads the entry a
                    // quarter of the way further on, wrapping at 40, to give the y part.
                    dx= velocity * GameLoader.angleTable[angleIndex] >> 6;
                    dy= velocity * GameLoader.angleTable[(angleIndex + 10) % 40] >> 6;
                    x= baseX + dx;
                    y= baseY + dy;
                break;
                
                // Mode 4 leaves the position unchanged.
                case 4:
                
                break;
            }
            tileX= x;
            tileY= y;
            if(findLandingTile() == 0){
                tileY= landY;
                dy= 0;
                // Touching a slope ends the walker.
                alive= false;
            }
            else{
                hitIndex= -1;
                onSurface= false;
            }
            checkTiles();
            checkCaptive();
            // The off-view test uses the full sprite box, not the small dir 0 probe from getBox.
            if(!GameScreen.rectsOverlap(getBaseHitBox(), game.viewRect()))
                alive= false;
        }
    }
    
    private void checkCaptive(){
        // Only stage 3 objects in dir 0 free captives, and only switches in dir 0 or 1 react. A
        // switch in dir 0 is sent to its target, gets a banner and moves to dir 4. Separately, if
        // spawnState and the player's flags are both 1, the switch's action fires. Each of these
        // ends the walker.
        if(stage == 3 && dir == 0){
            Mover cap= (Mover)game.findActive(getBox(), game.switches);
            if(cap != null && (cap.dir == 0 || cap.dir == 1)){
                if(cap.dir == 0){
                    cap.sendToTarget();
                    Banner.spawnBanner(x, y, 1, 12, 0);
                    cap.dir= 4;
                    alive= false;
                }
                if(PlayerCharacter.spawnState == 1 && game.player.flags == 1){
                    cap.triggerAction();
                    alive= false;
                }
            }
        }
    }
    
    private void checkTiles(){
        if(onSurface)
            return;
        // Checks the tile row at y across 27 px either side of x. The first tile isWalkableTile
        // accepts stops the object on that row's top edge, row * 16, with no gravity, and ends it.
        if(dir == 1){
            int startCol= game.floorDivCell(x - 27);
            int endCol= game.floorDivCell(x + 27);
            int row= game.floorDivCell(y);
            byte found= 0;
            for(int col= startCol; col <= endCol; col++){
                short tile= game.tileAt(col, row);
                if(Actor.isWalkableTile(tile, dy)){
                    dy= 0;
                    found= 1;
                    y= row * 16;
                    break;
                }
            }
            if(found != 0){
                y= row * 16;
                dy= 0;
                gravity= 0;
                alive= false;
            }
        }
    }
    
    void paint(Graphics g){
        short[] drawSet;
        int partCount;
        
        clampFrame();
        Image img= null;
        drawSet= GameLoader.spriteFrames[stage][frameIndex];
        partCount= drawSet.length / 4;
        for(int p= 0; p < partCount; p++){
            int base= p * 4;
            short[] src= GameLoader.spriteParts[stage][Math.abs(drawSet[base + 1]) - 1];
            int drawY= y + drawSet[base + 3] - game.camY;
            byte flipCode= getDirCode(drawSet[base], drawSet[base + 1]);
            img= getImage(Math.abs(drawSet[base]));
            // Objects moving right or standing still draw with the flip code. Leftward ones are
            // drawn mirrored with transform 1 at x minus offset minus part width, which ignores
            // the flip code.
            if(dx >= 0){
                GameLoader.drawClipped(g, src, x + drawSet[base + 2] - game.camX, drawY, flipCode, img);
            }
            else{
                int drawX= x - drawSet[base + 2] - src[2] - game.camX;
                GameLoader.drawFrame(g, src[0], src[1], src[2], src[3], drawX, drawY, 1, img);
            }
        }
    }
    
    int[] getBox(){
        int[] box;
        switch(dir){
            case 0:
                // A 5 by 3 probe placed 10 px right of x when dx is positive, otherwise 14 px to
                // the left.
                if(dx > 0)
                    box= new int[]{x + 10, y - 4, 5, 3};
                else
                    box= new int[]{x - 14, y - 4, 5, 3};
                return box;
            
            default:
                return super.getBox();
            
        }
    }
    
    int[] getBaseHitBox(){
        return super.getBox();
    }
    
    static Walker spawnWalker(
            int angleIdx,
            int moveX,
            int moveY,
            int speedMult,
            int x,
            int y,
            int stage,
            int dir,
            Walker[] pool,
            int moveMode){
        Walker w= (Walker)game.firstFree(pool);
        if(w == null)
            return null;
        w.x= x;
        w.y= y;
        w.startX= w.x;
        w.baseX= (short)x;
        w.baseY= (short)y;
        w.moveMode= (byte)moveMode;
        w.angleIndex= (byte)angleIdx;
        // dx and dy pass through a byte cast, which keeps the low 8 bits.
        w.dx= (byte)moveX;
        w.dy= (byte)moveY;
        w.stage= stage;
        w.hold= 0;
        w.speedScale= (short)(byte)speedMult;
        w.dir= (short)(byte)dir;
        w.grounded= false;
        w.airborne= false;
        w.alive= true;
        return w;
    }
    
    static Walker spawnFalling(
            int angleIdx,
            int initVel,
            int speedMult,
            int x,
            int y,
            int stage,
            int dir,
            Walker[] pool,
            int moveMode){
        Walker actor= (Walker)game.firstFree(pool);
        if(actor == null)
            return null;
        
        actor.x= x;
        actor.y= y;
        actor.startX= actor.x;
        actor.baseX= (short)x;
        actor.baseY= (short)y;
        actor.moveMode= (byte)moveMode;
        actor.angleIndex= (byte)angleIdx;
        // gravity is the per-update speed increase used by the default move mode. Speed starts at
        // 5, and the first step is computed here the same way update does.
        actor.gravity= (byte)initVel;
        actor.dx= actor.gravity;
        actor.speedScale= (short)(byte)speedMult;
        actor.flagLand= 1;
        actor.velocity= 5;
        actor.dx= actor.velocity * GameLoader.angleTable[actor.angleIndex] >> 6;
        actor.dy= actor.velocity * GameLoader.angleTable[(actor.angleIndex + 10) % 40] >> 6;
        // lastJumpSpeed and frameCounter are shared by all walkers, so each spawn overwrites them.
        lastJumpSpeed= actor.gravity;
        actor.stage= stage;
        actor.dir= (short)(byte)dir;
        actor.airborne= false;
        actor.hold= 0;
        actor.alive= true;
        actor.grounded= false;
        frameCounter= 0;
        return actor;
    }
    
}
