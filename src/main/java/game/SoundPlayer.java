/*
 * Loads a table of sounds from a data stream and plays them through MMAPI, keeping at most one
 * Player at a time. loadSounds must run first: it fills sounds with encoded audio bytes or
 * three-value tones, and fills soundIndex, which maps each sound id to a slot. playSound looks up
 * the slot and then keeps or stops the current player. It then builds a new Player from the bytes,
 * or calls Manager.playTone for a tone. currentPlayer, playingSoundId and volume are shared by
 * every method, and the single listener instance is attached to each player it creates.
 */
package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * Implements PlayerListener only so that the one shared instance in listener can receive player
 * events; every other member is static.
 */
public final class SoundPlayer implements PlayerListener
{

	/**
	 * Maps a sound id to its slot in sounds, or -1 when no sound was loaded for that id;
	 * loadSounds sizes it for every id a byte can hold, 0 to 127.
	 */
	private static int[] soundIndex = null;
	/**
	 * Set by the constructor from the platform property; playerUpdate acts only when one of these
	 * is true.
	 */
	public static boolean	isW910 = false;
	public static boolean	isZ750 = false;

	public static boolean enabled;
	/**
	 * Percentages given to VolumeControl.setLevel; setVolume picks one by index, so the index
	 * must be 0 to 2.
	 */
	public static byte[]	volumeLevels	= { 33, 66, 100 };

	/**
	 * The level last chosen by setVolume; -1 means none has been chosen, and then startPlayer and
	 * playerUpdate leave the player's own level alone.
	 */
	private static int volume = -1;

	/**
	 * Indexed by slot; each entry is either a byte[] of encoded audio whose last byte picks the
	 * MIME subtype, or a short[3] tone.
	 */
	public static Object[] sounds;



	/**
	 * Indexed by the last byte of an encoded sound, so that byte must be 0 to 8.
	 */
	private static final String[] mimeSubtypes = { "midi", "x-wav", "mpeg", "basic", "x-tone-seq", "x-mid", "x-smaf", "amr", "amr-wb" };

	private static Player currentPlayer;
	/**
	 * Holds the slot of the sound that is playing, not its id, or -1 when nothing is playing.
	 */
	public static volatile int playingSoundId = -1;

	/**
	 * Declared after volumeLevels and the phone flags, so the constructor run here overwrites
	 * their defaults rather than being overwritten by them.
	 */
	private static final SoundPlayer listener = new SoundPlayer();

	public SoundPlayer()
	{
		try
		{
			// Any exception in this block is swallowed, which leaves the default levels in place
			// and both flags false.
			final String platform = System.getProperty("microedition.platform");

			// Some platforms get their own volume levels
			if (platform != null)
			{
				final String p = platform.toUpperCase();

				isW910 = p.startsWith("SONYERICSSONW910I");
				isZ750 = p.startsWith("SONYERICSSONZ750I");

				if (isW910 || isZ750)
				{
					volumeLevels = new byte[] { 55, 75, 99 };
				}

				if (p.startsWith("NOKIA6288"))
				{
					volumeLevels = new byte[] { 5, 55, 100 };
				}

			}

		}
		catch (final Exception e)
		{
		}
	}


	// ////////////////////////////////////////////////////////////////////////
	// Volume control

