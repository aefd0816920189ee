/*
 * Pooled banners drawn over the play area, taken from game.banners by spawnBanner or spawnFade. A
 * plain banner plays its animation and then counts its lifetime down. A fading one is a rectangle
 * that grows, holds and shrinks around a status message. Each update advances the frame, steps the
 * timer, settles the position on any slope entry and copies tileX and tileY back into x and y.
 */
package act_02;

import javax.microedition.lcdui.Graphics;

public class Banner extends Sprite{
    private int fadeStep;
    private short timer;
    private boolean fading= false;
    
    Banner(){
        alive= false;
    }
    
    static void spawnBanner(int x, int y, int lifetime, int drawType, int dir){
        // When the pool returns no slot, the banner is dropped.
        Banner part= (Banner)game.firstFree(game.banners);
        if(part == null)
            return;
        
        part.x= x;
        part.y= y;
        part.tileX= part.x;
        part.tileY= part.y;
        part.stage= drawType;
        part.timer= (short)lifetime;
        part.dir= (short)(byte)dir;
        part.alive= true;
        part.frameStep= 0;
    }
    
    static void spawnFade(int x, int y, int step, boolean fading){
        Banner part= (Banner)game.firstFree(game.banners);
        if(part == null)
            return;
        
        part.x= x;
        part.y= y;
        part.tileX= part.x;
        part.tileY= part.y;
        part.timer= (short)step;
        part.fading= fading;
        part.alive= true;
        part.fadeStep= 0;
    }
    
    int[] getBox(){
        return super.getBox();
    }
    
    void update(){
        advanceFrame();
        stepBanner();
    }
    
    private void stepBanner(){
        if(!fading){
            // The lifetime only starts counting once frameStep is past the last frame. With 4
            // frames and lifetime 1, the banner dies on the update that takes frameStep to 4.
            if(timer >= 0 && frameStep > GameLoader.animFrames[stage][dir].length - 1){
                timer--;
                if(timer <= 0)
                    alive= false;
            }
        }
        else{
            // box grows while the timer runs, then shrinks away
            timer--;
            // With step 20 the box reaches fadeStep 9 after 9 updates and holds until the 20th. It
            // then shrinks one step per update and dies 10 updates later.
            if(timer <= 0){
                if(fadeStep <= 0){
                    fadeStep= 0;
                    alive= false;
                    fading= false;
                }
                else{
                    fadeStep--;
                }
            }
            else{
                if(fadeStep < 9)
                    fadeStep++;
                else
                    fadeStep= 9;
            }
        }
        
        if(findLandingTile() == 0){
            tileY= landY;
            dy= 0;
        }
        else{
            hitIndex= -1;
            onSurface= false;
        }
        
        x= tileX;
        y= tileY;
    }
    
    void paint(Graphics g){
        if(!fading){
            super.paint(g);
        }
        else{
            int scale= 9;
            g.setClip(0, 0, 128, 160);
            int baseY= 107;
            int baseX= 72;
            g.setColor(0xEF9340);
            // 128 - 160 >> 1 parses as (128 - 160) >> 1, which is -16, so the box is centred on x
            // 64. At fadeStep 0 it spans 16 by 6 from (56, 107); at 9 it spans 160 by 60 from
            // (-16, 80).
            g.drawRect(baseX + (128 - 160 >> 1) - fadeStep * 8, baseY - fadeStep * 3, 16 + 16 * fadeStep, 6 + 6 * fadeStep);
            g.setColor(0);
            g.fillRect(baseX + (128 - 160 >> 1) + 1 - fadeStep * 8, baseY + 1 - fadeStep * 3, 15 + 16 * fadeStep, 5 + 6 * fadeStep);
            g.setColor(0xBBC6FF);
            // Text appears only once the box is fully grown. The message depends on whether
            // game.remainingEnemies is 0.
            if(fadeStep >= scale){
                if(game.remainingEnemies == 0)
                    g.drawString("所有百姓都救出", game.getWidth() / 2, baseY, Graphics.TOP | Graphics.HCENTER);
                else
                    g.drawString("还有" + game.remainingEnemies + "个牢房", game.getWidth() / 2, baseY, Graphics.TOP | Graphics.HCENTER);
            }
        }
    }
    
}
