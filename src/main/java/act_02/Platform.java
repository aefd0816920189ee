/*
 * Level fixtures of three kinds, each built from a row of its own GameLoader table: fixed exits,
 * sliding gates, and traps with several variants. The constructor records the kind, and update,
 * getBox and getExtraBox all switch on it. Gates and turning traps keep offsetX and offsetY. These
 * trim the collision box in getBox and, through getExtraBox, the clip area and position
 * Sprite.paint uses, so the drawn part and the solid part shrink together.
 */
package act_02;

public class Platform extends Sprite{
    static final byte MODE_FIXED= 0;
    static final byte MODE_SLIDE= 1;
    static final byte MODE_SWING= 2;
    private boolean reversed;
    private short kind;
    private int offsetX;
    private int offsetY;
    private int waitCount;
    private int anchorX;
    private int rangeEnd;
    boolean turning;
    byte variant;
    int linkIndex;
    short extraParam;
    
    /**
     * A kind outside the three modes loads nothing but is still made alive.
     */
    Platform(int id, int platformKind){
        kind= (short)platformKind;
        switch(platformKind){
            case MODE_FIXED:
                loadFixed(id);
            break;
            
            case MODE_SLIDE:
                loadSlide(id);
            break;
            
            case MODE_SWING:
                loadSwing(id);
            break;
        }
        alive= true;
    }
    
    private void loadFixed(int id){
        short[] row= GameLoader.exitTable[id];
        stage= 5;
        dir= 0;
        x= row[0];
        y= row[1];
        // linkIndex indexes game.enemies, which checkExit later touches.
        linkIndex= (byte)row[2];
        typeId= (short)(byte)id;
        width= GameLoader.drawTable[stage][dir << 1];
        height= GameLoader.drawTable[stage][(dir << 1) + 1];
    }
    
    private void loadSlide(int id){
        short[] row= GameLoader.gateTable[id];
        x= row[0];
        y= row[1];
        stage= 7;
        dir= row[2];
        width= GameLoader.drawTable[stage][dir << 1];
        height= GameLoader.drawTable[stage][(dir << 1) + 1];
        offsetY= 0;
        offsetX= 0;
        // Here dy is the slide speed: slideStep moves the offsets by 2 per update.
        dy= 2;
    }
    
    private void loadSwing(int id){
        short[] row= GameLoader.trapTable[id];
        x= row[0];
        y= row[1];
        stage= 14;
        dir= (short)(byte)row[2];
        variant= (byte)row[3];
        width= row[4];
        height= row[5];
        extraParam= row[6];
        typeId= (short)(byte)id;
        dy= (byte)row[7];
        // Variant 3 gets dx 25. Variant 4 patrols at 4 px per step between its spawn x and
        // row[8], which is read only for that variant.
        dx= variant == 3 ? 25 : 0;
        if(variant == 4){
            rangeEnd= row[8];
            dx= 4;
            anchorX= x;
        }
        // Only variant 6 starts out turning; swingStep then toggles it on its own cycle.
        turning= variant == 6;
        reversed= false;
        offsetY= 0;
        waitCount= 0;
    }
    
    void update(){
        advanceFrame();
        switch(kind){
            case MODE_FIXED:
                checkExit();
            break;
            
            case MODE_SLIDE:
                slideStep();
            break;
            
            case MODE_SWING:
                variantStep();
                swingStep();
            break;
        }
    }
    
    private void checkHit(){
        int startCol= game.floorDivCell(x);
        int endCol= game.floorDivCell(x + width);
        // Only the leading edge row is tested across every column the platform spans: the bottom
        // row when moving down, the top row otherwise.
        int row= dy > 0 ? game.floorDivCell(y + height) : game.floorDivCell(y);
        int col= startCol;
        for(; col <= endCol; col++){
            short tile= game.tileAt(col, row);
            if(!Actor.isWalkableTile(tile, dy))
                continue;
            else{
                // bounce back from the blocking tile
                dy*= -1;
                if(GameScreen.rectsOverlap(getBox(), game.viewRect()))
                    game.setMoveTarget(-1, 5, -1, 3);
                // Only the first matching column reverses dy, so a platform spanning two such
                // tiles does not flip twice.
                break;
            }
        }
    }
    
    private void checkExit(){
        // Once the exit's dir 1 animation has passed its last frame, it switches to dir 2 and
        // clears needsReset on the linked enemy. Being in dir 2 keeps this from running again.
        if(dir == 1 && frameStep > GameLoader.animFrames[stage][dir].length - 1){
            setFrame(2);
            game.enemies[linkIndex].needsReset= false;
        }
    }
    
    int[] getBaseHitBox(){
        return super.getBox();
    }
    
    int[] getBox(){
        switch(kind){
            case MODE_FIXED:
                return new int[]{x, y, width, height};
            
            case MODE_SLIDE:
                // offsetX trims the box from the left and offsetY (0 or less) shortens it. With
                // width 32 and offsetX 8 the box starts at x+8 and is 24 wide. Fully slid away, it
                // has no box at all.
                if(width == offsetX)
                    return null;
                return new int[]{x + offsetX, y, width - offsetX, height + offsetY};
            
            case MODE_SWING:
                switch(variant){
                    case 0:
                    case 1:
                    case 2:
                        return new int[]{x, y, width, height};
                    
                    case 4:
                        return new int[]{x, y, width + 24, 2 * height};
                    
                    case 6:
                        // Variant 6 collides only on its bottom eighth, shifted by offsetY. Height
                        // 40 gives a 5 px strip starting at y+offsetY+35.
                        return new int[]{x, y + offsetY + height - height / 8, width, height / 8};
                    
                    // Variants 3, 5 and any others have no box, and Sprite.overlaps returns false
                    // for them.
                    default:
                        return null;
                }
        }
        return null;
    }
    