	public static final void setVolume(final int index)
	{
		// An index outside 0 to 2 throws before anything changes; a player that has not started
		// gets the level later, in startPlayer.
		volume = volumeLevels[index];

		if (currentPlayer != null && currentPlayer.getState() == Player.STARTED)
		{
			final VolumeControl v = (VolumeControl) currentPlayer.getControl("VolumeControl");
			if (v != null)
			{
				v.setLevel(volume);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Looping

	private static final void applyLoop(final Player player, final int sndIdx) throws Exception
	{
		final int loops;

		// Ids 0 and 1 loop forever (-1), and every higher id plays once; for example, id 1 gets -1
		// and id 2 gets 1.
		if (sndIdx > 1)
		{

			loops = 1;
		}
		else
		{
			loops = -1;
		}

		player.setLoopCount(loops);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Generic

	public static final void stopAll()
	{
		stopPlayer();
	}

	/**
	 * Each release step has its own try, so a failure in one still lets the later steps run; the
	 * listener is removed first, so the stop and close are not reported to playerUpdate.
	 */
	private static final void stopPlayer()
	{
		if (currentPlayer != null)
		{
			try
			{
				currentPlayer.removePlayerListener(listener);
			}
			catch (final Exception e)
			{
			}

			try
			{
				currentPlayer.stop();
			}
			catch (final Exception e)
			{
			}

			try
			{
				currentPlayer.deallocate();
			}
			catch (final Exception e)
			{
			}

			try
			{
				currentPlayer.close();
			}
			catch (final Exception e)
			{
			}

			currentPlayer = null;
		}

		playingSoundId = -1;
	}


	public static final void playSound(final int id)
	{
		// Ids with no loaded sound, ids past the 128-entry table, and any call made before
		// loadSounds are all ignored.
		if (soundIndex == null || id < 0 || id >= soundIndex.length || soundIndex[id] < 0)
		{
			return;
		}
		if(GameCanvas.getSetting(0) == 0)
			return;

		// ids below 2 are not treated as sound effects
		final boolean isSfx = id >= 2;

		final int idx = soundIndex[id];


		try
		{
			// A running player keeps playing if it already plays this slot, or if the request is
			// an effect (id 2 or above). Only ids 0 and 1 replace it: with slot 3 playing, an
			// effect is dropped, while id 0 stops slot 3.
			if (playingSoundId >= 0)
			{
				if (currentPlayer != null && currentPlayer.getState() == Player.STARTED)
				{
					// already playing
					if (idx == playingSoundId)
					{
						return;
					}

					// sound effects do not interrupt a playing sound
					if (isSfx)
						return;


					stopPlayer();
				}

				// This is also reached when the player has finished on its own, so the stale slot
				// is cleared before the new sound starts.
				playingSoundId = -1;
			}

			// A player that exists but has not started, such as one that played to its end, is
			// released here before a new one is made.
			if (currentPlayer != null)
				stopPlayer();

			if (sounds[idx] instanceof byte[]) // MFR
			{
				currentPlayer = loadSound(idx);

				if (currentPlayer != null)
					applyLoop(currentPlayer, id);

				// On failure, startPlayer has already closed the player, so only the reference is
				// dropped here.
				if (startPlayer(currentPlayer))
				{
					playingSoundId = idx;
				}
				else
				{
					playingSoundId = -1;
					try
					{
						currentPlayer.removePlayerListener(listener);
					}
					catch (final Exception e)
					{
					}
					currentPlayer = null;

				}
			}
			else
			{

				// Tones go through Manager.playTone and are never stored in currentPlayer, so
				// stopPlayer cannot end one and playingSoundId stays -1.
				final short[] tone = (short[]) sounds[idx];

				try
				{
					// The arguments are the note, the duration in milliseconds and the volume, in
					// the order playTone takes them.
					Manager.playTone(tone[0], tone[1], tone[2]);
				}
				catch (final Exception e)
				{
				}
			}
		}
		catch (final Exception e2)
		{
		}
	}

	private static boolean startPlayer(final Player player)
	{
		if (player != null)
		{
			try
			{
				player.addPlayerListener(listener);

				// The volume is set after prefetch and before start, so the sound begins at the
				// chosen level.
				player.prefetch();

				if (volume >= 0)
				{
					final VolumeControl v = (VolumeControl) player.getControl("VolumeControl");

					if (v != null)
					{
						v.setLevel(volume);
					}
				}

				player.start();

				return true;
			}
			catch (final Exception e)
			{
			}
		}

		// on failure, detach the listener and release the player
		if (player != null)
		{
			try
			{
				player.removePlayerListener(listener);
			}
			catch (final Exception e)
			{
			}

			try
			{
				player.close();
			}
			catch (final Exception e)
			{
			}
		}

		return false;
	}

	private static final Player loadSound(final int idx)
	{
		return createPlayer((byte[]) sounds[idx]);
	}

	// the last byte of the data selects the MIME subtype
	private static final Player createPlayer(final byte[] data)
	{
		Player player = null;
		// The stream covers every byte except the last, which selects the MIME type instead; for
		// example, a last byte of 1 gives audio/x-wav.
		final InputStream is = new ByteArrayInputStream(data, 0, data.length - 1);

		try
		{
			player = Manager.createPlayer(is, new StringBuffer().append("audio/").append(mimeSubtypes[data[data.length - 1]]).toString());
			player.realize();
			player.addPlayerListener(listener);
		}
		catch (final Exception e)
		{
			// If createPlayer itself threw, player is still null and close throws
			// NullPointerException; the inner catch turns that into the same null result.
			try
			{
				player.close();
				player = null;
			}
			catch (final Exception x)
			{
				player = null;
			}
		}
		finally
		{
			try
			{
				is.close();
			}
			catch (final IOException e)
			{
			}
		}

		return player;
	}

	/**
	 * Expects a short entry count, then for each entry a type byte, its payload, a short count of
	 * ids, that many id bytes, and a short that is read and discarded.
	 */
	public static final void loadSounds(final DataInputStream dis) throws IOException
	{
		final int count = dis.readShort();

		sounds = new Object[count];
		// One entry for each non-negative byte value; -1 marks an id that has no sound.
		soundIndex = new int[128];
		for (int i = 0; i < soundIndex.length; i++)
			soundIndex[i] = -1;

		for (int i = 0; i < count; i++)
		{
			try
			{
				final int type = dis.readByte();

				Object sound;

				switch (type)
				{

					case 4: // MFR
					{

						final int sz = dis.readShort();
						// One byte more than sz, to hold the MIME subtype byte that follows the
						// audio bytes.
						final byte[] data = new byte[sz + 1];

						dis.readFully(data);

						sound = data;
						break;
					}
					case 5: // tone
					{
						final short[] tone = new short[3];

						tone[0] = dis.readByte(); // note
						tone[1] = dis.readShort();// time;
						tone[2] = dis.readByte(); // vol;

						sound = tone;

						break;
					}
					default:
						// An unknown type ends loading at once: later slots stay null and their
						// ids stay -1.
						return;
				}

				int soundIds = dis.readShort();

				sounds[i] = sound;

				while (soundIds-- > 0)
				{

					final byte soundId = dis.readByte();
					// A later entry that names the same id replaces the earlier mapping, so the
					// last one read wins.
					soundIndex[soundId] = i;
				}

				dis.readShort();
			}
			catch (final Exception e2)
			{
			}
		}
	}

	public final void playerUpdate(final Player player, final String event, final Object data)
	{
		// restore the chosen level when these phones change it
		if ((isW910 || isZ750) && event.equals(PlayerListener.VOLUME_CHANGED))
		{

			final VolumeControl v = (VolumeControl) player.getControl("VolumeControl");
			if (v != null)
			{
				// Comparing with volume + 1 leaves the level alone once it equals that value; with
				// volume 55, the level is reset to 56 whenever it differs.
				final int level = v.getLevel();

				// With no level chosen the player's own level stays.
				if (volume >= 0 && level != volume + 1)
					v.setLevel(volume + 1);
			}
		}
	}
}
