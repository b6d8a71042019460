/*
 * Acts first as a selection menu and then as a frame-by-frame loader that builds the play session.
 * While not loading, update moves the shared menu cursor or returns to the main menu on right soft
 * key. On fire or left soft key it stores the chosen index and scroll offset in pendingState and
 * pendingAction, then calls advance. Once advance has set loading, each update calls advance
 * again; each step does one piece of work and paints a progress bar straight into the canvas back
 * buffer. The last step hands control to the room screen.
 */
package app;

import core.BitmapFont;

import javax.microedition.lcdui.Graphics;

final class LoadingScreen extends Board implements Screen {
boolean loading=false;
int step=0;

LoadingScreen()
	 {
// Clears the shared pending fields so no stale choice or key carries into the menu.
pendingState=0;
pendingAction=0;
	
	pendingKey=UNSET;
	step=0;
	loading=false;
	 }


public final void update()
      {
	
    	 try
               {
    	     // loading stays false until advance's first step sets it; from then on, menu keys are
    	     // ignored.
    	     if(loading == false)
    	       {
    	      if(pendingKey == cmdUp)           
    	               {
    	    	        dialogs.menu.moveUp();
    	                
    	                 }	
    	                  

    		      else if(pendingKey == cmdDown)
    		{
    			       
    		 dialogs.menu.moveDown();
    		 
    	      
    	 	}
    		      if(pendingKey == cmdSoftRight)
    		      {
    		    	  nextScreen=screenMenu;
    		    	  dialogs.menu.reset(dialogs.mainMenuItems,dialogs.insidePageImage,BitmapFont.getTranslation(10),"");
    		       	 
    		    	  dialogs.menu.scrollOffset=0;
    	       	      dialogs.menu.selectedIndex=0;
    		      }
    		    else if((pendingKey==cmdFire)||(pendingKey==cmdSoftLeft))

    		                   {
    		                	    selection=screenMenu;
    		                	    // Both values are cast to byte, so an index or offset above
    		                	    // 127 would not survive.
    		                	    pendingState=(byte)dialogs.menu.getSelectedIndex();
    		                	    pendingAction=(byte)dialogs.menu.scrollOffset;
    		                	    advance();
    		            	   }
    		          
    		           pendingKey=UNSET;
    		
    		}
    	         
    	    else
    	    {
    	     advance();

    	    }
     }  
	catch(Exception e)
	{
	System.out.println ("Shape update"+e.toString());
	} 
	
 
 }
// Loads the game one step per frame, drawing the progress bar after each step.
public final void advance()
{

    // Step values double as bar widths on the 50-pixel bar: step 40 fills 40 pixels, and from step
    // 44 on a fixed 50 is drawn.
    if(step == 0)
    {
      
   
      loading = true;
      step    = 1;
      drawProgress(step);
      return;
    }
    else if(step == 1)
    {
      drawProgress(step);
      step = 30;
      return;
    }
    else if(step == 30)
    {   
      // Any previous session releases its resources before its reference is dropped.
      if(session != null)
        session.releaseResources();

      session     = null;
      session     = new BrickBreakingScreen();
      
      session.loadImages();
      step        = 40;
      

      drawProgress(step);
    }
    else if(step == 40)
    {    
        session.loadLayout();
        step = 44;
        drawProgress(step);
    }
    else if(step == 44)
    {
      // The board is sized from the layout count read in step 40, so loadLayout must run first.
      BrickBreakingScreen.initBoard((int)session.layoutCount);
      step = 46;
      drawProgress(50);
    }    
    else if(step == 46)
    {
      session.buildCommandLists();
      step = 48;
      drawProgress(50);
    }    
    else if(step == 48)
    {
      session.loadModels();
      session.resetView();
      step = 49;
      drawProgress(50);
    }
    else if(step == 49)
    {
      ((RoomScene)screens[screenRoom]).mode=stage;
      // The room screen gets the current stage as its mode and is reset before it is shown.
      screens[screenRoom].reset();
      step = 50;
      drawProgress(50);
    }
    else if(step == 50)
    {
      // Returning to step 0 lets the next selection start loading afresh.
      step      = 0;
      loading   = false;
      nextScreen = screenRoom;
    }
}
public final void drawProgress(int progress)
{

// Storing the session at every progress draw makes screenPlay point at the newest session once
// step 30 has built it.
screens[screenPlay]=session;

dialogs.backGraphics.setColor(0, 0, 0);
dialogs.backGraphics.fillRect(0, 0, Board.screenWidth, Board.screenHeight);
dialogs.backGraphics.setColor(0xff, 0, 0);
BitmapFont.drawText(BitmapFont.getTranslation(40), centerX-25,centerY-20,dialogs.backGraphics, 2);
dialogs.backGraphics.drawRect(centerX-25,centerY, 50, 7);
dialogs.backGraphics.fillRect(centerX-25,centerY, progress, 7);




// The bar is drawn into the back buffer directly because render draws nothing while loading, so
// the frame loop leaves this picture in place.
dialogs.repaint();

}
public final void render(Graphics g) 
{
	try
        {
     if(loading == false){ 
          
    dialogs.menu.paint(g);		
            
    }
  
 }	
            	
        
         catch(Exception e)
        {
        		 System.out.println ("Shape Render"+e.toString());
                 
        
       }
   
 }

public final void reset()
{
}


}
