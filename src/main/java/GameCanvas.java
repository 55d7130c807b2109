/*
 * Runs the whole game screen as a state machine driven by a background thread. run() paces frames
 * at about 80 ms, restarts the looping MIDI music whenever the player has stopped, and calls
 * repaintNow, so paint does all per-frame work. Paint loads the current state's resources when
 * repaintNeeded is set, turns raw key state into one-frame presses, draws the screen for
 * screenState, then applies that state's transitions. Key callbacks only write the static key
 * masks that paint reads. Play itself lives in a Board that this class builds in state 11, feeds
 * keys and update calls during play, and drops in releaseResources.
 */
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Extends the Nokia FullCanvas, so the soft keys arrive as plain key codes (-6 and -7 here) rather
 * than as commands.
 */
public class GameCanvas extends FullCanvas implements Runnable {

    /**
     * Drawing assumes a 128 by 128 screen; the centring code below uses the literal 128 rather
     * than these constants.
     */
    static final int screenWidth = 128;
    static final int screenHeight = 128;
    /**
     * Cleared only by the main menu's last item; run() then leaves its loop after the current
     * frame and destroys the MIDlet.
     */
    boolean running = true;
    /**
     * Set by requestRedisplay and consumed by refresh, which makes this canvas current again
     * before repainting.
     */
    boolean needsRedisplay;

    /**
     * Set for the length of one paint call so that a second call arriving meanwhile returns at
     * once.
     */
    boolean painting = false;
    boolean paused;

    boolean inGame;
    static boolean ready;
    /**
     * Key state shared between the key callbacks and paint: keysDown holds the mask of the latest
     * key down, keysPressed the bits that are new this frame, lastKeys the mask the previous paint
     * saw, and keysReleased the releases that arrived before any paint saw the press.
     */
    static int keysPressed, keysDown, keysReleased, lastKeys = 0;
    static Graphics graphics;
    Font font = Font.getDefaultFont();

    /**
     * Passed to ScoreCanvas whenever the scoreboard is shown.
     */
    public int savedIndex = 106;

    Image background;

    /**
     * Reset when a game starts from the main menu's player choice, after showWithScore has
     * received it, and by releaseResources(true); a cleared stage keeps it.
     */
    public static int score;
    int tick;
    int frameCount = 1;

    /**
     * Current screen: -5 to -1 splash sequence, 0 title, 1 main menu, 2 help menu, 4 to 9 text
     * pages, 11 stage goals, 12 play, 13 after every goal count reaches zero, 14 after time runs
     * out or the player dies, 15 pause. Changing it alone loads nothing; loadResources runs for
     * the new value only when repaintNeeded is also set.
     */
    static int screenState;
    /**
     * Raw key codes for the arrows, centre key and soft keys as delivered to keyPressed; keyToMask
     * turns them into the bits below.
     */
    static final byte keyOk = -6;
    static final byte keyBack = -7;
    static final byte keyUp = -1;
    static final byte keyDown = -2;
    static final byte keyLeft = -3;
    static final byte keyRight = -4;
    static final byte keyFire = -5;

    /**
     * One distinct bit per key so keyToMask can return a mask; paint compares keysPressed with
     * single bits using ==, which works because keysDown only ever holds one key's mask.
     */
    static final int keyBitNum1 = 2;
    static final int keyBitUp = 4;
    static final int keyBitNum3 = 8;
    static final int keyBitLeft = 16;
    static final int keyBitFire = 32;
    static final int keyBitStar = 1024;
    static final int keyBitRight = 64;
    static final int keyBitNum7 = 128;
    static final int keyBitDown = 256;
    static final int keyBitNum9 = 512;
    static final int keyBitNum0 = 1;
    static final int keyBitPound = 2048;
    static final int keyBitSoftLeft = 4096;
    static final int keyBitSoftRight = 8192;
    static final int keyBitsAll = 15;

    static Image[] spriteSheets;
    static Image[] icons;

    /**
     * Transform values handed to DirectGraphics.drawImage by drawRegion; they match the Nokia
     * DirectGraphics flip and rotate constants.
     */
    static int flipVertical = 0x4000;
    static int flipHorizontal = 0x2000;
    static int rotate90 = 90;
    static int rotate180 = 180;
    static int rotate270 = 270;
    public static int driftCentre = 60;
    public static int driftStep = 2;
    /**
     * Measured length of the last frame in ms; run()'s wait keeps it at 80 or more.
     */
    long frameTime;
    /**
     * rowIndex and loopIndex are fields reused as loop counters by paint, drawFrame and
     * loadResources, so a loop over one of them must not call a method that loops over the same
     * field.
     */
    private int rowIndex;
    private int loopIndex;

    /**
     * When set, the next paint first calls loadResources for screenState, which clears it again.
     */
    public boolean repaintNeeded;

    /**
     * Board for the current stage; null before the first state 11 load and after releaseResources.
     */
    public Board game;

    /**
     * Remaining stage time in ms, reduced by frameTime in run() only while game.showTimer is set;
     * play moves to state 14 once it drops below zero.
     */
    public long timeLeft;
    /**
     * Sum of all frame times in ms since initState zeroed it.
     */
    public static long totalTime;
    public static boolean debug = false;
    /**
     * Twelve image slots reused per screen; each loadResources case fills the slots its screen
     * draws, so slot 8 holds KK.png on the goals screen and win.png or lose.png afterwards.
     */
    Image[] images;
    /**
     * Rectangle tables read by loadSpriteTable from 0.sid to 3.sid (food, icon, frame and chain in
     * that order); each row is {x, y, width, height}, passed to drawRegion in that order.
     */
    short[][] foodCells;
    short[][] iconCells;
    short[][] frameCells;
    short[][] chainCells;
    /**
     * Menu cursor image, loaded with the title screen and drawn beside the selected line in every
     * menu.
     */
    public Image cursor;

    /**
     * Paged text for the help, info and goals screens; wordIndex is the current 1-based page, kept
     * between 1 and getPageCount by clampDown and clampUp.
     */
    public TextPanel wordPanel = new TextPanel(font.getHeight(), 0);
    public int wordIndex = 0;

