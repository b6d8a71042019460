package app;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Mobile3DevMIDlet extends MIDlet

{
	 public Display display;

	 public Mobile3DevMIDlet()
	 {
	 	
	 	// The canvas constructor below reads Board.midlet indirectly through screens, so this must
	 	// be set before it runs.
	 	Board.midlet = this;
	 	try
	 	{
	 		// The canvas registers itself in Board.dialogs; the instance is not kept here.
	 		new Mobile3DevCanvas();
	 	}
	 	catch(Exception e)
	 	{
	 		System.out.println("Midlet"+e.toString());
	 	}
	 }

	 public final void startApp()
	 {
	   try
	    {
		  
		  
	 	 Board.dialogs.paused=false;
	 	 display=Display.getDisplay(this);
	 	 
	 	 // Board.dialogs is null if the canvas constructor threw, which lands in the catch below.
	 	 // On resume the canvas is already current: setting it again makes MicroEmulator queue a
	 	 // hideNotify after the showNotify, which would leave the frame loop paused.
	 	 if(display.getCurrent() != Board.dialogs)
	 	 display.setCurrent(Board.dialogs);
		
		if(Board.session != null && Board.session.menuOpen)
        {
	 	 	Board.session.stopped = false;
		 }
	 	 	
	 	 if(Board.session != null){
	 	       // Resuming always reopens the session's submenu at its first entry.
	 	       Board.session.subMenuIndex=0;
	 	  }	
	  	}
		catch(Exception e)
		{
			System.out.println("startApp"+e.toString());
		}

	
	}

	 public final void pauseApp()
	 {
	 	
	 	try
	    {
	 	     Board.dialogs.paused=true;
             // Tells the platform the pause is complete; the timer keeps firing but skips work
             // while paused is true.
             notifyPaused();
			
	 }
	 	catch(Exception e)
		{
			System.out.println("pauseApp"+e.toString());
		}



	 }

	 public final void exit(boolean unconditional)
	 { try
	    {
	 		
            // Calls destroyApp directly because notifyDestroyed does not invoke it.
            destroyApp(unconditional); 
	 		notifyDestroyed();
			
	 }
	 	catch(Exception e)
		{
			System.out.println("exitMidlet"+e.toString());
		}




	 }


	 public final void destroyApp(boolean unconditional)
	 { try
	    {
	 		
	 		Board.release();
			
	 }
	 	catch(Exception e)
		{
			System.out.println("Exception in DestroyAll()");
		}


	}


}
