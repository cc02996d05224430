/*
 * Walks the leader through levels 101 and 102 and checks how map actors react: talk hints, stories
 * that move quest states, switches, loot, pressure plates, hero-specific barriers and portals.
 * Helpers start a level with its wandering enemies cleared, find actors by type and mode, place
 * the leader on an actor and press key 5 through stories, reading TitleScreen's hint icon and
 * message count by reflection. The later cases check the rules underneath: which actors a level
 * load keeps from the quest states, the four-equal combo rule, and loot scaled by the leader's
 * level.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import unnamed.TextBox;

/** The map jobs of Actor.update on the actors of levels 101 and 102. */
public class MapJobsTest {

    private static Actor leader() {
        return Game.leader();
    }

    /** A new game on the level, without its wandering enemies. */
    private static void start(int level, int heroes) throws Exception {
        Game.newGame(level, heroes);
        ActorControl.clearEnemies();
        // Slot and combo targets are reset so plate sequences start from nothing.
        GameData2.selectedSlot = 0;
        GameData2.fillInts(GameData2.skillTargets, -1);
    }

    private static Actor find(int type, int mode) {
        // Level actors start at index 21; the first match is returned, and a negative mode matches
        // any mode.
        for (int i = 21; i < GameState.actorCount; i++) {
            Actor a = GameState.actors[i];
            if (a.type == type && (mode < 0 || a.mode == mode)) {
                return a;
            }
        }
        throw new AssertionError("no actor " + type + "/" + mode);
    }

    /** The leader stands on the actor (dx pixels beside it). */
    private static void at(Actor a, int dx) {
        // Moves in 8-bit fixed point and runs a frame so the actor's job sees the contact.
        leader().posX = a.posX + (dx << 8);
        leader().posY = a.posY;
        Game.frames(1);
    }

    private static Object screen(String field) throws Exception {
        java.lang.reflect.Field f = TitleScreen.class.getDeclaredField(field);
        f.setAccessible(true);
        // These are static fields, so get needs no object.
        return f.get(null);
    }

    private static int hint() throws Exception {
        return ((Integer) screen("hintIcon")).intValue();
    }

    private static int messages() throws Exception {
        return ((Integer) screen("messageCount")).intValue();
    }

    private static void closeMessages() {
        for (int i = 0; i < 10 && TitleScreen.messagePending; i++) {
            Game.press(Canvas.KEY_NUM5);
        }
    }

    /** Key 5 through the story's text boxes until it ends. */
    private static void finishStory() {
        // Up to 20 presses while the story or its text box is still open.
        for (int i = 0; i < 20 && (GameState.storyActive || TitleScreen.soundPlayer.isWaiting()); i++) {
            Game.press(Canvas.KEY_NUM5);
        }
        assertFalse(GameState.storyActive || TitleScreen.soundPlayer.isWaiting());
        Game.frames(2);
    }

    /** Key 5 on the actor starts its story, which then runs to the end. */
    private static void talk(Actor a) {
        at(a, 0);
        Game.press(Canvas.KEY_NUM5);
        assertTrue(TitleScreen.soundPlayer.isWaiting());
        finishStory();
    }

    private static int itemCount(int id) {
        for (int i = 0; i < GameData2.getStatusListSize(); i++) {
            // List 1 is the status item list; an item not held counts 0.
            if (GameData2.getInventoryId(1, i) == id) {
                return GameData2.getInventoryCount(1, i);
            }
        }
        return 0;
    }

    // ---- the jobs, through the running game ----

