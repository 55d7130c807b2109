/*
 * Checks how a Racer moves through its levels, changes state, crashes and steers, working on the
 * board that OnBoard sets up. Most tests set fields directly, call setState, move, update or
 * think, and read the fields back. stepLeft turns a level into a measured sideways step. The
 * computer helper fixes the racer's random choice, and addItemsAt fills the board's item list, so
 * that think() always gives the same answer.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/**
 * The racer's level steps, its state changes and crashes.
 */
public class RacerTest extends OnBoard {

    @Before
    public void newRacer() {
        newBoard();
        // Each test starts from this racer, which is at kind 2, level 5; the tests that call
        // newRacer again start over from it.
        racer = new Racer(board, 1, false);
    }

    /** Moves the racer one turn to the left and returns how far it went. */
    int stepLeft() {
        int x = racer.xPos = 64;
        racer.direction = Racer.DIR_LEFT;
        racer.move();
        // The step is the distance covered in one move from x 64, so it reads the level's speed
        // without depending on the screen edges.
        return x - racer.xPos;
    }

    @Test
    public void levelsRollOverBetweenKindsAndStopAtBothEnds() {
        assertEquals(2, racer.getKind());
        assertEquals(5, racer.getLevel());
        // Kind 2, level 5 moves 3 px a turn.
        assertEquals(3, stepLeft());
        for (int i = 0; i < 3; i++)
            assertTrue(racer.nextLevel());
        // Level 8 is the last level of the top kind, so a fourth nextLevel fails and the level
        // stays at 8.
        assertFalse(racer.nextLevel());
        assertEquals(8, racer.getLevel());

        for (int i = 0; i < 7; i++)
            racer.prevLevel();
        // The seven calls bring the racer down to level 1; the eighth crosses into kind 1 at its
        // level 8 and still returns true, so each kind has eight levels.
        assertTrue(racer.prevLevel());
        assertEquals(1, racer.getKind());
        assertEquals(8, racer.getLevel());
        assertEquals(5, stepLeft());

        // Seven steps down to kind 1 level 1, one to kind 0 level 8, seven more to kind 0 level 1:
        // fifteen in all.
        for (int i = 0; i < 15; i++)
            assertTrue(racer.prevLevel());
        assertEquals(0, racer.getKind());
        assertEquals(1, racer.getLevel());
        assertFalse(racer.prevLevel());
        // The lowest kind and level is the fastest here, at 7 px a turn, against 5 px for kind 1
        // level 8.
        assertEquals(7, stepLeft());

        // Seven calls reach kind 0 level 8, and the eighth rolls up to kind 1 level 1.
        for (int i = 0; i < 8; i++)
            racer.nextLevel();
        assertEquals(1, racer.getKind());
        assertEquals(1, racer.getLevel());
    }

    @Test
    public void turnsLastOneTurnOrTenInFastMode() {
        racer.setState(Racer.STATE_TURNING, Racer.DIR_LEFT);
        assertEquals(Racer.STATE_TURNING, racer.state);
        assertEquals(1, racer.turnsLeft);
        // Asking again for the same turn does not add to the count.
        racer.setState(Racer.STATE_TURNING, Racer.DIR_LEFT);
        assertEquals(1, racer.turnsLeft);
        // The player flips at once and keeps the count.
        racer.setState(Racer.STATE_TURNING, Racer.DIR_RIGHT);
        assertEquals(Racer.DIR_RIGHT, racer.direction);
        assertEquals(1, racer.turnsLeft);

        newRacer();
        board.fastMode = true;
        racer.setState(Racer.STATE_TURNING, Racer.DIR_LEFT);
        racer.setState(Racer.STATE_TURNING, Racer.DIR_LEFT);
        // In fast mode the same two requests leave ten turns instead of one.
        assertEquals(10, racer.turnsLeft);
        // In fast mode the flip waits for the turn to run down.
        racer.setState(Racer.STATE_TURNING, Racer.DIR_RIGHT);
        assertEquals(Racer.DIR_LEFT, racer.direction);
    }

