import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.app.Headless;

/**
 * Starts the game once per test JVM the way the phone does: ExampleMIDlet in MicroEmulator's
 * headless device with a 128x128 screen, and drives it with the key codes that a phone sends.
 */
public class Phone {

    static GameCanvas canvas;

    /** The screen states seen from the canvas's start to the title, in order. */
    static List<Integer> startStates = new ArrayList<Integer>();

    static synchronized GameCanvas start() throws Exception {
        if (canvas == null) {
            Thread emulator = new Thread(new Runnable() {
                public void run() {
                    Headless.main(new String[] {"--resizableDevice", "128", "128", "--rms", "memory",
                        "--appclassloader", "system", "ExampleMIDlet"});
                }
            });
            emulator.setDaemon(true);
            emulator.start();
            await("the game canvas", () -> ExampleMIDlet.instance != null && ExampleMIDlet.instance.canvas != null);
            canvas = ExampleMIDlet.instance.canvas;
            while (startStates.isEmpty() || GameCanvas.screenState != 0) {
                if (startStates.isEmpty() || startStates.get(startStates.size() - 1) != GameCanvas.screenState)
                    startStates.add(GameCanvas.screenState);
                Thread.sleep(1);
            }
            startStates.add(0);
            awaitState(0);
        }
        return canvas;
    }

    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(10);
        }
    }

    static void awaitState(int state) throws InterruptedException {
        await("screen state " + state, () -> GameCanvas.screenState == state && !canvas.repaintNeeded);
    }

    static Displayable current() {
        return Display.getDisplay(ExampleMIDlet.instance).getCurrent();
    }

    /** Presses and releases a key on the game canvas once a paint has seen it held. */
    static void press(int keyCode) throws InterruptedException {
        await("keys free", () -> GameCanvas.keyLockTicks == 0 && GameCanvas.lastKeys == 0);
        canvas.keyPressed(keyCode);
        // A paint that hides the canvas or locks the keys clears them at once.
        await("a paint with key " + keyCode, () -> GameCanvas.lastKeys != 0 || GameCanvas.keysDown == 0);
        canvas.keyReleased(keyCode);
        // The next paint starts only after the one that acted on the key has ended.
        await("the paint after key " + keyCode, () -> GameCanvas.lastKeys == 0);
    }

    /** Holds a key down, as a player does, until the condition holds. */
    static void hold(int keyCode, String what, BooleanSupplier condition) throws InterruptedException {
        await("keys free", () -> GameCanvas.keyLockTicks == 0 && GameCanvas.lastKeys == 0);
        canvas.keyPressed(keyCode);
        try {
            await(what, condition);
        } finally {
            canvas.keyReleased(keyCode);
        }
        await("the key released", () -> GameCanvas.lastKeys == 0);
    }

    static void press(int... keyCodes) throws InterruptedException {
        for (int keyCode : keyCodes)
            press(keyCode);
    }

    /** Presses a key on the high-score canvas and waits for its loop to take it. */
    static void press(ScoreCanvas scores, int keyCode) throws InterruptedException {
        scores.keyPressed(keyCode);
        await("the score loop to take key " + keyCode, () -> scores.keyCode == 0);
    }

    /** Waits for the high-score canvas that the game shows. */
    static ScoreCanvas scores() throws InterruptedException {
        await("the high-score canvas", () -> current() instanceof ScoreCanvas);
        return (ScoreCanvas) current();
    }

    /** Leaves the high-score canvas with the right soft key, back to the game's canvas. */
    static void closeScores() throws InterruptedException {
        ScoreCanvas scores = scores();
        if (scores.screen == ScoreCanvas.NEW_TOP_SCORE)
            press(scores, -7);
        await("the table", () -> scores.screen == ScoreCanvas.SCOREBOARD);
        press(scores, -7);
        await("the game's canvas", () -> current() == canvas);
    }

    /** From the title, the main menu, the level intro or play, back to the main menu with the cursor on item 0. */
    static void toMainMenu() throws InterruptedException {
        if (GameCanvas.screenState == 11)
            press(-5);
        if (GameCanvas.screenState == 12)
            press(-6);
        if (GameCanvas.screenState == 15) {
            while (canvas.pauseMenuSel[0] != 1)
                press(-2);
            press(-5);
        }
        if (GameCanvas.screenState == 0)
            press(-5);
        awaitState(1);
        if (canvas.subMenuOpen)
            press(-7);
        while (canvas.mainMenuSel[0] != 0)
            press(-1);
    }

    /** From the main menu: new game, one player, to play on level 1. */
    static Board newGame() throws InterruptedException {
        toMainMenu();
        press(-5, -5);
        awaitState(11);
        press(-5);
        awaitState(12);
        return canvas.game;
    }

    /** Plays a new game, eats one goal item and lets the timer run out; returns the score. */
    static int loseWithAScore() throws InterruptedException {
        Board board = newGame();
        drop(board, board.chosenTypes[0]);
        await("a score", () -> GameCanvas.score > 0);
        int score = GameCanvas.score;
        canvas.timeLeft = 50;
        awaitState(14);
        press(-5);
        return score;
    }

    static int levelOf(Board board) throws Exception {
        Field level = Board.class.getDeclaredField("level");
        level.setAccessible(true);
        return level.getInt(board);
    }

    /** Puts an item of that kind where the racer's next update meets it. */
    static Missile drop(Board board, int kind) {
        Missile item = new Missile(kind);
        item.setPoints(100);
        item.x = board.player.xPos;
        item.y = board.player.yPos - 18;
        board.activeItems.addElement(item);
        return item;
    }
}