    private void swingStep(){
        if(variant == 6){
            if(turning){
                // While turning, offsetY drops by dy/2 until it passes -(height - height/8). It
                // then climbs back by dy*8 per step, holds at 0 for 21 steps, and starts turning
                // again.
                if(offsetY >= -(height - height / 8)){
                    // With height 40 and dy 4 the limit is -35. offsetY falls 2 per update and
                    // reaches -36 after 18 updates. It then climbs in 32 px steps to -4 and is
                    // clamped to 0 on the next update.
                    offsetY-= dy / 2;
                    turning= true;
                }
                else{
                    waitCount= 0;
                    turning= false;
                }
            }
            else if(offsetY + dy * 8 < 0){
                offsetY+= dy * 8;
            }
            else{
                offsetY= 0;
                if(waitCount++ >= 20){
                    turning= true;
                    waitCount= 0;
                }
            }
        }
    }
    
    private void slideStep(){
        // loadSlide never sets turning, so a new gate starts in the else branch with both offsets
        // already 0.
        if(turning){
            switch(dir){
                case 0:
                case 2:
                    // Turning shrinks height until only a quarter remains: height 32 stops at
                    // offsetY -24. Dir 1 slides offsetX up to the full width. Not turning eases
                    // both back to 0.
                    offsetY-= dy;
                    if(offsetY <= -(height - height / 4))
                        offsetY= -(height - height / 4);
                break;
                
                case 1:
                    offsetX+= dy;
                    if(offsetX >= width)
                        offsetX= width;
                break;
            }
        }
        else{
            switch(dir){
                case 0:
                case 2:
                    offsetY+= dy;
                    if(offsetY >= 0)
                        offsetY= 0;
                break;
                
                case 1:
                    offsetX-= dy;
                    if(offsetX <= 0)
                        offsetX= 0;
                break;
            }
        }
    }
    
    private void variantStep(){
        switch(variant){
            case 0:
                // Variant 0 rides vertically and keeps only the sign of dy. Downwards it moves 12
                // px per update while the player overlaps getTrigger's box and 6 otherwise;
                // upwards it always moves 6. checkHit flips the sign when a tile blocks it.
                if(dy > 0){
                    if(Sprite.overlaps(getTrigger(), game.player.getBounds(true)))
                        dy= 12;
                    else
                        dy= 6;
                }
                else{
                    dy= -6;
                }
                y+= dy;
                checkHit();
            break;
            
            case 1:
                // Variant 1 dies once its box leaves the view, and it only moves by dy while
                // turning is set.
                if(!GameScreen.rectsOverlap(getBox(), game.viewRect()))
                    alive= false;
                if(turning)
                    y+= dy;
            break;
            
            case 4:
                if(!reversed){
                    // The bound is tested before moving, so x can pass it. Anchor 100, rangeEnd
                    // 110 and dx 4 give 100, 104, 108, 112, and the walk back then ends at 100.
                    if(x < rangeEnd)
                        x+= dx;
                    else
                        reversed= true;
                }
                else{
                    if(x > anchorX)
                        x-= dx;
                    else
                        reversed= false;
                }
            break;
        }
    }
    
    private int[] getTrigger(){
        switch(variant){
            case 0:
                // Variant 0's trigger is three times its size in each direction, centred on it.
                return new int[]{x - width, y - height, 3 * width, 3 * height};
            
            case 3:
                // Variant 3 looks 84 px to the left when dir is 5 and from 30 px past x to the
                // right when dir is 7. Any other dir falls through to null.
                if(dir == 5)
                    return new int[]{x - 84, y - 2 * height, 96, 5 * height};
                if(dir == 7)
                    return new int[]{x + 30, y - 2 * height, 96, 5 * height};
            break;
            
            case 5:
                // Variant 5 reaches 80 px below its bottom edge, centred on x.
                return new int[]{x - width / 2, y - height, width, height + 80};
        }
        return null;
    }
    
    /**
     * Returns the overlap of two x, y, w, h rectangles. For disjoint ones w or h comes out zero or
     * negative, and all values are cut to short.
     */
    static short[] intersect(short[] rectA, short[] rectB){
        int x1= Math.max(rectA[0], rectB[0]);
        int y1= Math.max(rectA[1], rectB[1]);
        int w= Math.min(rectA[0] + rectA[2], rectB[0] + rectB[2]) - x1;
        int h= Math.min(rectA[1] + rectA[3], rectB[1] + rectB[3]) - y1;
        return new short[]{(short)x1, (short)y1, (short)w, (short)h};
    }
    
    short[] getExtraBox(){
        switch(kind){
            case MODE_SLIDE:
                // Besides returning the clip area in screen coordinates, this shifts screenX and
                // screenY so the image slides with the trimmed box. Sprite.paint reads them after
                // its first call, so the second call inside its argument list does not change the
                // drawn position.
                screenY+= offsetY;
                screenX+= offsetX;
                return new short[]{(short)(x - game.camX + offsetX), (short)(y - game.camY), (short)(width - offsetX), (short)(height + offsetY)};
                
            case MODE_SWING:
                if(variant == 6){
                    screenY+= offsetY;
                    return new short[]{(short)(x - game.camX), (short)(y - game.camY), (short)width, (short)(height + offsetY)};
                }
                return null;
        }
        return null;
    }
}
