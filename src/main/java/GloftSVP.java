import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftSVP extends MIDlet
{
	static GloftSVP instance = null;
	
	static GameCanvas gameCanvas = null;
	
	static Display display = null;
	
	
	public GloftSVP ()
	{
		instance = this;
	}
	
	
	/* Starts the MIDlet. Creates the game canvas and its thread on first call. */
	public final void startApp ()
	{
		// startApp runs again after every resume, so these null checks keep one display, one
		// canvas and one game thread.
		if (display == null)
		{
			display = Display.getDisplay (this);
		}
		
		if (gameCanvas == null)
		{
			gameCanvas = new GameCanvas ();
			new Thread (gameCanvas).start ();
			
			display.setCurrent (gameCanvas);
			
			GameCanvas.appVersion = getAppProperty ("MIDlet-Version").getBytes ();
		}
	}
	
	
	/* Pause the MIDlet. Does nothing. */
	public final void pauseApp ()
	{
		
	}
	
	
	/* Called when the MIDlet is destroyed. Shuts down the game canvas. */
	public final void destroyApp (boolean unconditional)
	{
		if (gameCanvas != null)
		{
			gameCanvas.shutdown ();
		}
		
		// Tells the platform the MIDlet is now in the destroyed state.
		notifyDestroyed ();
	}
}
