/*
 * Drives the game through its key helpers. Each test starts level 101 with newGame, presses or
 * holds keys, then checks the leader actor and the static GameState and TitleScreen fields.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.TileMap;

public class WalkTest {

    @Test
    public void leaderWalksAndStopsAtTheWall() throws Exception {
        Game.newGame(101, 1);
        assertEquals(7, GameState.screenMode);
        assertEquals(101, GameState.levelId);
        Actor leader = Game.leader();
        // posX is shifted right by 8, so positions are compared in the units the wall check uses;
        // for example, 25600 >> 8 is 100.
        int startX = leader.posX >> 8;
        // Holding 6 must carry the leader more than 100 units east, and the wall assertion then
        // shows it stopped at column 19.
        Game.hold(Canvas.KEY_NUM6, 100);
        int x = leader.posX >> 8;
        assertTrue(x > startX + 100);
        // the east wall is column 19: the leader's right edge stops one pixel before it
        assertEquals(19 * TileMap.tileW - 1, x + leader.offsets[2]);
        assertEquals(3, leader.mode);
        assertTrue(GameState.scrollX > 0);
    }

    @Test
    public void poundWithNoPartyQueuesTheMessageAndSevenTheFlightMessage() throws Exception {
        Game.newGame(101, 1);
        Game.press(Canvas.KEY_POUND);
        assertTrue(TitleScreen.messagePending);
        assertEquals(0, Game.leader().type);
        Game.press(Canvas.KEY_NUM5);
        assertFalse(TitleScreen.messagePending);
        Game.press(Canvas.KEY_NUM7);
        assertTrue(TitleScreen.messagePending);
        assertTrue(Game.leader().mode < 12);
    }

    @Test
    public void poundMakesTheNextPartyMemberLeader() throws Exception {
        Game.newGame(101, 3);
        Game.press(Canvas.KEY_POUND);
        assertEquals(1, Game.leader().type);
        Game.press(Canvas.KEY_POUND);
        Game.press(Canvas.KEY_POUND);
        // With newGame given 3, three presses of pound cycle the leader type from 0 to 1 and back
        // to 0, and no message is queued.
        assertEquals(0, Game.leader().type);
        assertFalse(TitleScreen.messagePending);
    }
}
