import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Pages of text read from a UTF-8 resource. In the file a line "[N]" opens section N, and in a
 * keyed section a line "K=text" holds entry K. load keeps one section, or one entry of it;
 * layout breaks what was kept into lines no wider than the box and pages that fit in it.
 */
public class TextPanel {

    private int lineHeight;
    private int lineGap;
    private int linesPerPage = 1;
    // The kept lines of the file, then, after layout, the lines as drawn
    private Vector paragraphs = new Vector();
    private Vector lines = new Vector();

    public TextPanel(int lineHeight, int lineGap)
    {
        this.lineHeight = lineHeight;
        this.lineGap = lineGap;
    }

    public void reset()
    {
        paragraphs.removeAllElements();
        lines.removeAllElements();
    }

    /**
     * Keeps section `section` of the file at path; where key is not null, only that section's
     * entry for the key.
     */
    public void load(String path, int section, String key)
    {
        String text;
        try
        {
            InputStream in = getClass().getResourceAsStream(path);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[512];
            int read;
            while ((read = in.read(buffer)) > 0)
                bytes.write(buffer, 0, read);
            in.close();
            text = new String(bytes.toByteArray(), "UTF-8");
        }
        catch (Exception e)
        {
            System.out.println("lack Text " + path);
            return;
        }

        String opening = "[" + section + "]";
        boolean inSection = false;
        int start = 0;
        while (start < text.length()) {
            int end = text.indexOf('\n', start);
            if (end < 0)
                end = text.length();
            String line = text.substring(start, end);
            if (line.endsWith("\r"))
                line = line.substring(0, line.length() - 1);
            start = end + 1;

            if (line.startsWith("[") && line.endsWith("]"))
                inSection = line.equals(opening);
            else if (inSection) {
                if (key == null)
                    paragraphs.addElement(line);
                else if (line.startsWith(key + "="))
                    paragraphs.addElement(line.substring(key.length() + 1));
            }
        }
    }

    /**
     * Breaks the kept text into lines no wider than width, at any character (Chinese has no
     * spaces) and at each line end of the file, and into pages of as many lines as fit in height.
     */
    public void layout(Font font, int lineGap, int width, int height)
    {
        this.lineHeight = font.getHeight();
        this.lineGap = lineGap;
        lines.removeAllElements();
        for (int p = 0; p < paragraphs.size(); p++) {
            String paragraph = (String) paragraphs.elementAt(p);
            int lineStart = 0;
            for (int i = 1; i <= paragraph.length(); i++) {
                // A character that does not fit starts the next line; a line holds at least one.
                if (i - lineStart > 1 && font.substringWidth(paragraph, lineStart, i - lineStart) > width) {
                    lines.addElement(paragraph.substring(lineStart, i - 1));
                    lineStart = i - 1;
                }
            }
            lines.addElement(paragraph.substring(lineStart));
        }
        linesPerPage = height / (lineHeight + lineGap);
        if (linesPerPage < 1)
            linesPerPage = 1;
    }

    /**
     * Pages count from 1; this is also the number of the last page.
     */
    public int getPageCount()
    {
        return (lines.size() + linesPerPage - 1) / linesPerPage;
    }

    /**
     * Draws the lines of page `page` from (x, y) down, in the colour that the caller set.
     */
    public void draw(Graphics g, int page, int x, int y)
    {
        int first = (page - 1) * linesPerPage;
        for (int i = 0; i < linesPerPage && first >= 0 && first + i < lines.size(); i++)
            g.drawString((String) lines.elementAt(first + i), x, y + i * (lineHeight + lineGap),
                Graphics.TOP | Graphics.LEFT);
    }
}
