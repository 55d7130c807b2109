/*
 * Checks where showWithScore places a new score in a fixed table of 50, 40, 30, 20 and 10, and
 * which screen it opens. insertIndex counts rows from 1. A score that beats no row gets 6, one
 * past the table, and goes straight to the scoreboard.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Display;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Where a score goes into the descending table of five.
 */
public class ScoreCanvasTest {

    static GameCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    @AfterClass
    public static void backToTheGame() throws Exception {
        // The game canvas is made current again and awaited, so tests run later find the phone
        // back on the game.
        Display.getDisplay(ExampleMIDlet.instance).setCurrent(canvas);
        Phone.await("the game's canvas", () -> Phone.current() == canvas);
    }

    static ScoreCanvas show(int score) {
        ScoreCanvas scores = new ScoreCanvas(Display.getDisplay(ExampleMIDlet.instance), canvas);
        scores.scores = new String[] {"50", "40", "30", "20", "10"};
        // Only the score argument varies; the table is reset before each call, so earlier calls do
        // not affect later ones.
        scores.showWithScore(0, score);
        scores.running = false;
        return scores;
    }

    @Test
    public void aScoreGoesAboveTheFirstRowItBeats() {
        assertEquals(1, show(60).insertIndex);
        assertEquals(3, show(35).insertIndex);
        // A tie does not beat a row.
        assertEquals(4, show(30).insertIndex);
        assertEquals(ScoreCanvas.NEW_TOP_SCORE, show(11).screen);
        ScoreCanvas low = show(10);
        assertEquals(6, low.insertIndex);
        assertEquals(ScoreCanvas.SCOREBOARD, low.screen);
    }
}
