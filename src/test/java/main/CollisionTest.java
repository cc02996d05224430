/*
 * Checks tile walls on map p101 and how Actor.moveX and moveY stop an actor flush against them.
 * Positions are pixel values shifted left 8 bits, and offsets give body edges relative to the
 * position: index 0 left, 2 right, 1 top, 3 bottom, as the asserted sums show.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.TileMap;

/** The wall rules of TileMap and Actor.moveX/moveY that walking rests on (map p101). */
public class CollisionTest {

    private static Actor hero(int x, int y) throws Exception {
        Game.newGame(101, 1);
        Actor a = Game.leader();
        a.posX = x << 8;
        a.posY = y << 8;
        return a;
    }

    @Test
    public void tilesOutsideTheMapAreWalls() throws Exception {
        Game.boot();
        TileMap.load("/m_date/p101.DAT");
        assertEquals(20, TileMap.cols);
        assertEquals(3, TileMap.getTile(-1, 5));
        assertEquals(3, TileMap.getTile(5, TileMap.rows));
        // Column 0 on this map is a wall tile, while (5, 5) is open.
        assertEquals(3, TileMap.getTile(0, 5));
        assertEquals(0, TileMap.getTile(5, 5));
    }

    @Test
    public void moveSnapsAgainstAWallOnEachSide() throws Exception {
        // the block of columns 2-3, rows 10-12 (x 32..63, y 160..207)
        Actor a = hero(70, 190);
        // The left edge one pixel inside the block's right column at 63; a left move pushes it out
        // to 64 and reports type 3 in hitLeft.
        a.posX = (63 - a.offsets[0]) << 8;
        assertTrue(a.moveX(-1, false));
        assertEquals(64, (a.posX >> 8) + a.offsets[0]);
        assertEquals(3, a.hitLeft);

        // The right edge one pixel into the block at 32 snaps back to 31 on a right move.
        a.posX = (31 - a.offsets[2] + 1) << 8;
        assertTrue(a.moveX(1, false));
        assertEquals(31, (a.posX >> 8) + a.offsets[2]);

        a.posX = 48 << 8;
        a.posY = (208 - a.offsets[1] - 2) << 8;
        assertTrue(a.moveY(-1, false));
        assertEquals(208, (a.posY >> 8) + a.offsets[1]);

        a.posY = (160 - a.offsets[3] + 2) << 8;
        assertTrue(a.moveY(1, false));
        assertEquals(159, (a.posY >> 8) + a.offsets[3]);

        // At y 240 nothing is in the way, so both moves report no hit.
        a.posY = 240 << 8;
        assertFalse(a.moveY(1, false));
        assertFalse(a.moveX(-1, false));
    }

    @Test
    public void walkingIntoAWallCornerSlidesRoundIt() throws Exception {
        // feet two pixels below the block's top edge, right of it: walking left slides up past it
        Actor a = hero(80, 161);
        // Feet at 163 sit just inside the block's top rows; holding left for 40 frames must lift
        // the actor and carry its left edge past x 32.
        a.posY = (161 - a.offsets[3] + 2) << 8;
        int startY = a.posY >> 8;
        Game.hold(Canvas.KEY_NUM4, 40);
        assertTrue((a.posY >> 8) < startY);
        assertTrue((a.posX >> 8) + a.offsets[0] < 32);
    }
}
