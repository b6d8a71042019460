/*
 * A prompt page with a blinking line and two soft-key labels, shown before a stage loads. update
 * toggles blink every tickMillis using the canvas frame time, starting its timer on the first
 * call. The left soft key starts loading at once, while the right soft key opens the loader's list
 * menu at the saved position.
 */
package app;

import core.BitmapFont;

import javax.microedition.lcdui.Graphics;

final class StartScreen extends Board implements Screen{
boolean blink=true;
long blinkStart,currentTime;
StartScreen()
{
	blinkStart = 0L;
	currentTime = 0L;
}

public final void update()
{
	// A blinkStart of 0 means the timer has not started yet.
	if(blinkStart == 0L)
	{
		blinkStart = dialogs.lastUpdateTime;
    }
  
    currentTime = dialogs.lastUpdateTime;

    if((currentTime - blinkStart) > tickMillis)
    {
  	  blink = !blink;
      blinkStart  = currentTime;
      currentTime = 0L;
    }
   if(pendingKey == cmdSoftLeft)
   {
	   selection  = screenWon;
     
        ((LoadingScreen) screens[screenLayouts]).advance();
	    // With the loader at step 0, advance has just set loading, so the loader skips its menu
	    // and goes on loading.
	    nextScreen =screenLayouts;
	    return;
	    
   }
   else if(pendingKey == cmdSoftRight)
   {
	   pendingKey  = UNSET;
	   selection   = screenWon;
	   nextScreen=screenLayouts;
	    dialogs.menu.reset(dialogs.infoItems,dialogs.insidePageImage,BitmapFont.getTranslation(10),BitmapFont.getTranslation(9));
	    // Restores the list position that the loader saved in pendingAction and pendingState when
	    // an entry was chosen.
	    dialogs.menu.scrollOffset = pendingAction; 
	    dialogs.menu.selectedIndex  = pendingState;
	}
}
		

public final void render(Graphics g)
{
	g.drawImage(dialogs.insidePageImage,centerX, centerY,Graphics.HCENTER | Graphics.VCENTER);
	
	BitmapFont.drawLocalizedText(BitmapFont.getTranslation(37),centerX - (BitmapFont.measureWidth(BitmapFont.getTranslation(37)) / 2), centerY,
    		                          1, g);
     if(blink)
	     BitmapFont.drawLocalizedText(BitmapFont.getTranslation(38),centerX - (BitmapFont.measureWidth(BitmapFont.getTranslation(38)) / 2), centerY+20,
	                               2, g);
	
	BitmapFont.drawLocalizedText(BitmapFont.getTranslation(24),marginX, screenHeight-marginY,
                                 2, g);

    BitmapFont.drawLocalizedText(BitmapFont.getTranslation(25), screenWidth-marginX-BitmapFont.measureWidth(BitmapFont.getTranslation(25)),
                                 screenHeight-marginY, 2, g);
	
	
}
public final void reset()
{
}

}
