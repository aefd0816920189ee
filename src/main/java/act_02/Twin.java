/*
 * MIDlet entry point. startApp builds the GameScreen and makes it current only on the first start,
 * pauseApp forwards to pauseGame, and destroyApp clears the display before reporting destruction.
 */
package act_02;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Twin extends MIDlet{
    static Twin instance= null;
    GameScreen gameCanvas= null;
    Display display= null;
    
    public void startApp(){
        if(gameCanvas== null){
            instance= this;
            gameCanvas= new GameScreen();
            display= Display.getDisplay(instance);
            display.setCurrent(gameCanvas);
        }
    }
    
    public void pauseApp(){
        gameCanvas.pauseGame();
    }
    
    public void destroyApp(boolean unconditional){
        display.setCurrent(null);
        notifyDestroyed();
    }
}
