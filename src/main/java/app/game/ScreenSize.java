package app.game;

/** The phone's screen: the game is laid out for 128x128 Motorola phones. */
public final class ScreenSize
{
    public static final int width  = 128;
    public static final int height = 128;
}