    @Test
    public void talkersShowTheHintAndTheirStoriesSetQuests() throws Exception {
        start(101, 1);
        Actor elder = find(112, 0);
        leader().posX = elder.posX;
        // Starting 40 pixels below and walking up stops the leader 7 pixels below the frozen
        // talker, which acts as a wall.
        leader().posY = elder.posY + (40 << 8);
        Game.hold(Canvas.KEY_NUM2, 20);
        assertEquals((elder.posY >> 8) + 7, leader().posY >> 8); // the frozen talker is solid
        // Hint icon 5 shows beside a talker; -1 is no hint.
        assertEquals(5, hint());
        Game.press(Canvas.KEY_NUM5);
        assertTrue(TitleScreen.soundPlayer.isWaiting());
        // Quest 12 moves from 0 to 1 only once the story ends.
        assertEquals(0, GameData2.questStates[12]);
        finishStory();
        assertEquals(1, GameData2.questStates[12]);
        Game.hold(Canvas.KEY_NUM8, 8);
        assertEquals(-1, hint());

        // The woodcutter switches to mode 1 and sets quest 1 to 3 as soon as key 5 is pressed,
        // before its story ends.
        Actor woodcutter = find(108, 8);
        at(woodcutter, 0);
        assertEquals(5, hint());
        Game.press(Canvas.KEY_NUM5);
        assertEquals(-1, hint());
        assertEquals(1, woodcutter.mode);
        assertEquals(3, GameData2.questStates[1]);
        finishStory();
        Actor boy = find(112, 8);
        talk(boy);
        assertEquals(1, boy.mode);
        assertEquals(2, GameData2.questStates[2]);
    }

    @Test
    public void barriersLeaveOnceTheirStoryMovesTheirQuest() throws Exception {
        start(101, 1);
        int[] types = {114, 118, 119};
        int[] quests = {3, 4, 5};
        for (int i = 0; i < 3; i++) {
            Actor barrier = find(types[i], 8);
            talk(barrier);
            assertEquals(1, GameData2.questStates[quests[i]]);
            // Each barrier removes itself once its story sets its quest to 1.
            assertFalse(barrier.flags[3]);
        }
    }

    @Test
    public void wardFollowsQuest28AndItsEyeMovesItOn() throws Exception {
        start(101, 1);
        Actor ward = find(114, 9);
        Actor eye = find(56, 2);
        talk(ward);
        assertEquals(1, GameData2.questStates[28]);
        assertEquals(10, ward.mode);
        // A second talk in mode 10 leaves quest 28 at 1.
        talk(ward); // story 131 only tells where the eye is
        assertEquals(1, GameData2.questStates[28]);
        // Reaching the eye starts its story by touch, removes it and moves quest 28 to 2, which
        // returns the ward to mode 9.
        at(eye, 0);
        assertTrue(TitleScreen.soundPlayer.isWaiting());
        assertFalse(eye.flags[3]);
        finishStory();
        assertEquals(2, GameData2.questStates[28]);
        assertEquals(9, ward.mode);
        talk(ward);
        assertEquals(3, GameData2.questStates[28]);
        assertEquals(10, ward.mode);
    }

    @Test
    public void switchesChangeModeAsTheirQuestsMove() throws Exception {
        start(101, 1);
        Actor lever = find(115, 8);
        // The lever alternates between modes 9 and 8 as quest 6 climbs 1, 2, 3.
        int[] leverModes = {9, 8, 9};
        for (int i = 0; i < 3; i++) {
            talk(lever);
            assertEquals(i + 1, GameData2.questStates[6]);
            assertEquals(leverModes[i], lever.mode);
        }
        Actor lampA = find(127, 1);
        Actor lampB = find(127, 2);
        // Lamp A sets quest 22 to 1, goes to mode 0 and puts lamp B in mode 3; lamp B then leaves
        // and sets lamp A to mode 1, and a last talk sets the quest to 3 and removes lamp A.
        talk(lampA);
        assertEquals(1, GameData2.questStates[22]);
        assertEquals(0, lampA.mode);
        assertEquals(3, lampB.mode);
        talk(lampB);
        assertFalse(lampB.flags[3]);
        assertEquals(1, lampA.mode);
        talk(lampA);
        assertEquals(3, GameData2.questStates[22]);
        assertFalse(lampA.flags[3]);
        Actor bell = find(128, 1);
        // Three talks move quest 23 to 3 and leave the bell in mode 0.
        for (int i = 1; i <= 3; i++) {
            talk(bell);
            assertEquals(i, GameData2.questStates[23]);
        }
        assertEquals(0, bell.mode);
    }

