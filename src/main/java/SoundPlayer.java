/*
 * Plays short MIDI clips from a resource pack through one shared Player. On its first call,
 * playSound loads twenty clips from the pack into soundData. If sound is enabled and no clip is
 * playing, it tears down the previous player with stopSound and starts a new one on the chosen
 * clip. stopSound and releasePlayer both take the player from started through prefetched to
 * closed, then clear the shared static. The static block builds only local arrays and leaves no
 * state behind.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

final class SoundPlayer
{
	static byte[][] soundData = null;	//	loaded on first playSound call
	
	public static Player player;
	
	protected int currentSound;
	
	
	protected static void stopSound ()
	{
		try
		{
			// Returning on null lets callers invoke this before any sound has ever played.
			if (player == null)
			{
				return;
			}
			
			// stop moves a started player to prefetched, so the next check also deallocates it.
			// Close then frees it for good.
			if (player.getState () == Player.STARTED)
			{
				player.stop ();
			}
			
			if (player.getState () == Player.PREFETCHED)
			{
				player.deallocate ();
			}
			
			player.close ();
			
			player = null;
		}
		catch (Exception exception)
		{
			System.out.println ("error in stopSound2: " + exception);
		}
	}
	
	
	protected static void releasePlayer ()
	{
		try
		{
			// Unlike stopSound, this has no null check; a null player throws inside the try, the
			// exception is swallowed, and the loop below then skips close.
			if (player.getState () == Player.STARTED)
			{
				player.stop ();
			}
			
			if (player.getState () == Player.PREFETCHED)
			{
				player.deallocate ();
			}
		}
		catch (Exception exception)
		{
		}
		
		for (int i = 0; i < 20; i++)
		{
			if (player != null)
			{
				player.close ();
			}
		}
		
		// Clearing the shared reference makes the check in playSound see no active player.
		player = null;
	}
	
	
	/* Plays sound soundIndex from the pack, which it loads on the first call. */
	protected final void playSound (int soundIndex)
	{
		if (soundData == null)
		{
			try
			{
				//	read sound data from 08.dd resource file
				DataInputStream inputStream = new DataInputStream (getClass ().getResourceAsStream ("/08.dd"));
				
				// After one skipped byte, the 160-byte header holds 8 bytes per clip for 20 clips.
				inputStream.skip (1L);
				
				byte[] arrayHeader = new byte[160];
				
				inputStream.readFully (arrayHeader);
				
				soundData = new byte[20][];
				
				for (int i = 0; i < 20; i++)
				{
					// Bytes 4 to 7 of each entry give the clip length, lowest byte first; for
					// example 16, 39, 0, 0 gives 16 + 39 * 256 = 10000.
					int soundSize = GameCanvas.unsigned (arrayHeader[i * 8 + 4]) + GameCanvas.unsigned (arrayHeader[i * 8 + 5]) * 256 + GameCanvas.unsigned (arrayHeader[i * 8 + 6]) * 256 * 256 + GameCanvas.unsigned (arrayHeader[i * 8 + 7]) * 256 * 256 * 256;
					
					soundData[i] = new byte[soundSize];
					
					// Clips follow the header back to back in table order, so each read starts
					// where the previous one ended.
					inputStream.readFully (soundData[i]);
				}
				
				inputStream.close ();
			}
			catch (Exception exception)
			{
				System.out.println ("Error initialize sound : " + exception);
			}
		}
		
		try
		{
			if (!GameCanvas.soundEnabled)
			{
				return;
			}
			
			// A request made while a clip is still playing is dropped rather than cutting that
			// clip off.
			if (player != null && player.getState () == Player.STARTED)
			{
				return;
			}
			
			stopSound ();
			
			// soundIndex must lie in 0 to 19; any other value throws, the exception is swallowed,
			// and nothing plays.
			ByteArrayInputStream byteArrayStream = new ByteArrayInputStream (soundData[soundIndex]);
			
			player = Manager.createPlayer (byteArrayStream, "audio/midi");
			
			player.realize ();
			
			player.prefetch ();
			
			byteArrayStream.close ();
			
			currentSound = soundIndex;
			
			player.start ();
		}
		catch (Exception exception)
		{
		}
	}
	
	/* Unused RIFF header values and ADPCM tables */
	static
	{
		byte riffTag[] = new byte[]
		{
			82, 73, 70, 70
		};	//	"RIFF"

		byte waveTag[] = new byte[]
		{
			87, 65, 86, 69
		};	//	"WAVE"

		byte fmtTag[] = new byte[]
		{
			102, 109, 116, 32
		};	//	"fmt "

		byte dataTag[] = new byte[]
		{
			100, 97, 116, 97
		};	//	"data"

		byte fmtChunkSize[] = new byte[]
		{
			16, 0, 0, 0
		};

		byte audioFormat[] = new byte[]
		{
			1, 0
		};

		byte channelCount[] = new byte[]
		{
			1, 0
		};

		byte sampleRate[] = new byte[]
		{
			64, 31, 0, 0
		}; // 8000Hz sample rate

		byte byteRate8Bit[] = new byte[]
		{
			64, 31, 0, 0
		};

		byte blockAlign8Bit[] = new byte[]
		{
			1, 0
		};

		byte bitsPerSample8[] = new byte[]
		{
			8, 0
		};

		byte byteRate16Bit[] = new byte[]
		{
			-128, 62, 0, 0
		};

		byte blockAlign16Bit[] = new byte[]
		{
			2, 0
		};

		byte bitsPerSample16[] = new byte[]
		{
			16, 0
		};

		short adpcmIndexTable[] = new short[]
		{
			-1, -1, -1, -1, 2, 4, 6, 8, -1, -1, 
			-1, -1, 2, 4, 6, 8
		};

		short adpcmStepTable[] = new short[]
		{
			7, 8, 9, 10, 11, 12, 13, 14, 16, 17, 
			19, 21, 23, 25, 28, 31, 34, 37, 41, 45, 
			50, 55, 60, 66, 73, 80, 88, 97, 107, 118, 
			130, 143, 157, 173, 190, 209, 230, 253, 279, 307, 
			337, 371, 408, 449, 494, 544, 598, 658, 724, 796, 
			876, 963, 1060, 1166, 1282, 1411, 1552, 1707, 1878, 2066, 
			2272, 2499, 2749, 3024, 3327, 3660, 4026, 4428, 4871, 5358, 
			5894, 6484, 7132, 7845, 8630, 9493, 10442, 11487, 12635, 13899, 
			15289, 16818, 18500, 20350, 22385, 24623, 27086, 29794, 32767
		};
	}
}
