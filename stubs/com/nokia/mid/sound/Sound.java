package com.nokia.mid.sound;

/**
 * Stand-in for the handset's Nokia UI API (no registry serves it): there is no speaker here, so a
 * sound keeps its data and is over as soon as it is played.
 */
public class Sound
{
    public static final int SOUND_STOPPED = 1;

    public final byte[] data;
    public final int type;
    public int timesPlayed = 0;

    public Sound( byte[] data, int type )
    {
        this.data = data;
        this.type = type;
    }

    public int getState()
    {
        // Never reports playing, unlike Nokia's Sound.
        return SOUND_STOPPED;
    }

    public void play( int loop )
    {
        timesPlayed++;
    }

    public void stop()
    {
    }

    public void release()
    {
    }
}
