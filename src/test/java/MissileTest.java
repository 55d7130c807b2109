import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Falling items: the hit circle around the racer, the fall, and the paths of items knocked away.
 */
public class MissileTest extends OnBoard {

    Missile item(int kind, int dx, int dy) {
        Missile item = new Missile(kind);
        item.x = racer.xPos + dx;
        item.y = racer.yPos - 18 + dy;
        return item;
    }

    @Test
    public void anItemHitsWithinFifteenPixelsOfAPointAboveTheRacer() {
        assertTrue(item(1, 9, 12).collidesWith(racer));
        assertFalse(item(1, 9, 13).collidesWith(racer));
        assertTrue(item(1, -15, 0).collidesWith(racer));
        assertFalse(item(1, 0, 16).collidesWith(racer));
    }

    @Test
    public void itemsFallByTheirSpeedAndTheBombWaitsTenMoves() {
        Missile item = item(1, 0, -60);
        item.setSpeed(4);
        item.move();
        assertEquals(racer.yPos - 74, item.y);

        Missile bomb = item(25, 0, -60);
        for (int i = 0; i < 10; i++)
            bomb.move();
        assertEquals(racer.yPos - 78, bomb.y);
        bomb.move();
        assertEquals(racer.yPos - 72, bomb.y);
    }

    /** Puts the item in play, presses up and plays out its path. */
    Missile knock(Missile item, int moves) {
        board.activeItems.addElement(item);
        board.handleKeys(4, 0);
        for (int i = 0; i < moves; i++)
            item.move();
        return item;
    }

    @Test
    public void upKnocksANearItemAlongTheRacersPath() {
        // The starting kind 2 uses the offset tables for 12 moves: right of the racer it rises
        // 35 px and drifts 10 px right.
        Missile right = knock(item(1, 5, -30), 12);
        assertEquals(racer.xPos + 15, right.x);
        assertEquals(racer.yPos - 83, right.y);
        assertTrue(right.moving);
        right.move();
        assertFalse(right.moving);
        assertNull(right.dxs);

        Missile left = knock(item(1, -5, -30), 12);
        assertEquals(racer.xPos - 29, left.x);

        // Kind 0 pushes the item 20 moves of half its speed sideways and its speed down.
        while (racer.prevLevel())
            ;
        Missile fast = knock(item(1, 5, -30), 20);
        assertEquals(racer.xPos + 65, fast.x);
        assertEquals(racer.yPos - 48 + 120, fast.y);

        // Kind 1 does the same for 40 moves.
        for (int i = 0; i < 8; i++)
            racer.nextLevel();
        Missile slow = knock(item(1, 5, -30), 40);
        assertEquals(racer.xPos + 125, slow.x);
    }

    @Test
    public void upLeavesTheBombAndItemsTooCloseOrTooFarAlone() {
        assertFalse(knock(item(25, 0, -30), 0).moving);
        assertFalse(knock(item(1, 0, 0), 0).moving);
        assertFalse(knock(item(1, 20, -30), 0).moving);
    }
}
