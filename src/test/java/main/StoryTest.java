package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import unnamed.TextBox;

/** ScriptRunner's commands, played through the shipped stories (1, 15, 200-220) and the game loop. */
public class StoryTest {
    private static final int OK = Canvas.KEY_NUM5;

    private static Object get(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    private static int battle(String name) throws Exception {
        return ((Integer) get(TitleScreen.menuState, BattleScreen.class, name)).intValue();
    }

    /** The text the story text box shows, or null. */
    private static String shown() throws Exception {
        String[] lines = (String[]) get(TitleScreen.soundPlayer, TextBox.class, "shown");
        if (lines == null) {
            return null;
        }
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    /** Runs frames until the text box waits on GameData.texts[n]. */
    private static void untilText(int n) throws Exception {
        for (int i = 0; i < 2000; i++) {
            if (TitleScreen.soundPlayer.isWaiting() && GameData.texts[n].equals(shown())) {
                return;
            }
            Game.frames(1);
        }
        throw new AssertionError("no text " + n + ", shown " + shown());
    }

    private static Actor find(int type, int x, int y) {
        for (int i = 21; i < GameState.actorCount; i++) {
            Actor a = GameState.actors[i];
            if (a.type == type && (x < 0 || a.posX >> 8 == x && a.posY >> 8 == y)) {
                return a;
            }
        }
        throw new AssertionError("no actor " + type);
    }

    /** A story the test writes: rows of command, five arguments, block size. */
    private static void play(int[][] rows) {
        GameState.storyData = new short[rows.length][8];
        for (int r = 0; r < rows.length; r++) {
            for (int c = 0; c < rows[r].length; c++) {
                GameState.storyData[r][c] = (short) rows[r][c];
            }
        }
        GameState.storyIndex = 0;
        GameState.storyActive = true;
    }

    private static void untilBattleMenu() throws Exception {
        for (int i = 0; i < 1500 && !(battle("state") == 3 && battle("subState") == 0 && battle("cursorStep") == 3); i++) {
            Game.frames(1);
        }
        for (int i = 0; i < 10 && TitleScreen.messagePending; i++) {
            Game.press(OK);
        }
        assertEquals(3, battle("state"));
    }

    @Test
    public void aTalkShowsItsTextsAndHandsOverToTheNextTalkWhichSavesAndGates() throws Exception {
        Game.newGame(101, 1);
        ActorControl.clearEnemies();
        try {
            RecordStore.deleteRecordStore("shaolinRPG0");
        } catch (Exception e) {
        }
        GameData2.questStates[44] = 0;
        Actor taoist = find(112, 232, 200);
        Game.leader().posX = taoist.posX - (20 << 8);
        Game.leader().posY = taoist.posY;
        Game.press(OK);
        untilText(80);
        Game.frames(10);
        assertEquals(1, GameState.storyIndex); // row 1 (command 5) waits for the key
        assertEquals(0, GameState.storyData[1][7]);
        Game.press(OK);
        untilText(83);
        assertEquals(7, GameState.storyData.length); // story 201, from its row 2
        assertEquals(0, GameState.storyData[0][7]); // its rows 0-1 did not run
        assertEquals(4, GameState.storyIndex);
        assertEquals(0, GameData2.questStates[44]);
        Game.press(OK);
        Game.frames(1);
        assertEquals(1, GameData2.questStates[44]);
        assertFalse(GameState.saveRequested);
        assertTrue(GameData2.readSaveHeader(0));
        Game.frames(2);
        assertEquals(602, GameState.levelId);
        assertEquals(7, GameState.screenMode);
    }

    @Test
    public void theTriggerStoryMovesShowsTurnsAndRemovesActorsThenReloadsTheLevel() throws Exception {
        Game.newGame(101, 3);
        Game.press(Canvas.KEY_POUND);
        assertEquals(1, Game.leader().type);
        Actor fox = find(112, 72, 240);
        assertFalse(fox.flags[3]);
        Actor trigger = find(131, 120, 208);
        TitleScreen.sceneIndex = 4;
        Game.leader().posX = trigger.posX;
        Game.leader().posY = trigger.posY - (20 << 8);
        Game.leader().setState(5, true); // walking down onto it
        Game.frames(12);
        assertTrue(GameState.storyActive);
        assertEquals(0, Game.leader().type); // reset to hero 0
        assertEquals(1, GameData2.questStates[40]);
        assertFalse(trigger.flags[3]);
        untilText(88);
        assertEquals(1, Game.leader().mode); // command 6: stands facing down
        int leaderX = Game.leader().posX >> 8;
        assertTrue(fox.flags[3]);
        assertEquals(120, fox.posX >> 8);
        assertEquals(272, fox.posY >> 8);
        assertEquals(80, GameState.scrollY); // camera on the fox (clamped to the map)
        Game.press(OK);
        Game.frames(2);
        assertEquals(GameData.texts[89], shown()); // a caption that does not wait
        assertFalse(TitleScreen.soundPlayer.isWaiting());
        Game.screen.keyPressed(Canvas.KEY_NUM4); // held all along: the story keeps the leader
        untilText(90);
        Game.screen.keyReleased(Canvas.KEY_NUM4);
        assertTrue(Math.abs((Game.leader().posY >> 8) - 240) <= 2); // 32 px above the fox
        assertTrue(Math.abs((Game.leader().posX >> 8) - 152) <= 2);
        assertTrue(leaderX < 152);
        assertEquals(Game.leader().posX, fox.posX); // placed at the leader
        assertTrue(fox.flags[0]); // turned
        assertEquals(1, fox.control);
        assertFalse(fox.flags[3]); // removed
        Game.press(OK);
        untilText(91); // after the reload: new actors from the level's data
        assertEquals(101, GameState.levelId);
        assertEquals(1, TitleScreen.sceneIndex); // 13
        assertFalse(find(112, 72, 240).flags[3]);
        assertFalse(find(131, 120, 208).flags[3]);
        Actor wanderer = find(140, -1, -1);
        assertTrue(wanderer.flags[3]);
        Game.press(OK);
        untilText(92);
        assertTrue(wanderer.flags[3]); // cleared by 22, shown again by 21 with its level
        assertEquals(3, wanderer.varIndex);
        Game.press(OK);
        Game.frames(2);
        assertTrue(GameState.battleStarted);
        assertEquals(1, TitleScreen.menuState.getHeroCount());
        assertEquals(1, TitleScreen.menuState.getEnemyCount());
        assertFalse(GameState.storyActive);
        untilBattleMenu();
        assertEquals(135, GameState.actors[6].type);
    }

    /** Presses 5 at each command menu (attack the first enemy) until the story runs or the battle ends. */
    private static void fightUntilAStory() throws Exception {
        for (int i = 0; i < 3000 && GameState.battleStarted && !GameState.storyActive; i++) {
            if (battle("state") == 3 && battle("cursorStep") == 3 || TitleScreen.messagePending) {
                Game.press(OK);
            } else {
                Game.frames(1);
            }
        }
    }

    @Test
    public void theTutorialPartyBeatsA135LedWandererThenStory15RunsAndThePortalGivesBackTheSavedGame() throws Exception {
        Game.newGame(101, 1);
        GameData2.gold = 123;
        GameData2.saveGameData(0); // as story 201 does before its gate to 602
        GameState.pendingSlot = 2; // arriving at 602's portal, off the tutorial's trigger
        ScriptRunner.enterGate(602);
        Game.frames(3);
        assertEquals(40, GameData2.getLevel(0));
        TitleScreen.startTalk(202, 10); // the end of story 202
        untilText(92);
        Actor wanderer = find(140, -1, -1);
        assertEquals(Game.leader().posX + (48 << 8), wanderer.posX); // 21: beside the leader
        Game.press(OK);
        for (int i = 0; i < 100 && !GameState.battleStarted; i++) {
            Game.frames(1);
        }
        untilBattleMenu();
        assertEquals(135, GameState.actors[6].type);
        fightUntilAStory();
        assertTrue(GameState.battleStarted);
        assertEquals(5, GameState.storyData.length); // story 15
        Game.frames(2);
        assertFalse(wanderer.flags[3]); // 22: the wanderers are gone, 23 passes
        assertEquals(2, GameState.storyIndex); // 24 waits while the battle lasts
        for (int i = 0; i < 400 && GameState.battleStarted; i++) {
            Game.press(OK);
        }
        untilText(93);
        Game.press(OK);
        Game.frames(2);
        assertEquals(1, GameData2.questStates[41]);
        assertFalse(GameState.storyActive);
        Game.hold(Canvas.KEY_NUM2, 20); // into the portal back to 101
        Game.frames(3);
        assertEquals(101, GameState.levelId);
        assertEquals(1, GameData2.getLevel(0));
        assertEquals(123, GameData2.gold);
    }

    @Test
    public void theTutorialBattleIsDrivenByTheStoryWhenItsEnemyFalls() throws Exception {
        Game.newGame(602, 1);
        assertEquals(40, GameData2.getLevel(0)); // GameData2.resetAll(true)'s party
        untilText(84); // the trigger under the leader's start
        Game.press(OK);
        Game.frames(2);
        assertTrue(GameState.battleStarted);
        untilBattleMenu();
        assertEquals(130, GameState.actors[6].type);
        assertEquals(1, GameState.actors[6].varIndex);
        fightUntilAStory();
        untilText(85); // story 1: chapter 1 = story 202, entrance 1
        assertTrue(GameState.eventTriggered);
        assertEquals(12, GameState.storyData.length);
        assertEquals(1, GameState.pendingSlot);
        assertTrue(GameState.actors[6].score > 9000); // back at 9999 less a late hit
        assertEquals(4, battle("state"));
        Game.frames(20);
        assertEquals(-1, TitleScreen.menuState.currentActorIndex()); // nobody acts while it waits
        Game.press(OK);
        Game.frames(2);
        assertEquals(6, TitleScreen.menuState.getSlotFacing(3)); // 18: hero 0 on enemy 0
        assertEquals(95, TitleScreen.menuState.getSlotActionType(3));
        assertEquals(3, TitleScreen.menuState.slotActors[0]);
        assertEquals(0, TitleScreen.menuState.slotActors[3]); // 18: enemy 0 acts too
        assertEquals(3, TitleScreen.menuState.getSlotFacing(0));
        assertEquals(3, TitleScreen.menuState.currentActorIndex()); // 19: the turn started
        untilText(86);
        Game.press(OK);
        untilText(87); // 20: state 10 ended the battle
        assertFalse(GameState.battleStarted);
        assertFalse(GameState.eventTriggered);
        assertEquals(1, GameData2.questStates[42]);
        Game.press(OK);
        untilText(92);
        assertTrue(find(140, -1, -1).flags[3]);
    }

    @Test
    public void rowsOfABlockRunTogetherAndTheNextBlockWaitsForEveryRow() throws Exception {
        Game.newGame(101, 1);
        ActorControl.clearEnemies();
        int x = Game.leader().posX >> 8;
        GameData2.questStates[45] = 0;
        GameData2.questStates[46] = 0;
        play(new int[][] {{7, 0, x + 32, 0, 0, 0, 2}, {27, 45, 1}, {27, 46, 1, 0, 0, 0, 1}});
        Game.frames(1);
        assertEquals(1, GameData2.questStates[45]);
        assertEquals(7, Game.leader().mode); // walking right
        for (int i = 0; i < 15; i++) {
            Game.frames(1);
            assertEquals(0, GameData2.questStates[46]);
        }
        Game.frames(2);
        assertTrue(Math.abs(x + 32 - (Game.leader().posX >> 8)) <= 2); // within a step
        assertEquals(1, GameData2.questStates[46]);
        assertFalse(GameState.storyActive);
        Game.hold(Canvas.KEY_NUM4, 5); // the leader is free again
        assertTrue((Game.leader().posX >> 8) < x + 32);
    }

    @Test
    public void anActionRowEndsWithItsAnimationAndCommandFourClearsTheText() throws Exception {
        Game.newGame(101, 1);
        ActorControl.clearEnemies();
        play(new int[][] {{3, 81, 1, 1, 0, 0, 2}, {6, 0, 8, 1}, {4, 0, 0, 0, 0, 0, 1},
            {6, 0, 1, 0, 2, 0, 1}, {12, 0, 0, 0, 0, 0, 1}});
        Game.frames(3);
        assertEquals(3, ((Integer) get(TitleScreen.soundPlayer, TextBox.class, "typed")).intValue()); // speed 1
        assertEquals(8, Game.leader().mode);
        assertFalse(TitleScreen.soundPlayer.isWaiting());
        int frames = 3;
        while (shown() != null && frames < 30) {
            Game.frames(1);
            frames++;
        }
        assertEquals(11, frames); // 4 frames of 2 ticks, seen the frame after, then the clear
        for (int i = 0; i < 20 && GameState.storyIndex < 4; i++) {
            Game.frames(1);
        }
        assertEquals(2, Game.leader().type); // type 2 in mode 1, held at its last frame
        assertEquals(1, Game.leader().mode);
        assertTrue(Game.leader().holding);
        ScriptRunner.runScript();
        assertTrue(TitleScreen.sceneFlag); // 12: the map is drawn anew on the next frame
        Game.frames(1);
        assertFalse(TitleScreen.sceneFlag);
        assertFalse(GameState.storyActive);
        TitleScreen.soundPlayer.show(GameData.texts[81], true, 1);
        ScriptRunner.clearDisplay();
        assertNull(shown());
    }
}
