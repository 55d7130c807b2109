/*
 * Runs a fixed-size 128x160 canvas game as a state machine driven by its own thread. run()
 * repaints about every 80 ms, and each paint() first calls load() when needLoad is set, then draws
 * the current state, then reads the keys that went down since the last frame and picks the next
 * state. Picking a state sets needLoad, so the next frame loads that state's images, tables, text
 * and music before drawing it. The key callbacks only record bits in the static keyState and
 * releasedKeys, which paint() turns into newKeys. Play itself is delegated to snakegame in state
 * 12, and hiding the canvas offsets state by 250 so a resume prompt is shown.
 */
import com.nokia.mid.sound.Sound;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Canvas implements Runnable {

    /**
     * Cleared by the quit menu entry; the loop in run() then ends and destroys the MIDlet.
     */
    boolean running = true;

    /**
     * Set by markHidden(); when it is set, refreshDisplay() makes this canvas current again before
     * repainting.
     */
    boolean hidden;

    /**
     * Guards paint() against being entered again while a frame is still being drawn; a nested call
     * returns without drawing.
     */
    private boolean painting = false;

    // keys pressed since the previous frame
    static int newKeys;

    /**
     * Frames left during which keyPressed and keyRepeated ignore input; run() lowers it by one per
     * frame, so lockKeys(7) blocks keys for about seven 80 ms frames.
     */
    static int keyLock;

    /**
     * Negative states are the splash sequence (-5 to -1), 0 is the title, 1 the menu, 2 help, 4 to
     * 9 text pages, 11 the level intro, 12 play, 13 win, 14 lose and 15 pause; a state above 150
     * is one of these plus 250 while suspended.
     */
    static int state = 0;

    /**
     * Bit of the one game key currently held, as mapped by getGameKey; a new press replaces it
     * instead of adding a bit.
     */
    static int keyState;

    /**
     * Keys released before paint() had seen them; paint() clears keyState only after the frame
     * that reads them, so a tap shorter than a frame still registers once.
     */
    static int releasedKeys;

    /**
     * keyState as seen by the previous frame; newKeys is computed against it, so a held key counts
     * only on its first frame.
     */
    static int lastKeyState = 0;

    /**
     * Graphics of the frame being painted, kept static so drawRegion and drawNumber can draw; it
     * is null outside paint(), so those helpers only work during a paint.
     */
    static Graphics g;

    Font f = Font.getDefaultFont();

    /**
     * Identifier passed to RankScreen when showing or submitting scores.
     */
    public int levelOVER = 106;

    public static int score;

    /**
     * 3 and 2 are the Sprite TRANS_ROT180 and TRANS_MIRROR transforms that drawFrame uses for the
     * bottom row and the left column.
     */
    static int bottomTransform = 3;

    static int sideTransform = 2;

    public static int FRAME_RATE = 60;

    public static int maxCursor = 2;

    /**
     * Measured length of the last loop iteration in milliseconds, at least 80 because of the wait
     * in run().
     */
    long frameTime;

    /**
     * Shared loop index for the drawing loops in paint() and drawFrame; none of these loops calls
     * another, so one field is enough.
     */
    private int drawIndex;

    /**
     * Shared loop index for the constructor, load() and the win check in paint().
     */
    private int counter;

    /**
     * Set on every state change; the next paint() calls load() before drawing so the new state's
     * resources exist, and load() clears it.
     */
    public boolean needLoad;

    public snakegame game;

    /**
     * Level countdown in milliseconds, lowered by frameTime only while game.start is true; during
     * play a negative value ends the level as a loss.
     */
    public long timer;

    /**
     * Milliseconds added up over every frame since initState(), whether or not play is running.
     */
    public static long totalTime;

    public static boolean debuglog = false;

    /**
     * Twelve image slots whose meaning depends on the state; load() fills the slots a state needs
     * and release() empties all of them.
     */
    Image[] imgs;

    /**
     * Rectangle tables read by loadTable from 0.sid to 3.sid; entries 0 to 3 of a row serve as
     * source x, y, width and height within an image.
     */
    short[][] d_c;
    short[][] d_d;
    short[][] d_r;
    short[][] d_s;

    public Image cursorImg;

    public TextBox textBox = new TextBox(f.getHeight(), 0);

    public int page = 0;

    private int level;

    private Random rdm = new Random();

    public Sprite ppSprite;

    public Sprite ppOutlineSprite;

    public static Sprite grSprite;

    public Sprite ddSprite;

    public boolean cheatEnabled = false;

    public int cheatCode = 0;

    public int titleBlink;

    public boolean modeSelect = false;

    /**
     * Each cursor pair holds the selected index and the largest index, and nextCursor and
     * prevCursor wrap between 0 and that maximum; this one picks between the two play modes.
     */
    public int[] cursorv = {
            0, 1
    };

    /**
     * Main menu cursor over six entries, 0 to 5.
     */
    public int[] cursor = {
            0, 5
    };

    /**
     * Help menu cursor; its maximum also sets how many help entries paint() draws, five.
     */
    public int[] cursorv1_ = {
            0, 4
    };

    /**
     * Pause menu cursor over continue, main menu and music.
     */
    public int[] cursor1 = {
            0, 2
    };

    private boolean musicOn = true;

    /**
     * Level-intro food chain: slot 0 is the chosen table index, slot 1 the item count, and the
     * slots from 2 hold the item ids, all written by randomFoodChain.
     */
    private int[] foodChain = new int[6];

    private ExampleMIDlet midlet;

    public static int textAnchor = Graphics.HCENTER | Graphics.TOP;

    /**
     * True while another screen is shown on purpose (the rank screen); hideNotify then skips
     * pausing and suspending.
     */
    private boolean leavingCanvas = false;

    /**
     * Current background sound; load() replaces it with the title tune in state 0 and with one of
     * two level tunes in state 11.
     */
    private Sound bgm;

    /**
     * One of three byte arrays that load() hands to com.nokia.mid.sound.Sound: smr2 on the title,
     * smr3 or smr6 on a level intro.
     */
    byte[] smr2 = {2, 74, 58, 64, 4, 0, -43, 32, -125, 16, 73, 24, 21, -127, -120, 17, -127, 88, 24, -126, -120, -63, 37,
            96, 98, 10, 35, 2, -80, 35, 2, -80, 35, 4, -104, -127, 88, 17, -127, 88, 26, -126, -120, -63, 37, 96, 106,
            10, 35, 4, -100, -127, -88, 40, -116, 11, 64, -116, 11, 64, -116, 18, 106, 7, 32, -94, 112, 73, -56, 40,
            -100, 12, 64, -28, 12, 65, 100, -32, -93, -112, 49, 5, -109, -126, -116, 64, -28, 12, 64, -100, 18, 114, 10,
            35, 4, -104, -127, 88, 24, -127, 24, 21, -127, -120, 40, -116, 18, 86, 6, 32, -94, 48, 43, 3, 20, 89, 26,
            40, -59, 22, 70, -123, 104, 98, -123, 104, 98, -124, 104, 64, 4, 8, 65, 4, -24, 98, -124, -24, 98, -121, 40,
            0};

    byte[] smr3 = {2, 74, 58, 64, 4, 1, -65, 22, 69, -122, 24, 85, -124, -40, -125, -116, 73, -122, 19, 97, 22, 32, -45,
            18, 85, -124, 88, -125, -116, 48, -60, -107, 98, 14, 48, -45, 10, -79, 36, 88, -125, 76, 73, 54, 32, -29,
            18, 97, -124, -40, 85, -120, 56, -60, -104, 97, 86, 19, 98, 14, 49, 38, 24, 77, -123, 88, 69, -122, 24, 85,
            -124, -40, -125, -116, 73, -122, 19, 97, 22, 32, -45, 18, 85, -124, 88, -125, -116, 48, -60, -107, 98, 14,
            48, -29, 12, 49, 36, -40, -125, -116, 73, 54, 32, -29, 18, 89, -124, -40, 85, -124, 88, 97, -123, 88, 69,
            -120, 48, -60, -104, 97, 22, 19, 98, 14, 49, 37, -104, 77, -120, 56, -61, 12, 73, 102, 19, 97, 86, 17, 97,
            -122, 17, 97, 86, 17, 97, -122, 21, 97, 54, 32, -29, 18, 97, -124, -40, -125, -116, 48, -60, -109, 98, 14,
            49, 36, 88, -125, 12, 73, 86, 17, 97, 86, 17, 97, -122, 21, 97, 102, 17, 97, -90, 22, 97, 22, 32, -45, 18,
            89, -124, 88, 85, -120, 56, -60, -104, 97, 54, 32, -29, 12, 49, 36, -40, -125, -116, 73, 54, 32, -45, 18,
            89, -124, -40, 89, -124, -40, 105, -123, -104, 97, -124, -40, 113, -122, 24, 77, -120, 56, -60, -104, 97,
            54, 19, 98, 14, 49, 37, -104, 77, -120, 56, -61, 12, 73, 102, 19, 97, 86, 17, 97, -122, 17, 97, 86, 17, 97,
            -122, 21, 97, 54, 32, -29, 18, 97, -124, -40, -125, -116, 48, -60, -109, 98, 14, 49, 36, 88, -125, 12, 73,
            86, 17, 97, 86, 0, 0};

    byte[] smr6 = {2, 74, 58, 64, 4, 1, -1, 28, -125, 21, 33, 4, -111, -127, 8, 17, -127, 8, 17, -127, -120, 32, -60, 8,
            65, 36, 96, 66, 8, 49, 2, 16, 73, 24, 24, -126, 12, 84, -124, 18, 78, 4, 32, -125, -112, 33, 4, -109, -127,
            8, 32, -60, 8, 64, -28, 8, 64, -60, 8, 64, -28, 18, 98, 8, 45, 82, 16, 73, 24, 16, -127, 24, 16, -127, 24,
            16, -126, 11, 64, -124, 18, 70, 4, 32, -126, -48, 33, 4, -111, -127, -88, 32, -59, 72, 64, -28, 8, 64, -28,
            8, 64, -28, 8, 64, -60, 8, 64, -28, 8, 64, -60, 8, 64, -28, 18, 98, 8, 45, 82, 16, 73, 24, 16, -127, 24, 16,
            -127, 24, 16, -126, 11, 64, -124, 18, 70, 4, 32, -126, -48, 33, 4, -111, -127, -88, 32, -59, 72, 64, -28, 8,
            64, -28, 8, 64, -28, 8, 64, -60, 8, 64, -28, 8, 64, -60, 8, 64, -28, 18, 98, 8, 53, 82, 16, 73, 88, 16,
            -127, 88, 16, -127, 88, 16, -126, 13, 64, -124, 18, 70, 4, 32, -125, 80, 33, 4, -111, -127, -88, 32, -59,
            72, 65, 38, 32, 66, 6, 32, 66, 6, 32, 66, 8, 49, 2, 16, 73, -120, 16, -126, 12, 64, -125, 8, 64, -59, 72,
            65, 36, 96, 66, 4, 96, 66, 4, 96, 98, 8, 49, 2, 16, 73, 24, 16, -126, 12, 64, -124, 18, 70, 6, 32, -125, 21,
            33, 4, -109, -127, 8, 32, -28, 8, 65, 36, -32, 66, 8, 49, 2, 16, 57, 2, 16, 49, 2, 16, 57, 4, -104, -126,
            11, 84, -124, 18, 70, 4, 32, 70, 4, 32, 70, 4, 32, -126, -48, 33, 4, -111, -127, 8, 32, -76, 8, 65, 36, 96,
            106, 8, 49, 82, 16, 57, 2, 16, 57, 2, 16, 57, 2, 16, 49, 2, 16, 57, 2, 16, 49, 2, 16, 57, 4, -104, -126, 12,
            84, -124, 18, 70, 0, 0};

    /**
     * Frame countdown for each splash logo; starting from 15, a logo stays for 16 frames, about
     * 1.3 s at 80 ms per frame.
     */
    public int ot = 15;

    /**
     * Asks run() to keep calling play until the sound reports state 0; set when resuming from
     * suspension.
     */
    public boolean musicPending = false;

    /**
     * Draws one frame and advances the state machine. The first switch only draws and the second
     * reads newKeys and picks the next state, so a transition shows on the following frame, after
     * load() has run.
     */
    public final void paint(Graphics g2) {
        if (painting)
            return;
        if (needLoad)
            load();

        painting = true;

        // Bits set now but not in the last frame. Example: holding fire gives keyState 32; the
        // first frame yields newKeys 32, and later frames give 0 until the key is released and
        // pressed again.
        newKeys = ~lastKeyState & keyState;
        lastKeyState = keyState;
        g = g2;

        g.setColor(0);
        // Clears the whole screen to black; states the first switch does not draw, such as
        // suspended ones, stay black under the overlay.
        g.fillRect(0, 0, 128, 160);
        g.setFont(f);
        switch (state) {

            case -5:
                try {
                    // State -5 draws nothing and waits briefly; the second switch then moves to
                    // the first logo.
                    Thread.sleep(10L);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                break;
            case -4:

                g.setClip(0, 0, 128, 160);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 128, 160);

                // Centres the logo in the top 128x128 area; for example, a 100-pixel-wide image
                // lands at x = 14. loadImage returns null on failure, and the check skips drawing
                // then.
                if (imgs[0] != null)
                    drawRegion(imgs[0], 0, 0, imgs[0].getWidth(), imgs[0].getHeight(), (128 -
                            imgs[0].getWidth()) / 2, (128 - imgs[0].getHeight()) / 2,
                            0);

                // Counts the logo's frames down; once it drops below zero, the next logo state is
                // set with needLoad so load() fetches its image.
                ot--;
                if (ot < 0) {
                    state = -3;
                    needLoad = true;
                    ot = 15;
                }

                break;
            case -3:
                g.setClip(0, 0, 128, 160);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 128, 160);

                // The second logo screen draws imgs[1] centred over imgs[0], with both shifted 10
                // pixels down.
                drawRegion(imgs[0], 0, 0, imgs[0].getWidth(), imgs[0].getHeight(),
                        0, 10, 0);
                drawRegion(imgs[1], 0, 0, imgs[1].getWidth(),
                        imgs[1].getHeight(),
                        (128 - imgs[1].getWidth()) / 2,
                        10 + (128 - imgs[1].getHeight()) / 2,
                        0);

                ot--;
                if (ot < 0) {
                    state = -2;
                    needLoad = true;
                    ot = 15;
                }

                break;
            case -2:
                g.setClip(0, 0, 128, 160);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 128, 160);

                if (imgs[0] != null)
                    drawRegion(imgs[0], 0, 0, imgs[0].getWidth(), imgs[0].getHeight(), (128 -
                            imgs[0].getWidth()) / 2, (128 - imgs[0].getHeight()) / 2,
                            0);

                ot--;
                if (ot < 0) {
                    state = -1;
                    needLoad = true;
                    ot = 10;
                }

                break;
            // A single white frame: the second switch moves straight on to the title and sets
            // needLoad.
            case -1:

                g.setClip(0, 0, 128, 160);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 128, 160);

                break;
            case 0:
                //title

                g.setClip(0, 0, 128, 160);
                g.setColor(0xffffff);
                g.fillRect(0, 0, 128, 160);

                g.setClip(0, 0, 128, 160);
                // titleBlink cycles from 0 to 9; values 6 to 9 show imgs[0] and 0 to 5 show
                // imgs[1], so the two title pictures alternate for four and six frames.
                titleBlink++;
                titleBlink %= 10;
                if (titleBlink > 5)
                    drawRegion(imgs[0], 0, 0, 128, 160, 0, 0,
                            0);
                else
                    drawRegion(imgs[1], 0, 0, 128, 160, 0, 0,
                            0);

                break;
            case 1:

                //Menu

                //set bg
                g.setColor(16770665);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);

                //frame
                drawFrame(imgs[2], d_r, 0, 0, 6, 8, true);
                //main options

                if (!modeSelect) {
                    // The menu strip imgs[1] holds one 53x17 label per entry, stacked vertically;
                    // entry i is cut from y = 17 * i and drawn at y = 20 * i + 20, the same
                    // spacing the cursor uses.
                    for (drawIndex = 0; drawIndex < 6; drawIndex++) {
                        drawRegion(imgs[1], 0, drawIndex * 17, 53, 17, 37, drawIndex * 20 + 20, 0);
                    }

                    //draw a cursor
                    g.setClip(0, 0, 128, 160);
                    // Cursor y follows the entry spacing: entry 3 puts it at 3 * 20 + 20 = 80.
                    drawRegion(cursorImg, 0, 0, cursorImg.getWidth(), cursorImg.getHeight(),
                               20, cursor[0] * 20 + 20,
                               0);
                } else {
                    // In mode select the cursor moves between the two strings below, which sit 30
                    // pixels apart starting at y = 70.
                    drawRegion(cursorImg, 0, 0, cursorImg.getWidth(), cursorImg.getHeight(),
                               14, cursorv[0] * 30 + 70,
                               0);

                    // drawRegion leaves the clip set to its last destination rectangle, so the
                    // clip must be reset before drawString, or text outside that rectangle would
                    // not show.
                    g.setClip(0, 0, 176, 208);
                    g.setColor(0x0055ff);
                    g.drawString("单人模式", 64, 70, Graphics.HCENTER | Graphics.TOP);
                    g.setColor(0xff6000);
                    g.drawString("双人模式", 64, 100, Graphics.HCENTER | Graphics.TOP);

                }

                break;

            case 2:

                //Helps

                //set bg
                g.setColor(16770665);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);

                //frame
                drawFrame(imgs[2], d_r, 0, 0, 6, 8, true);

                //help options
                for (drawIndex = 0; drawIndex <= cursorv1_[1]; drawIndex++) {
                    // Help labels are 60x17 strips drawn 25 pixels apart from y = 30; the loop
                    // bound is the help cursor's maximum, so entries and cursor stay in step.
                    drawRegion(imgs[1], 0, drawIndex * 17, 60, 17, 34, drawIndex * 25 + 30, 0);
                }

                //draw a cursor
                g.setClip(0, 0, 128, 160);
                drawRegion(cursorImg, 0, 0, cursorImg.getWidth(), cursorImg.getHeight(),
                           20, cursorv1_[0] * 25 + 33,
                           0);

                break;

            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
                //text pages
                //set bg
                g.setColor(16770665);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);

                //frame
                drawFrame(imgs[2], d_r, 0, 0, 6, 8, true);

                g.setClip(0, 0, 128, 160);
                g.setColor(0, 88, 255);

                // Draws the current page of the laid-out text at (5, 15); load() sets page to 1,
                // and prevPage and nextPage move it.
                textBox.draw(g, page, 5, 15);

                break;

            case 11:
                //level intro

                //set bg
                g.setColor(16770665);
                g.setClip(0, 0, 128, 160);
                g.fillRect(0, 0, 128, 160);

                //frame
                drawFrame(imgs[8], d_r, 0, 0, 6, 8, true);

                g.setColor(0xFE2A48);
                g.setClip(0, 0, 128, 160);
                //本关要求
                g.drawString("本关要求", 64, 4, Graphics.HCENTER | Graphics.TOP);

                // Requirements are shown in two columns: pieces 0 and 1 at x = 20, and later
                // pieces at x = 60 reusing the same rows. Each shows the piece icon, the d_c entry
                // at crossRow, then a count.
                for (drawIndex = 0; drawIndex < game.pieceIds.length; drawIndex++) {
                    if (drawIndex <= 1) {
                        drawRegion(game.imgs[1], d_d[game.pieceIds[drawIndex] - 1][0],
                                   d_d[game.pieceIds[drawIndex] - 1][1],
                                   game.tileRects[game.pieceIds[drawIndex] - 1][2],
                                   d_d[game.pieceIds[drawIndex] - 1][3],
                                   20, 20 + drawIndex * 15,
                                   0);
                        drawRegion(game.imgs[0], d_c[snakegame.crossRow][0], d_c[snakegame.crossRow][1],
                                   d_c[snakegame.crossRow][2], d_c[snakegame.crossRow][3], 40, 20 + drawIndex * 15,
                                   0);
                        // Multiplying by 100000 puts a single-digit count in the leading place, so
                        // drawNumber with one digit draws it; for example, 3 becomes 300000, and
                        // 300000 / 100000 = 3.
                        drawNumber(game.imgs[0], game.digitRects, game.pieceHealth[drawIndex] *
                                   100000,
                                   47,
                                   20 + drawIndex * 15,
                                   1, 7);
                    } else {
                        drawRegion(game.imgs[1], d_d[game.pieceIds[drawIndex] - 1][0],
                                   d_d[game.pieceIds[drawIndex] - 1][1],
                                   game.tileRects[game.pieceIds[drawIndex] - 1][2],
                                   d_d[game.pieceIds[drawIndex] - 1][3],
                                   60, 20 + (drawIndex - 2) * 15,
                                   0);
                        drawRegion(game.imgs[0], d_c[snakegame.crossRow][0], d_c[snakegame.crossRow][1],
                                   d_c[snakegame.crossRow][2], d_c[snakegame.crossRow][3], 80, 20 + (drawIndex - 2) * 15,
                                   0);
                        drawNumber(game.imgs[0], game.digitRects, game.pieceHealth[drawIndex] *
                                   100000,
                                   87,
                                   20 + (drawIndex - 2) * 15,
                                   1, 7);
                    }
                }

                g.setColor(0x029310);
                g.setClip(0, 0, 128, 160);
                //食物连锁
                g.drawString("食物连锁", 12, 47, Graphics.TOP | Graphics.LEFT);
                g.setClip(0, 0, 128, 160);
                // Draws the chain that randomFoodChain chose during load(), starting at (5, 65).
                drawFoodChain(game.imgs[1], d_d, game.imgs[0], d_c, imgs[4], d_s, 5, 65, 5);

                g.setColor(0x62620B);
                g.setClip(0, 0, 128, 160);
                //食物禁忌
                g.drawString("食物禁忌", 12, 83, Graphics.TOP | Graphics.LEFT);
                g.setColor(0, 88, 255);

                // The intro text box was laid out 100 pixels wide in load() and is drawn under the
                // taboo heading.
                textBox.draw(g, page, 12, 100);

                break;
            case 12:
                //GAME
                game.draw(g, false);

                // The game advances once per painted frame, after drawing, so play speed is tied
                // to the 80 ms frame time in run().
                game.step();

                break;
            case 13:
                //win
                game.draw(g, true);
                g.setColor(0);
                g.setClip(0, 0, 128, 160);
                // The head sprite is redrawn over the frozen board using frame 6 + 8 * direction
                // (frame 7 + 8 * direction on a loss), then the picture that load() put in imgs[8]
                // is centred on screen.
                ppSprite.drawFrame(6 + game.head.getDirection() * 8, 0, 64, game.head.facing, g);

                g.setClip(0, 0, 128, 160);
                drawRegion(imgs[8], 0, 0, imgs[8].getWidth(), imgs[8].getHeight(),
                           (128 - imgs[8].getWidth()) / 2, (160 - imgs[8].getHeight()) / 2,
                           0);

                break;
            case 14:
                //lose
                game.draw(g, true);
                g.setColor(0);
                g.setClip(0, 0, 128, 160);
                ppSprite.drawFrame(7 + game.head.getDirection() * 8, 0, 64, game.head.facing, g);

                g.setClip(0, 0, 128, 160);
                drawRegion(imgs[8], 0, 0, imgs[8].getWidth(), imgs[8].getHeight(),
                           (128 - imgs[8].getWidth()) / 2, (160 - imgs[8].getHeight()) / 2,
                           0);

                break;
            case 15:
                //Pause
                game.draw(g, true);
                //frame
                g.setClip(0, 0, 128, 160);
                // The pause panel is a filled box at (14, 50), 94x60, with a border drawn by
                // game.drawBox.
                g.setColor(16770665);
                g.fillRect(14, 50, 94, 60);
                game.drawBox(game.imgs[1], d_d, 18, 14, 50, 94, 59);

                //Menu
                g.setClip(0, 0, 128, 160);
                g.setColor(0);
                g.drawString("游戏继续", 64, 55, Graphics.HCENTER | Graphics.TOP);
                g.drawString("主菜单", 64, 75, Graphics.HCENTER | Graphics.TOP);
                // The music line ends with the on or off label from openString.
                g.drawString("音乐 " + openString(musicOn), 64, 95, Graphics.HCENTER | Graphics.TOP);
                //draw a cursor
                g.setClip(0, 0, 128, 160);
                drawRegion(cursorImg, 0, 0, cursorImg.getWidth(), cursorImg.getHeight(),
                           15, cursor1[0] * 18 + 55,
                           0);

                break;

            default:
                break;
        }

        switch (state) {
            case -5:
                // After the single waiting frame the first logo state starts, and load() fetches
                // its image on the next frame.
                state = -4;
                needLoad = true;
                break;
            case -1:
                state = 0;
                needLoad = true;
                break;
            case 0:
                // Any newly pressed key leaves the title for the menu.
                if (newKeys != 0) {
                    state = 1;
                    needLoad = true;
                }
                break;
            case 1:
                // The right soft key restarts the secret sequence from zero.
                if (newKeys == 8192) {
                    cheatCode = 0;
                }
                if (!modeSelect) {
                    // a secret key sequence enables the debug keys
                    if (newKeys == 256) {
                        // Each direction key shifts one four-bit code into cheatCode (down 2, up
                        // 1, left 3, right 4), so the value holds the last eight entries and older
                        // ones are shifted out.
                        cheatCode = cheatCode << 4 | 2;
                        if (cheatCode == 571556675) {
                            cheatEnabled = true;
                        }
                        nextCursor(cursor);
                    }
                    if (newKeys == 4) {
                        cheatCode = cheatCode << 4 | 1;
                        if (cheatCode == 571556675) {
                            cheatEnabled = true;
                        }
                        prevCursor(cursor);
                    }
                    if (newKeys == 16) {
                        cheatCode = cheatCode << 4 | 3;
                        if (cheatCode == 571556675) {
                            cheatEnabled = true;
                        }
                    }
                    if (newKeys == 64) {
                        cheatCode = cheatCode << 4 | 4;
                        if (cheatCode == 571556675) {
                            cheatEnabled = true;
                        }
                    }
                    // Only fire or the left soft key confirms a menu choice; any other key ends
                    // handling here.
                    if (newKeys != 32 && newKeys != 4096) {
                        break;
                    }
                    switch (cursor[0]) {
                        case 0:
                            // Play opens the mode choice on the same screen instead of changing
                            // state.
                            modeSelect = true;
                            break;
                        case 1:
                            state = 2;
                            needLoad = true;
                            break;
                        case 2:
                            // leavingCanvas is set before the rank screen takes over, so
                            // hideNotify does not suspend the game for it.
                            leavingCanvas = true;
                            new RankScreen(Display.getDisplay(midlet), this).show(levelOVER);
                            break;
                        case 3:
                            state = 4;
                            needLoad = true;
                            break;
                        case 4:
                            state = 5;
                            needLoad = true;
                            break;
                        case 5:
                            // Quit ends the loop in run() after this frame and stops the sound.
                            running = false;
                            bgm.stop();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (newKeys == 256) {
                    nextCursor(cursorv);
                }
                if (newKeys == 4) {
                    prevCursor(cursorv);
                }
                // In mode select, the right soft key goes back to the main entries.
                if (newKeys == 8192) {
                    modeSelect = false;
                }
                if (newKeys != 32 && newKeys != 4096) {
                    break;
                }
                // Both modes lead to the same level intro and reset the score.
                switch (cursorv[0]) {
                    case 0:
                        state = 11;
                        needLoad = true;
                        score = 0;
                        break;
                    case 1:
                        state = 11;
                        needLoad = true;
                        score = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                if (newKeys == 256) {
                    nextCursor(cursorv1_);
                }
                if (newKeys == 4) {
                    prevCursor(cursorv1_);
                }
                // The right soft key returns to the main menu; confirming entry 4 does the same.
                if (newKeys == 8192) {
                    state = 1;
                    needLoad = true;
                }
                if (newKeys != 32 && newKeys != 4096) {
                    break;
                }
                // Help entries 0 to 3 open text states 6 to 9, each of which loads its own section
                // of word.txt.
                switch (cursorv1_[0]) {
                    case 0:
                        state = 6;
                        needLoad = true;
                        break;
                    case 1:
                        state = 7;
                        needLoad = true;
                        break;
                    case 2:
                        state = 8;
                        needLoad = true;
                        break;
                    case 3:
                        state = 9;
                        needLoad = true;
                        break;
                    case 4:
                        state = 1;
                        needLoad = true;
                        break;
                    default:
                        break;
                }
                break;
            // State 4 has no break, so it also runs case 5's back-key check before leaving the
            // switch.
            case 4:
                if (newKeys == 4) {
                    page = prevPage(page);
                }
                if (newKeys == 256) {
                    page = nextPage(page);
                }
                if (newKeys == 8192) {
                    state = 1;
                    needLoad = true;
                }
            case 5:
                if (newKeys == 8192) {
                    state = 1;
                    needLoad = true;
                }
                break;
            // Help text pages go back to the help menu rather than to the main menu.
            case 6:
            case 7:
            case 8:
            case 9:
                if (newKeys == 4) {
                    page = prevPage(page);
                }
                if (newKeys == 256) {
                    page = nextPage(page);
                }
                if (newKeys == 8192) {
                    state = 2;
                    needLoad = true;
                }
                break;
            case 11:
                // Any key starts the level: game.begin() runs before the state becomes play.
                if (newKeys != 0) {
                    game.begin();
                    state = 12;
                    needLoad = true;
                }
                break;
            case 12: {
                // lastKeyState was set to keyState at the start of this paint, so the game
                // receives both the new presses and the key currently held.
                game.handleKeys(newKeys, lastKeyState);
                // The left soft key pauses; clearing game.start also stops the countdown in run().
                if (newKeys == 4096) {
                    state = 15;
                    game.start = false;
                }
                // the level is won once every required piece is used up
                boolean cleared = true;
                for (counter = 0; counter < game.pieceIds.length; counter++) {
                    if (game.pieceHealth[counter] != 0) {
                        cleared = false;
                        break;
                    }
                }
                if (cleared) {
                    needLoad = true;
                    state = 13;
                }
                // Play goes on only while the timer is not negative and the head lives; otherwise
                // the level is lost, which also overrides a clear found on the same frame.
                if (timer >= 0L && !game.head.dead) {
                    if (cheatEnabled) {
                        // Debug keys after the secret sequence: key 7 forces a loss, and key 9
                        // sets the head's boost to 20.
                        if (newKeys == 128) {
                            needLoad = true;
                            state = 14;
                        }
                        if (newKeys == 512) {
                            game.head.boost = 20;
                        }
                    }
                    break;
                }
                state = 14;
                needLoad = true;
                break;
            }
            case 13:
                // Any key moves on to the next level: resources are released and level is raised
                // before state 11 reloads everything, and the score carries over.
                if (newKeys != 0) {
                    state = 11;
                    release(false);
                    level++;
                    needLoad = true;
                }
                break;
            case 14:
                // After a loss the score goes to RankScreen before it is reset, and the title
                // reloads.
                if (newKeys != 0) {
                    release(false);
                    leavingCanvas = true;
                    new RankScreen(Display.getDisplay(midlet), this).submit(levelOVER, score);
                    score = 0;
                    state = 0;
                    needLoad = true;
                }
                break;
            case 15:
                if (newKeys == 4) {
                    prevCursor(cursor1);
                }
                if (newKeys == 256) {
                    nextCursor(cursor1);
                }
                // Continue restarts play and the timer; main menu releases all level resources and
                // resets the score; music flips the setting, sets gain to 254 or 0, and starts or
                // stops the sound.
                if (newKeys == 32 || newKeys == 4096) {
                    switch (cursor1[0]) {
                        case 0:
                            state = 12;
                            game.start = true;
                            needLoad = true;
                            break;
                        case 1:
                            state = 1;
                            needLoad = true;
                            release(true);
                            break;
                        case 2:
                            musicOn = !musicOn;
                            if (musicOn) {
                                bgm.setGain(254);
                                bgm.play(0);
                                break;
                            }
                            bgm.stop();
                            bgm.setGain(0);
                            break;
                        default:
                            break;
                    }
                }
                // The right soft key also resumes play.
                if (newKeys == 8192) {
                    state = 12;
                    game.start = true;
                    needLoad = true;
                }
                break;
            default:
                break;
        }

        // States above 150 are suspended states (real state + 250, set in hideNotify); neither
        // switch matches them, so only this resume prompt is drawn.
        if (state > 150) {
            g.setClip(0, 0, 128, 160);

            g.setColor(9751502);

            // Two nested boxes frame the prompt: the outer one is one pixel larger on each side,
            // leaving a coloured border around the black inner box.
            g.fillRect((128 - f.stringWidth("按5键继续")) / 2 -
                       5,
                       (160 - f.getHeight()) / 2 -
                       1,
                       f.stringWidth(
                               "按5键继续") + 10,
                       f.getHeight() * 3 / 2 + 2);

            g.setColor(0);

            g.fillRect((128 - f.stringWidth("按5键继续")) / 2 -
                       4,
                       (160 - f.getHeight()) / 2,
                       f.stringWidth("按5键继续") + 8,
                       f.getHeight() * 3 / 2);

            g.setColor(0xffff00);

            g.drawString("按5键继续", 64, 80,
                         textAnchor);

            // Resume
            if (newKeys == 32) {
                leavingCanvas = false;
                // Subtracting 250 restores the state held when the canvas was hidden; a game in
                // play had already been turned into pause (15), so it comes back paused.
                // musicPending makes run() keep trying to start the sound.
                state -= 250;
                openMusic(true);
                musicPending = true;
            }
        }

        // Keys released before a frame saw them are cleared only now, after newKeys has counted
        // them once.
        if (releasedKeys != 0)
            keyState = 0;

        releasedKeys = 0;

        // g is only valid during paint(), so the static reference is dropped here.
        g = null;
        painting = false;
    }

    /**
     * Game loop thread: one forced repaint per iteration, then a wait until 80 ms have passed
     * since the iteration began, so the wait also covers the time spent painting.
     */
    public final void run() {
        Thread.yield();
        startGraphic();
        //**Game loop:
        while (running) {
            try {

                // Calls play each frame until the sound reports state 0, which this code treats as
                // playing, then stops retrying.
                if (musicPending && musicOn) {
                    if (bgm != null && bgm.getState() != 0)
                        bgm.play(0);
                    if (bgm != null && bgm.getState() == 0)
                        musicPending = false;
                }

                long b = System.currentTimeMillis();
                // Counts the key lock down once per frame.
                if (keyLock > 0)
                    keyLock--;
                // Update Display
                refresh();

                // Stabilize the game speed:
                //Run at 12~13 FPS, wait until 80 ms have passed:
                while ((System.currentTimeMillis() - b) < 80L) {
                    Thread.yield(); // Release time
                }

                // Actual frame length; for example, a frame whose paint took 95 ms gives frameTime
                // 95, and the timer loses the same amount.
                frameTime = System.currentTimeMillis() -
                         b;

                // The level countdown runs only while the game is started, so pause and the intro
                // do not use up time.
                if (game != null && game.start)
                    timer -= frameTime;
                totalTime += frameTime;
            } catch (Exception e) {
            }

        }
        // Exit, release all things
        ExampleMIDlet.instance.destroyApp(true);

    }

    private void startGraphic() {
        setFullScreenMode(true);

    }

    /**
     * Puts the machine at the start of the splash sequence and sets both timers to zero.
     */
    private void initState() {
        state = -5;
        needLoad = true;
        timer = 0L;
        totalTime = 0L;
    }

    /**
     * Label for the music setting: the "on" character when true, "off" when false.
     */
    private static String openString(boolean b) {
        if (b) {
            return new String("开");
        } else {
            return new String("关");
        }
    }

    /**
     * Shows the canvas, prepares twelve empty image slots and starts the loop thread; state is
     * already -5 when the thread starts, so its first frames only wait.
     */
    public GameScreen(ExampleMIDlet midlet) {

        this.midlet = midlet;

        Display.getDisplay(ExampleMIDlet.instance).setCurrent(this);

        state = -5;

        imgs = new Image[12];

        for (counter = 0; counter < 12; counter++) {
            imgs[counter] = null;
        }

        new Thread(this).start();

        initState();
    }

    /**
     * Returns three slots in this order: imgs[6] (food.png), imgs[7] (food(s).png taken from
     * Resource) and imgs[9], which load() fills only on entering pause.
     */
    public final Image[] getImgs() {

        Image[] j = new Image[3];

        j[0] = imgs[6];

        j[1] = imgs[7];

        j[2] = imgs[9];

        return j;
    }

    /**
     * Drops every level resource so the next load() starts fresh: Resource's cache, the four
     * sprites, all twelve image slots and the game. Callers set needLoad afterwards.
     */
    private void release(boolean resetScore) {
        if (resetScore)
            score = 0;

        Resource.releaseAll();

        ppSprite = null;
        ppOutlineSprite = null;
        grSprite = null;
        ddSprite = null;
        for (int i = 0; i < 12; i++) {
            imgs[i] = null;

        }
        game = null;

        // Requests a collection right away so the freed images leave room before the next state
        // loads.
        System.gc();
    }

    /**
     * Makes this canvas current again if markHidden was called, then asks for a repaint.
     */
    public final void refreshDisplay() {
        if (hidden) {
            hidden = false;
            Display.getDisplay(ExampleMIDlet.instance).setCurrent(this);
        }
        repaint();
    }

    /**
     * Clears the current displayable of the MIDlet's Display.
     */
    public static void clr() {

        Display.getDisplay(ExampleMIDlet.instance).setCurrent(null);

    }

    public final void markHidden() {
        hidden = true;
    }

    /**
     * Called when the canvas stops being visible; key state is wiped so a key held across the
     * interruption does not act on return.
     */
    public final void hideNotify() {
        lastKeyState = 0;
        keyState = 0;
        newKeys = 0;
        if (!leavingCanvas) {
            openMusic(false);
            // An interrupted game is paused first, so after resuming it waits on the pause menu
            // with the timer stopped.
            if (state == 12) {
                state = 15;
                game.start = false;
            }
            // The check stops a second hide from adding the offset twice; suspended states are
            // those above 150, as in paint.
            if (state <= 150)
                state += 250;
        }
    }

    /**
     * Ends the deliberate-leave mode once the canvas is back, so later interruptions suspend the
     * game again.
     */
    public final void showNotify() {
        leavingCanvas = false;
    }

    /**
     * serviceRepaints blocks until paint() returns, so each loop iteration draws exactly one
     * frame.
     */
    private void refresh() {
        repaint();
        serviceRepaints();
    }

    /**
     * Advances v[0] and wraps past the maximum v[1] to 0; for example, {5, 5} becomes {0, 5}.
     */
    private static void nextCursor(int[] v) {
        v[0]++;
        if (v[0] > v[1])
            v[0] = 0;

    }

    /**
     * Moves v[0] back and wraps below 0 to v[1]; for example, {0, 4} becomes {4, 4}.
     */
    private static void prevCursor(int[] v) {
        v[0]--;
        if (v[0] < 0)
            v[0] = v[1];

    }

    /**
     * Pages are numbered from 1, so page 1 stays at 1.
     */
    private static int prevPage(int i) {
        if (i > 1) {
            i--;
        }
        return i;
    }

    /**
     * Stops at textBox.getPageCount(), the last page.
     */
    private int nextPage(int i) {
        if (i < textBox.getPageCount()) {
            i++;
        }
        return i;
    }

    /**
     * Draws c digits of i, most significant first, starting from the 100000 place, each mx pixels
     * right of the one before; digit a uses row digitRow + a of digitRects. Example: i = 1234 with
     * c = 6 draws 0 0 1 2 3 4, while c = 1 draws only the hundred-thousands digit.
     */
    public static void drawNumber(Image image,
                                  short[][] digitRects, long i, int x, int y, int c,
                                  int mx) {

        int max = 100000;
        for (int c1 = 0; c1 < c; c1++) {

            int a = (int) (i / max);
            drawRegion(image,
                       digitRects[a + snakegame.digitRow][0],
                       digitRects[a + snakegame.digitRow][1],
                       digitRects[a + snakegame.digitRow][2],
                       digitRects[a + snakegame.digitRow][3],
                       x + mx * c1,
                       y,
                       0);

            // Removes the drawn digit so the next place is read from the remainder; 1234 stays
            // 1234 until max reaches 1000 and a becomes 1, leaving 234.
            i -= (long) (a * max);
            max /= 10;
        }

    }

    /**
     * Picks a chain at random and writes it into a: k = 0 takes a two-item chain from game.pairs
     * (index 0 to 2), and k = 1 takes a three-item chain from game.pid (index 0 to 8). Item ids
     * are packed four bits each, lowest first, so a packed value 0x21 gives ids 1 and 2.
     */
    private int[] randomFoodChain(int[] a) {
        int k = Math.abs(rdm.nextInt()) % 2;

        switch (k) {
            case 0:
                a[0] = Math.abs(rdm.nextInt()) % 3;
                a[1] = 2;
                System.out.println(game.pairs[a[0]]);
                a[2] = game.pairs[a[0]] & 0xf; //id1
                a[3] = (game.pairs[a[0]] & 0xf0) >> 4; //id2

                break;
            case 1:
                a[0] = Math.abs(rdm.nextInt()) % 9;
                a[1] = 3;
                a[2] = game.pid[a[0]] & 0xf; //id1
                a[3] = (game.pid[a[0]] & 0xf0) >> 4; //id2
                a[4] = (game.pid[a[0]] & 0xf00) >> 8; //id3

                break;
            case 2:
                a[0] = Math.abs(rdm.nextInt()) % 4;
                a[1] = 4;
                a[2] = game.skintone[a[0]] & 0xf; //id1
                a[3] = (game.skintone[a[0]] & 0xf0) >> 4; //id2
                a[4] = (game.skintone[a[0]] & 0xf00) >> 8; //id3
                a[5] = (game.skintone[a[0]] & 0xf000) >> 12; //id4
                break;
            default:
                break;
        }

        return a;
    }

    /**
     * Draws the chosen chain from left to right: each item's tile from tableRects, a separator at
     * s_Rects row fadeRow between items, and after the last item the s_Rects entry at labelRow
     * followed by r_Rects entry fm.
     */
    private void drawFoodChain(Image tableImg,
                               short[][] tableRects, Image s_Img, short[][] s_Rects,
                               Image r_Img, short[][] r_Rects, int x, int y, int c) {

        int fm = 0;
        // fm picks the final picture from the chain length and table index, and is then lowered by
        // one to index r_Rects: length 2 with index 2 gives fm 6 (row 5), length 3 with index 0
        // gives row 1, and length 4 gives row 0.
        switch (foodChain[1]) {

            case 2:
                switch (foodChain[0]) {
                    case 0:
                    case 1:
                        fm = 5;
                        break;
                    case 2:
                        fm = 6;
                        break;
                    default:
                        break;
                }
                break;
            case 3:
                switch (foodChain[0]) {
                    case 0:
                        fm = 2;
                        break;
                    case 7:
                    case 8:
                    case 9:
                        fm = 4;
                        break;
                    default:
                        fm = 3;
                        break;
                }
                break;
            case 4:
                fm = 1;
                break;
            default:
                break;
        }

        fm--;

        // Item i is placed at x + c plus two tile widths per step; the separators use a fixed
        // 30-pixel step and sit 17 pixels after each item's start and 5 pixels lower.
        for (int i = 0; i < foodChain[1]; i++) {
            drawRegion(tableImg,
                       tableRects[foodChain[i + 2] - 1][0],
                       tableRects[foodChain[i + 2] - 1][1],
                       tableRects[foodChain[i + 2] - 1][2],
                       tableRects[foodChain[i + 2] - 1][3],
                       x + tableRects[foodChain[i + 2] - 1][2] * i * 2 + c,
                       y,
                       0);

            if (i < foodChain[1] - 1)
                drawRegion(s_Img,
                           s_Rects[snakegame.fadeRow][0],
                           s_Rects[snakegame.fadeRow][1],
                           s_Rects[snakegame.fadeRow][2],
                           s_Rects[snakegame.fadeRow][3],
                           x + 15 * i * 2 + c + 17,
                           y + 5,
                           0);
            else {
                drawRegion(s_Img,
                           s_Rects[snakegame.labelRow][0],
                           s_Rects[snakegame.labelRow][1],
                           s_Rects[snakegame.labelRow][2],
                           s_Rects[snakegame.labelRow][3],
                           x + 15 * i * 2 + c + 17,
                           y + 5,
                           0);
                drawRegion(r_Img,
                           r_Rects[fm][0],
                           r_Rects[fm][1],
                           r_Rects[fm][2],
                           r_Rects[fm][3],
                           x + 15 * i * 2 + c + 24,
                           y - 5,
                           0);

            }
        }
    }

    /**
     * Maps device key codes to one-bit game keys. Negative codes and 1 to 7 cover the soft keys,
     * fire and the arrows, while 48 to 57 are the ASCII codes of the digits 0 to 9, so each arrow
     * shares its bit with digit 2, 4, 6 or 8 and fire with 5. Unknown codes give 0.
     */
    private static int getGameKey(int keyCode) {
        int gameKey = 0;
        switch (keyCode) {
            // right soft key
            case -7:
            case 7:
                gameKey = 8192;
                break;

            // left soft key
            case -6:
            case 6:
                gameKey = 4096;
                break;

            // fire / 5
            case -5:
            case 5:
            case 53:
                gameKey = 32;
                break;

            // right / 6
            case -4:
            case 4:
            case 54:
                gameKey = 64;
                break;

            // left / 4
            case -3:
            case 3:
            case 52:
                gameKey = 16;
                break;

            // down / 8
            case -2:
            case 2:
            case 56:
                gameKey = 256;
                break;

            // up / 2
            case -1:
            case 1:
            case 50:
                gameKey = 4;
                break;

            // #
            case 35:
                gameKey = 2048;
                break;

            // *
            case 42:
                gameKey = 1024;
                break;

            // The remaining digits get their own bits: 0 is 1, 1 is 2, 3 is 8, 7 is 128 and 9 is
            // 512.
            case 48:
                gameKey = 1;
                break;

            case 49:
                gameKey = 2;
                break;

            case 51:
                gameKey = 8;
                break;

            case 55:
                gameKey = 128;
                break;

            case 57:
                gameKey = 512;
                break;

            default:
                break;
        }
        return gameKey;
    }

    /**
     * Replaces keyState with the pressed key's bit, so pressing a second key drops the first, and
     * an unmapped key clears keyState.
     */
    protected final void keyPressed(int keyCode) {

        if (keyLock > 0)
            return;

        keyState = getGameKey(keyCode);
    }

    /**
     * A repeat of a held key sets the same bit again; paint() counts it as new only if the
     * previous frame did not have it.
     */
    public final void keyRepeated(int keyCode) {

        if (keyLock > 0)
            return;

        keyState = getGameKey(keyCode);
    }

    /**
     * If the last frame already saw the key, it is cleared at once; otherwise it stays until the
     * end of the next paint so a quick tap is still read. Example: pressing and releasing fire
     * between two frames leaves keyState 32 and releasedKeys 32, so the next frame reports newKeys
     * 32 and then clears keyState.
     */
    protected final void keyReleased(int keyCode) {
        int gameKey = getGameKey(keyCode);

        if ((lastKeyState & gameKey) != 0) {
            keyState &= ~gameKey;
            return;
        }
        releasedKeys |= gameKey;
    }

    /**
     * Blocks input for i frames and forgets every key state, so a key held when the win or lose
     * screen opens cannot dismiss it at once.
     */
    private static void lockKeys(int i) {

        keyLock = i;

        lastKeyState = 0;

        newKeys = 0;

        keyState = 0;

    }

    /**
     * Each draw first clips to its destination rectangle, so only width x height pixels of img
     * from (x_src, y_src) appear. The clip stays set afterwards, which is why callers reset it
     * before fills and text. direction is a Sprite transform constant.
     */
    public static final void drawRegion(Image img, int x_src, int y_src,
                                        int width, int height, int x_dest, int y_dest, int direction) {
        g.setClip(x_dest, y_dest, width, height);

        g.drawRegion(img, x_src, y_src, width, height, direction, x_dest, y_dest, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns null instead of throwing when the image is missing or unreadable, so callers must
     * cope with an empty slot.
     */
    private static Image loadImage(String filename) {
        try {
            return Image.createImage(filename);
        } catch (Exception ex) {
            System.out.println("lack Image " + filename);
            return null;
        }
    }

    /**
     * Reads table p from the resource /p.sid: a count byte, then for each row one skipped byte and
     * four little-endian shorts. Any failure is swallowed, so the result is null if the stream
     * never opened, or a partly filled array if reading stopped midway.
     */
    private static short[][] loadTable(int p) {
        DataInputStream ds;
        short[][] ts = null;

        try {
            // The resource is looked up through the String class, with an absolute path such as
            // /2.sid.
            ds = new DataInputStream("a".getClass().getResourceAsStream("/" + new Integer(
                    p).toString()
                    + ".sid"));
            byte count = ds.readByte();
            ts = new short[count][4];
            for (int a = 0; a < count; a++) {
                ds.readByte();
                for (int a0 = 0; a0 < 4; a0++) {
                    ts[a][a0] = readShort(ds);
                }
            }
            ds.close();

        } catch (Exception ex) {
        }

        return ts;
    }

    // little-endian short
    private static short readShort(DataInputStream is) throws IOException {
        // Example: bytes 0x34 then 0x12 give 0x1234. read() returns -1 at the end of the data,
        // which makes the OR negative and raises EOFException.
        int ch1 = is.read();
        int ch2 = is.read();
        if ((ch1 | ch2) < 0) {
            throw new EOFException();
        }
        return (short) ((ch2 << 8) + (ch1 << 0));
    }

    /**
     * Draws a tile border around the screen. The top and bottom rows alternate two tile rows of
     * tR, with the bottom row at y = 157 rotated by bottomTransform; the left and right columns
     * alternate two more rows, the left mirrored by sideTransform and the right at x = 125. End
     * pieces close each line, and with full false every tR index moves up by 2.
     */
    private void drawFrame(Image img1, short[][] tR,
                           int x, int y, int cols, int rows, boolean full) {
        int b = 0;
        int p = 0;
        if (!full)
            b = 2;
        //top and bottom lines
        for (drawIndex = 0; drawIndex <= cols; drawIndex++) {
            drawRegion(img1,
                       tR[b + p][0],
                       tR[b + p][1],
                       tR[b][2],
                       tR[b][3],
                       x + drawIndex * tR[b + p][2],
                       y,
                       0);

            drawRegion(img1,
                       tR[b + p][0],
                       tR[b + p][1],
                       tR[b][2],
                       tR[b][3],
                       x + drawIndex * tR[b + p][2],
                       157,
                       bottomTransform);
            // p toggles 0, 1, 0, ... so neighbouring tiles alternate; with cols = 6 the loop runs
            // seven times and ends with p = 1.
            p++;
            p %= 2;
        }
        p++;
        //end pieces of top and bottom lines
        int p0 = p % 2;
        // After p++, the cols = 6 case gives p0 = 0, so the end pieces come from tR[3 + b] and sit
        // one tile past the last column, at x + 7 tile widths.
        drawRegion(img1,
                   tR[3 + b + p0][0],
                   tR[3 + b + p0][1],
                   tR[3 + b][2],
                   tR[3 + b][3],
                   x + (cols + 1) * tR[1 + b + p0][2],
                   y,
                   0);

        drawRegion(img1,
                   tR[3 + b + p0][0],
                   tR[3 + b + p0][1],
                   tR[3 + b][2],
                   tR[3 + b][3],
                   x + (cols + 1) * tR[1 + b + p0][2],
                   157,
                   0);

        //left and right lines
        int p1 = 1;
        // p1 starts at 1, so the side columns begin with the second variant; with rows = 8 the
        // loop runs nine times and leaves p1 = 0 for the closing pieces.
        for (drawIndex = 0; drawIndex <= rows; drawIndex++) {
            drawRegion(img1,
                       tR[4 + b + p1][0],
                       tR[4 + b + p1][1],
                       tR[4 + b][2],
                       tR[4 + b][3],
                       x,
                       y + drawIndex * tR[4 + b + p1][3],
                       sideTransform);
            drawRegion(img1,
                       tR[4 + b + p1][0],
                       tR[4 + b + p1][1],
                       tR[4 + b][2],
                       tR[4 + b][3],
                       125,
                       y + drawIndex * tR[4 + b + p1][3],
                       0);
            p1++;
            p1 %= 2;
        }

        // Closing pieces go below the columns at y + (rows + 1) tile heights, taken from tR[6 + b
        // + p1].
        drawRegion(img1,
                   tR[6 + b + p1][0],
                   tR[6 + b + p1][1],
                   tR[6 + b][2],
                   tR[6 + b][3],
                   x,
                   y + (rows + 1) * tR[4 + b + p1][3],
                   sideTransform);

        drawRegion(img1,
                   tR[6 + b + p1][0],
                   tR[6 + b + p1][1],
                   tR[6 + b][2],
                   tR[6 + b][3],
                   125,
                   y + (rows + 1) * tR[4 + b + p1][3],
                   0);
    }

    /**
     * Starts the sound when asked and music is enabled, calling play only when bgm reports a state
     * other than 0; with false, or with music off, it does nothing. Exceptions are swallowed.
     */
    private void openMusic(boolean i) {
        if (i && musicOn) {
            try {
                if (bgm != null) {
                    if (bgm.getState() != 0)
                        bgm.play(0);
                } else
                    bgm.stop();
                return;
            } catch (Exception ex) {
                return;
            }
        }
    }

    /**
     * Fetches what the current state needs; paint() calls it when needLoad is set, and it clears
     * needLoad at the end even if an image failed to load.
     */
    private void load() {

        switch (state) {
            case -4:
                imgs[0] = loadImage("/logo1.png");

                break;
            case -3:
                imgs[0] = loadImage("/logo2.png");

                imgs[1] = loadImage("/logo21.png");

                break;
            case -2:
                imgs[0] = loadImage("/logo3.png");

                break;
            case 0:

                // cursorImg is loaded here and kept across states, since release() does not clear
                // it.
                cursorImg = loadImage("/BS.png");

                //title
                imgs[0] = loadImage("/title.png");

                imgs[1] = loadImage("/title_a.png");

                // Returning to the title restarts from level 1.
                level = 1;

                imgs[2] = loadImage("/KK.png");

                // Table 2 holds the frame tiles that drawFrame cuts from KK.png.
                d_r = loadTable(2);

                // Format 1 passes smr2 to the Nokia sound player as the title tune. A level's tune
                // is stopped first so two never play together.
                if (bgm != null)
                    bgm.stop();
                bgm = new Sound(smr2, 1);

                openMusic(true);
                break;

            case 1:
                modeSelect = false;
                // The menu empties slots 0 to 10 except slot 2 (KK.png, the frame), then reloads
                // slots 0, 1 and 2.
                for (counter = 0; counter < 11; counter++) {
                    if (counter != 2)
                        imgs[counter] = null;
                }

                imgs[0] = loadImage("/title.png");

                //Menu
                imgs[1] = loadImage("/menu.png");
                imgs[2] = loadImage("/KK.png");

                break;
            case 2:
                //Helps
                imgs[1] = null;
                imgs[1] = loadImage("/menu_help.png");

                break;

            // Each text state clears the box, loads one numbered section of word.txt and lays it
            // out 118x135 with the default font; page restarts at 1.
            case 4:
                textBox.clear();
                page = 1;
                textBox.load("/word.txt", 1, null);
                textBox.layout(f, 1, 118, 135);
                break;

            case 5:
                textBox.clear();
                page = 1;
                textBox.load("/word.txt", 2, null);
                textBox.layout(f, 4, 118, 135);
                break;
            case 6:
                textBox.clear();
                page = 1;
                textBox.load("/word.txt", 6, null);
                textBox.layout(f, 1, 118, 135);
                break;
            case 7:
                textBox.clear();
                page = 1;
                textBox.load("/word.txt", 8, null);
                textBox.layout(f, 1, 118, 135);
                break;
            case 8:
                textBox.clear();
                page = 1;
                textBox.load("/word.txt", 7, null);
                textBox.layout(f, 1, 118, 135);
                break;
            case 9:
                textBox.clear();
                page = 1;
                textBox.load("/word.txt", 4, null);
                textBox.layout(f, 1, 118, 135);
                break;
            case 11: {
                //level intro

                bgm.stop();
                // The level sound is smr3 when a random int is positive, otherwise smr6.
                if (rdm.nextInt() > 0)
                    bgm = new Sound(smr3, 1);
                else
                    bgm = new Sound(smr6, 1);
                openMusic(true);

                counter = 0;
                // All twelve slots are emptied before the level set is loaded.
                for (int i = 0; i < 12; i++) {
                    imgs[i] = null;

                }

                imgs[6] = loadImage("/food.png");
                // Both images are loaded into Resource before the four sprites are created from
                // .sfb files; imgs[7] is still taken from Resource after DeleteRes().
                Resource.loadImage("/PP.png");
                Resource.loadImage("/food(s).png");
                ppSprite = Resource.condensedImage("/PP.sfb");
                ppOutlineSprite = Resource.condensedImage("/PP-o.sfb");
                grSprite = Resource.condensedImage("/GR.sfb");
                ddSprite = Resource.condensedImage("/DD.sfb");
                Resource.DeleteRes();

                imgs[7] = Resource.getImage("/food(s).png");

                imgs[8] = loadImage("/KK.png");

                //Table data
                d_c = loadTable(0);

                // Tables 0 to 3 are reloaded for every level: d_c holds rectangles in
                // game.imgs[0], d_d in game.imgs[1], d_r the frame tiles, and d_s in imgs[4].
                d_d = loadTable(1);

                d_r = loadTable(2);

                d_s = loadTable(3);

                // The game is built after the tables and images exist, and for the current level.
                game = new snakegame(this, level);

                imgs[4] = loadImage("/MC.png");

                // The chain is chosen only after game exists, since it reads game.pairs and
                // game.pid.
                foodChain = randomFoodChain(foodChain);

                textBox.clear();
                page = 1;
                // Section 5 of word.txt is loaded with a random string from "1" to "5" as its
                // extra argument, and laid out 100x40 for the intro screen.
                textBox.load("/word.txt", 5, new Integer(Math.abs(rdm.nextInt()) % 5 + 1).toString());

                textBox.layout(f, 4, 100, 40);

                // One of four palette rows sets the board's background and foreground colours.
                int u = Math.abs(rdm.nextInt()) % 4;
                game.backColor = game.palette[u][0];
                game.foreColor = game.palette[u][1];

                break;
            }

            case 13:
                //win
                imgs[8] = loadImage("/win.png");
                // The win and lose screens lock keys for seven frames.
                lockKeys(7);

                break;

            case 14:
                //lose
                imgs[8] = loadImage("/lose.png");
                lockKeys(7);

                break;

            // Pause only adds DT2.png in slot 9; the level resources stay loaded so play can
            // resume.
            case 15:

                //Pause
                imgs[9] = loadImage("/DT2.png");
                break;

            default:
                break;
        }

        // Cleared after the switch, so a failed load is not retried on the next frame.
        needLoad = false;

        if (debuglog)
            System.out.println("Load end  " + state);
    }
}
