/*
 * Drives the running game through key presses on the emulated phone and checks the screens it
 * reaches. The tests cover the high score table, entering a name for a new top score, the help
 * pages and the main menu's text pages. The helpers read the canvas's live selection arrays and
 * screen state, press keys until the wanted item is selected, and wait for each screen before
 * asserting. Screen state 1 is the main menu and 2 the help menu.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Display;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.util.ExtendedRecordListener;

/**
 * The screens around play: high scores, the help pages and the two text pages of the main menu.
 */
public class ScreensTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    static void toMenuItem(int[] sel, int item) throws InterruptedException {
        // sel is the canvas's own selection array, so it is read again after each press; the item
        // has to be one the selection reaches by pressing, or the loop does not end.
        while (sel[0] != item)
            Phone.press(-2);
    }

    /** Moves the cursor to the item, confirms it and waits for the screen it opens. */
    static void choose(int[] sel, int item, int state) throws InterruptedException {
        toMenuItem(sel, item);
        Phone.press(-5);
        Phone.awaitState(state);
    }

    /** The right soft key, back to the screen before. */
    static void back(int state) throws InterruptedException {
        Phone.press(-7);
        Phone.awaitState(state);
    }

    @Test
    public void theMainMenuShowsTheHighScoreTable() throws Exception {
        Phone.toMainMenu();
        toMenuItem(canvas.mainMenuSel, 2);
        Phone.press(-5);
        // Menu item 2 opens the score canvas on its table, which always holds five names.
        ScoreCanvas scores = Phone.scores();
        assertEquals(ScoreCanvas.SCOREBOARD, scores.screen);
        assertEquals(5, scores.names.length);
        Phone.closeScores();
        assertEquals(1, GameCanvas.screenState);
    }

    @Test
    public void aNewTopScoreAsksForAValidNameAndIsSaved() throws Exception {
        int score = Phone.loseWithAScore();
        ScoreCanvas scores = Phone.scores();
        assertEquals(ScoreCanvas.NEW_TOP_SCORE, scores.screen);
        // The score reached in the game beats every row, so it goes in at the top.
        assertEquals(1, scores.insertIndex);

        Phone.press(scores, -5);
        Phone.await("the name form", () -> Phone.current() == scores.inputForm);
        // An empty name and one with a hyphen are each rejected with an alert, after which the
        // name form returns.
        for (String wrong : new String[] {"", "Ann-7"}) {
            scores.nameField.setString(wrong);
            scores.commandAction(scores.okCommand, scores.inputForm);
            Phone.await("the alert", () -> Phone.current() instanceof Alert);
            Phone.await("the form after the alert", () -> Phone.current() == scores.inputForm);
        }
        scores.nameField.setString("Ann7");
        scores.commandAction(scores.okCommand, scores.inputForm);
        Phone.await("the score canvas", () -> Phone.current() == scores);
        assertEquals("Ann7", scores.playerName);

        // Counts the record store's opens less its closes while the table is saved.
        int[] open = {0};
        MIDletBridge.getRecordStoreManager().setRecordListener((ExtendedRecordListener) Proxy.newProxyInstance(
            ExtendedRecordListener.class.getClassLoader(), new Class[] {ExtendedRecordListener.class},
            (proxy, method, args) -> {
                if (method.getName().equals("recordStoreEvent"))
                    open[0] += (Integer) args[0] == ExtendedRecordListener.RECORDSTORE_OPEN ? 1
                        : (Integer) args[0] == ExtendedRecordListener.RECORDSTORE_CLOSE ? -1 : 0;
                return null;
            }));
        Phone.press(scores, -6);
        Phone.await("the table", () -> scores.screen == ScoreCanvas.SCOREBOARD);
        // The listener is removed before asserting, so the checks' own opening of the store is not
        // counted; zero means each open during the save was matched by a close.
        MIDletBridge.getRecordStoreManager().setRecordListener(null);
        assertEquals(0, open[0]);
        RecordStore store = RecordStore.openRecordStore("score_send", false);
        // The 13 records are the player name, "123456", five name and score pairs, and a final
        // record holding the byte length of each of the first twelve: 4 for "Ann7", 6 for
        // "123456", "empty" 5 and "0" 1.
        assertEquals(13, store.getNumRecords());
        assertEquals("Ann7", new String(store.getRecord(1)));
        assertEquals("123456", new String(store.getRecord(2)));
        assertEquals("Ann7", new String(store.getRecord(3)));
        assertEquals("" + score, new String(store.getRecord(4)));
        assertEquals("empty", new String(store.getRecord(5)));
        assertArrayEquals(new byte[] {4, 6, 4, (byte) ("" + score).length(), 5, 1, 5, 1, 5, 1, 5, 1},
            store.getRecord(13));
        store.closeRecordStore();

        // A new canvas reads the saved store back: the player name, the new top row, and 0 for the
        // rows below it.
        ScoreCanvas reread = new ScoreCanvas(Display.getDisplay(ExampleMIDlet.instance), canvas);
        assertEquals("Ann7", reread.playerName);
        assertEquals("Ann7", reread.names[0]);
        assertEquals("" + score, reread.scores[0]);
        assertEquals("0", reread.scores[1]);
        Phone.closeScores();
    }

    @Test
    public void theHelpMenuOpensFourPagedTexts() throws Exception {
        Phone.toMainMenu();
        // Main menu item 1 opens the help menu; help items 0 to 3 open states 6 to 9, and help
        // item 4 leads back to the main menu.
        choose(canvas.mainMenuSel, 1, 2);
        for (int item = 0; item < 4; item++) {
            choose(canvas.helpMenuSel, item, 6 + item);
            assertPaging();
            back(2);
        }
        choose(canvas.helpMenuSel, 4, 1);
        // Opening help once more checks that the back key also leaves it for the main menu.
        choose(canvas.mainMenuSel, 1, 2);
        back(1);
    }

    /** Pages count from 1 to getPageCount(); paging stops at both ends. */
    static void assertPaging() throws InterruptedException {
        int pages = canvas.wordPanel.getPageCount();
        assertTrue(pages >= 1);
        assertEquals(1, canvas.wordIndex);
        // On the first page the key code -1 does nothing, while -2 advances a page up to the last,
        // where a further press has no effect.
        Phone.press(-1);
        assertEquals(1, canvas.wordIndex);
        for (int page = 2; page <= pages; page++) {
            Phone.press(-2);
            assertEquals(page, canvas.wordIndex);
        }
        Phone.press(-2);
        assertEquals(pages, canvas.wordIndex);
    }

    @Test
    public void theMainMenuOpensItsTwoTextPages() throws Exception {
        Phone.toMainMenu();
        // Main menu items 3 and 4 open states 4 and 5; the page opened by item 4 has a single
        // page.
        choose(canvas.mainMenuSel, 3, 4);
        assertPaging();
        back(1);

        choose(canvas.mainMenuSel, 4, 5);
        assertEquals(1, canvas.wordPanel.getPageCount());
        back(1);
    }
}