    @Test
    public void stoneSwitchTakesItem45() throws Exception {
        start(101, 1);
        Actor altar = find(126, 8);
        talk(altar);
        assertEquals(1, GameData2.questStates[24]);
        talk(altar); // without the item: story 116
        assertEquals(1, GameData2.questStates[24]);
        // With two of item 45, the third talk moves quest 24 to 2 and takes exactly one.
        GameData2.addStatusItem(45, 2);
        talk(altar);
        assertEquals(2, GameData2.questStates[24]);
        assertEquals(1, itemCount(45));
        assertEquals(0, altar.mode);
    }

    @Test
    public void triggerSetsItsQuestAndStartsItsStory() throws Exception {
        start(101, 1);
        Actor trigger = find(131, 0);
        leader().posX = trigger.posX;
        // Thirty pixels above the trigger nothing fires; on it, quest 7 goes to 1, the trigger
        // leaves and a story starts.
        leader().posY = trigger.posY - (30 << 8);
        Game.frames(2);
        assertEquals(0, GameData2.questStates[7]); // only its own place fires it
        at(trigger, 0);
        assertEquals(1, GameData2.questStates[7]);
        assertFalse(trigger.flags[3]);
        assertTrue(TitleScreen.soundPlayer.isWaiting());
        finishStory();
    }

    @Test
    public void lootBoxPaysOnceAndIsGoneForGood() throws Exception {
        start(102, 1);
        Actor box = find(149, 0);
        // Starting 30 pixels left and walking right, the leader stays more than 16 pixels short of
        // the box, so it is solid.
        at(box, -30);
        Game.hold(Canvas.KEY_NUM6, 10);
        assertTrue((leader().posX >> 8) < (box.posX >> 8) - 16); // solid
        assertEquals(5, hint());
        Game.press(Canvas.KEY_NUM5);
        assertEquals(1, box.mode);
        // Opening queues two messages and gives between 10000 and 14999 gold and one status item.
        assertEquals(2, messages());
        assertTrue(GameData2.gold >= 10000 && GameData2.gold < 15000);
        assertEquals(1, GameData2.getStatusListSize());
        closeMessages();
        Game.frames(12);
        assertFalse(box.flags[3]);
        assertEquals(1, GameData2.questStates[8]);
        // Reloading level 102 with quest 8 at 1 must not bring the box back.
        ScriptRunner.enterGate(102);
        Game.frames(3);
        assertFalse(find(149, 0).flags[3]);
    }

    @Test
    public void fourEqualPlatesGiveTheRewardOnce() throws Exception {
        start(102, 1);
        Actor[] plates = new Actor[6];
        for (int i = 0; i < 6; i++) {
            // The plates are actors 27 to 32 on level 102.
            plates[i] = GameState.actors[27 + i];
        }
        // Rounds step on plates 0,1,2,3 then 3,2,1,0 then 0,1,2,4; the rounds show 2, 1 and 0
        // messages, and one item 49 is held after each.
        int[][] rounds = {{0, 1, 2, 3}, {3, 2, 1, 0}, {0, 1, 2, 4}};
        int[] shown = {2, 1, 0};
        for (int r = 0; r < 3; r++) {
            for (int p = 0; p < 4; p++) {
                at(plates[rounds[r][p]], 0);
                Game.press(Canvas.KEY_NUM5);
            }
            Game.frames(1);
            assertEquals(shown[r], messages());
            closeMessages();
            Game.frames(2);
            assertEquals(0, GameData2.selectedSlot);
            // Each round ends with the slot back at 0 and the plate modes reset.
            assertEquals(0, plates[0].mode);
            assertEquals(4, plates[4].mode);
            assertEquals(1, itemCount(49));
        }
        assertTrue(GameData2.flagSet[0]);
    }

