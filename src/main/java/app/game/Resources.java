/*
 * Reads jar resources into byte arrays through one lazily created shared instance. preload keeps
 * the bytes of each name it finds in the cache; loadBytes and loadImage serve cached bytes first
 * and otherwise read afresh; release and flush drop entries, so those bytes are read again on next
 * use.
 */
package app.game;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

/** Loads the jar's resources by name and keeps the preloaded ones until released. */
public final class Resources
{
    private static Resources instance;
    private final Hashtable  cache = new Hashtable();

    public static Resources getInstance()
    {
        if (instance == null)
        {
            instance = new Resources();
        }
        return instance;
    }

    public void preload(String[] names)
    {
        for (int i = 0; i < names.length; i++)
        {
            byte[] data = read(names[i]);
            // Names that can't be read are skipped, so the cache holds only real data.
            if (data != null)
            {
                cache.put(names[i], data);
            }
        }
    }

    public byte[] loadBytes(String name)
    {
        byte[] data = (byte[]) cache.get(name);
        return data != null ? data : read(name);
    }

    public Image loadImage(String name)
    {
        byte[] data = loadBytes(name);
        return Image.createImage(data, 0, data.length);
    }

    public void release(String name)
    {
        cache.remove(name);
    }

    public void flush()
    {
        cache.clear();
    }

    private static byte[] read(String name)
    {
        try
        {
            // The leading slash makes the name absolute from the jar's root rather than from this
            // class's package.
            InputStream in = Resources.class.getResourceAsStream("/" + name);
            if (in == null)
            {
                return null;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        }
        catch (Exception e)
        {
            // Any read error is reported just like a missing resource, as null.
            return null;
        }
    }
}
