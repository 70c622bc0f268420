package z.playw.caveman;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import app.game.GameScreen;

/**
 * The MIDlet the phone starts: reads the game's settings from the descriptor,
 * runs the GameScreen loop on a thread of its own and ends when the loop
 * returns with active false. Also holds the record store and the ranking
 * server's wire format.
 */
public final class GameMIDlet extends MIDlet implements Runnable
{
    public static boolean   active;
    public static String    serverUrl;
    public static String    gameId;
    public static String    userName;
    public static String    password;
    public static long      userId;
    public static String    deviceCode;
    public static String    licenseKey;
    public static boolean   hasRanking;
    public static boolean   hasMoreGames;
    public static String    playerName;
    public static String    nickname        = "";
    public static String    pendingNickname = "";
    private static GameMIDlet instance;
    private GameScreen      screen;

    protected void startApp()
    {
        // startApp runs again after pauseApp; this keeps a single screen and a single loop thread.
        if (screen != null)
        {
            return;
        }
        instance = this;
        serverUrl = getAppProperty("Server-Url");
        gameId = getAppProperty("Game-Id");
        userName = getAppProperty("User-Name");
        password = getAppProperty("Password");
        // A missing or non-numeric User-Id throws NumberFormatException here and startApp fails.
        userId = Long.parseLong(getAppProperty("User-Id"));
        deviceCode = getAppProperty("Device-Code");
        licenseKey = getAppProperty("License-Key");
        // Only the exact value "true" turns these on; a missing property reads as false.
        hasRanking = "true".equals(getAppProperty("Ranking"));
        hasMoreGames = "true".equals(getAppProperty("More-Games"));
        try
        {
            // openRecord gives null when there is no record, so the readUTF call throws and is
            // caught below.
            nickname = openRecord("u").readUTF();
        }
        catch (Exception e)
        {
            nickname = "";
        }
        // null stands for "no nickname yet".
        playerName = nickname.length() == 0 ? null : nickname;
        active = true;
        screen = new GameScreen(this);
        Display.getDisplay(this).setCurrent(screen);
        new Thread(this).start();
    }

    public void run()
    {
        // Blocks until the loop ends. The MIDlet is destroyed only if the loop ended with active
        // false; otherwise the thread just ends.
        screen.runLoop();
        if (!active)
        {
            notifyDestroyed();
        }
    }

    protected void pauseApp()
    {
        onPause();
    }

    protected void destroyApp(boolean unconditional)
    {
        // Both flags go false; the test for the exit waits on both.
        active = false;
        GameScreen.running = false;
    }

    /** The phone hid the game or it was suspended: a stage in play goes to the pause menu. */
    public static void onPause()
    {
        // Screen 2, phase 4 is a stage in play, and only that state is switched to the pause menu
        // (screen 1, phase 6).
        if (GameScreen.screenMode == 2 && GameScreen.gamePhase == 4)
        {
            GameScreen.setScreen((byte) 6, (byte) 2, (byte) 2);
            GameScreen.screenMode = 1;
            GameScreen.gamePhase = 6;
        }
    }

    /** The data of the record store's record, or null when there is none. */
    public static DataInputStream openRecord(String name)
    {
        try
        {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Every store keeps a single record, id 1, as writeRecord does.
            byte[] data = store.getRecord(1);
            store.closeRecordStore();
            // The store can be closed first because the bytes are already copied out of it.
            return new DataInputStream(new ByteArrayInputStream(data));
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public static void writeRecord(String name, ByteArrayOutputStream data) throws Exception
    {
        byte[] bytes = data.toByteArray();
        RecordStore store = RecordStore.openRecordStore(name, true);
        try
        {
            // The first write to a new store adds record 1; later writes overwrite it.
            if (store.getNumRecords() == 0)
            {
                store.addRecord(bytes, 0, bytes.length);
            }
            else
            {
                store.setRecord(1, bytes, 0, bytes.length);
            }
        }
        finally
        {
            // The store is closed even when the write throws; the exception still reaches the
            // caller.
            store.closeRecordStore();
        }
    }

    public static void deleteRecord(String name)
    {
        try
        {
            // A missing store is not an error here; the exception is dropped.
            RecordStore.deleteRecordStore(name);
        }
        catch (Exception e)
        {
        }
    }

    /** Keeps the registered nickname across starts. */
    public static void persistNickname()
    {
        try
        {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            new DataOutputStream(baos).writeUTF(nickname);
            writeRecord("u", baos);
        }
        catch (Exception e)
        {
            // When the write fails, the stored nickname stays as it was, but playerName below
            // still follows the one in memory.
            e.printStackTrace();
        }
        playerName = nickname.length() == 0 ? null : nickname;
    }

    /** A string on the wire: its length in one byte, then its characters. */
    public static byte[] toStringBytes(String s)
    {
        byte[] chars = s.getBytes();
        byte[] bytes = new byte[chars.length + 1];
        // Holds up to 255 bytes; the cast keeps only the low 8 bits of longer lengths.
        bytes[0] = (byte) chars.length;
        System.arraycopy(chars, 0, bytes, 1, chars.length);
        return bytes;
    }

    public static String readString(InputStream in) throws IOException
    {
        // & 0xff reads the length as 0..255. At end of stream read() gives -1, which becomes 255,
        // and readFully then throws EOFException.
        byte[] chars = new byte[in.read() & 0xff];
        new DataInputStream(in).readFully(chars);
        return new String(chars);
    }

    /** The request body as it travels to the ranking server. */
    public static byte[] encode(byte[] data)
    {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++)
        {
            // Byte i is shifted by 13 + 7 * i, wrapping mod 256. decode subtracts the same amount,
            // so decode(encode(x)) equals x. A 0 at i = 2 goes out as 27.
            out[i] = (byte) (data[i] + i * 7 + 13);
        }
        return out;
    }

    /** The server's answer, back from the form it travels in. */
    public static byte[] decode(byte[] data)
    {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++)
        {
            out[i] = (byte) (data[i] - i * 7 - 13);
        }
        return out;
    }

    /** The bytes as hex text, for a link. */
    public static String encodeBytes(byte[] data)
    {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < data.length; i++)
        {
            // OR-ing in 0x100 forces three hex digits, so substring(1) keeps two with a leading
            // zero: 0x0a gives "10a", then "0a".
            sb.append(Integer.toHexString((data[i] & 0xff) | 0x100).substring(1));
        }
        return sb.toString();
    }

    /**
     * The text followed by a check of two hex digits; withPassword is taken to
     * mean that the password goes into the check as well.
     */
    public static String sign(String text, boolean withPassword)
    {
        // The password only enters the sum; the text returned never contains it.
        String signed = withPassword ? text + password : text;
        int sum = 0;
        for (int i = 0; i < signed.length(); i++)
        {
            sum += signed.charAt(i);
        }
        // The cast keeps the low byte of the char sum: "AB" is 65 + 66 = 131, which gives "AB83".
        return text + encodeBytes(new byte[] {(byte) sum});
    }

    /** The portal link number n of the descriptor. */
    public static String baseUrl(int n)
    {
        // Needs startApp to have run, since startApp sets instance.
        return instance.getAppProperty("Base-Url-" + n);
    }
}
