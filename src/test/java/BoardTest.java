import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Board's rules, driven through its own update as play drives it: items that meet a racer are
 * eaten, food chains and taboo pairs, the special items, drift and two racers colliding.
 */
public class BoardTest extends OnBoard {

    @Before
    public void newBoard() {
        super.newBoard();
        // No items or events of the board's own, only those that a test drops
        board.spawnInterval = Integer.MAX_VALUE;
        board.lastEffectTime = Long.MAX_VALUE / 2;
        // The first update starts the racer's level clock
        board.update();
        GameCanvas.score = 0;
    }

    /** Drops an item of that kind on the racer, updates once and returns the points it gave. */
    int eat(int kind) {
        int score = GameCanvas.score;
        Phone.drop(board, kind);
        board.update();
        assertEquals(0, board.activeItems.size());
        return GameCanvas.score - score;
    }

    int steps(Racer r) {
        return r.getKind() * 8 + r.getLevel();
    }

    @Test
    public void aLongChainDoublesTheLastItemOnlyRightAfterAReset() {
        // 0xEEAA: kinds 14, 14, 10, 10
        assertEquals(100, eat(14));
        eat(14);
        eat(10);
        assertEquals(300, eat(10));
        assertEquals(1, board.bonusId);
        // The chain matched and reset the code, so it matches again.
        eat(14);
        eat(14);
        eat(10);
        assertEquals(300, eat(10));
        // With any item before it, the whole code no longer equals the chain.
        board.bonusId = 0;
        eat(1);
        eat(14);
        eat(14);
        eat(10);
        assertEquals(100, eat(10));
        assertEquals(0, board.bonusId);
    }

    @Test
    public void mediumChainsTripleAndShortChainsQuadrupleWithTheirIcons() {
        int[][] chains = {{4, 4, 4}, {2, 11, 12}, {8, 15, 15}, {15, 5}, {3, 3}};
        int[] points = {400, 400, 400, 500, 500};
        int[] icons = {2, 3, 4, 5, 6};
        for (int c = 0; c < chains.length; c++) {
            int last = 0;
            for (int kind : chains[c])
                last = eat(kind);
            assertEquals(points[c], last);
            assertEquals(icons[c], board.bonusId);
        }
    }

    @Test
    public void tabooPairsStunTheRacerInEitherOrder() {
        eat(1);
        eat(2);
        assertEquals(Racer.STATE_SPIN, racer.state);
        // 25 turns, one used by this update's move
        assertEquals(24, racer.turnsLeft);

        newBoard();
        eat(10);
        eat(9);
        assertEquals(Racer.STATE_SPIN, racer.state);

        newBoard();
        eat(2);
        eat(3);
        assertEquals(Racer.STATE_NORMAL, racer.state);
    }

    @Test
    public void specialItemsChangeTheRacer() {
        int steps = steps(racer);
        eat(1);
        assertEquals(steps + 1, steps(racer));
        eat(16);
        assertEquals(steps - 3, steps(racer));

        assertEquals(0, eat(17));
        assertEquals(15, racer.invulnTicks);

        eat(19);
        assertEquals(steps - 4, steps(racer));
        assertEquals(Racer.STATE_SPIN, racer.state);
        assertEquals(9, racer.turnsLeft);

        eat(25);
        assertTrue(racer.dead);
    }

    @Test
    public void onlyThePlayersFoodLowersTheGoalsAndNeverBelowZero() {
        int kind = board.chosenTypes[0];
        board.chosenCounts[0] = 1;
        board.player2 = new Racer(board, 2, true);
        board.player2.xPos = racer.xPos + 60;
        Missile item = Phone.drop(board, kind);
        item.x = board.player2.xPos;
        board.update();
        assertEquals(1, board.chosenCounts[0]);
        eat(kind);
        eat(kind);
        assertEquals(0, board.chosenCounts[0]);
    }

    @Test
    public void driftMovesTowardTheCentreOutsideItsDeadZone() {
        assertEquals(52, board.drift(50));
        assertEquals(62, board.drift(62));
        assertEquals(58, board.drift(58));
        assertEquals(68, board.drift(70));
    }

    @Test
    public void racersThatMeetArePushedApartAndMadeInvulnerable() {
        Racer computer = new Racer(board, 2, true);
        board.player2 = computer;
        racer.xPos = 50;
        computer.xPos = 60;
        board.update();
        assertEquals(Racer.STATE_BRAKE, racer.state);
        assertEquals(Racer.STATE_BRAKE, computer.state);
        assertTrue(racer.xPos < 50 && computer.xPos > 60);
        // fightTable[2][2] is 5, and 1.5 times that in ticks
        assertEquals(7, racer.invulnTicks);
        assertEquals(7, computer.invulnTicks);
        assertEquals(4, racer.turnsLeft);

        // While invulnerable they pass each other.
        racer.turnsLeft = 0;
        racer.xPos = computer.xPos;
        board.update();
        assertEquals(Racer.STATE_NORMAL, racer.state);
    }
}
