/*
 * Base for every pooled game object. It holds the world position x and y, a working copy in tileX
 * and tileY for slope resolution, and the animation state stage, dir and frameStep, which index
 * the GameLoader frame tables. init must store the shared GameScreen and GameLoader before any
 * sprite is updated or painted, since the methods read them through the static fields. Subclasses
 * supply update and may override getBox, getState, getExtraBox and onPaintStep, which paint calls
 * for each drawn part.
 */
package act_02;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class Sprite{
    int screenX= 0;
    int screenY= 0;
    int x;
    int y;
    int tileX;
    int tileY;
    int frameSpeed;
    int frameTimer;
    int stage;
    int animIndex;
    int dx;
    int dy;
    int landY;
    short []frames;
    short frameIndex;
    short dir;
    short frameStep;
    short width;
    short height;
    short typeId;
    byte hitIndex;
    boolean onSurface= false;
    boolean alive;
    boolean visible= true;
    static GameScreen game;
    static GameLoader data;
    
    static void init(GameScreen gameScreen, GameLoader gameLoader){
        game= gameScreen;
        data= gameLoader;
    }
    
    /**
     * Edges that only touch do not count: x 0 with width 10 against a box at x 10 gives false. A
     * null box never overlaps.
     */
    static boolean overlaps(int x, int y, int width, int height, int[] hitBox){
        if(hitBox == null)
            return false;
        
        int hx= 0;
        int hy= 1;
        
        return x < hitBox[hx] + hitBox[2] &&
               x + width > hitBox[hx] &&
               y < hitBox[hy] + hitBox[3] &&
               y + height > hitBox[hy];
    }
    
    /**
     * Applies the same strict test to two x, y, w, h arrays; if either is null the result is
     * false.
     */
    static boolean overlaps(int[] boxA, int[] boxB){
        if(boxA == null || boxB == null)
            return false;
        
        int x= 0;
        int y= 1;
        int w= 2;
        int h= 3;
        
        return boxA[x] < boxB[x] + boxB[w] &&
               boxA[x] + boxA[w] > boxB[x] &&
               boxA[y] < boxB[y] + boxB[h] &&
               boxA[y] + boxA[h] > boxB[y];
    }
    
    int getState(){
        return 0;
    }
    
    /**
     * Each stage row holds an x/y pair per dir at index dir * 2. frameBytes gives the box offset
     * from x and y, and drawTable gives its width and height.
     */
    int[] getBox(){
        return new int[]{x + GameLoader.frameBytes[stage][dir << 1],
                         y + GameLoader.frameBytes[stage][(dir << 1) + 1],
                         GameLoader.drawTable[stage][dir << 1],
                         GameLoader.drawTable[stage][(dir << 1) + 1]};
    }
    
    /**
     * This only counts up; clampFrame wraps it back to 0 when painting.
     */
    void advanceFrame(){
        frameStep++;
    }
    
    short[] getExtraBox(){
        return null;
    }
    
    void onPaintStep(){
    
    }
    
    /**
     * Maps the signs of the two values to a quadrant code. paint passes the signed image and part
     * indices, so their signs choose the flip.
     */
    static byte getDirCode(int dx, int dy){
        if(dx >= 0 && dy >= 0)
            return 0;
        else if(dx >= 0 && dy < 0)
            return 1;
        else if(dx < 0 && dy >= 0)
            return 2;
        else
            return 3;
    }
    
    void setFrame(int nexDir){
        frameStep= 0;
        frameIndex= (short)GameLoader.animFrames[stage][nexDir][frameStep];
        dir= (short)(byte)nexDir;
    }
    
    void setFrameAt(int nexDir, int nexStep){
        frameStep= (short)(byte)nexStep;
        frameIndex= (short)GameLoader.animFrames[stage][nexDir][frameStep];
        dir= (short)(byte)nexDir;
    }
    
    void clampFrame(){
        // With 3 frames, frameStep 3 wraps to 0, so a step left past the end restarts the cycle
        // rather than holding the last frame.
        int len= GameLoader.animFrames[stage][dir].length - 1;
        if(frameStep > len)
            frameStep= 0;
        frameIndex= (short)GameLoader.animFrames[stage][dir][frameStep];
    }
    
    abstract void update();
    
    void paint(Graphics g){
        clampFrame();
        short[] src= null;
        short[] parts= GameLoader.spriteFrames[stage][frameIndex];
        // A frame is a flat list of four-value groups: signed image index, signed 1-based part
        // index, x offset and y offset. Trailing values that do not fill a group are ignored.
        for(int i= 0; i < parts.length / 4; i++){
            int base= i * 4;
            src= GameLoader.spriteParts[stage][Math.abs(parts[base + 1]) - 1];
            byte flip= getDirCode(parts[base], parts[base + 1]);
            Image img= getImage(Math.abs(parts[base]));
            
            if(img != null){
                // State 0 draws normally. State 1 mirrors x, using the part width src[2],
                // and state 2 mirrors y, using src[3]. Any other state draws nothing.
                switch(getState()){
                    case 0:
                        screenX= x + parts[base + 2] - game.camX;
                        screenY= y + parts[base + 3] - game.camY;
                        onPaintStep();
                        // Calling getExtraBox first lets a subclass adjust screenX and screenY
                        // before they are passed on.
                        if(getExtraBox() == null)
                            GameLoader.drawClipped(g, src, screenX, screenY, flip, img);
                        else
                            GameLoader.drawClippedInArea(g, src, screenX, screenY, flip, img, getExtraBox());
                    break;
                    
                    case 1:
                        // For the mirrored x, an x of 100, offset 5 and part width 20 put the part
                        // at 75 before the camera is subtracted.
                        screenX= x - parts[base + 2] - src[2] - game.camX;
                        screenY= y + parts[base + 3] - game.camY;
                        onPaintStep();
                        GameLoader.drawRotatedClipped(g, src, screenX, screenY, flip, img);
                    break;
                    
                    case 2:
                        screenX= x + parts[base + 2] - game.camX;
                        screenY= y - parts[base + 3] - src[3] - game.camY;
                        onPaintStep();
                        GameLoader.drawFlippedClipped(g, src, screenX, screenY, flip, img);
                    break;
                }
            }
        }
    }
    
    // returns 0 when standing on a slope entry, -1 otherwise
    int findLandingTile(){
        int x1;
        int y1;
        int w;
        int h;
        if(GameLoader.slopeTable == null)
            return -1;
        else{
            x1= 0;
            y1= 0;
            w= 0;
            h= 0;
            int index= -1;
            short slopeDir= 0;
            short step= 0;
            landY= 0;
            // Scans slopeTable rows holding x, y, width, height, direction and a slopeHeights row
            // index. The first row whose area holds the point, bounds inclusive, ends the scan
            // whether or not the point lands.
            for(int i= 0; i < GameLoader.slopeTable.length; i++){
                x1= GameLoader.slopeTable[i][0];
                y1= GameLoader.slopeTable[i][1];
                w= GameLoader.slopeTable[i][2];
                h= GameLoader.slopeTable[i][3];
                slopeDir= GameLoader.slopeTable[i][4];
                step= GameLoader.slopeTable[i][5];
                if(tileX >= x1 && tileX <= x1 + w && tileY >= y1 && tileY <= y1 + h){
                    int landOffset= 0;
                    // A square entry rises 1 px per px. Otherwise the slopeHeights row gives the
                    // height for each column offset.
                    if(w == h){
                        landOffset= tileX - x1;
                    }
                    else{
                        int column= tileX - x1 <= 0 ? 0 : tileX - x1;
                        landOffset= GameLoader.slopeHeights[step][column];
                    }
                    
                    // Direction 0 rises to the right. For a 32 by 32 entry at y 100 with tileX 8
                    // px in, landY is 124 for direction 0 and 108 for direction 1.
                    if(slopeDir == 0)
                        landY= y1 + h - landOffset;
                    else
                        landY= y1 + landOffset;
                    
                    byte found= 0;
                    // The point lands if it is at most 5 px above the surface when falling or
                    // still, or at most 13 px above when moving sideways without falling. Any
                    // point below the surface lands too.
                    if(dy > 0){
                        if(tileY >= landY - 5)
                            found= 1;
                    }
                    else if(dx != 0){
                        if(tileY >= landY - 13)
                            found= 1;
                    }
                    else if(tileY >= landY - 5){
                        found= 1;
                    }
                    
                    if(found != 0){
                        index= i;
                        hitIndex= (byte)index;
                        onSurface= true;
                    }
                    break;
                }
                // Handles rows checked before a match. A sprite still marked as standing on such a
                // row but past its left or right end is snapped to that end's height, so it leaves
                // the slope at the correct level.
                if(dy >= 0 && onSurface && hitIndex == i){
                    if(tileX > x1 + w){
                        if(slopeDir == 1)
                            tileY= y1 + h;
                        else
                            tileY= y1;
                    }
                    else if(tileX < x1){
                        if(slopeDir == 1)
                            tileY= y1;
                        else
                            tileY= y1 + h;
                    }
                }
            }
            if(index != -1)
                return 0;
            else
                return -1;
        }
    }
    
    /**
     * Indices 65-68, 70 and 71 come from splashImages. Every other index reads images directly and
     * may be null.
     */
    Image getImage(int index){
        Image img= null;
        
        switch(index){
            case 65:
                img= game.splashImages[15];
            break;
            
            case 66:
                img= game.splashImages[16];
            break;
            
            case 67:
                img= game.splashImages[17];
            break;
            
            case 68:
                img= game.splashImages[19];
            break;
            
            case 70:
                img= game.splashImages[21];
            break;
            
            case 71:
                img= game.splashImages[23];
            break;
            
            default:
                img= game.hudImages[index];
            break;
        }
        return img;
    }
    
}
