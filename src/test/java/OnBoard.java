import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Rule tests on a Board of their own, made while the game waits in its main menu.
 */
public abstract class OnBoard {

    static GameCanvas canvas;
    Board board;
    Racer racer;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
        Phone.toMainMenu();
    }

    @Before
    public void newBoard() {
        board = new Board(canvas, 1);
        racer = board.player;
    }
}
