import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	static byte[] appVersion = null;	//	set by GloftSVP.startApp from MIDlet-Version
	
	static boolean soundEnabled = true;
	
	SoundPlayer soundPlayer = new SoundPlayer ();
	
	volatile boolean running = true;
	
	
	/* Game thread loop. Plays sound 0, then repaints the canvas until shutdown. */
	public final void run ()
	{
		soundPlayer.playSound (0);
		
		while (running)
		{
			repaint ();
			
			try
			{
				Thread.sleep (50L);
			}
			catch (InterruptedException exception)
			{
			}
		}
	}
	
	
	/* Ends the game thread and releases the sound player. */
	final void shutdown ()
	{
		running = false;
		
		SoundPlayer.releasePlayer ();
	}
	
	
	/* Returns the byte's value, 0 to 255. */
	static int unsigned (byte value)
	{
		return value & 0xFF;
	}
	
	
	/* Clears the screen and draws the app version. */
	protected final void paint (Graphics graphics)
	{
		graphics.setColor (0xFFFFFF);
		graphics.fillRect (0, 0, getWidth (), getHeight ());
		
		if (appVersion != null)
		{
			graphics.setColor (0x000000);
			graphics.drawString (new String (appVersion), 0, 0, Graphics.TOP | Graphics.LEFT);
		}
	}
}
