package app.game;

/** Turns a phone key code into one of the game's actions. */
public abstract class BaseKeyMapper
{
    public abstract char keyToAction(int keyCode);
}
