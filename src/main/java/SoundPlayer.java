/*
 * Plays game sounds through MMAPI from a table that loadSounds reads: each record is encoded audio
 * or a tone, and each of the two game sound ids points at one record slot. play builds a realized
 * Player for an audio record on first use and keeps it in the table. It stops the active Player
 * before starting another, and currentPlayer and currentSound track that one. A tone goes to
 * Manager.playTone and is not tracked.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class SoundPlayer implements PlayerListener
{

	/**
	 * Maps each game sound id to a record slot in sounds, or -1 when none is assigned.
	 */
	private static int[] soundSlots = null;

	private static final int GAME_SOUND_COUNT = 2;

	private static boolean isW910i = false;

	private static boolean isZ750i = false;

	private static boolean isNokia6288 = false;

	/**
	 * Per slot: a byte array until first played, then its Player; a short array for a tone; null
	 * when its Player could not be created or started.
	 */
	private static Object[] sounds;

	/**
	 * Indexed by the last byte of an audio record to build the content type, so 0 gives
	 * audio/midi.
	 */
	private static final String[] mimeTypes = { "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };

	private static Player currentPlayer;

	/**
	 * The slot, not the game sound id, of the Player now running, or -1.
	 */
	private static volatile int currentSound = -1;

	private static int loopSound = -1;

	private static final SoundPlayer listener = new SoundPlayer();

	public SoundPlayer()
	{
		try
		{
			String platform;
			if ((platform = System.getProperty("microedition.platform")) == null)
			{
				return;
			}
			boolean k770i = platform.toUpperCase().startsWith("SONYERICSSONK770");
			boolean k850i = platform.toUpperCase().startsWith("SONYERICSSONK850I");
			isW910i = platform.toUpperCase().startsWith("SONYERICSSONW910I");
			isZ750i = platform.toUpperCase().startsWith("SONYERICSSONZ750I");
			if (isW910i || isZ750i)
			{
				byte[] levels = { 55, 75, 99 };
			}
			if (isNokia6288 = platform.toUpperCase().startsWith("NOKIA6288"))
			{
				byte[] levels = { 5, 55, 100 };
			}
		}
		catch (Exception e)
		{
		}
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
	}

	public static void stopAll()
	{
		loopSound = -1;
		releasePlayer();
	}

	/**
	 * Deallocating leaves the Player realized, so the object kept in sounds can be prefetched and
	 * started again.
	 */
	private static final void releasePlayer()
	{
		if (currentPlayer != null)
		{
			try
			{
				currentPlayer.stop();
			}
			catch (Exception e)
			{
			}
			try
			{
				currentPlayer.deallocate();
			}
			catch (Exception e)
			{
			}
			currentPlayer = null;
		}
		currentSound = -1;
	}

	public static void play(int index, boolean loop)
	{
		// The loop request is recorded before the checks, so a muted or unassigned sound still
		// replaces it.
		loopSound = loop ? index : -1;
		int gameSound = index;
		if (soundSlots == null || gameSound < 0 || gameSound >= soundSlots.length || soundSlots[gameSound] < 0)
		{
			return;
		}
		if (StartupMenu.getSoundSetting(1) == 0)
		{
			return;
		}
		boolean repeated = gameSound > 1;
		int slot = soundSlots[gameSound];
		try
		{
			if (currentSound >= 0)
			{
				if (currentPlayer != null && currentPlayer.getState() == Player.STARTED)
				{
					if (slot == currentSound)
					{
						return;
					}
					if (repeated)
					{
						return;
					}
					releasePlayer();
				}
				// A player that has finished gives back its prefetched audio before the next
				// one starts.
				releasePlayer();
				currentSound = -1;
			}
			if (sounds[slot] instanceof byte[])
			{
				byte[] data = (byte[]) sounds[slot];
				sounds[slot] = createPlayer(data);
				if (sounds[slot] == null)
				{
					return;
				}
			}
			// A type-5 record is a tone: note, duration in ms and volume.
			if (sounds[slot] instanceof short[])
			{
				short[] tone = (short[]) sounds[slot];
				Manager.playTone(tone[0], tone[1], tone[2]);
				return;
			}
			currentPlayer = (Player) sounds[slot];
			Player player = currentPlayer;
			int loopCount = 1;
			if (gameSound == loopSound)
			{
				// A loop count of -1 makes the Player repeat until it is stopped.
				loopCount = -1;
			}

			player.setLoopCount(loopCount);
			if (startPlayer(currentPlayer))
			{
				currentSound = slot;
				return;
			}
			// The slot is cleared first: startPlayer has already closed the player, and a closed
			// player may refuse the listener removal.
			sounds[slot] = null;
			currentSound = -1;
			currentPlayer = null;
			player.removePlayerListener(listener);
		}
		catch (Exception e)
		{
		}
	}

	private static boolean startPlayer(Player player)
	{
		if (player != null)
		{
			try
			{
				player.addPlayerListener(listener);
				player.prefetch();
				player.start();
				return true;
			}
			catch (Exception e)
			{
			}
		}
		if (player != null)
		{
			try
			{
				player.removePlayerListener(listener);
			}
			catch (Exception e)
			{
			}
			try
			{
				player.close();
			}
			catch (Exception e)
			{
			}
		}
		return false;
	}

	/**
	 * The last byte picks the content type and the rest is the audio data; a Player that fails to
	 * realize is closed and null is returned.
	 */
	private static final Player createPlayer(byte[] data)
	{
		Player player = null;
		InputStream is = new ByteArrayInputStream(data, 0, data.length - 1);
		try
		{
			try
			{
				player = Manager.createPlayer(is, "audio/" + mimeTypes[data[data.length - 1]]);
				player.realize();
				player.addPlayerListener(listener);
			}
			catch (Exception e)
			{
				try
				{
					player.close();
					player = null;
				}
				catch (Exception ex)
				{
					player = null;
				}
			}
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (IOException e2)
			{
			}
		}
		return player;
	}

	/**
	 * Reads the record count, then for each record a type byte: 4 is audio of the given size plus
	 * one content-type byte, and 5 is a tone. A count and that many game sound ids pointing at the
	 * record follow, then a short that is read and ignored. An unknown type stops reading and
	 * leaves later slots null. An error inside one record is ignored, and reading moves on to the
	 * next record.
	 */
	public static final void loadSounds(DataInputStream stream)
	{
		try
		{
			Object snd = null;
			int count = stream.readShort();
			sounds = new Object[count];
			soundSlots = new int[GAME_SOUND_COUNT];
			for (int i = 0; i < soundSlots.length; ++i)
			{
				soundSlots[i] = -1;
			}
			for (int soundIdx = 0; soundIdx < count; soundIdx++)
			{
				try
				{
					switch (stream.readByte())
					{
					case 4:
					{
						int size = stream.readShort();
						byte[] data = new byte[size + 1];
						stream.readFully(data);
						snd = data;
					}
						break;

					case 5:
					{
						short[] midiSource = new short[3];
						midiSource[0] = stream.readByte();
						midiSource[1] = stream.readShort();
						midiSource[2] = stream.readByte();
						snd = midiSource;
					}
						break;

					default:
						return;
					}
					int len = stream.readShort();
					sounds[soundIdx] = snd;
					while (len-- > 0)
					{
						int idx = stream.readByte();
						soundSlots[idx] = soundIdx;
					}
					stream.readShort();
				}
				catch (Exception e)
				{
				}
			}
		}
		catch (Throwable t)
		{
			// passes read errors on without declaring them
			throw rethrow(t);
		}
	}

	/**
	 * The cast to T is erased, so the throwable leaves unchanged whatever its type; the
	 * RuntimeException return type only lets the caller write throw, which is never reached.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}
}
