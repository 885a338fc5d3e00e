/*
 * Plays a MIDI resource from the classpath as endlessly looping music at a fixed volume. The
 * player is static, so every instance shares it, and a play call on any instance closes whatever
 * another instance had started. Each instance remembers the last path it was asked to play, so
 * replay can restart it.
 */
package unnamed;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one looping MIDI resource as background music.
 */
public class MidiPlayer
{
    // not thread safe

    private static Player player;
    public static boolean enabled = true;
    static int volume = 30;
    
    private String resourcePath;
    
    public void play( String s )
    {
         // The path is stored before the enabled check, so replay can start this music later even
         // if it was requested while music was disabled.
         resourcePath = s;
         
         if( !enabled )
         {
             return;
         }
         
         // The previous player is closed before a new one is created, so only one track sounds at
         // a time.
         stop();
         
        try
        {
            player = Manager.createPlayer(getClass().getResourceAsStream(s), "audio/midi");
            // A loop count of -1 makes the player repeat without end.
            player.setLoopCount(-1);
            player.start();
            
            VolumeControl volumeControl = (VolumeControl)player.getControl("VolumeControl");
            // The volume is set after start on a 0 to 100 scale. The starting value is 30, held in
            // a static field.
            volumeControl.setLevel(volume);
            
        }
        catch(Exception exc)
        {
            // Failures are only printed; play returns normally and the music just does not start.
            exc.printStackTrace();
        }
    }
    
    /**
     * Begin playing the background music again.
     */
    public void replay()
    {
        if( resourcePath != null )
        {
            play( resourcePath );
        }
    }

    public void stop()
    {
        try
        {
            if( player != null )
            {
                player.close();
            }
            // Clearing the reference means a second stop call does nothing.
            player = null;
        }
        catch( Exception e )
        {
            e.printStackTrace();
        }
    }


}
