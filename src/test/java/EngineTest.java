/*
 * Tests TextPanel, ResourceCache with Renderer, and drawNumber against a headless phone started
 * once for the class. All text tests share the phone's default font. Text tests build a TextPanel
 * through panel, which loads one section or entry and sizes the box to hold a set number of lines,
 * then check the page count. Drawing tests go through drawOffscreen, which points
 * GameCanvas.graphics at a black off-screen image while the canvas's own paint is held off, then
 * read single pixels back with rgb.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The engine classes under the screens: TextPanel's sections, keys, lines and pages, sprites read
 * from .sfb files through ResourceCache, and drawNumber's digits.
 */
public class EngineTest {

    /**
     * Set once in startPhone and shared by every test; drawOffscreen uses it to hold off the
     * game's paint.
     */
    static GameCanvas canvas;
    static Font font;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
        font = Font.getDefaultFont();
    }

    TextPanel panel(String path, int section, String key, int width, int lines) {
        // The line height and gap given here are replaced by layout's, so they do not affect the
        // page count.
        TextPanel panel = new TextPanel(font.getHeight(), 0);
        panel.load(path, section, key);
        panel.layout(font, 2, width, lines * (font.getHeight() + 2));
        return panel;
    }

    @Test
    public void textBreaksIntoLinesThatFitAndPagesThatFit() {
        // ABCD EFGH IJ KL: the file's line end breaks too, CR and all.
        assertEquals(2, panel("/panel.txt", 1, null, font.stringWidth("ABCD"), 2).getPageCount());
        // At one line per page the page count equals the line count, four; at two per page above,
        // (4 + 2 - 1) / 2 gives 2.
        assertEquals(4, panel("/panel.txt", 1, null, font.stringWidth("ABCD"), 1).getPageCount());
        // One page of two lines: once the box is this wide, only the file's line end breaks the
        // text.
        assertEquals(1, panel("/panel.txt", 1, null, font.stringWidth("ABCDEFGHIJ"), 2).getPageCount());
        // A character wider than the box still makes a line.
        assertEquals(12, panel("/panel.txt", 1, null, 1, 1).getPageCount());
    }

    @Test
    public void aKeyKeepsOneEntryOfItsSection() {
        // Key "2" keeps only that entry of section 2. It fits one line at the width of "two
        // words", and the narrower box below splits it into two one-line pages.
        assertEquals(1, panel("/panel.txt", 2, "2", font.stringWidth("two words"), 1).getPageCount());
        assertEquals(2, panel("/panel.txt", 2, "2", font.stringWidth("two w"), 1).getPageCount());
        // Nothing kept gives (0 + 1 - 1) / 1 = 0 pages.
        assertEquals(0, panel("/panel.txt", 2, "3", 100, 1).getPageCount());
        assertEquals(0, panel("/panel.txt", 3, null, 100, 1).getPageCount());

        // reset empties both kept paragraphs and laid-out lines; load only appends, so without it
        // section 1's text would stay in the count.
        TextPanel reused = panel("/panel.txt", 1, null, 100, 1);
        reused.reset();
        reused.load("/panel.txt", 2, "1");
        reused.layout(font, 2, 100, 100);
        assertEquals(1, reused.getPageCount());
    }

    @Test
    public void everyTabooEntryOfTheGameFitsOneLineOfTheIntroBox() {
        // Each key 1 to 5 of section 5 is laid out in a 100 px box whose 20 px height gives 20 /
        // (font height + 4) lines per page, at least 1.
        for (int key = 1; key <= 5; key++) {
            TextPanel entry = new TextPanel(font.getHeight(), 0);
            entry.load("/word.txt", 5, "" + key);
            entry.layout(font, 4, 100, 20);
            assertEquals("entry " + key, 1, entry.getPageCount());
        }
    }

    /** Draws through GameCanvas.graphics into an image, with the canvas's own paint held off. */
    static Image drawOffscreen(int width, int height, Runnable drawing) throws Exception {
        Image target = Image.createImage(width, height);
        // Waits out a paint in progress, then sets painting so no new paint starts while
        // GameCanvas.graphics points at the image.
        Phone.await("the canvas between paints", () -> !canvas.painting);
        canvas.painting = true;
        try {
            Thread.sleep(100);
            Graphics g = target.getGraphics();
            // Black ground, so any pixel the drawing leaves reads 0 through rgb.
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            // GameCanvas.drawRegion and drawNumber draw into GameCanvas.graphics, so the drawing
            // lands in target.
            GameCanvas.graphics = g;
            drawing.run();
        } finally {
            // Restored even if the drawing throws; otherwise the next drawOffscreen would wait on
            // painting until its 15 s timeout.
            GameCanvas.graphics = null;
            canvas.painting = false;
        }
        return target;
    }

    static int rgb(Image image, int x, int y) {
        // getRGB gives ARGB; the mask drops alpha so values compare with plain 0xRRGGBB colours.
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, x, y, 1, 1);
        return pixel[0] & 0xffffff;
    }

    @Test
    public void aSpriteDrawsItsFrameCentredFromTheCachedAtlas() throws Exception {
        // Empties the cache first, so the null from getImage below shows that queueing alone loads
        // nothing.
        ResourceCache.clear();
        Renderer sprite = ResourceCache.loadRenderer("/GR.sfb");
        assertNotNull(sprite);
        // A missing resource gives no stream, Renderer's first read fails, and loadRenderer
        // catches it and returns null.
        assertNull(ResourceCache.loadRenderer("/none.sfb"));
        ResourceCache.queueImage("/food(s).png");
        assertNull(ResourceCache.getImage("/food(s).png"));
        ResourceCache.loadQueued();
        // The atlas colour that the drawn frame is expected to show.
        int atlas = rgb(ResourceCache.getImage("/food(s).png"), 0, 0);

        // Animation 1 frame 2 is 24x16, so centred on (20, 20) it covers x 8..31 and y 12..27.
        Image drawn = drawOffscreen(40, 40, () -> sprite.drawFrame(1, 2, 20, 20, null));
        // Traced: x = 20 - 24 / 2 = 8 and y = 20 - 16 / 2 = 12. The far corner is 8 + 23 = 31 and
        // 12 + 15 = 27, and the four checks after these sit one pixel outside each edge.
        assertEquals(atlas, rgb(drawn, 8, 12));
        assertEquals(atlas, rgb(drawn, 31, 27));
        assertEquals(0, rgb(drawn, 7, 20));
        assertEquals(0, rgb(drawn, 32, 20));
        assertEquals(0, rgb(drawn, 20, 11));
        assertEquals(0, rgb(drawn, 20, 28));

        // clear drops loaded images as well as queued paths.
        ResourceCache.clear();
        assertNull(ResourceCache.getImage("/food(s).png"));
    }

    @Test
    public void drawNumberDrawsDigitsFromTheHundredThousandsDown() throws Exception {
        // An atlas with one column of its own colour per digit, and a table whose digit rows
        // follow Board.digitCell as in 0.sid
        Image digits = Image.createImage(10, 1);
        // Only rows digitCell to digitCell + 9 are filled; drawNumber is expected to read no other
        // row.
        short[][] table = new short[Board.digitCell + 10][];
        for (int d = 0; d < 10; d++) {
            Graphics g = digits.getGraphics();
            // Digit d gets red 0x10 * (d + 1), so 0 is 0x100000 and 9 is 0xA00000, a distinct
            // colour per digit.
            g.setColor(0x100000 * (d + 1));
            g.fillRect(d, 0, 1, 1);
            // Each row is {x, y, width, height} in the atlas, here column d.
            table[Board.digitCell + d] = new short[] {(short) d, 0, 1, 1};
        }
        Image drawn = drawOffscreen(6, 3, () -> {
            // As the checks below read them, the last two arguments are the digit count and the
            // step in pixels.
            GameCanvas.drawNumber(digits, table, 123456, 0, 0, 6, 1);
            GameCanvas.drawNumber(digits, table, 149999, 0, 1, 3, 2);
            GameCanvas.drawNumber(digits, table, 7 * 100000, 0, 2, 1, 1);
        });
        // All six digits 1 to 6 at steps of 1 give colours 0x200000 to 0x700000.
        for (int i = 0; i < 6; i++)
            assertEquals(0x100000 * (i + 2), rgb(drawn, i, 0));
        // 149999 with three digits at step 2: 1, 4, 9 at x 0, 2, 4.
        assertEquals(0x100000 * 2, rgb(drawn, 0, 1));
        assertEquals(0x100000 * 5, rgb(drawn, 2, 1));
        assertEquals(0x100000 * 10, rgb(drawn, 4, 1));
        // 700000 with one digit gives its leading 7, colour 0x800000.
        assertEquals(0x100000 * 8, rgb(drawn, 0, 2));
    }
}