    @Test
    public void aJumpWaitsForTheTurnAndSpinComesFromAnyState() {
        racer.setState(Racer.STATE_TURNING, Racer.DIR_LEFT);
        // A jump is refused while a turn is running, and one move uses up the single turn so the
        // next request succeeds.
        racer.setState(Racer.STATE_JUMP, Racer.DIR_LEFT);
        assertEquals(Racer.STATE_TURNING, racer.state);
        racer.move();
        racer.setState(Racer.STATE_JUMP, Racer.DIR_LEFT);
        assertEquals(Racer.STATE_JUMP, racer.state);

        // A spin replaces even a jump, and while it lasts a turning request is ignored.
        racer.setState(Racer.STATE_SPIN, 0);
        assertEquals(Racer.STATE_SPIN, racer.state);
        racer.setState(Racer.STATE_TURNING, Racer.DIR_LEFT);
        assertEquals(Racer.STATE_SPIN, racer.state);

        // With no turns left, update ends the spin and returns the racer to normal.
        racer.turnsLeft = 0;
        racer.update();
        assertEquals(Racer.STATE_NORMAL, racer.state);
    }

    @Test
    public void aCrashBrakesUnlessInvulnerableOrSpinning() {
        // The crash's argument becomes the brake's length in turns.
        racer.crash(15);
        assertEquals(Racer.STATE_BRAKE, racer.state);
        assertEquals(15, racer.turnsLeft);

        newRacer();
        racer.addInvulnTicks(3);
        racer.crash(15);
        // While invulnerable, neither a crash nor a direct brake request changes the state.
        racer.setState(Racer.STATE_BRAKE, 0);
        assertEquals(Racer.STATE_NORMAL, racer.state);

        newRacer();
        racer.setState(Racer.STATE_SPIN, 0);
        racer.crash(15);
        assertEquals(Racer.STATE_SPIN, racer.state);
    }

    @Test
    public void thePlayerStopsAtTheEdgesAndTheComputerWraps() {
        // The player is held between x 5 and x 123: 4 becomes 5 and 130 becomes 123.
        racer.xPos = 4;
        racer.update();
        assertEquals(5, racer.xPos);
        racer.xPos = 130;
        racer.update();
        assertEquals(123, racer.xPos);

        Racer computer = new Racer(board, 2, true);
        computer.turnsLeft = 5;
        computer.direction = Racer.DIR_STRAIGHT;
        computer.xPos = 130;
        computer.update();
        // A computer racer wraps instead: past the right edge it lands at 3, below zero at 118.
        assertEquals(3, computer.xPos);
        computer.xPos = -1;
        computer.update();
        assertEquals(118, computer.xPos);
    }

    /** A computer racer at x 64 whose next think() takes the given random choice. */
    Racer computer(final int selected) throws Exception {
        Racer computer = new Racer(board, 2, true);
        computer.xPos = 64;
        // The random source is a private field, so reflection swaps it for one whose no-argument
        // nextInt always returns the chosen value; other Random methods keep their normal
        // behaviour.
        Field rand = Racer.class.getDeclaredField("rand");
        rand.setAccessible(true);
        rand.set(computer, new Random() {
            public int nextInt() {
                return selected;
            }
        });
        return computer;
    }

    void addItemsAt(int... xs) {
        // The list is cleared first, so only the given x positions are on the board.
        board.activeItems.removeAllElements();
        for (int x : xs) {
            Missile item = new Missile(1);
            item.x = x;
            board.activeItems.addElement(item);
        }
    }

    @Test
    public void theComputerChasesTheClosestItemAndTurnsAwayFromThePlayer() throws Exception {
        // Speed 3: the closest item 16 px to the right takes 5 turns.
        addItemsAt(80, 110);
        // Of the items at 80 and 110 the racer picks 80, 16 px away; 16 / 3 is 5 with the
        // remainder dropped.
        Racer computer = computer(10);
        computer.think();
        assertEquals(Racer.DIR_RIGHT, computer.direction);
        assertEquals(5, computer.turnsLeft);

        // 14 px to the left takes 4 turns, and the turn goes on after an update.
        addItemsAt(50, 20);
        // 14 px left at 3 px a turn is 4.67, so 4 turns.
        computer = computer(10);
        computer.think();
        assertEquals(Racer.DIR_LEFT, computer.direction);
        assertEquals(4, computer.turnsLeft);
        computer.update();
        assertEquals(Racer.STATE_TURNING, computer.state);
        // One update carries out a turn step: 64 − 3 = 61, and the state is still turning.
        assertEquals(61, computer.xPos);

        // 24 px left of the player, it turns left for 8 turns.
        board.player.xPos = 88;
        // With the random value 60 the racer steers away from the player rather than toward the
        // items still at 50 and 20: the 24 px gap at 3 px a turn gives 8 turns.
        computer = computer(60);
        computer.think();
        assertEquals(Racer.DIR_LEFT, computer.direction);
        assertEquals(8, computer.turnsLeft);
    }
}