    @Test
    public void leaderOnlySwitchesOpenForTheirHero() throws Exception {
        start(102, 3);
        Actor web = find(147, 0);
        at(web, -30);
        // Nearing the web shows one hint; walking into it with the wrong leader shows one more.
        assertEquals(1, messages()); // the hint
        closeMessages();
        Game.hold(Canvas.KEY_NUM6, 8);
        assertEquals(1, messages()); // the wrong leader
        closeMessages();
        int y = leader().posY;
        Game.hold(Canvas.KEY_NUM8, 16);
        // Walking on along the web shows no further message and the web stays.
        assertEquals(0, messages()); // not again while walking on along it
        assertTrue(leader().posY > y + (20 << 8));
        assertTrue(web.flags[3]);
        // Pound switches the leader to hero type 1, which opens the web and sets quest 10.
        Game.press(Canvas.KEY_POUND);
        assertEquals(1, leader().type);
        at(web, -30);
        Game.hold(Canvas.KEY_NUM6, 8);
        Game.frames(12);
        assertFalse(web.flags[3]);
        assertEquals(1, GameData2.questStates[10]);

        Actor rock = find(148, 0);
        at(rock, -30);
        closeMessages();
        Game.press(Canvas.KEY_POUND);
        // Hero type 2 clears the rock and sets quest 11.
        assertEquals(2, leader().type);
        Game.hold(Canvas.KEY_NUM6, 8);
        Game.frames(12);
        assertFalse(rock.flags[3]);
        assertEquals(1, GameData2.questStates[11]);

        // Back to hero 0, pushing the boulder sets mode 9 and quest 9; on this and the next visit,
        // after reloading level 102, the leader walks past where it stood.
        Actor boulder = find(146, 3);
        Game.press(Canvas.KEY_POUND);
        assertEquals(0, leader().type);
        at(boulder, -40);
        closeMessages();
        Game.hold(Canvas.KEY_NUM6, 12);
        Game.frames(20);
        assertEquals(9, boulder.mode);
        assertEquals(1, GameData2.questStates[9]);
        for (int visit = 0; visit < 2; visit++) {
            at(boulder, -40);
            Game.hold(Canvas.KEY_NUM6, 24);
            assertTrue(leader().posX > boulder.posX); // the way is free where it stood
            ScriptRunner.enterGate(102);
            Game.frames(3);
            boulder = find(146, 9); // opened on coming back too
        }
    }

    @Test
    public void portalsStayClosedUntilTheirQuestThenLeadBothWays() throws Exception {
        start(101, 1);
        Actor portal = find(94, 0);
        leader().posX = portal.posX;
        leader().posY = portal.posY + (40 << 8);
        // Steps up one frame at a time until the closed portal queues its message.
        for (int i = 0; i < 30 && !TitleScreen.messagePending; i++) {
            Game.hold(Canvas.KEY_NUM2, 1);
        }
        assertEquals(1, messages());
        closeMessages();
        Game.hold(Canvas.KEY_NUM2, 3);
        // Staying longer gives no second message on the same visit.
        assertEquals(0, messages()); // once a visit
        assertEquals(101, GameState.levelId);

        // With quest 12 at 1 the portal sends the leader to level 102, slot 1, at pixel (160, 72).
        GameData2.questStates[12] = 1;
        Game.hold(Canvas.KEY_NUM2, 1);
        // Screen mode is 2 right after stepping in, before the new level has loaded.
        assertEquals(2, GameState.screenMode);
        Game.frames(3);
        assertEquals(102, GameState.levelId);
        assertEquals(1, GameState.pendingSlot);
        assertEquals(160, leader().posX >> 8);
        assertEquals(72, leader().posY >> 8);

        Actor talking = find(94, 1);
        talk(talking);
        leader().posX = 160 << 8;
        leader().posY = 72 << 8;

        // Twenty pixels above the arrival point lies the way back, arriving at (280, 72) on level
        // 101.
        leader().posY -= 20 << 8;
        Game.hold(Canvas.KEY_NUM2, 3);
        Game.frames(3);
        assertEquals(101, GameState.levelId);
        assertEquals(280, leader().posX >> 8);
        assertEquals(72, leader().posY >> 8);
    }

    @Test
    public void messagesWaitForKey5() throws Exception {
        start(101, 1);
        TitleScreen.queueMessage("第一条");
        TitleScreen.queueMessage("第二条");
        Game.frames(2);
        assertEquals(2, messages());
        Game.press(Canvas.KEY_NUM5);
        assertEquals(1, messages());
        Game.press(Canvas.KEY_NUM5);
        assertFalse(TitleScreen.messagePending);
        Game.frames(1);
        // A long message switches to screen mode 16, wraps into several TextBox lines and stops
        // the leader walking until key 5 returns to mode 7.
        ScriptRunner.showMessage("《收集头巾》任务完成。这是一条很长的消息，要换成好几行才放得下，字窄时也放不进一行。");
        int x = leader().posX;
        Game.hold(Canvas.KEY_NUM6, 5);
        assertEquals(16, GameState.screenMode);
        assertTrue(TextBox.lines.length > 1);
        assertEquals(x, leader().posX);
        Game.press(Canvas.KEY_NUM5);
        assertEquals(7, GameState.screenMode);
    }

