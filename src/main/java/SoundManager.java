/*
 * Plays sound effects and music with one MIDP Player per index: indices below sfxCount load
 * sound_fx_N.amr and the rest load music_N.mid. preload builds and realizes every player once;
 * play rewinds, sets loop count and volume, starts a player and releases the one that last
 * finished; onPlayerEvent takes player event names, counts down loops and starts a queued effect
 * when playback ends. The static fields currentIndex, queuedIndex, switching, stopRequested and
 * playerStarted are shared by play, stop and onPlayerEvent.
 */
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundManager
{
	public static byte 
	sfxShot = 0,
	sfxExplosion = (byte)(sfxShot + 1),
	sfxHit = (byte)(sfxExplosion + 1),
	sfxPickup = (byte)(sfxHit + 1),
	sfxJump = (byte)(sfxPickup + 1),
	sfxLaser = (byte)(sfxJump + 1),
	sfxAlarm = (byte)(sfxLaser + 1),
	sfxWarp = (byte)(sfxAlarm + 1),
	sfxBonus = (byte)(sfxWarp + 1),
	sfxCrash = (byte)(sfxBonus + 1),
	sfxLanding = (byte)(sfxCrash + 1),
	sfxMenu = (byte)(sfxLanding + 1),
	sfxOver = (byte)(sfxMenu + 1);
	
    public static byte sfxCount = (byte)(sfxOver + 1);
    
    /**
     * maxPlayerIndex is 14, so preload builds 15 players, and indices 13 and 14 load music_0 and
     * music_1.
     */
    public static byte maxPlayerIndex = (byte)(sfxCount + 1);
        
    public static int maxVolume = 100;
    
    private static Player players[] = null;
       
    private static int musicVolume = 80;
    private static int effectVolume = 80;
    
    /**
     * currentIndex is the player play last started, -1 when none; loopCount mirrors its loop
     * setting, where -1 means loop without end.
     */
    public static int currentIndex = -1;
    public static int loopCount = -1;
    
    public static boolean musicEnabled = true;
    public static boolean sfxEnabled = true;
    
    /**
     * stopRequested lets onPlayerEvent accept a stopped event only after stop(); switching blocks
     * events while play runs; queuedIndex holds an effect waiting for the running player to end.
     */
    private static boolean stopRequested = false;
    private static boolean switching = false;
    private static int queuedIndex = -1;
    private static boolean playerStarted = false;
        
    private static String MUSIC_FORMAT = "mid";
    private static String SFX_FORMAT = "amr";
    
    /**
     * The player that last finished, stopped and deallocated by the next play of another index.
     */
    private static int lastIndex = -1;
    
    
    /**
     * Maps a file extension to the MIME subtype passed to Manager.createPlayer: mid becomes midi,
     * awb becomes amr-wb, anything else, such as amr, passes unchanged.
     */
    private static String toMimeSubtype( String exten )
    {
    	if (exten.equals("wav"))
    		return "wav";
    	else if (exten.equals("mid"))
    		return "midi";
    	else if (exten.equals("awb"))
    		return "amr-wb";
    	
    	return exten;
    }
    
    /**
     * Runs once, since later calls see players already set. Players that fail to load stay null
     * and realize errors are ignored.
     */
    public static void preload()
    {
    	if (players != null) return;

        players = new Player[ maxPlayerIndex + 1 ];
        for (int i=0;i<players.length;i++)
        {
        	SoundManager.loadPlayer(i);
        	  if (players[i] != null)
        	  {
              try
              {
            	 players[i].realize();
              }
              catch(Exception e) { }         
        	  }
        }

    } 
    
    
    /**
     * A load failure leaves the slot null; the listener call then throws and is swallowed, so a
     * missing resource only silences that index.
     */
    private static void loadPlayer(int idx)
    {
        try
        {
            InputStream stream;

            if ( idx < sfxCount )
            {
                if ( SFX_FORMAT != "mid" || idx < sfxOver )
                {
                stream = Game.instance.getClass().getResourceAsStream("sound_fx_" + idx + "." + SFX_FORMAT);
                players[ idx ] = Manager.createPlayer(stream, "audio/" + toMimeSubtype(SFX_FORMAT));
                }
            } 
            else
            {
                stream = Game.instance.getClass().getResourceAsStream("music_" + (idx - sfxCount) + "." + MUSIC_FORMAT);
                players[ idx ] = Manager.createPlayer(stream, "audio/" + toMimeSubtype(MUSIC_FORMAT));
            }
        } catch (Exception e) {
        }
        
        try
        {
        	players[idx].addPlayerListener(Game.instance);	
        }
        catch(Exception e)
        {
        	
        }        
        
    }

    
    
    /**
     * With loopCount 3, the first two endOfMedia events only count it down to 1 and the third
     * clears the state; a -1 count ignores endOfMedia. Events that pass these checks record the
     * current index as lastIndex, clear the state and play any queued effect once.
     */
    public static void onPlayerEvent(String event)
    {
        // ignore events raised while play() is switching players and stops not requested through stop()
        if ( switching ) return;
        // Stop events count only after stop(); one raised by play() switching players must not
        // clear the state.
        if ( event.endsWith("stopped") && !stopRequested ) return;

        if (event.endsWith("endOfMedia"))
        {
            if (loopCount > 1)
            {
                --loopCount;
                return;
            }
            else if (loopCount == -1)
            {
                return;
            }
        }

        if ( currentIndex != -1 )
        {
            lastIndex = currentIndex;
        }

        playerStarted = false;
        currentIndex = -1;
        loopCount = 0;


        if ( queuedIndex != -1 )
        {
            play(queuedIndex, 1);
            queuedIndex = -1;
        }

    }

    /**
     * Returns early when the index is already current or its kind is disabled. While a player
     * runs, an effect is queued instead, replacing any earlier queued one, while music stops the
     * running player first.
     */
    public static void play(int index, int loopCount)
    {
        if
        (
           currentIndex == index ||
           (index < sfxCount && !sfxEnabled) ||
           (index >= sfxCount && !musicEnabled)
        ) return;

        switching = true;

        if (playerStarted)
        {
            if (index < sfxCount)
            {
                // queue the effect until the running player stops
                queuedIndex = index;
                switching = false;
                return;
            }
            stop();
            queuedIndex = -1;
        }

        if (lastIndex != -1)
        {
            if (lastIndex != index)
            {
                try
                {
                    players[lastIndex].stop();
                }
                catch(Exception e)
                {
                }
                try
                {
                    players[lastIndex].deallocate();
                }
                catch(Exception e)
                {
                }
            }
            lastIndex = -1;
        }

        try
        {
            if (players[index].getState() == Player.STARTED)
            {
                players[index].stop();
            }
        }
        catch (Exception e) {}

        try
        {
            // Only MIDI players are rewound to the start before being played again.
            if (players[index].getContentType().equals("audio/midi") || players[index].getContentType().equals("audio/mid"))
            {
                if (players[index].getMediaTime() != 0)
                {
                   players[index].setMediaTime(0);
                }
            }

        }
        catch (Exception e) {}

        try
        {
            players[index].setLoopCount(loopCount);
        }
        catch(Exception e)
        {
        	
        }


        try
        {
            VolumeControl volumeControl = (VolumeControl)(((Controllable) players[index]).getControl("VolumeControl"));
            // Effects take effectVolume and music takes musicVolume, both on the 0 to 100 scale
            // that maxVolume also uses.
            volumeControl.setLevel(isSfx((byte)index)?effectVolume:musicVolume );
        }
        catch(Exception e)
        {
        	
        }

        try
        {
            players[index].start();
            playerStarted = true;
        }
        catch(Exception e)
        {
        	
        }

        // Cleared so a stopped event arriving before the next stop() is ignored.
        stopRequested = false;

        currentIndex = index;
        SoundManager.loopCount = loopCount;
        switching = false;
    }

    /**
     * Does nothing when no player is current. Marking the stop as requested lets its stopped event
     * through onPlayerEvent, which then plays any queued effect.
     */
    public static void stop()
    {
        if (currentIndex != -1)
        {
            try
            {
                players[currentIndex].stop();
            }
            catch(Exception e)
            {
            }
            try
            {
                players[currentIndex].deallocate();
            }
            catch(Exception e)
            {
            }

            stopRequested = true;

            currentIndex = -1;
            loopCount = 0;
            playerStarted = false;

        }
    }

    /**
     * Adds value only while below maxVolume, then clamps: 80 plus 30 gives 100. The playing player
     * is set to the level of its own kind, which may not be the one just changed.
     */
    public static void increaseVolume(boolean sfx, int value)
    {
        int volume = (sfx?effectVolume:musicVolume);

        if (volume < maxVolume)
        {
            volume += value;
        }
        if (volume > maxVolume)
        {
            volume = maxVolume;
        }

        if (sfx)
        {
            effectVolume = volume;
        }
        else
        {
            musicVolume = volume;
        }

        if (currentIndex != -1)
        {
            try
            {
                VolumeControl volumeControl = (VolumeControl)(((Controllable) players[currentIndex]).getControl("VolumeControl"));
                volumeControl.setLevel(isSfx((byte)currentIndex)?effectVolume:musicVolume );
            }
            catch ( Exception e ) {}
        }
    }

    /**
     * Mirrors increaseVolume with a floor of 0: 20 minus 30 gives 0.
     */
    public static void decreaseVolume(boolean sfx, int value)
    {
        int volume = (sfx?effectVolume:musicVolume);

        if (volume > 0)
        {
            volume -= value;
        }
        if (volume < 0)
        {
            volume = 0;
        }

        if (sfx)
        {
            effectVolume = volume;
        }
        else
        {
            musicVolume = volume;
        }

        if (currentIndex != -1)
        {
            try
            {
                VolumeControl volumeControl = (VolumeControl)(((Controllable) players[currentIndex]).getControl("VolumeControl"));
                volumeControl.setLevel(isSfx((byte)currentIndex)?effectVolume:musicVolume );
            }
            catch ( Exception e ) {}
        }
    }

    public static int getVolume(boolean sfx)
    {
        return sfx?effectVolume:musicVolume;
    }

    /**
     * Stores the level without clamping and, unlike the increase and decrease methods, leaves a
     * playing player's volume unchanged.
     */
    public static void setVolume(boolean sfx, int v)
    {
        if (sfx)
        {
            effectVolume = v;
        }
        else
        {
            musicVolume = v;
        }
    }

    private static boolean isSfx(byte idx)
    {
        return (idx < sfxCount);
    }
    
    
}
