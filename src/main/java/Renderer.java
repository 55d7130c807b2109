import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

/**
 * An animated sprite read from a .sfb file: the atlas image's resource path (readUTF), one byte
 * with the number of animations, then for each animation one byte with its number of frames and,
 * for each frame, four little-endian shorts: source x, y, width and height in the atlas.
 */
public class Renderer {

    // The atlas is looked up in ResourceCache when drawing, since it may be loaded after this.
    private String atlasPath;
    private short[][][] frames;

    public Renderer(DataInputStream in) throws IOException
    {
        atlasPath = in.readUTF();
        frames = new short[in.readUnsignedByte()][][];
        for (int a = 0; a < frames.length; a++) {
            frames[a] = new short[in.readUnsignedByte()][4];
            for (int f = 0; f < frames[a].length; f++)
                for (int i = 0; i < 4; i++)
                    frames[a][f][i] = GameCanvas.readShort(in);
        }
    }

    /**
     * Draws that frame of that animation centred on (x, y). It draws through GameCanvas.drawRegion,
     * so only during GameCanvas.paint().
     */
    public void drawFrame(int animation, int frame, int x, int y, Graphics g)
    {
        short[] cell = frames[animation][frame];
        GameCanvas.drawRegion(ResourceCache.getImage(atlasPath), cell[0], cell[1], cell[2], cell[3],
            x - cell[2] / 2, y - cell[3] / 2, 0);
    }
}