    // ---- the rules they rest on ----

    @Test
    public void loadingALevelFollowsTheQuestStates() throws Exception {
        start(101, 1);
        byte[] q = GameData2.questStates;
        // Quest values chosen so each load rule shows: quest 3 at 1 removes barrier 114, quest 28
        // at 3 sets the ward to mode 10, quest 6 at 3 the lever to mode 9.
        q[3] = 1;
        q[28] = 3;
        q[6] = 3;
        q[22] = 2;
        q[7] = 1;
        ScriptRunner.enterGate(101);
        Game.frames(3);
        assertFalse(GameState.actors[25].flags[3]); // barrier 114, quest 3
        assertTrue(GameState.actors[26].flags[3]);  // barrier 118, quest 4 still 0
        assertEquals(10, GameState.actors[28].mode); // ward
        assertFalse(GameState.actors[29].flags[3]); // eye
        assertEquals(9, GameState.actors[30].mode);  // lever
        assertTrue(GameState.actors[32].flags[3]);   // lamp A leaves at 3
        assertFalse(GameState.actors[33].flags[3]);  // lamp B at 2
        assertFalse(GameState.actors[35].flags[3]);  // locked trigger

        // On level 102, quests 8, 9 and 10 at 1 remove the box, open the boulder and remove the
        // web, while the rock stays with quest 11 at 0.
        q[8] = 1;
        q[9] = 1;
        q[10] = 1;
        ScriptRunner.enterGate(102);
        Game.frames(3);
        assertFalse(GameState.actors[23].flags[3]); // loot box
        assertEquals(9, GameState.actors[24].mode);  // boulder opened
        assertFalse(GameState.actors[25].flags[3]); // web
        assertTrue(GameState.actors[26].flags[3]);  // rock, quest 11 still 0
    }

    @Test
    public void comboNeedsFourEqualValues() throws Exception {
        // The field is shared game state, so the saved array is put back afterwards.
        int[] saved = GameData2.skillTargets;
        GameData2.skillTargets = new int[] {1, 1, 1, 1};
        // Only four equal entries count; a mismatch in any place, the first included, fails.
        assertTrue(GameData2.allTargetsEqual());
        GameData2.skillTargets = new int[] {1, 1, 2, 1};
        assertFalse(GameData2.allTargetsEqual());
        GameData2.skillTargets = new int[] {2, 1, 1, 1};
        assertFalse(GameData2.allTargetsEqual());
        GameData2.skillTargets = saved;
    }

    @Test
    public void lootGrowsWithTheLeadersLevel() throws Exception {
        int[] levels = {1, 14, 15, 30, 59};
        // Gold base and item choices step up at leader levels 15 and 30: level 14 still gets
        // level-1 loot, 15 the middle tier, 30 and 59 the top, with gold below base plus 5000 and
        // a count of 1 to 3.
        int[] golds = {10000, 10000, 25000, 50000, 50000};
        int[][] items = {{41, 46, 42, 47}, {41, 46, 42, 47}, {42, 47, 43, 48}, {43, 48, 45, 50}, {43, 48, 45, 50}};
        for (int n = 0; n < levels.length; n++) {
            start(102, 1);
            GameData2.levels[0] = levels[n];
            Actor box = find(149, 0);
            // Eighteen pixels to the left is near enough for key 5 to open the box.
            at(box, -18);
            Game.press(Canvas.KEY_NUM5);
            assertTrue(GameData2.gold >= golds[n] && GameData2.gold < golds[n] + 5000);
            int item = GameData2.getInventoryId(1, 0);
            int count = GameData2.getInventoryCount(1, 0);
            assertTrue(item == items[n][0] || item == items[n][1] || item == items[n][2] || item == items[n][3]);
            assertTrue(count >= 1 && count <= 3);
            closeMessages();
        }
    }
}
