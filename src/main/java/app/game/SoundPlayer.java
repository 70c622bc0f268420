/*
 * Holds each loaded song's bytes in a list, where its index is the id that load returns, and plays
 * one song at a time: play stops the current player before making a new one from the stored bytes.
 */
package app.game;

import java.io.ByteArrayInputStream;
import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Plays the game's MIDI songs through the phone's media API. */
public final class SoundPlayer
{
    private static SoundPlayer instance;
    private final Vector       songs = new Vector();
    private Player             player;

    public static SoundPlayer get()
    {
        if (instance == null)
        {
            instance = new SoundPlayer();
        }
        return instance;
    }

    /** Reads a song and returns its id. */
    public int load(String name)
    {
        songs.addElement(Resources.getInstance().loadBytes(name));
        return songs.size() - 1;
    }

    public void play(int id, boolean loop)
    {
        stop();
        try
        {
            player = Manager.createPlayer(new ByteArrayInputStream((byte[]) songs.elementAt(id)), "audio/midi");
            // A loop count of -1 repeats the song until it is stopped; 1 plays it once.
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        }
        catch (Throwable e)
        {
            // After a failure no player is kept, so a later stop does nothing.
            player = null;
        }
    }

    public void stop()
    {
        if (player == null)
        {
            return;
        }
        try
        {
            player.close();
        }
        catch (Throwable e)
        {
        }
        player = null;
    }
}
