/*
 * These tests check saving end to end. A save request handled in the game loop writes slot 0, and
 * a fresh TitleScreen ticking over a reset GameData2 finds that save and restores the party,
 * items, quests and gold. When the slot-0 store is deleted first, the title screen starts a new
 * game instead.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {

    @Test
    public void aSaveRequestWritesSlot0AndStartingAgainContinuesIt() throws Exception {
        // Each value set here differs from a new game's, so every later check shows that it came
        // from the save.
        Game.newGame(101, 2);
        GameData2.levels[1] = 9;
        GameData2.addExp(0, 10);
        GameData2.damageHp(0, 50);
        GameData2.consumeMp(1, 7);
        GameData2.addStatusItem(45, 3);
        GameData2.addEquip(0, (short) 1);
        GameData2.questStates[7] = 2;
        GameData2.gold = 777;
        int hp = GameData2.getCurrentHp(0);
        int mp = GameData2.getCurrentMp(1);
        // One frame handles the request, which clears the flag and leaves a readable slot-0 header
        // that already holds hero 1's level 9.
        GameState.saveRequested = true;
        Game.frames(1);
        assertFalse(GameState.saveRequested);
        assertTrue(GameData2.readSaveHeader(0));
        assertEquals(9, GameData2.savedStats[0][1]);

        // the phone is switched off: nothing of the game is left but the record stores
        GameData2.resetAll(false);
        // levelId is zeroed, so reaching 101 again can only come from the save.
        GameState.levelId = 0;
        TitleScreen screen = new TitleScreen();
        // The screen ticks up to ten times until it reaches mode 7, the mode a level is in once it
        // is entered.
        for (int i = 0; i < 10 && GameState.screenMode != 7; i++) {
            screen.tick();
        }
        assertEquals(7, GameState.screenMode);
        assertEquals(101, GameState.levelId);
        assertEquals(2, TitleScreen.menuState.getHeroCount());
        assertEquals(9, GameData2.getLevel(1));
        assertEquals(10, GameData2.getExp(0));
        assertEquals(hp, GameData2.getCurrentHp(0));
        assertEquals(mp, GameData2.getCurrentMp(1));
        assertEquals(3, GameData2.getSpecialItemCount(45));
        assertEquals(2, GameData2.getItemCount(0));
        assertEquals(1, GameData2.getEquip(0, 1));
        assertEquals(2, GameData2.questStates[7]);
        assertEquals(777, GameData2.gold);
    }

    @Test
    public void withNoSaveStartingBeginsANewGame() throws Exception {
        Game.boot();
        try {
            // Deleting a store that does not exist throws, so that failure is ignored.
            RecordStore.deleteRecordStore("shaolinRPG0");
        } catch (Exception e) {
            // no save yet
        }
        // Level 9 and gate 0 are set beforehand, so the checks show the new game replaced them
        // with level 1, one hero, gate 101 and mode 2.
        GameData2.levels[0] = 9;
        GameState.gateIndex = 0;
        new TitleScreen();
        assertFalse(GameData2.saveLoaded[0]);
        assertEquals(1, GameData2.getLevel(0));
        assertEquals(1, TitleScreen.menuState.getHeroCount());
        assertEquals(101, GameState.gateIndex);
        assertEquals(2, GameState.screenMode);
    }
}
