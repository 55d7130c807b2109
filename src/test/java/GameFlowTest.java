/*
 * Plays the game through the real canvas with Phone's key presses, one test after another in name
 * order. Each test after the first starts from the screen the one before left, so most return to
 * the main menu first. Screen states as used here: 0 title, 1 main menu, 11 level intro, 12 play,
 * 13 won, 14 lost, 15 pause, with the splash screens below 0. Keys: -1 up, -2 down, -3 left, -4
 * right, -5 select, -6 and -7 soft keys. The music tests swap the canvas's private player field
 * for a proxy made by recordingPlayer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The game played as a player plays it, from the start: it runs in a JVM of its own, so the
 * splash screens and the title are seen first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameFlowTest {

    /**
     * Started once, in a JVM of this class's own, so a1 sees the game's real start.
     */
    static GameCanvas canvas;

    @BeforeClass
    public static void startPhone() throws Exception {
        canvas = Phone.start();
    }

    @Test
    public void a1StartShowsTheSplashScreensThenTheTitle() {
        // Phone.start records each change of screenState it sees while polling from the canvas's
        // creation to the title.
        List<Integer> seen = Phone.startStates;
        assertTrue(seen.toString(), seen.contains(-3));
        // From the first -3 on, exactly -3, -2, -1 and then the title, with nothing between them.
        assertEquals(Arrays.asList(-3, -2, -1, 0), seen.subList(seen.indexOf(-3), seen.size()));
        assertNotNull(canvas.images[0]);
        assertNotNull(canvas.cursor);
    }

    @Test
    public void a2TitleOpensTheMainMenuWhoseCursorWraps() throws Exception {
        Phone.awaitState(0);
        Phone.press(-3);
        Phone.awaitState(1);
        assertEquals(0, canvas.mainMenuSel[0]);
        // Up from item 0 wraps to item 5, so the menu has six items; down from 5 wraps back to 0.
        Phone.press(-1);
        assertEquals(5, canvas.mainMenuSel[0]);
        Phone.press(-2);
        assertEquals(0, canvas.mainMenuSel[0]);
        Phone.press(-2);
        assertEquals(1, canvas.mainMenuSel[0]);
        Phone.press(-1);
        assertEquals(0, canvas.mainMenuSel[0]);
    }

    @Test
    public void a3NewGameChoosesOneOrTwoPlayers() throws Exception {
        Phone.toMainMenu();
        Phone.press(-5);
        assertTrue(canvas.subMenuOpen);
        // The right soft key closes the submenu but stays in the main menu.
        Phone.press(-7);
        assertFalse(canvas.subMenuOpen);
        assertEquals(1, GameCanvas.screenState);

        // Select opens the submenu and picks its first item, one player.
        Phone.press(-5, -5);
        Phone.awaitState(11);
        assertEquals(1, Phone.levelOf(canvas.game));
        assertEquals(1, canvas.game.chosenTypes.length);
        assertNull(canvas.game.player2);

        // Starts play from the intro, so toMainMenu leaves through the pause menu.
        Phone.press(-5);
        Phone.toMainMenu();
        // The submenu's second item adds a computer as player2.
        Phone.press(-5, -2, -5);
        Phone.awaitState(11);
        assertTrue(canvas.game.player2.isComputer);
        assertFalse(canvas.game.player.isComputer);
    }

    @Test
    public void a4AKeyStartsPlayWithTheTimerAt150Seconds() throws Exception {
        Phone.toMainMenu();
        Phone.press(-5, -5);
        Phone.awaitState(11);
        Phone.press(-5);
        Phone.awaitState(12);
        assertTrue(canvas.game.showTimer);
        // timeLeft counts milliseconds down from 150000; the 2 s window covers the paints between
        // the key and this check.
        assertTrue(canvas.timeLeft <= 150000 && canvas.timeLeft > 148000);
    }

    @Test
    public void a5PlayMovesEatsKnocksAwayAndJumps() throws Exception {
        Board board = Phone.newGame();
        Racer racer = board.player;
        int start = racer.xPos;
        Phone.hold(-3, "the racer to move left", () -> racer.xPos < start);
        int left = racer.xPos;
        Phone.hold(-4, "the racer to move right", () -> racer.xPos > left);

        int count = board.chosenCounts[0];
        int score = GameCanvas.score;
        // Phone.drop sets 100 points, and a chain bonus can add more, hence at least 100.
        Phone.drop(board, board.chosenTypes[0]);
        Phone.await("the goal count to fall", () -> board.chosenCounts[0] < count);
        assertTrue(GameCanvas.score >= score + 100);

        Missile item = new Missile(1);
        item.x = racer.xPos;
        item.y = 10;
        board.activeItems.addElement(item);
        // Up knocks a near item away and starts it moving.
        Phone.press(-1);
        Phone.await("the item knocked away", () -> item.moving);

        Phone.hold(-2, "the racer to jump", () -> racer.state == Racer.STATE_JUMP);
    }

    @Test
    public void a6ClearingEveryGoalWinsAndLeadsToLevelTwo() throws Exception {
        Board board = Phone.newGame();
        for (int i = 0; i < board.chosenTypes.length; i++) {
            while (board.chosenCounts[i] > 0) {
                int count = board.chosenCounts[i];
                Phone.drop(board, board.chosenTypes[i]);
                // A copy of i for the lambda, which needs an effectively final variable.
                int goal = i;
                // State 13 also ends the wait, since the last goal item ends the level.
                Phone.await("the goal count to fall", () -> board.chosenCounts[goal] < count || GameCanvas.screenState == 13);
            }
        }
        Phone.awaitState(13);
        // Select on the win screen opens level 2's intro.
        Phone.press(-5);
        Phone.awaitState(11);
        assertEquals(2, Phone.levelOf(canvas.game));
        // Starts level 2's play so toMainMenu leaves through the pause menu.
        Phone.press(-5);
        // Leaving through the pause menu, the next new game starts at level 1 again.
        Phone.toMainMenu();
        assertEquals(1, Phone.levelOf(Phone.newGame()));
        Phone.toMainMenu();
    }

    @Test
    public void a7RunningOutOfTimeOrABombLoses() throws Exception {
        // The timer is run out; the high-score canvas must show the same score.
        int score = Phone.loseWithAScore();
        assertEquals(score, Phone.scores().score);
        Phone.closeScores();
        // Closing the scores returns to the title.
        Phone.awaitState(0);

        Board board = Phone.newGame();
        // Kind 25 is the bomb. The racer dies while time is left, so the loss comes from the bomb.
        Phone.drop(board, 25);
        Phone.awaitState(14);
        assertTrue(board.player.dead);
        assertTrue(canvas.timeLeft > 0);
        Phone.press(-5);
        Phone.closeScores();
    }

    @Test
    public void a8PauseStopsTheTimerResumesLeavesAndSetsMusic() throws Exception {
        Board board = Phone.newGame();
        Phone.press(-6);
        Phone.awaitState(15);
        assertFalse(board.showTimer);
        long timeLeft = canvas.timeLeft;
        Thread.sleep(300);
        // After 300 ms paused, timeLeft has not moved.
        assertEquals(timeLeft, canvas.timeLeft);

        // Pause item 0 resumes play.
        while (canvas.pauseMenuSel[0] != 0)
            Phone.press(-1);
        Phone.press(-5);
        Phone.awaitState(12);
        assertTrue(board.showTimer);

        List<Integer> levels = new ArrayList<Integer>();
        Field player = GameCanvas.class.getDeclaredField("player");
        player.setAccessible(true);
        // The private player field is swapped for a proxy that records each volume level set.
        player.set(canvas, recordingPlayer(levels));
        // Pause, down twice to item 2, and select twice: the levels 0 then 99 show music switched
        // off, then on.
        Phone.press(-6, -2, -2, -5, -5);
        assertEquals(2, canvas.pauseMenuSel[0]);
        assertEquals(Arrays.asList(0, 99), levels);

        // Two more steps down reach an item that ends the game in the main menu and drops the
        // board.
        Phone.press(-2, -2, -5);
        Phone.awaitState(1);
        assertNull(canvas.game);
    }

    @Test
    public void a9TheKeyCodeUnlocksLosingAtOnceAndInvulnerability() throws Exception {
        Phone.toMainMenu();
        assertFalse(canvas.cheatUnlocked);
        // Down, down, up, up, right, left, right, left in the main menu.
        Phone.press(-2, -2, -1, -1, -4, -3, -4, -3);
        assertTrue(canvas.cheatUnlocked);

        Board board = Phone.newGame();
        // The digit keys arrive as their character codes: '9' makes the racer invulnerable and '7'
        // loses at once, without death and with time left.
        Phone.press('9');
        assertTrue(board.player.invulnTicks > 10);
        Phone.press('7');
        Phone.awaitState(14);
        assertFalse(board.player.dead);
        assertTrue(canvas.timeLeft > 0);
        Phone.press(-5);
        Phone.closeScores();
    }

    @Test
    public void b1TheLevelIntroRestartsTheMusicWithTheLevelTrack() throws Exception {
        Phone.toMainMenu();
        Field player = GameCanvas.class.getDeclaredField("player");
        player.setAccessible(true);
        Player looping = recordingPlayer(new ArrayList<Integer>());
        // The intro is expected to build a new player; the wait below ends when the field no
        // longer holds this one.
        player.set(canvas, looping);
        Phone.press(-5, -5);
        Phone.awaitState(11);
        Phone.await("the player rebuilt", () -> {
            try {
                return player.get(canvas) != looping;
            } catch (IllegalAccessException e) {
                // The lambda cannot throw the checked exception, so it becomes an assertion
                // failure.
                throw new AssertionError(e);
            }
        });
        Phone.press(-5);
        Phone.toMainMenu();
    }

    /** A looping player, started until stopped, whose volume control notes each level that the game sets. */
    static Player recordingPlayer(final List<Integer> levels) {
        // A one-element array, so the anonymous handler can change the flag it captures.
        final boolean[] stopped = {false};
        final VolumeControl volume = (VolumeControl) Proxy.newProxyInstance(VolumeControl.class.getClassLoader(),
            new Class[] {VolumeControl.class}, new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("setLevel"))
                        levels.add((Integer) args[0]);
                    // setLevel returns an int, so 0 suits it.
                    return 0;
                }
            });
        return (Player) Proxy.newProxyInstance(Player.class.getClassLoader(), new Class[] {Player.class},
            new InvocationHandler() {
                public Object invoke(Object proxy, Method method, Object[] args) {
                    if (method.getName().equals("stop"))
                        stopped[0] = true;
                    // Reports STARTED until stop is called, then PREFETCHED, as a started looping
                    // player would.
                    if (method.getName().equals("getState"))
                        return stopped[0] ? Player.PREFETCHED : Player.STARTED;
                    if (method.getName().equals("getControl"))
                        return volume;
                    Class type = method.getReturnType();
                    // Other calls return 0 for long and int results and null for the rest.
                    return type == long.class ? (Object) 0L : type == int.class ? (Object) 0 : null;
                }
            });
    }
}
