/*
 * Plays MIDI tunes loaded as "/<track>.mid" resources through one static MMAPI Player that all
 * instances share. The constructor preloads "/0.mid" but leaves currentTrack at -1, so the first
 * play call builds a fresh player. play stops the current tune and swaps players only when the
 * track number changes. It then rewinds and starts with the requested loop count, and rebuilds the
 * player once if starting fails. playerUpdate and stopPlayback reset currentTrack to -1, which
 * forces the next play to reload.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public final class MidiPlayer 
    implements PlayerListener
{
  public static boolean vibrationEnabled;
  /**
   * Track number of the loaded player, or -1 when no tune counts as loaded; any value that differs
   * from the requested track makes play create a new player.
   */
  static int currentTrack;
  static Player player;
  public static boolean playing;
  /**
   * Loop count given to the last play call; playerUpdate reads it to tell a finished single play
   * from a looping one.
   */
  public static int loopCount = 1;
  private static final byte[] trackLengths =new byte[] {
      5, 3, 3, 3, 8, 8, 8, 4, 6, 3
  };
  private boolean started =true;

  static final void reset()
  {
  }

  public static final void stopPlayback()
  {
    try
    {
      // Cleared before stop, so even when stop throws (for example on a null player) the next play
      // still reloads.
      currentTrack = -1;
      player.stop();
    }
    catch (Exception e)
    {
    }
  }

  public final void play(int track, int loops)
  {
    // Nothing is played while playing is false.
    if (playing)
    {
      if (currentTrack >= 0)
      try
      {
        player.stop();
      }
      catch (Exception e)
      {
      }
      // A new track releases the old player, also one that no longer tracks a track.
      if (track != currentTrack)
      {
        if (player != null)
        {
          try
          {
            player.deallocate();
          }
          catch (Exception e)
          {
          }
          try
          {
            player.removePlayerListener(this);
            player.close();
          }
          catch (Exception e)
          {
          }
        }
        try
        {
          // Track 4, for example, loads the resource "/4.mid".
          player
              = Manager.createPlayer(getClass().
                  getResourceAsStream("/" + track + ".mid")
                , "audio/midi"
                  );
          player.addPlayerListener(this);
          currentTrack = track;
        }
        catch (Exception e)
        {
        }
        try
        {
          // Realizing and prefetching here lets start begin without first loading the data.
          player.realize();
          player.prefetch();
        }
        catch (Exception e)
        {
        }
      }
      try
      {
        // Rewinds so that replaying the same track starts from the beginning instead of where it
        // stopped.
        player.setMediaTime(0);
      }
      catch (Exception e)
      {
      }
      try
      {
        // Stored before start so that playerUpdate sees the new count when this run ends.
        loopCount =loops;
        player.setLoopCount(loops);
        player.start();
      }
      catch (Exception e)
      {
        // the player could not be restarted, so release it and build a fresh one
        try
        {
          player.removePlayerListener(this);
          player.close();
        }
        catch (Exception x)
        {
        }
        try
        {
          player = Manager.createPlayer(getClass().getResourceAsStream("/"+track+".mid"), "audio/midi");
          player.addPlayerListener(this);
          currentTrack = track;
        }
        catch (Exception x)
        {
        }
        try
        {
          player.realize();
          player.prefetch();
          loopCount =loops;
          player.setLoopCount(loops);
          player.start();
        }
        catch (Exception f)
        {
        }
      }
    }
  }

  public void release()
  {
  }

  public static final void vibrate(int time)
  {
    if (vibrationEnabled)
    {
    }
  }

  public static final void flush()
  {
  }

  public void playerUpdate(Player soundPlayer, String event, Object eventData)
  {
    // A tune started with one loop has ended, so it no longer counts as loaded and the next play
    // of it reloads it.
    if (event == PlayerListener.END_OF_MEDIA
        && loopCount == 1)
    {
      currentTrack = -1;
    }
  }

  public
      MidiPlayer()
  {
    try
    {
      player = 
        Manager.createPlayer(getClass().getResourceAsStream("/0.mid")
          , "audio/midi");
      player.realize();
      player.prefetch();
      player.addPlayerListener(this);
    }
    catch (Exception e)
    {
    }
    currentTrack = -1;
  }
}
