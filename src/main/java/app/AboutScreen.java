/*
 * Shows a scrollable text page and leaves it, on fire or right soft key, for the screen recorded
 * in the shared selection field. The constructor builds a TextPager over the screen area inset by
 * the Board margins. update reads the shared pendingKey once per frame and either scrolls the
 * pager or sets nextScreen. render paints the pager and adds a centred heading only while the
 * first line is showing. A failed pager build is only logged, so update and render rely on panel
 * having been set.
 */
package app;

import core.BitmapFont;
import core.TextPager;

import javax.microedition.lcdui.Graphics;

final class AboutScreen extends  Board implements Screen{
	TextPager panel;
	

	String text = BitmapFont.getTranslation(46);
	 AboutScreen()
	{
		 try
		     {
	 		
	 		// The pager loses both margins on each axis: if the screen were 176 wide with marginX
	 		// 8, the box would be 176 - 16 = 160 wide.
	 		panel = new TextPager(text, Board.marginX, Board.marginY,
	                 Board.screenWidth  - 2*Board.marginX,
	                 Board.screenHeight - 2*Board.marginY,
	                 "", BitmapFont.getTranslation(9),1);
               panel.setBackground(Board.dialogs.insidePageImage);
	         }
	         catch(Exception e)
	  	  	  {
	    	  System.out.println ("Control image :"+e.toString());
	   	  	  }


   
   }
   public final void update()
   {
   	  
   	if((Board.pendingKey == Board.cmdFire ||
		Board.pendingKey == Board.cmdSoftRight)){
   		
   		if(selection == Board.screenMenu)
        {

	    	selection=Board.screenControls;
	    	nextScreen=Board.screenMenu;
	    	// The one shared OptionMenu is refilled with the item list of the screen being
	    	// returned to.
	    	Board.dialogs.menu.reset(Board.dialogs.mainMenuItems,Board.dialogs.insidePageImage,BitmapFont.getTranslation(10),"");
	    	panel.firstLine=0;
	    	
	    }
   		else if(selection==Board.screenRoom){
   			
   			selection=Board.screenControls;	
   			nextScreen=Board.screenRoom;
	    	panel.firstLine=0;
   		}
   		else if(selection==Board.screenPlay){
   			selection=Board.screenControls;	
   			nextScreen=Board.screenPlay;
	    	panel.firstLine=0;
   		}
   		else if(selection == Board.screenGame)
        {

	    	selection=Board.screenControls;
	    	nextScreen=Board.screenGame;
	    	Board.dialogs.menu.reset(Board.dialogs.subMenuItems,Board.dialogs.insidePageImage,BitmapFont.getTranslation(10),"");
	    	panel.firstLine=0;
	    	
	    }
	    	
     }
		else if (Board.pendingKey == Board.cmdUp)
			panel.scrollUp();
		
		else if (Board.pendingKey == Board.cmdDown)
			panel.scrollDown();
		   
			
  
	// Cleared on every path, handled or not, so one key press acts in one frame only.
	Board.pendingKey = Board.UNSET;	
   }	
   	

  

   public final void render(Graphics g)
   {
   	       try
            {
   		    panel.paint(g);
   		    if (panel.firstLine == 0)
   			BitmapFont.drawLocalizedText(BitmapFont.getTranslation(2), centerX - (BitmapFont.measureWidth(BitmapFont.getTranslation(2))/2), 10, 1, g);
   		 
          }
            catch(Exception e)
            {
        	   System.out.println ("About render : "+e.toString());

            }
  
  
    
 	  
   }
   public final void reset()
   {
   }
}