    /**
     * Stage number passed to Board; set to 1 by the title load and by leaving play from the pause
     * menu, raised by one after each cleared stage.
     */
    private int stage;
    /**
     * Created in initState; used for the music track, combo, text and colour choices when a stage
     * loads.
     */
    private Random random;
    /**
     * Renderers loaded per stage from .sfb files; releaseResources sets all four to null.
     */
    public Renderer playerSprite;
    public Renderer opponentSprite;
    public static Renderer hazardSprite;
    public Renderer stripeSprite;
    /**
     * Set once the recent direction presses on the main menu produce the stored code; it enables
     * keys 7 and 9 during play.
     */
    public boolean cheatUnlocked = false;
    /**
     * Each direction press on the main menu shifts in four bits, so the int keeps only the last
     * eight presses.
     */
    public int cheatCode = 0;
    public boolean dirty;
    public String label;
    public int blinkTick;
    public boolean subMenuOpen = false;
    /**
     * Menu selections as {current index, last index}; cycleForward and cycleBackward wrap the
     * current index between 0 and last, so mainMenuSel covers six items and pauseMenuSel three.
     */
    public int[] playersMenuSel = {0, 1};
    public boolean twoPlayer = false;
    public int[] mainMenuSel = {0, 5};
    public int[] helpMenuSel = {0, 4};
    public int[] pauseMenuSel = {0, 2};
    /**
     * Music preference toggled from the pause menu; setMusic mutes the player while it is false.
     */
    private boolean musicOn = true;
    /**
     * Chosen food combo: [0] combo index, [1] item count, [2] onward the food types, each 1-based.
     */
    private int[] pickState = new int[6];
    private ExampleMIDlet midlet;
    /**
     * Current music player; run() replaces it whenever it is not STARTED, so the volume field may
     * still refer to an earlier player.
     */
    private Player player;
    public VolumeControl volume;
    /**
     * Selects the resource /N.mid that run() plays; the stage load switches it to 6 or 7.
     */
    private int musicTrack = 1;
    byte[] encodedA = {104, 98, -123, 104, 98, 0};
    byte[] encodedB = {36, 88, -125, 12, 73, 86, 17, 97, 86, 0, 0};
    byte[] encodedC = {12, 84, -124, 18, 70, 0, 0};

    /**
     * Does a whole frame: optional resource load, key edge detection, drawing for screenState,
     * then transitions for that same state. Drawing comes before the transition, so a screen
     * entered in this frame is first drawn on the next paint, once its resources have loaded.
     */
    public void paint(Graphics g)
    {
        if (this.painting)
            return;
        // Resources load for the state about to be drawn, before any drawing starts.
        if (this.repaintNeeded)
            loadResources();

        this.painting = true;

        // Determine which keys were pressed this frame
        keysPressed = ~lastKeys & keysDown;
        // Example: with keysDown = keyBitFire (32) and lastKeys = 0, keysPressed is 32 this frame;
        // on the next frame lastKeys is 32, so keysPressed is 0 while the key stays down.
        lastKeys = keysDown;

        // drawRegion and the other static drawing helpers go through this field, so they only work
        // inside paint; it is set back to null at the end.
        graphics = g;
        graphics.setColor(0);
        graphics.fillRect(0, 0, screenWidth, screenHeight);
        graphics.setFont(this.font);
        switch (screenState) {

            // Last splash state: fills white, then holds paint for two seconds before the title
            // state is entered.
            case -1:
                graphics.setClip(0, 0, screenWidth, screenHeight);

                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                break;
            case -2:
                // Sleeping before drawing delays this frame by two seconds on the painting thread.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawRegion(images[0], 0, 0, images[0].getWidth(),
                    images[0].getHeight(), (128 - images[0].getWidth()) / 2, (128 - images[0].getHeight()) / 2, 0);
                break;
            case -3:
                // Same two-second delay as state -2; logo2 is then drawn at the top-left with
                // logo21 centred over it.
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawRegion(images[0], 0, 0, images[0].getWidth(),
                    images[0].getHeight(), 0, 0, 0);

                drawRegion(images[1], 0, 0, images[1].getWidth(),
                    images[1].getHeight(), (128 - images[1].getWidth()) / 2, (128 - images[1].getHeight()) / 2, 0);
                break;

            // logo1 is drawn centred with no delay.
            case -4:
                graphics.setColor(0xffffff);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawRegion(images[0], 0, 0, images[0].getWidth(),
                    images[0].getHeight(), (128 - images[0].getWidth()) / 2, (128 - images[0].getHeight()) / 2, 0);
                break;

            case -5:
                // First state after initState; it only waits 100 ms and moves on to -4.
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                break;

            case 0:
                // Tick the blink counter for the start prompt
                blinkTick = ++blinkTick % 10;

                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0xffff00);
                graphics.fillRect(0, 0, screenWidth, screenHeight);

                // LOGO_A is drawn first and title.png over it.
                drawRegion(images[1], 0, 0, images[1].getWidth(),
                    images[1].getHeight(), 0, 0, 0);

                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawRegion(images[0], 0, 0, images[0].getWidth(),
                    images[0].getHeight(), 0, 0, 0);

                // Blinking "press any key" text
                graphics.setColor(0x0055ff);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                if (blinkTick < 5)
                    graphics.drawString("按任意键开始", 64, 100, Graphics.HCENTER | Graphics.TOP);
                break;

            case 1:
                // Main menu

                g.setColor(0xffe669);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(11, 6, 110, 116);
                drawFrame(images[2], frameCells, 10, 5, 5, 5, true);
                if (!subMenuOpen) {
                    // Six label strips 17 px tall are cut from menu.png and placed 19 px apart
                    // from y 9; the cursor uses the same 19 px step.
                    for (rowIndex = 0; rowIndex < 6; rowIndex++)
                        drawRegion(images[1], 0, rowIndex * 17, 53,
                                17, 37, rowIndex * 19 + 9, 0);
                    graphics.setClip(0, 0, screenWidth, screenHeight);
                    drawRegion(cursor, 0, 0, cursor.getWidth(), cursor.getHeight(), 20, mainMenuSel[0] * 19 + 10, 0);
                } else {
                    drawFrame(images[2], frameCells, 30, 33, 3, 1, true);
                    drawRegion(cursor, 0, 0, cursor.getWidth(), cursor.getHeight(), 14, playersMenuSel[0] * 20 + 40, 0);

                    graphics.setClip(0, 0, 176, 208);
                    graphics.setColor(0x0055ff);
                    graphics.drawString("单人模式", 67, 40, Graphics.HCENTER | Graphics.TOP);

                    graphics.setColor(0xff6000);
                    graphics.drawString("双人模式", 67, 60, Graphics.HCENTER | Graphics.TOP);
                }
                break;

            case 2:
                // Help menu

                g.setColor(0xffe669);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(11, 6, 110, 116);
                drawFrame(images[2], frameCells, 10, 5, 5, 5, true);
                // Draws strips 0 to helpMenuSel[1], so with a last index of 4 five strips appear,
                // at y 15, 35, 55, 75 and 95.
                for (rowIndex = 0; rowIndex <= helpMenuSel[1]; rowIndex++) {
                    drawRegion(images[1], 0, rowIndex * 17, 60,
                    17, 34, rowIndex * 20 + 15, 0);
                }
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawRegion(cursor, 0, 0, cursor.getWidth(), cursor.getHeight(), 15, helpMenuSel[0] * 20 + 16, 0);
                break;

            case 6:
            case 7:
            case 8:
            case 4:
            case 9:
            case 5:
                // Scrollable text screens (rules / instructions)
                g.setColor(0xffe669);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(11, 6, 110, 116);
                drawFrame(images[2], frameCells, 10, 5, 5, 5, true);

