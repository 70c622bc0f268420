package app.game;

import java.util.Vector;

/**
 * Queues the phone's key events for the game loop and the text screens, and
 * types multi-tap text into typedText while text entry is on.
 */
public final class KeyInput
{
    private static final long   TAP_MS    = 1000L;
    public StringBuffer         typedText = new StringBuffer();
    public boolean              hasKeys;
    public int                  eventType = -100;
    private final String[]      letters   = new String[10];
    private final BaseKeyMapper mapper    = new KeyActionMapper();
    private final Vector        queue     = new Vector();
    private boolean             textEntry;
    private int                 lastDigit = -1;
    private long                lastTapMs;
    private int                 tapIndex;

    /** table: the letters of key 0 to key 9, each ended by '^'. */
    public KeyInput(String table)
    {
        int start = 0;
        for (int i = 0; i < letters.length; i++)
        {
            int end = table.indexOf('^', start);
            letters[i] = end == -1 ? table.substring(start) : table.substring(start, end);
            start = end + 1;
        }
    }

    public synchronized void keyPressed(int keyCode)
    {
        if (textEntry && keyCode >= '0' && keyCode <= '9')
        {
            tap(keyCode - '0');
            return;
        }
        lastDigit = -1;
        post(keyCode, 0);
    }

    public synchronized void keyReleased(int keyCode)
    {
        if (textEntry && keyCode >= '0' && keyCode <= '9')
        {
            return;
        }
        post(keyCode, 1);
    }

    /** Takes the next event: its key, with eventType 0 for a press, 1 for a release, -100 for none. */
    public synchronized char nextKey()
    {
        if (queue.isEmpty())
        {
            eventType = -100;
            return 0;
        }
        int[] event = (int[]) queue.elementAt(0);
        queue.removeElementAt(0);
        hasKeys = !queue.isEmpty();
        eventType = event[1];
        return (char) event[0];
    }

    public synchronized void setTextEntry(boolean on)
    {
        textEntry = on;
        lastDigit = -1;
    }

    private void post(int keyCode, int type)
    {
        char key = keyCode >= '0' && keyCode <= '9' ? (char) keyCode : mapper.keyToAction(keyCode);
        queue.addElement(new int[] {key, type});
        hasKeys = true;
    }

    /** The same key again within a short time steps through its letters; otherwise a new letter. */
    private void tap(int digit)
    {
        String keys = letters[digit];
        long now = System.currentTimeMillis();
        if (digit == lastDigit && now - lastTapMs < TAP_MS && typedText.length() > 0)
        {
            tapIndex = (tapIndex + 1) % keys.length();
            typedText.setCharAt(typedText.length() - 1, keys.charAt(tapIndex));
        }
        else
        {
            tapIndex = 0;
            typedText.append(keys.charAt(0));
        }
        lastDigit = digit;
        lastTapMs = now;
    }
}
