/*
 * Shows three centred lines of text over the page image, switching their draw style between 2 and
 * 1 every half tick, and after the third switch starts the room scene in phase mode. update keeps
 * the timing from dialogs.lastUpdateTime and render only reads blinkOn.
 */
package app;

import javax.microedition.lcdui.Graphics;

final class SplashScreen2 extends Board implements Screen {
	boolean blinkOn = true;
    long blinkStart = 0;
    long blinkElapsed = 0;
    int blinkCount = 0;
    
   	SplashScreen2(){}
    
    public final void update(){
    	// A blinkStart of 0 means timing has not started, so the first update only records the
    	// time.
    	if (blinkStart == 0)
            blinkStart = dialogs.lastUpdateTime;
    	blinkElapsed = dialogs.lastUpdateTime;
        // A switch needs more than tickMillis / 2 since the last one: with tickMillis 1000, three
        // switches take just over 1.5 seconds.
        if (blinkElapsed - blinkStart > Board.tickMillis / 2L) {
            blinkOn = !blinkOn;
            blinkStart = blinkElapsed;
        	blinkElapsed = 0;
            blinkCount++;
        }
        // After three switches the count goes back to 0, and the room is set to phase mode and
        // reset, which starts its search timer, before it becomes the next screen.
        if (blinkCount == 3) {
        	blinkCount = 0;
        	((RoomScene)screens[Board.screenRoom]).mode = Board.phase;
        	screens[Board.screenRoom].reset();
        	nextScreen = Board.screenRoom;
		}
    }
    
    public final void render(Graphics gc){
    	gc.drawImage(dialogs.insidePageImage, Board.centerX,Board.centerY, Graphics.VCENTER
                | Graphics.HCENTER);
    	// Both branches draw the same three strings; only the style argument differs, 2 while
    	// blinkOn is set and 1 otherwise.
    	if (blinkOn) {
             core.BitmapFont.drawLocalizedText(core.BitmapFont.getTranslation(39), Board.centerX
                             - core.BitmapFont.measureWidth(core.BitmapFont.getTranslation(39)) / 2, Board.centerY
                     - 20, 2,
                     gc);
             core.BitmapFont.drawLocalizedText(core.BitmapFont.getTranslation(44), Board.centerX
                             - core.BitmapFont.measureWidth(core.BitmapFont.getTranslation(44)) / 2, Board.centerY,
                     2,
                     gc);
             core.BitmapFont.drawLocalizedText(core.BitmapFont.getTranslation(45), Board.centerX
                             - core.BitmapFont.measureWidth(core.BitmapFont.getTranslation(45)) / 2, Board.centerY
                     + 20, 2,
                     gc);
        } else {
             core.BitmapFont.drawLocalizedText(core.BitmapFont.getTranslation(39), Board.centerX
                             - core.BitmapFont.measureWidth(core.BitmapFont.getTranslation(39)) / 2, Board.centerY
                     - 20,
                     1, gc);
             core.BitmapFont.drawLocalizedText(core.BitmapFont.getTranslation(44), Board.centerX
                             - core.BitmapFont.measureWidth(core.BitmapFont.getTranslation(44)) / 2, Board.centerY,
                     1, gc);
             core.BitmapFont.drawLocalizedText(core.BitmapFont.getTranslation(45), Board.centerX
                             - core.BitmapFont.measureWidth(core.BitmapFont.getTranslation(45)) / 2, Board.centerY
                     + 20,
                     1, gc);
        }
    }
    
	public final void reset() {}

}