                g.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0x0058ff);
                // Shows page wordIndex of the text that loadResources laid out for this state.
                wordPanel.draw(g, wordIndex, 15, 10);
                break;

            case 11:
                // Level goals screen
                g.setColor(0xffe669);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.fillRect(11, 6, 110, 116);
                // Slot 8 holds KK.png here, loaded by the state 11 load.
                drawFrame(images[8], frameCells, 10, 5, 5, 5, true);

                g.setColor(0xFE2A48);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("本关要求", 64, 9, Graphics.TOP | Graphics.HCENTER);
                // Goals run two per column: entries 0 and 1 at x 20, entries 2 and 3 at x 65, 15
                // px apart from y 25. Each row shows the food icon (types are 1-based, hence the
                // -1), a count mark 20 px to the right and the count as one digit 7 px further.
                for (rowIndex = 0; rowIndex < game.chosenTypes.length; rowIndex++) {
                    int baseX = 20, baseY = 25;
                    if (rowIndex <= 1) {
                        // First column
                        drawRegion(game.images[1], iconCells[game.chosenTypes[rowIndex] - 1][0],
                            iconCells[game.chosenTypes[rowIndex] - 1][1], game.iconCells[game.chosenTypes[rowIndex] - 1][2], iconCells[game.chosenTypes[rowIndex] - 1][3],
                                baseX, baseY + rowIndex * 15, 0);
                        drawRegion(game.images[0], foodCells[Board.countMarkCell][0], foodCells[Board.countMarkCell][1],
                                foodCells[Board.countMarkCell][2], foodCells[Board.countMarkCell][3], baseX + 20, baseY + rowIndex * 15 + 1, 0);
                        drawNumber(game.images[0], game.foodCells, game.chosenCounts[rowIndex] * 100000, baseX + 20 + 7, baseY + rowIndex * 15 + 1, 1, 7);
                    } else {
                        // Second column
                        int columnX = 45 + 20;
                        drawRegion(game.images[1], iconCells[game.chosenTypes[rowIndex] - 1][0],
                            iconCells[game.chosenTypes[rowIndex] - 1][1], game.iconCells[game.chosenTypes[rowIndex] - 1][2], iconCells[game.chosenTypes[rowIndex] - 1][3],
                                columnX, baseY + (rowIndex - 2) * 15, 0);
                        drawRegion(game.images[0], foodCells[Board.countMarkCell][0], foodCells[Board.countMarkCell][1],
                                foodCells[Board.countMarkCell][2], foodCells[Board.countMarkCell][3], columnX + 20, baseY + (rowIndex - 2) * 15 + 1, 0);
                        drawNumber(game.images[0], game.foodCells, game.chosenCounts[rowIndex] * 100000, columnX + 20 + 7, baseY + (rowIndex - 2) * 15 + 1, 1, 7);
                    }
                }

                graphics.setColor(0x029310);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.drawString("食物连锁", 12, 52, Graphics.TOP | Graphics.LEFT);

                graphics.setClip(0, 0, screenWidth, screenHeight);

                // Draws the combo chosen by pickRandomSet at (6, 70) with a 5 px margin, taking
                // the result icon from MC.png through the chain table.
                drawChain(game.images[1], iconCells, game.images[0],
                foodCells, images[4], chainCells, 6, 70, 5);
                g.setColor(0x62620B);
                g.setClip(0, 0, screenWidth, screenHeight);
                g.drawString("食物禁忌", 12, 84, Graphics.TOP | Graphics.LEFT);
                g.setColor(0x0058ff);
                // Text laid out by the state 11 load, drawn from (12, 100).
                wordPanel.draw(g, wordIndex, 12, 100);
                break;

            case 12:
                // The board is drawn and then update runs once for each painted frame, so it is
                // called at the frame rate.
                game.paint(graphics, false);
                game.update();
                break;
            case 13:
                // States 13 and 14 draw the board without calling update. The player sprite uses
                // eight frames per kind: frame 6 + kind*8 here and 7 + kind*8 in state 14, so kind
                // 1 gives frames 14 and 15.
                game.paint(graphics, true);
                graphics.setColor(0x000000);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                playerSprite.drawFrame(6 + game.player.getKind() * 8, 0, 64, game.player.yPos, graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // The result image is centred and lifted 20 px above the middle.
                drawRegion(images[8], 0, 0, images[8].getWidth(),
                images[8].getHeight(), (128 - images[8].getWidth()) / 2, (128 - images[8].getHeight()) / 2 - 20, 0);
                break;

            case 14:
                game.paint(graphics, true);
                graphics.setColor(0x000000);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                playerSprite.drawFrame(7 + game.player.getKind() * 8, 0, 64, game.player.yPos, graphics);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawRegion(images[8], 0, 0, images[8].getWidth(),
                    images[8].getHeight(), (128 - images[8].getWidth()) / 2, (128 - images[8].getHeight()) / 2 - 20, 0);
                break;

            case 15:
                // Pause menu
                game.paint(graphics, true);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                g.setColor(0xffe669);
                g.fillRect(14, 34, 94, 60);
                game.drawBorder(game.images[1], iconCells, 18, 14, 34, 94, 59);

                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.setColor(0x000000);
                graphics.drawString("游戏继续", 64, 39, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("主菜单", 64, 59, Graphics.HCENTER | Graphics.TOP);
                graphics.drawString("音乐 " + onOffText(musicOn), 64, 79, Graphics.HCENTER | Graphics.TOP);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                drawRegion(cursor, 0, 0, cursor.getWidth(), cursor.getHeight(), 16, pauseMenuSel[0] * 18 + 40, 0);
                break;

        }
        // Transitions read this frame's keysPressed. Each branch that enters a new screen sets
        // repaintNeeded so that the next paint loads it; a branch that leaves the flag unset keeps
        // the current resources.
        switch (screenState) {
            // The splash chain advances one state per frame: -5, -4, -3, -2, -1, then the title at
            // 0.
            case -5:
                screenState = -4;
                this.repaintNeeded = true;
                break;
            case -4:
                screenState = -3;
                this.repaintNeeded = true;
                break;
            case -3:
                screenState = -2;
                this.repaintNeeded = true;
                break;
            case -2:
                screenState = -1;
                this.repaintNeeded = true;
                break;
            case -1:
                screenState = 0;
                this.repaintNeeded = true;
                break;

            // Title
            case 0:
                // Any key from title goes to main menu
                if (keysPressed != 0) {
                    screenState = 1;
                    this.repaintNeeded = true;
                }
                break;

            // Main menu
            case 1:
                // The right soft key clears the code sequence whether or not the sub-menu is open.
                if (keysPressed == keyBitSoftRight)
                    cheatCode = 0;

                if (!subMenuOpen) {
                    // Each direction appends a digit to the cheat code sequence
                    if (keysPressed == keyBitDown) {
                        // Up adds 1, down 2, left 3 and right 4; at four bits per press the oldest
                        // press drops off the top after eight more.
                        cheatCode = cheatCode << 4 | 2;
                        if (cheatCode == 571556675)
                            cheatUnlocked = true;
                        cycleForward(mainMenuSel);
                    }
                    if (keysPressed == keyBitUp) {
                        cheatCode = cheatCode << 4 | 1;
                        if (cheatCode == 571556675)
                            cheatUnlocked = true;
                        cycleBackward(mainMenuSel);
                    }
                    if (keysPressed == keyBitLeft) {
                        cheatCode = cheatCode << 4 | 3;
                        if (cheatCode == 571556675)
                            cheatUnlocked = true;
                    }
                    if (keysPressed == keyBitRight) {
                        cheatCode = cheatCode << 4 | 4;
                        if (cheatCode == 571556675)
                            cheatUnlocked = true;
                    }
                    if (keysPressed == keyBitFire || keysPressed == keyBitSoftLeft) {
                        // Items: 0 opens the player-count sub-menu, 1 the help menu, 2 the
                        // scoreboard, 3 and 4 the two text pages, 5 ends run()'s loop.
                        switch (mainMenuSel[0]) {
                            case 0: // entering sub-menu
                                subMenuOpen = true;
                                break;
                            case 1: // help menu
                                screenState = 2;
                                this.repaintNeeded = true;
                                break;
                            case 2:
                                // screenState stays 1 while the scoreboard canvas is created.
                                new ScoreCanvas(Display
                                .getDisplay(this.midlet), this).
                                    showScoreboard(savedIndex);
                                break;
                            case 3:
                                screenState = 4;
                                this.repaintNeeded = true;
                                break;
                            case 4:
                                screenState = 5;
                                this.repaintNeeded = true;
                                break;

                            case 5:
                                // run() checks this flag after the current frame and then destroys
                                // the MIDlet.
                                this.running = false;
                                break;
                        }
                    }
                } else {
                    if (keysPressed == keyBitDown)
                        cycleForward(playersMenuSel);

                    if (keysPressed == keyBitUp)
                        cycleBackward(playersMenuSel);

                    if (keysPressed == keyBitSoftRight) {
                        subMenuOpen = false;
                    }
                    if (keysPressed == keyBitFire || keysPressed == keyBitSoftLeft) {
                        // Both choices start a new game at the goals screen with the score reset;
                        // only twoPlayer differs.
                        switch (playersMenuSel[0]) {
                            case 0:
                                twoPlayer = false;
                                screenState = 11;
                                this.repaintNeeded = true;
                                score = 0;
                                break;
                            case 1:
                                twoPlayer = true;
                                screenState = 11;
                                this.repaintNeeded = true;
                                score = 0;
                                break;
                        }
                    }
                }
                break;

            // Help menu
            case 2:
                if (keysPressed == keyBitDown)
                    cycleForward(helpMenuSel);

                if (keysPressed == keyBitUp)
                    cycleBackward(helpMenuSel);

                if (keysPressed == keyBitSoftRight) {
                    screenState = 1;
                    this.repaintNeeded = true;
                }
                if (keysPressed == keyBitFire || keysPressed == keyBitSoftLeft) {
                    // Help items 0 to 3 open text states 6 to 9; item 4 returns to the main menu.
                    switch (helpMenuSel[0]) {
                        case 0:
                            screenState = 6;
                            this.repaintNeeded = true;
                            break;
                        case 1:
                            screenState = 7;
                            this.repaintNeeded = true;
                            break;
                        case 2:
                            screenState = 8;
                            this.repaintNeeded = true;
                            break;
                        case 3:
                            screenState = 9;
                            this.repaintNeeded = true;
                            break;
                        case 4:
                            screenState = 1;
                            this.repaintNeeded = true;
                            break;
                    }
                }
                break;

            // Text pages reached from the main menu
            case 4:
                // State 4 scrolls and then falls into state 5's back check; state 5 itself does
                // not scroll.
                if (keysPressed == keyBitUp) {
                    wordIndex = clampDown(wordIndex);
                }
                if (keysPressed == keyBitDown) {
                    wordIndex = clampUp(wordIndex);
                }
                if (keysPressed == keyBitSoftRight) {
                    screenState = 1;
                    this.repaintNeeded = true;
                }
                // falls through
            case 5:
                if (keysPressed == keyBitSoftRight) {
                    screenState = 1;
                    this.repaintNeeded = true;
                }
                break;

            // Help sub-pages (scrollable text)
            case 6:
            case 7:
            case 8:
            case 9:

                if (keysPressed == keyBitUp) {
                    wordIndex = clampDown(wordIndex);
                }
                if (keysPressed == keyBitDown) {
                    wordIndex = clampUp(wordIndex);
                }

                if (keysPressed == keyBitSoftRight) {
                    screenState = 2;
                    this.repaintNeeded = true;
                }
                break;

            // Level goals, any key starts the level
            case 11:
                // Any key starts the timer and play; state 12 has no resources to load, so its
                // load only clears the flag.
                if (keysPressed != 0) {
                    game.startTimer();
                    screenState = 12;
                    this.repaintNeeded = true;
                }
                break;
            // Gameplay
            case 12:
                {
                // The board receives this frame's new presses and, through lastKeys, the key still
                // held.
                game.handleKeys(keysPressed, lastKeys);
                if (keysPressed == keyBitSoftLeft) {
                    // Pausing stops the clock by clearing showTimer, which run() checks before
                    // reducing timeLeft.
                    screenState = 15;
                    game.showTimer = false;
                }
                // The stage is won once every goal count has reached zero.
                boolean isChosenEmpty = true;
                for (loopIndex = 0; loopIndex < game.chosenTypes.length; loopIndex++) {
                    if (game.chosenCounts[loopIndex] != 0) {
                        isChosenEmpty = false;
                        break;
                    }
                }
                if (isChosenEmpty) {
                    this.repaintNeeded = true;
                    screenState = 13;
                }

                // This check comes after the win check, so if time runs out or the player dies in
                // the same frame the goals are met, state 14 replaces 13.
                if (timeLeft >= 0 && !game.player.dead) {

                    // With the code entered, key 7 ends the stage as lost and key 9 sets
                    // player.invulnTicks to 20.
                    if (cheatUnlocked) {
                        if (keysPressed == keyBitNum7) {
                            this.repaintNeeded = true;
                            screenState = 14;
                        }

                        if (keysPressed == keyBitNum9) {
                            game.player.invulnTicks = 20;
                        }
                    }

                } else {
                    screenState = 14;
                    this.repaintNeeded = true;
                }
                }
                break;
            case 13:
                // The next stage is rebuilt in state 11 with stage one higher. The score is kept
                // because releaseResources gets false.
                if (keysPressed != 0) {
                    screenState = 11;
                    this.releaseResources(false);
                    stage++;
                    this.repaintNeeded = true;
                }
                break;
            case 14:
                if (keysPressed != 0) {

                    // The board and images are released before the score canvas is built; the
                    // score is reset afterwards, once it has been passed on.
                    this.releaseResources(false);
                    new ScoreCanvas(Display
                                            .getDisplay(this.midlet), this).
                                                showWithScore(savedIndex, score);

                    score = 0;
                    // Returning to state 0 reloads the title, which also sets stage back to 1.
                    screenState = 0;
                    this.repaintNeeded = true;
                }
                break;

            // Pause menu (overlay)
            case 15:

                if (keysPressed != 0) {
                    if (keysPressed == keyBitUp)
                        cycleBackward(pauseMenuSel);
                    if (keysPressed == keyBitDown)
                        cycleForward(pauseMenuSel);
                    if (keysPressed == keyBitFire || keysPressed == keyBitSoftLeft)
                    {
                        // Item 0 resumes play and restarts the clock, item 1 leaves to the main
                        // menu, item 2 toggles music and stays on the pause screen.
                        switch (pauseMenuSel[0]) {
                            case 0:
                                screenState = 12;
                                game.showTimer = true;
                                this.repaintNeeded = true;
                                break;
                            case 1:
                                screenState = 1;
                                this.repaintNeeded = true;
                                // Leaving to the main menu resets the score and the stage and
                                // drops the board.
                                releaseResources(true);
                                stage = 1;
                                break;
                            case 2:
                                musicOn = !musicOn;
                                setMusic(musicOn);
                                break;
                        }

                    }
                    // The right soft key also resumes play and restarts the clock.
                    if (keysPressed == keyBitSoftRight) {
                        screenState = 12;
                        game.showTimer = true;
                        this.repaintNeeded = true;
                    }
                }
                break;
        }
        // A key pressed and released between two paints stays in keysDown for exactly one frame so
        // it still counts as pressed, and is cleared here.
        if (keysReleased != 0)
            keysDown = 0;
        keysReleased = 0;

        graphics = null;
        this.painting = false;
    }

    /**
     * Frame loop on its own thread: keeps music playing, counts down the input lock, paints
     * synchronously, waits out the rest of 80 ms, then advances the clocks.
     */
    public void run()
    {
        Thread.yield();
        // onBoot is an empty hook called once before the first frame.
        this.onBoot();

        while (this.running)
        {
            // Restart the background music whenever the player is no longer playing
            if (this.player == null || this.player.getState() != Player.STARTED) {
                if (this.player != null)
                    this.player.close();
                this.player = null;
                System.gc();
                try {
                    this.player = Manager.createPlayer(getClass().getResourceAsStream("/" + musicTrack + ".mid"),
                        "audio/midi");
                    this.player.realize();
                    this.player.prefetch();
                    ((VolumeControl) this.player.getControl("VolumeControl")).setLevel(99);
                    // A loop count of -1 repeats the track without end, so it stays STARTED until
                    // something stops it.
                    this.player.setLoopCount(-1);
                    this.player.start();
                    setMusic(musicOn);

                } catch (IOException e) {
                } catch (MediaException e1) {
                    System.out.println("fuickaaa");
                } catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }
            long startTime = System.currentTimeMillis();

            // Each frame lowers the lock set by lockInput; lockInput(7) ignores new key presses
            // for seven frames, about 560 ms.
            if (keyLockTicks > 0)
                keyLockTicks--;

            // serviceRepaints waits for paint to finish, so the whole frame is done before the
            // timing continues.
            repaintNow();

            // Yields until 80 ms have passed since the frame began; a frame that already took
            // longer is not shortened.
            while (System.currentTimeMillis() - startTime < 80) {
                Thread.yield();
            }
            frameTime = System.currentTimeMillis() - startTime;

            // The clock runs only while a board exists and showTimer is set, so time spent paused
            // is not counted.
            if (game != null && game.showTimer)
                timeLeft -= frameTime;
            totalTime += frameTime;
            // Free memory below 11 KB triggers a garbage collection.
            if ((Runtime.getRuntime()).freeMemory() / 1024 < 11)
                System.gc();
        }
        ExampleMIDlet.instance.destroyApp(true);
    }

    public void onBoot()
    {
    }

    /**
     * Resets to the first splash state with a load pending and zeroes both clocks; random is
     * created here and first used when a stage loads.
     */
    public void initState() {
        screenState = -5;
        this.repaintNeeded = true;
        timeLeft = 0;
        totalTime = 0;

        random = new Random();
    }

    /**
     * Supplies the on or off label for the pause menu's music line.
     */
    public String onOffText(boolean onOff)
    {
        if (onOff)
            return "开";
        return "关";
    }

    /**
     * Starts the first track, makes this canvas current, starts the frame thread and then calls
     * initState. If the first player fails it stays null or unstarted, and run() builds another.
     */
    public GameCanvas(ExampleMIDlet midlet)
    {
        this.midlet = midlet;
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream("/" + musicTrack + ".mid"),
                "audio/midi");
            this.player.realize();
            this.player.prefetch();
            this.player.setLoopCount(-1);
            this.volume = (VolumeControl) this.player.getControl("VolumeControl");
            this.volume.setLevel(99);
            this.player.start();

        } catch (Exception ex) {
            System.out.println("fuickgfjhfjf");
        }
        screenState = -5;

        // All twelve slots start empty; each screen's load fills what it draws.
        images = new Image[12];

        for (loopIndex = 0; loopIndex < 12; loopIndex++)
            images[loopIndex] = null;

        Display.getDisplay(ExampleMIDlet.instance).setCurrent(this);
        (new Thread(this)).start();

        initState();
    }

    /**
     * Returns slots 6, 7 and 9: food.png and food(s).png from the stage load, and DT2.png, which
     * only the state 15 load puts in slot 9.
     */
    public Image[] getTriIcons()
    {
        Image ret[] = new Image[3];
        ret[0] = images[6];
        ret[1] = images[7];
        ret[2] = images[9];
        return (ret);
    }

    /**
     * Drops the board, sprites, cached images and every image slot; each state that draws them
     * reloads them through loadResources. With resetScore false the static score carries into the
     * next stage.
     */
    public void releaseResources(boolean resetScore)
    {
        if (resetScore)
            score = 0;

        ResourceCache.clear();
        playerSprite = null;
        opponentSprite = null;
        hazardSprite = null;
        stripeSprite = null;
        for (int i = 0; i < 12; i++)
        {
            images[i] = null;
        }
        game = null;
        System.gc();
    }

    /**
     * Repaints, first making this canvas current again if requestRedisplay was called since the
     * last refresh.
     */
    public final void refresh()
    {
        if (this.needsRedisplay)
        {
            this.needsRedisplay = false;
            Display.getDisplay(ExampleMIDlet.instance).setCurrent(this);
        }
        this.repaint();
    }

    public final void hide() {
        Display.getDisplay(ExampleMIDlet.instance).setCurrent(null);
    }

    public void requestRedisplay() {
        this.needsRedisplay = true;
    }

    /**
     * When the canvas is hidden all key state is cleared so no key stays held, and play switches
     * to the pause screen with the clock stopped.
     */
    public void hideNotify()
    {
        lastKeys = 0;
        keysDown = 0;
        keysPressed = 0;
        if (screenState == 12) {
            screenState = 15;
            game.showTimer = false;
        }
    }

    public void showNotify()
    {
    }

    /**
     * Requests a repaint and blocks until paint has run.
     */
    public void repaintNow()
    {
        this.repaint();
        this.serviceRepaints();
    }

    /**
     * Example with {5, 5}: the index becomes 6, passes the last index and wraps to 0.
     */
    public void cycleForward(int[] sel) {
        if (++sel[0] > sel[1]) sel[0] = 0;
    }

    public void cycleBackward(int[] sel) {
        // Example with {0, 5}: the index becomes -1 and wraps to the last index, 5.
        if (--sel[0] < 0) sel[0] = sel[1];
    }

    public int clampDown(int val) {
        // Pages are 1-based, so scrolling up stops at page 1.
        if (val > 1) val--;
        return val;
    }

    public int clampUp(int val) {
        // Scrolling down stops at wordPanel.getPageCount(), the last page.
        if (val < wordPanel.getPageCount()) val++;
        return val;
    }

    /**
     * Draws numDigits digits starting from the 100000 place, each spacing pixels apart. Callers
     * scale the value: a goal count of 3 becomes 300000, so a single digit shows sprite digits[3 +
     * Board.digitCell]. With one digit, this covers counts 0 through 9.
     */
    public static void drawNumber(Image image, short[][] digits, long value, int x, int y, int numDigits, int spacing) {
        // digitVal stays within 0 to 9 only while value is below 1000000. With fewer than six
        // digits only the leading places are drawn: two digits of 120000 give 1 and then 2.
        int multiplier = 100000; // Start with the most significant digit
        int digitVal;

        for (int i = 0; i < numDigits; i++) {
            digitVal = (int) (value / multiplier);
            int digitIndex = digitVal + Board.digitCell;

            // Draw the current digit
            drawRegion(image, digits[digitIndex][0], digits[digitIndex][1],
                      digits[digitIndex][2], digits[digitIndex][3],
                      x + i * spacing, y, 0);

            // Reduce the remaining value by the digit we just processed
            value = value - (digitVal * multiplier);

            // Move to the next position
            multiplier = multiplier / 10;
        }
    }

    // Picks a random food combination and unpacks its 4-bit food types into pickState[2..]
    public int[] pickRandomSet(int[] pickState) {
        // The first random value picks the combo length. Each food type is one nibble, lowest
        // first, so a packed 0x321 gives types 1, 2 and 3 in pickState[2] to pickState[4].
        switch (Math.abs(random.nextInt()) % 2) {
            case 0:
                // pickState[0] keeps the combo index because drawChain picks the result icon from
                // it.
                pickState[0] = Math.abs(random.nextInt()) % 3;
                pickState[1] = 2; // number of items
                System.out.println(game.shortCombos[pickState[0]]);
                pickState[2] = (game.shortCombos[pickState[0]] & 0xF);
                pickState[3] = (game.shortCombos[pickState[0]] & 0xF0) >> 4;
                break;
            case 1:
                pickState[0] = Math.abs(random.nextInt()) % 9;
                pickState[1] = 3; // number of items
                pickState[2] = (game.mediumCombos[pickState[0]] & 0xF);
                pickState[3] = (game.mediumCombos[pickState[0]] & 0xF0) >> 4;
                pickState[4] = (game.mediumCombos[pickState[0]] & 0xF00) >> 8;
                break;
            case 2:
                pickState[0] = Math.abs(random.nextInt()) % 4;
                pickState[1] = 4; // number of items
                pickState[2] = (game.longCombos[pickState[0]] & 0xF);
                pickState[3] = (game.longCombos[pickState[0]] & 0xF0) >> 4;
                pickState[4] = (game.longCombos[pickState[0]] & 0xF00) >> 8;
                pickState[5] = (game.longCombos[pickState[0]] & 0xF000) >> 12;
                break;
        }
        // The array passed in is filled in place and returned.
        return pickState;
    }

    /**
     * Draws the combo stored in pickState: each food icon, a link icon between neighbours, and
     * after the last item an end mark and an icon from resultTable. For three items, links follow
     * items 0 and 1, and the end mark and result icon follow item 2.
     */
    public void drawChain(Image iconImage, short[][] iconTable, Image markImage, short[][] markTable, Image resultImage, short[][] resultTable, int baseX, int baseY, int margin) {
        int resultIndex = 0;
        // Result rows: two items use row 4 for combos 0 and 1 and row 5 for combo 2; three items
        // use row 1 for combo 0, row 3 for combos 7 to 9 and row 2 otherwise; four items use row
        // 0.
        switch (pickState[1]) {
            case 2:
                switch (pickState[0]) {
                    case 0:
                    case 1:
                        resultIndex = 5;
                        break;
                    case 2:
                        resultIndex = 6;
                        break;
                }
                break;
            case 3:
                switch (pickState[0]) {
                    case 0:
                        resultIndex = 2;
                        break;
                    case 7:
                    case 8:
                    case 9:
                        resultIndex = 4;
                        break;
                    default:
                        resultIndex = 3;
                        break;
                }
                break;
            case 4:
                resultIndex = 1;
                break;
        }
        // resultIndex was chosen 1-based from item count and combo index; resultTable rows are
        // 0-based.
        resultIndex--;
        int stepX = 15, iconYOffset = 5;

        // Example from the goals screen (baseX 6, margin 5): links and the end mark sit at x 28,
        // 58 and 88 for items 0, 1 and 2, 5 px below baseY, and the result icon 24 px past the
        // last base, x 95 for three items, 5 px above baseY. Food icons instead advance by twice
        // their own table width per item.
        for (int i = 0; i < pickState[1]; i++) {
            // Food types are 1-based, so type t uses iconTable row t - 1.
            drawRegion(iconImage, iconTable[pickState[i + 2] - 1][0],
                iconTable[pickState[i + 2] - 1][1], iconTable[pickState[i + 2] - 1][2],
                    iconTable[pickState[i + 2] - 1][3], baseX + iconTable[pickState[i + 2] - 1][2] * i * 2 + margin, baseY, 0);
            if (i < pickState[1] - 1) {
                drawRegion(markImage, markTable[Board.chainLinkCell][0],
                    markTable[Board.chainLinkCell][1], markTable[Board.chainLinkCell][2], markTable[Board.chainLinkCell][3],
                     baseX + stepX * i * 2 + margin + 17, baseY + iconYOffset, 0);
            } else {
                drawRegion(markImage, markTable[Board.chainEndCell][0],
                    markTable[Board.chainEndCell][1], markTable[Board.chainEndCell][2], markTable[Board.chainEndCell][3],
                    baseX + stepX * i * 2 + margin + 17, baseY + iconYOffset, 0);

                drawRegion(resultImage, resultTable[resultIndex][0],
                    resultTable[resultIndex][1], resultTable[resultIndex][2], resultTable[resultIndex][3],
                    baseX + stepX * i * 2 + margin + 24, baseY - 5, 0);
            }
        }
    }

    /**
     * Maps a key code to one key bit. Arrow and centre codes, the small codes 1 to 7, and keypad
     * digits 2, 4, 5, 6 and 8 (ASCII 50, 52, 53, 54, 56) give the matching direction or fire bit;
     * 0, 1, 3, 7, 9, * and # get their own bits. Any other code gives 0.
     */
    private int keyToMask(int keyValue)
    {
        int mask = 0;
        switch (keyValue)
        {

            case keyUp:
            case 1:
            case 50:
                mask = keyBitUp;
                break;
            case keyDown:
            case 2:
            case 56:
                mask = keyBitDown;
                break;
            case keyLeft:
            case 3:
            case 52:
                mask = keyBitLeft;
                break;
            case keyRight:
            case 4:
            case 54:
                mask = keyBitRight;
                break;
            case keyFire:
            case 5:
            case 53:
                mask = keyBitFire;
                break;
            case keyOk:
            case 6:
                mask = keyBitSoftLeft;
                break;
            case keyBack:
            case 7:
                mask = keyBitSoftRight;
                break;
            case 48:
                mask = keyBitNum0;
                break;
            case 49:
                mask = keyBitNum1;
                break;
            case 51:
                mask = keyBitNum3;
                break;
            case 55:
                mask = keyBitNum7;
                break;
            case 57:
                mask = keyBitNum9;
                break;
            case 42:
                mask = keyBitStar;
                break;
            case 35:
                mask = keyBitPound;

        }
        return mask;
    }

    /**
     * Replaces keysDown with the new key's mask, so only the latest key counts as held; ignored
     * while the input lock runs.
     */
    protected final void keyPressed(int keyValue) {
        if (keyLockTicks > 0) return;

        keysDown = keyToMask(keyValue);
    }

    /**
     * A repeat writes the same mask again; paint reports a press only when that bit was not
     * already in lastKeys.
     */
    public final void keyRepeated(int keyValue)
    {
        if (keyLockTicks > 0)
            return;
        keysDown = keyToMask(keyValue);
    }

    /**
     * If paint has already seen the key (its bit is in lastKeys) the bit is cleared at once;
     * otherwise the release is recorded in keysReleased, and paint clears keysDown after letting
     * the press count for one frame.
     */
    protected final void keyReleased(int keyValue) {
        int mask = keyToMask(keyValue);
        if ((lastKeys & mask) != 0)
            keysDown &= (~mask);
        else
            keysReleased |= mask;
    }

    /**
     * Frames left during which key presses are ignored; run() lowers it once per frame.
     */
    static int keyLockTicks;

    /**
     * Also clears all key state, so nothing pressed before the lock is reported as a new press.
     */
    public static final void lockInput(int lockTicks) {
        keyLockTicks = lockTicks;
        lastKeys = keysPressed = keysDown = 0;
    }

    /**
     * Draws one rectangle of an atlas by clipping to the destination rectangle and drawing the
     * whole atlas shifted by (destX - srcX, destY - srcY). The clip stays narrowed afterwards,
     * which is why callers reset it before drawString. It draws through the static graphics field,
     * so it works only during paint.
     */
    public static final void drawRegion(Image srcAtlas, int srcX, int srcY, int regionWidth, int regionHeight, int destX, int destY, int transform)
    {
        // A flip or 180-degree turn mirrors the whole atlas, so the region's origin is mirrored
        // too: in a 100 px wide atlas, a 20 px region at x 10 is found at x 70 after a horizontal
        // flip.
        if (transform == flipHorizontal)
            srcX = srcAtlas.getWidth() - srcX - regionWidth;
        else
            if (transform == flipVertical)
                srcY = srcAtlas.getHeight() - srcY - regionHeight;
            else
                if (transform == rotate180) {
                    srcX = srcAtlas.getWidth() - srcX - regionWidth;
                    srcY = srcAtlas.getHeight() - srcY - regionHeight;
                }

        graphics.setClip(destX, destY, regionWidth, regionHeight);
        // Transform 0 uses plain MIDP drawing; any other value goes through Nokia DirectGraphics.
        if (transform != 0)
            DirectUtils.getDirectGraphics(graphics).drawImage(
                srcAtlas,
                destX - srcX, destY - srcY,
                Graphics.TOP | Graphics.LEFT,
                transform);
        else
            graphics.drawImage(srcAtlas, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Returns null when the image cannot be created, after printing the path.
     */
    public static final Image loadImage(String path)
    {
        try
        {
            return Image.createImage(path);
        }
        catch (Exception e)
        {
            System.out.println("lack Image " + path);
        }
        return null;
    }

    /**
     * Reads /N.sid: a signed count byte, then per row one ignored byte and four little-endian
     * shorts for x, y, width and height, so a count of 2 is followed by two 9-byte rows. Any
     * exception is swallowed: a failed count read gives null, a later failure keeps the rows read
     * so far and zeros after them.
     */
    private short[][] loadSpriteTable(int levelIndex)
    {
        DataInputStream load = null;
        short[][] ret = null;
        try
        {
            load = new DataInputStream(getClass().
                getResourceAsStream("/" + levelIndex + ".sid"));
            int length = load.readByte();
            ret = new short[length][4];
            for (int ly = 0; ly < length; ly++)
            {
                load.readByte();

                for (int lx = 0; lx < 4; lx++)
                {
                    ret[ly][lx] = readShort(load);
                }
            }

            load.close();
        }
        catch (Exception _ex)
        {
        }
        return ret;
    }

    // Little-endian 16-bit value
    public static final short readShort(DataInputStream in) throws IOException
    {
        int ch1 = in.read();
        int ch2 = in.read();
        // read() returns -1 at the end of the stream, which makes the OR negative. Example: bytes
        // 0x34 then 0x12 give 0x1234.
        if ((ch1 | ch2) < 0)
            throw new EOFException();
        return (short) ((ch2 << 8) + (ch1 << 0));
    }

    // Little-endian 32-bit value
    public static final int readInt(DataInputStream in) throws IOException
    {
        int ch1 = in.read();
        int ch2 = in.read();
        int ch3 = in.read();
        int ch4 = in.read();
        // A -1 from any of the four reads makes the OR negative and ends in EOFException; bytes
        // 0x78, 0x56, 0x34, 0x12 give 0x12345678.
        if ((ch1 | ch2 | ch3 | ch4) < 0)
            throw new EOFException();
        return (ch4 << 24) + (ch3 << 16) + (ch2 << 8) + (ch1 << 0);
    }

    // Draws a tiled border of (w + 1) x (h + 1) slices; isWhite selects the slice set
    public void drawFrame(Image frameImage, short[][] sliceCells, int posX, int posY, int w, int h, boolean isWhite)
    {
        // offs picks the slice rows: with 0, rows 0 and 1 form the top and bottom, 4 and 5 the
        // sides and 6 and 7 the closing pieces; 2 shifts each by two. Neighbouring slices
        // alternate between the two rows of a pair, while the clipped size always comes from the
        // first row of the pair.
        int offs = 0,
        rgnIdx = 0;
        if (!isWhite) offs = 2;

        // Top and bottom edges get w + 1 slices each, six for the w of 5 used by the menus. The
        // bottom edge sits below h + 1 side pieces plus one closing-piece height.
        for (rowIndex = 0; rowIndex <= w; rowIndex++) {
            drawRegion(frameImage,
                    sliceCells[rgnIdx + offs][0], sliceCells[rgnIdx + offs][1],
                    sliceCells[offs][2], sliceCells[offs][3],
                    posX + rowIndex * sliceCells[rgnIdx + offs][2], posY, 0);

            drawRegion(frameImage,
                    sliceCells[rgnIdx + offs][0], sliceCells[rgnIdx + offs][1],
                    sliceCells[offs][2], sliceCells[offs][3],
                    posX + rowIndex * sliceCells[rgnIdx + offs][2],
                    posY + (h + 1) * sliceCells[4 + rgnIdx + offs][3] + sliceCells[6 + offs][3], 0);

            rgnIdx++;
            rgnIdx %= 2;
        }

        // The right side's x is past w + 1 top slices; after the loop rgnIdx is (w + 1) % 2, so
        // which row's width is used depends on whether w is even.
        int xx = posX + (w + 1) * sliceCells[rgnIdx + offs][2], i2 = 1;

        // Sides get h + 1 pieces each, starting at posY; the left column is the right one drawn
        // flipped horizontally.
        for (rowIndex = 0; rowIndex <= h; rowIndex++)
        {
            drawRegion(frameImage,
                    sliceCells[4 + offs + i2][0], sliceCells[4 + offs + i2][1],
                    sliceCells[4 + offs][2], sliceCells[4 + offs][3],
                    posX, posY + rowIndex * sliceCells[4 + offs + i2][3], flipHorizontal);

            drawRegion(frameImage,
                    sliceCells[4 + offs + i2][0], sliceCells[4 + offs + i2][1],
                    sliceCells[4 + offs][2], sliceCells[4 + offs][3],
                    xx, posY + rowIndex * sliceCells[4 + offs + i2][3], 0);

            i2++;
            i2 %= 2;
        }

        // Closing pieces go below both sides, again flipped on the left; the side loop leaves i2
        // equal to h % 2.
        drawRegion(frameImage,
                sliceCells[offs + 6 + i2][0], sliceCells[offs + 6 + i2][1],
                sliceCells[offs + 6][2], sliceCells[offs + 6][3],
                posX, posY + (h + 1) * sliceCells[4 + offs + i2][3], flipHorizontal);

        drawRegion(frameImage,
                sliceCells[offs + 6 + i2][0], sliceCells[offs + 6 + i2][1],
                sliceCells[offs + 6][2], sliceCells[offs + 6][3],
                xx, posY + (h + 1) * sliceCells[4 + offs + i2][3], 0);
    }

    /**
     * Sets full volume only when both onOff and musicOn are true, otherwise 0. The player keeps
     * running while muted, so run() does not rebuild it, and the control is looked up on the
     * current player because run() may have replaced it.
     */
    public void setMusic(boolean onOff)
    {
        if (player != null)
        {
            if (onOff && musicOn == true)
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(99);
            else
                ((VolumeControl) player.getControl("VolumeControl")).setLevel(0);
        }
    }

    /**
     * Loads what screenState's screen draws. Paint calls it once per state entry, when
     * repaintNeeded is set, and the flag is cleared at the end; states without a case load
     * nothing.
     */
    public void loadResources() {

        // Loads what the current screen needs
        switch (screenState) {

            case -4:
                images[0] = loadImage("/logo1.png");
                break;

            case -3:
                images[0] = loadImage("/logo2.png");
                images[1] = loadImage("/logo21.png");
                break;
            case -2:
                images[0] = loadImage("/logo3.png");
                break;

            case 0:
                cursor = loadImage("/BS.png");
                images[0] = loadImage("/title.png");

                // stage restarts at 1 whenever the title screen loads or the pause menu leaves to
                // the main menu, and rises by one per cleared stage.
                stage = 1;
                images[1] = loadImage("/LOGO_A.png");
                // The menu frames in states 1, 2 and 4 to 9 use this table, and those states do
                // not load it themselves.
                frameCells = loadSpriteTable(2);
                break;

            case 1:
                subMenuOpen = false;

                // Clears slots 0 to 10, dropping title and stage images, before the menu strips
                // and frame image load; slot 11 is left as it was.
                for (loopIndex = 0; loopIndex < 11; loopIndex++)
                    images[loopIndex] = null;
                images[1] = loadImage("/menu.png");

                images[2] = loadImage("/KK.png");

                break;

            case 2:
                // Slot 2 still holds KK.png from the state 1 load, which drawFrame uses on this
                // screen.
                images[1] = loadImage("/menu_help.png");
                break;

            case 4:
                // Each text screen resets the panel, starts at page 1 and loads word.txt with its
                // own arguments; states 4 and 9 make identical calls.
                wordPanel.reset();
                wordIndex = 1;
                wordPanel.load("/word.txt", 4, null);

                wordPanel.layout(font, 1, 108, 108);

                break;

            case 5:
                wordPanel.reset();
                wordIndex = 1;
                wordPanel.load("/word.txt", 2, null);

                wordPanel.layout(font, 4, 108, 108);
                break;

            case 6:
                wordPanel.reset();
                wordIndex = 1;
                wordPanel.load("/word.txt", 6, null);

                wordPanel.layout(font, 1, 108, 108);
                break;

            case 7:
                wordPanel.reset();
                wordIndex = 1;
                wordPanel.load("/word.txt", 8, null);

                wordPanel.layout(font, 1, 108, 108);
                break;

            case 8:
                wordPanel.reset();
                wordIndex = 1;
                wordPanel.load("/word.txt", 7, null);

                wordPanel.layout(font, 1, 108, 108);
                break;

            case 9:
                wordPanel.reset();
                wordIndex = 1;
                wordPanel.load("/word.txt", 4, null);

                wordPanel.layout(font, 1, 108, 108);
                break;

            case 11:
                try
                {
                    // nextInt() above 0 picks track 6 and anything else track 7, about evenly.
                    if (random.nextInt() > 0)
                        musicTrack = 6;
                    else
                        musicTrack = 7;
                    // The looping player stays STARTED, so it is stopped for run() to rebuild it
                    // with this track.
                    if (this.player != null)
                        this.player.stop();

                }
                catch (Exception exception)
                {}

                loopIndex = 0;
                // All slots are cleared before the stage images load.
                for (int i = 0; i < 12; i++)
                    images[i] = null;
                images[6] = loadImage("/food.png");
                // PP.png and food(s).png are queued before loadQueued runs, and food(s).png is
                // fetched from the cache only after it.
                ResourceCache.queueImage("/PP.png");

                ResourceCache.queueImage("/food(s).png");

                playerSprite = ResourceCache.loadRenderer("/PP.sfb");
                opponentSprite = ResourceCache.loadRenderer("/PP-o.sfb");
                hazardSprite = ResourceCache.loadRenderer("/GR.sfb");
                stripeSprite = ResourceCache.loadRenderer("/DD.sfb");

                ResourceCache.loadQueued();
                images[7] = ResourceCache.getImage("/food(s).png");
                images[8] = loadImage("/KK.png");
                foodCells = loadSpriteTable(0);
                iconCells = loadSpriteTable(1);
                frameCells = loadSpriteTable(2);
                chainCells = loadSpriteTable(3);

                // The Board must exist before pickRandomSet, which reads its combo arrays, and
                // before the colour choice below.
                game = new Board(this, stage);
                // MC.png holds the result icons that drawChain cuts using chainCells.
                images[4] = loadImage("/MC.png");
                pickState = pickRandomSet(pickState);
                wordPanel.reset();
                wordIndex = 1;
                // The extra argument is a random number from 1 to 5 as text.
                wordPanel.load("/word.txt", 5, Integer.toString(Math.abs(random.nextInt()) % 5 + 1));

                wordPanel.layout(font, 4, 100, 20);

                // Pick one of four colour schemes for the board
                int rnd = Math.abs(random.nextInt()) % 4;
                game.backgroundColor = game.colorPairs[rnd][0];
                game.gridColor = game.colorPairs[rnd][1];
                break;
            case 12:
                break;

            case 13:
                images[8] = loadImage("/win.png");
                // lockInput(7) ignores key presses for about seven frames, so a key still pressed
                // as the stage ends does not skip this screen.
                lockInput(7);
                break;
            case 14:
                images[8] = loadImage("/lose.png");
                lockInput(7);
                break;

            case 15:
                // DT2.png goes into slot 9, which getTriIcons returns.
                images[9] = loadImage("/DT2.png");
                break;
        }
        // Cleared last, so each screen's resources load once per entry.
        repaintNeeded = false;
    }

}
