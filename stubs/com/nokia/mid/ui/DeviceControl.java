package com.nokia.mid.ui;

/**
 * Stand-in for the handset's Nokia UI API (no registry serves it): the backlight and the
 * vibrator are devices this host lacks, so their state is only kept.
 */
public class DeviceControl
{
    public static int lightLevel = 0;
    public static boolean vibrating = false;

    public static void setLights( int num, int level )
    {
        lightLevel = level;
    }

    public static void startVibra( int frequency, long duration )
    {
        vibrating = true;
    }

    public static void stopVibra()
    {
        vibrating = false;
    }
}
