import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * Images and sprites of a level. Paths are queued first and loaded together by loadQueued; clear
 * drops them all when the level's resources are released.
 */
public class ResourceCache {

    private static Vector queued = new Vector();
    private static Hashtable images = new Hashtable();

    public static void queueImage(String path)
    {
        queued.addElement(path);
    }

    public static void loadQueued()
    {
        for (int i = 0; i < queued.size(); i++) {
            String path = (String) queued.elementAt(i);
            Image image = GameCanvas.loadImage(path);
            if (image != null)
                images.put(path, image);
        }
        queued.removeAllElements();
    }

    public static Image getImage(String path)
    {
        return (Image) images.get(path);
    }

    /**
     * Returns null on any failure after logging the path, like GameCanvas.loadImage.
     */
    public static Renderer loadRenderer(String path)
    {
        try
        {
            DataInputStream in = new DataInputStream(ResourceCache.class.getResourceAsStream(path));
            Renderer renderer = new Renderer(in);
            in.close();
            return renderer;
        }
        catch (Exception e)
        {
            System.out.println("lack Sprite " + path);
        }
        return null;
    }

    public static void clear()
    {
        queued.removeAllElements();
        images.clear();
    }
}
