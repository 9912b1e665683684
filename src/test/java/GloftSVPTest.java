/*
 * Tests that start the game MIDlet headless in MicroEmulator and check startup, sound pack
 * loading, playback and shutdown. The methods run in name order and share the one running MIDlet
 * and SoundPlayer's static player and soundData, so each test relies on what earlier ones left
 * behind. The z_ test destroys the app, so it must sort last.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;

import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

@FixMethodOrder (MethodSorters.NAME_ASCENDING)
public class GloftSVPTest
{
	/* Starts the MIDlet headless in MicroEmulator, as the host does, and waits for its first sound. */
	@BeforeClass
	public static void startEmulator () throws Exception
	{
		org.microemu.app.Headless.main (new String[] {"--appclassloader", "system", "--propertiesjad", "midlet.jad", "GloftSVP"});
		
		// Polls for up to 100 × 50 ms = 5 s until a player exists and a screen is shown, since the
		// MIDlet starts on other threads.
		for (int i = 0; i < 100 && (SoundPlayer.player == null || GloftSVP.display.getCurrent () == null); i++)
		{
			Thread.sleep (50L);
		}
	}
	
	
	/* Counts the threads running GameCanvas.run. */
	static int gameThreads ()
	{
		int count = 0;
		
		for (StackTraceElement[] stack : Thread.getAllStackTraces ().values ())
		{
			for (StackTraceElement frame : stack)
			{
				// A thread counts when any frame on its stack is GameCanvas.run, so this finds
				// live game loops only.
				if (frame.getClassName ().equals ("GameCanvas") && frame.getMethodName ().equals ("run"))
				{
					count++;
				}
			}
		}
		
		return count;
	}
	
	
	@Test
	public void a_startShowsCanvasPlaysSound0AndResumeKeepsOneThread ()
	{
		GameCanvas canvas = GloftSVP.gameCanvas;
		
		assertSame (canvas, GloftSVP.display.getCurrent ());
		assertEquals ("1.0.0", new String (GameCanvas.appVersion));
		assertEquals (1, gameThreads ());
		assertEquals (0, canvas.soundPlayer.currentSound);
		assertEquals (Player.STARTED, SoundPlayer.player.getState ());
		
		// Calling startApp again acts as a resume: the same canvas must stay current and no second
		// game thread may start.
		GloftSVP.instance.startApp ();
		
		assertSame (canvas, GloftSVP.gameCanvas);
		assertEquals (1, gameThreads ());
	}
	
	
	@Test
	public void b_firstPlayLoadsPackAndPlaysUntilStopped () throws Exception
	{
		// Clears the cached pack so that playSound below has to load it from the resource.
		SoundPlayer.stopSound ();
		SoundPlayer.soundData = null;
		SoundPlayer sounds = new SoundPlayer ();
		
		sounds.playSound (5);
		
		ByteArrayOutputStream all = new ByteArrayOutputStream ();
		
		assertEquals (20, SoundPlayer.soundData.length);
		
		for (byte[] sound : SoundPlayer.soundData)
		{
			assertEquals ("MThd", new String (sound, 0, 4, "US-ASCII"));
			all.write (sound);
		}
		
		byte[] pack = Files.readAllBytes (Paths.get ("src/main/resources/08.dd"));
		
		// The 20 sounds, joined, must equal everything in the pack file from byte 161 to the end.
		assertArrayEquals (Arrays.copyOfRange (pack, 161, pack.length), all.toByteArray ());
		assertEquals (5, sounds.currentSound);
		
		Player first = SoundPlayer.player;
		
		assertEquals (Player.STARTED, first.getState ());
		
		// A sound that is still playing is not replaced, so the player and currentSound stay at 5.
		sounds.playSound (6);
		
		assertSame (first, SoundPlayer.player);
		assertEquals (5, sounds.currentSound);
		
		SoundPlayer.stopSound ();
		
		assertNull (SoundPlayer.player);
		assertEquals (Player.CLOSED, first.getState ());
		
		sounds.playSound (6);
		
		assertEquals (6, sounds.currentSound);
		assertEquals (Player.STARTED, SoundPlayer.player.getState ());
	}
	
	
	/* Loads the pack again through a SoundPlayer whose resource stream gives one byte a read. */
	@Test
	public void b_packReadOneByteAtATimeLoadsTheSame () throws Exception
	{
		URLClassLoader loader = new URLClassLoader (new URL[] {Paths.get ("target/classes").toUri ().toURL ()}, getClass ().getClassLoader ())
		{
			/* Defines the game's own classes here, so that SoundPlayer reads its pack through this loader. */
			protected Class<?> loadClass (String name, boolean resolve) throws ClassNotFoundException
			{
				Class<?> loaded = findLoadedClass (name);
				
				// Loaded names come back as they are. Names without a dot are defined by this
				// loader. Anything else goes to the parent. Without this, parent-first lookup
				// would return the already loaded SoundPlayer.
				return loaded != null ? loaded : name.indexOf ('.') < 0 ? findClass (name) : super.loadClass (name, resolve);
			}
			
			
			/* Hands out resource streams that return at most one byte a read. */
			public InputStream getResourceAsStream (String name)
			{
				return new FilterInputStream (super.getResourceAsStream (name))
				{
					public int read (byte[] buffer, int offset, int length) throws IOException
					{
						// Capping each read at one byte makes any loader that relies on a single
						// read filling its buffer come up short.
						return super.read (buffer, offset, Math.min (length, 1));
					}
				};
			}
		};
		
		Class<?> trickled = loader.loadClass ("SoundPlayer");
		Constructor<?> constructor = trickled.getDeclaredConstructor ();
		Method playSound = trickled.getDeclaredMethod ("playSound", int.class);
		Field soundData = trickled.getDeclaredField ("soundData");
		
		constructor.setAccessible (true);
		playSound.setAccessible (true);
		soundData.setAccessible (true);
		
		// Index 20 is outside the pack: the pack is loaded and nothing plays.
		playSound.invoke (constructor.newInstance (), 20);
		
		// The field is static, so get takes null. The expected value is the pack loaded in the
		// earlier b_ test, compared sound by sound.
		assertArrayEquals (SoundPlayer.soundData, (Object[]) soundData.get (null));
		loader.close ();
	}
	
	
	@Test
	public void c_soundOffOrIndexOutsidePackPlaysNothing ()
	{
		SoundPlayer.stopSound ();
		SoundPlayer.soundData = null;
		GameCanvas.soundEnabled = false;
		
		try
		{
			// With sound off, the pack still loads but no player is created. The finally block
			// turns sound back on for later tests.
			new SoundPlayer ().playSound (1);
		}
		finally
		{
			GameCanvas.soundEnabled = true;
		}
		
		assertNotNull (SoundPlayer.soundData);
		assertNull (SoundPlayer.player);
		
		// Indices above 19 and below 0 fall outside the 20 sounds, and neither creates a player.
		new SoundPlayer ().playSound (20);
		new SoundPlayer ().playSound (-1);
		
		assertNull (SoundPlayer.player);
	}
	
	
	@Test
	public void z_destroyEndsGameThreadAndClosesPlayer () throws Exception
	{
		GloftSVP.gameCanvas.soundPlayer.playSound (3);
		
		// Keeps the player before destroying the app so its state can be checked once
		// SoundPlayer.player is cleared.
		Player player = SoundPlayer.player;
		
		GloftSVP.instance.destroyApp (true);
		
		// The game loop checks its flag only every 50 ms, so the test polls for up to 5 s for the
		// thread to end.
		for (int i = 0; i < 100 && gameThreads () > 0; i++)
		{
			Thread.sleep (50L);
		}
		
		assertEquals (0, gameThreads ());
		assertEquals (Player.CLOSED, player.getState ());
		assertNull (SoundPlayer.player);
	}
}
