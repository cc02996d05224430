/*
 * These tests drive the purchase prompts through the running game loop and the PaymentGateway.
 * They check that unpaid requests change nothing, that paid ones grant their reward and save it,
 * and that the records load back from the record store. Each battle test starts level 101 with two
 * heroes and walks the leader into the type-140 actor, because the selections act on the battle
 * menu state. setPaid(true) is undone in a finally block because the gateway state is static.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.PaymentGateway;

public class PurchaseTest {

    /** Touches the wanderer of level 101 until the battle starts. */
    private static void startBattle() throws Exception {
        // Positions carry 8 fractional bits, hence the << 8 shift. The leader is placed 20 pixels
        // above the type-140 actor, and key 8 is held for up to 40 rounds until the battle starts.
        Game.newGame(101, 2);
        Actor leader = Game.leader();
        for (int i = 21; i < GameState.actorCount; i++) {
            if (GameState.actors[i].type == 140) {
                leader.posX = GameState.actors[i].posX;
                leader.posY = GameState.actors[i].posY - (20 << 8);
            }
        }
        for (int i = 0; i < 40 && !GameState.battleStarted; i++) {
            Game.hold(Canvas.KEY_NUM8, 1);
        }
        assertTrue(GameState.battleStarted);
        assertTrue(TitleScreen.menuState.getEnemyCount() > 0);
    }

    /**
     * Returns the count of a consumable in the status list (list 1), or 0 when it is absent.
     */
    private static int itemCount(int id) {
        for (int i = 0; i < GameData2.getStatusListSize(); i++) {
            if (GameData2.getInventoryId(1, i) == id) {
                return GameData2.getInventoryCount(1, i);
            }
        }
        return 0;
    }

    /**
     * Enemies sit in actor slots from 6 on. The method returns false as soon as any enemy's score
     * is 0 or less.
     */
    private static boolean enemiesAlive() {
        for (int i = 0; i < TitleScreen.menuState.getEnemyCount(); i++) {
            if (GameState.actors[i + 6].score <= 0) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void unpaidRequestsGrantNothing() throws Exception {
        startBattle();
        // recorded is cleared so that any request reaching the gateway would show up in it.
        PaymentGateway.recorded = "";
        GameData2.warnOnLowGold = true;
        GameData2.skillEnabled = false;
        TitleScreen.menuState.turnPhase = 1;
        // With warnOnLowGold set, asking for more gold than is held returns false; the paid test
        // shows this raises request 2.
        assertFalse(GameData2.hasGold(GameData2.gold + 1));
        Game.frames(1);
        // Selections 2 to 4 are offered one by one while unpaid. None of their effects appear, and
        // none of the gold, levels or items that a paid request grants.
        for (int selection = 2; selection <= 4; selection++) {
            PurchaseManager.setselectTestDesc(selection);
            Game.frames(1);
        }
        assertEquals(0, GameData2.gold);
        assertEquals(1, GameData2.getLevel(0));
        assertEquals(1, TitleScreen.menuState.turnPhase);
        assertFalse(GameData2.skillEnabled);
        assertTrue(enemiesAlive());
        assertEquals(0, itemCount(45) + itemCount(54));
        assertEquals("", PaymentGateway.recorded);
        // turnPhase is static battle state, reset so that later tests start from phase 0.
        TitleScreen.menuState.turnPhase = 0;
    }

    @Test
    public void paidRequestsGrantTheirSwitchOnceAndSave() throws Exception {
        startBattle();
        PaymentGateway.recorded = "";
        GameData2.levels[0] = 3;
        GameData2.warnOnLowGold = true;
        GameData2.skillEnabled = false;
        PaymentGateway.setPaid(true);
        try {
            assertFalse(GameData2.hasGold(100));
            Game.frames(3);
            // The gateway logs each paid request id followed by a semicolon, and only request 2
            // ran.
            assertEquals("2;", PaymentGateway.recorded);
            assertEquals(200000, GameData2.gold);
            // three levels for the two in the party; hero 0 passes level 5 and learns skill 1
            assertEquals(6, GameData2.getLevel(0));
            assertEquals(8, GameData2.getLevel(1));
            assertEquals(15, GameData2.getLevel(2));
            assertEquals(2, GameData2.getItemCount(0));
            assertEquals(1, GameData2.getEquip(0, 1));
            assertTrue(TitleScreen.messagePending);
            assertEquals(GameData2.getMaxHp(0), GameData2.getCurrentHp(0));
            assertEquals(5, itemCount(45));
            assertEquals(5, itemCount(54));

            // With payment on, selection 2 moves the battle to turn phase 2, selection 3 turns the
            // skill switch on, and selection 4 zeroes every enemy's score.
            PurchaseManager.setselectTestDesc(2);
            Game.frames(1);
            assertEquals(2, TitleScreen.menuState.turnPhase);
            PurchaseManager.setselectTestDesc(3);
            Game.frames(1);
            assertTrue(GameData2.skillEnabled);
            PurchaseManager.setselectTestDesc(4);
            Game.frames(1);
            for (int i = 0; i < TitleScreen.menuState.getEnemyCount(); i++) {
                assertEquals(0, GameState.actors[i + 6].score);
            }
            // Selection 0 sets warnOnLowGold again and adds 20 more of item 54, making 25.
            GameData2.warnOnLowGold = false;
            PurchaseManager.setselectTestDesc(0);
            Game.frames(1);
            assertTrue(GameData2.warnOnLowGold);
            assertEquals(25, itemCount(54));
        } finally {
            PaymentGateway.setPaid(false);
            TitleScreen.menuState.turnPhase = 0;
        }
        // the purchase saved its records: the gold comes back from the record store
        GameData2.gold = 0;
        GameData2.skillEnabled = false;
        // loadData restores the gold and the skill switch that the paid grants stored.
        PurchaseManager.loadData();
        assertEquals(200000, GameData2.gold);
        assertTrue(GameData2.skillEnabled);
    }

    @Test
    public void purchaseRecordsRoundTripThroughTheRecordStore() throws Exception {
        Game.boot();
        GameData2.warnOnLowGold = true;
        GameData2.skillEnabled = true;
        GameData2.gold = 4321;
        PurchaseManager.saveData();
        GameData2.gold = 1234;
        // Two saves leave a single record, so each save rewrites record 1 rather than adding one.
        // That record is 26 bytes.
        PurchaseManager.saveData();
        RecordStore store = RecordStore.openRecordStore("buylikeshoalin4", false);
        assertEquals(1, store.getNumRecords());
        assertEquals(5 * 4 + 2 + 4, store.getRecordSize(1));
        store.closeRecordStore();
        GameData2.warnOnLowGold = false;
        GameData2.skillEnabled = false;
        GameData2.gold = 0;
        PurchaseManager.loadData();
        assertTrue(GameData2.warnOnLowGold);
        assertTrue(GameData2.skillEnabled);
        // The later value 1234 is the one read back.
        assertEquals(1234, GameData2.gold);
    }

    @Test
    public void declinedOpeningPurchaseEndsTheGame() throws Exception {
        // With one hero on level 101, answering selection 0 without payment clears the screen's
        // running flag and grants no item 45.
        Game.newGame(101, 1);
        Game.screen.running = true;
        PurchaseManager.setselectTestDesc(0);
        Game.frames(1);
        assertFalse(Game.screen.running);
        assertEquals(0, itemCount(45));
    }
}
