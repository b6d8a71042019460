/*
 * A full-screen canvas that owns the frame loop, the back buffer and the shared menu, and
 * registers itself as Board.dialogs. The constructor measures the screen, creates the back buffer
 * and the 3D objects, and calls loadAssets to load fonts, text, the menu item lists and the screen
 * table. It then starts a timer that, unless paused, runs update, renders into the back buffer,
 * then repaints and services repaints every 30 ms. update and render forward to the screen at
 * index Board.nextScreen, so a screen changes what is shown by changing that index. Key events
 * write Board.pendingKey, which the screens read and clear.
 */
package app;

import com.mascotcapsule.micro3d.v3.Effect3D;
import com.mascotcapsule.micro3d.v3.Graphics3D;
import com.mascotcapsule.micro3d.v3.Light;
import com.mascotcapsule.micro3d.v3.Texture;
import com.mascotcapsule.micro3d.v3.Vector3D;

import core.BitmapFont;
import core.OptionMenu;

import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Mobile3DevCanvas extends Canvas

{
	/**
	 * Time stamped at each frame's update. Screens use it for blink timing, and key repeat
	 * measures against it.
	 */
	long lastUpdateTime;
	 /**
	  * Frame time of the last fresh key press; auto-repeat is held back until 500 ms after it.
	  */
	 long lastKeyTime = 0;

	
	   public boolean paused;
	   public OptionMenu menu;
	   public String[ ] mainMenuItems, infoItems,subMenuItems;
	   
	   public Image insidePageImage;
	   Image brownFont,yellowFont,backBuffer;
	   Graphics backGraphics;
	   Graphics3D graphics3D;
	   Effect3D effect3D;
	   Light light;

	 public Mobile3DevCanvas()
	 {
		 // Set first so that the screens built in loadAssets can reach this canvas through
		 // Board.dialogs.
		 Board.dialogs = this;
		 try
	     {
			setFullScreenMode(true);
			
			Board.screenWidth  = getWidth();
			Board.screenHeight = getHeight();
			
			// Halving is done by shift: a 176x220 screen gives a centre of (88, 110).
			Board.centerX    = Board.screenWidth  >> 1;
			Board.centerY   = Board.screenHeight >> 1;
			
			
			backBuffer = Image.createImage(Board.screenWidth,Board.screenHeight);
			backGraphics = backBuffer.getGraphics();
			
			Vector3D vector3D=new Vector3D(0,300,400);
			Vector3D vector3D2= new Vector3D(0,3000,0);
		   
			Texture texture=null;
			graphics3D = new Graphics3D();
			
			light = new Light(vector3D,(short)4000, (short)2000);
			effect3D = new Effect3D(light, 0,true,texture);
	               
            // Runs before the timer starts, because the first tick already updates the screen
            // table filled there.
            loadAssets();
	         
				
			lastUpdateTime = 0;
   	      Board.timer=new Timer();
	          // The first tick runs at once and then one tick every 30 ms; each tick also sleeps 5
	          // ms after drawing.
	          Board.timer.scheduleAtFixedRate(new TimerTask()
	         {

	        	
	        	private final Mobile3DevCanvas canvas = Mobile3DevCanvas.this;
				public final void run()
	      {
	   
			
			// While paused, each tick does nothing, so no update or drawing happens while the
			// canvas is hidden.
			if(!canvas.paused)
  	        {
			
		    canvas.update();
			canvas.render(canvas.backGraphics);
			canvas.repaint();
			// serviceRepaints waits until paint has copied the back buffer, so the next tick does
			// not draw into it mid-copy.
			canvas.serviceRepaints();
		
		    try
		    {
		     
		      Thread.sleep(5);
		    }
		    catch (Exception e2) {
		        
		      }
		   }
	 
	       }
	         },0, 30);
		 }
	     catch(Exception e)
	    {
	    	System.out.println("in the timer task"+e.toString());
	    	}
	 
		
           

		 }
	 public final void loadAssets(){
   	 	try
        {
	 		
      
	      
               try
            	    {
					// A missing page image is only logged, so fonts and menus still load, and the
					// menu and pages get a null background.
					insidePageImage = Image.createImage("/Mahajongg_Inside page_ 176_220.png");}
					catch(Exception e)
					{
						System.out.println("inside page image"+e.toString());
					}
				 
				 brownFont=Image.createImage("/Text_6x8_brown.png");
				 yellowFont=Image.createImage("/Text_6x8_Yellow.png");
				 // Fonts and the translation table must be loaded before the getTranslation calls
				 // below fill the menu lists.
				 BitmapFont.setImages(brownFont,yellowFont);
	 		     BitmapFont.loadTranslations("/ENGLISHFONTS.txt");
	 		     BitmapFont.loadKeys("/ENGLISHFONTS.txt");
				 
	 		     BitmapFont.clipY=Board.screenHeight;
	 		    BitmapFont.clipWidth=Board.screenWidth;
	 		       
	 		   	 mainMenuItems = new String[5];
			     infoItems = new String[15];
			     subMenuItems=new String[6];
			     
				 
				 menu = new OptionMenu(mainMenuItems, insidePageImage, BitmapFont.getTranslation(10), "");
				 menu.setBounds(0, 0, Board.screenWidth, Board.screenHeight);
				 
				 mainMenuItems[0] = BitmapFont.getTranslation(0);
				 mainMenuItems[1] = BitmapFont.getTranslation(1);
				 mainMenuItems[2] = BitmapFont.getTranslation(2);
			     mainMenuItems[3] = BitmapFont.getTranslation(3);
			     mainMenuItems[4] = BitmapFont.getTranslation(4);

                    infoItems[0] = BitmapFont.getTranslation(5);
                    infoItems[1] = BitmapFont.getTranslation(6);
                    infoItems[2] = BitmapFont.getTranslation(7);
		            infoItems[3] = BitmapFont.getTranslation(8);

				   infoItems[4] =BitmapFont.getTranslation(26);
				   infoItems[5] = BitmapFont.getTranslation(27);
			 	   infoItems[6] =BitmapFont.getTranslation(28);
			 	   infoItems[7] = BitmapFont.getTranslation(29);
				   infoItems[8] = BitmapFont.getTranslation(30);
	 	           infoItems[9] =BitmapFont.getTranslation(31);
			       infoItems[10] =BitmapFont.getTranslation(32);
			       infoItems[11] =BitmapFont.getTranslation(33);
			       infoItems[12] =BitmapFont.getTranslation(34);
			       infoItems[13] =BitmapFont.getTranslation(35);
			       infoItems[14] =BitmapFont.getTranslation(36);
			 
			      subMenuItems[0]=BitmapFont.getTranslation(12);
			      subMenuItems[1]=BitmapFont.getTranslation(0);
				  subMenuItems[2] = BitmapFont.getTranslation(1);
				 subMenuItems[3] = BitmapFont.getTranslation(2);
			     subMenuItems[4]  = BitmapFont.getTranslation(3);
			     subMenuItems[5]  = BitmapFont.getTranslation(4);
			 
				 // Thirteen slots indexed by the Board.screen* constants; slots not assigned below
				 // stay null.
				 Board.screens=new Screen[13];
				 Board.screens[Board.screenSplash] = new SplashScreen();
				 Board.screens[Board.screenTitle] = new TitleScreen();
				 Board.screens[Board.screenMenu] =new MainMenuScreen();
				 Board.screens[Board.screenLayouts]=new LoadingScreen();
			     Board.screens[Board.screenAbout]=new AboutScreen2();
			     Board.screens[Board.screenHelp]=new HelpScreen();
				 Board.screens[Board.screenWon]=new StartScreen();
				 Board.screens[Board.screenNoMoves]=new SplashScreen2();
				 Board.screens[Board.screenRoom]=new RoomScene();
				 Board.screens[Board.screenControls] =new AboutScreen();
				 // Starts the frame loop on the screen stored at index screenSplash.
				 Board.nextScreen = Board.screenSplash;
              
	         
			
				}
		catch(Exception e)
		{
			System.out.println("inside init of mobile3devcanvas"+e.toString());
			}

	   
	   
   }
   /**
    * Called when the canvas leaves the display; the timer keeps running but its ticks skip all
    * work.
    */
   public final void hideNotify()
   {
 	 paused=true;
   }
   public final void showNotify()
   {
	  
 	 paused=false;
 	
 	// On return, an open in-game menu is marked not stopped, and the submenu cursor goes back to
 	// entry 0.
 	if(Board.session != null && Board.session.menuOpen)
     {
	 	Board.session.stopped = false;
	 }
	 if(Board.session != null){
	 	Board.session.subMenuIndex=0;
	    }
   }
   public final void paint(Graphics g)
   {
	   try {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, Board.screenWidth,Board.screenHeight);
		 // Only copies the frame that the timer tick already rendered into the back buffer.
		 g.drawImage(backBuffer, 0,0, Graphics.LEFT|Graphics.TOP);
    	}
	  
      catch(Exception e)
      {
    	  System.out.println("inside paint of mobile3devcanvas"+e.toString());
		  
      }
}
   
      public final void update()
      {
    	  
    		
    		try
             { 
    	   
    	    // Stamped before the screen's update so blink timers in that update see this frame's
    	    // time.
    	    lastUpdateTime = System.currentTimeMillis();	
    	
    	    Board.screens[Board.nextScreen].update();
    	
            }
            catch(Exception e)
            {
        	   System.out.println("inside update of mobile3devcanvas"+e.toString());
        	   
            }	
    }
      public final void render(Graphics g) 
      {
    	  try
    	  {
    	  
    	// screens stays null if loadAssets failed before creating it, so render is skipped.
    	if(Board.screens != null)
    	{
    	Board.screens[Board.nextScreen].render(g);
    	}
    	  }
    	  catch(Exception e)
    	  {
    		 
    		  System.out.println("inside render of mobile3devcanvas"+e.toString());
               
    	  }

     }
 
    
    public final void keyPressed(int keyCode)
    {
    	// Only the latest key is kept: a second press before the next tick replaces the first.
    	Board.pendingKey = keyCode;
       // running is false for a fresh press, so the press time is recorded as the start of a
       // possible repeat.
       if(Board.running == false)
       {
     	 lastKeyTime = lastUpdateTime;
       }
   
     }
    
    public final void keyRepeated(int keyCode)
    {
    // Repeats pass only for the four direction keys during a session, once 500 ms have passed
    // since the press: a press at frame time 1000 repeats after 1500. running then stays true, so
    // later repeats keep lastKeyTime.
    if( Board.session != null &&
        (keyCode == Board.cmdLeft || keyCode == Board.cmdRight || keyCode == Board.cmdUp || keyCode == Board.cmdDown ) &&
         (lastUpdateTime - lastKeyTime) > 500
      )
      {
       keyPressed(keyCode);
       Board.running = true;
      }
    }
    public final void keyReleased(int key)
    {
      // Releasing any key discards an unhandled press and ends the repeat run.
      Board.pendingKey = Board.UNSET;

      Board.running = false;
    }



    }
