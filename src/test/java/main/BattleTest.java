/*
 * Plays battles through the running game by key presses and checks results in the shared game
 * state. battle starts a new game, sets every hero's level, refills HP and MP, opens a battle,
 * adds enemies of type 104, then runs to the first command prompt. Hidden battle fields are read
 * by reflection from TitleScreen.menuState, and untilMenu advances frames until a prompt, an end
 * state, or the battle closes. Actor 3 is the first hero and actors 6 and 7 the enemies, an
 * actor's score holding its HP.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.PaymentGateway;

/** Battles of BattleScreen, driven by keys through the running game. */
public class BattleTest {
    /**
     * Number keys stand in for the arrows and confirm in the battle menus.
     */
    private static final int UP = Canvas.KEY_NUM2, DOWN = Canvas.KEY_NUM8, LEFT = Canvas.KEY_NUM4,
        RIGHT = Canvas.KEY_NUM6, OK = Canvas.KEY_NUM5, BACK = -7;

    /**
     * Reads a BattleScreen field by name from the battle object held in TitleScreen.menuState;
     * getInt widens byte, short and char fields and throws on other types.
     */
    private static int field(String name) throws Exception {
        Field f = BattleScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.getInt(TitleScreen.menuState);
    }

    /** Runs frames until the command menu waits for a key (or the battle is past its turns). */
    private static void untilMenu() throws Exception {
        for (int i = 0; i < 1500; i++) {
            int state = field("state");
            // State 3 with subState 0 and cursorStep 3 is the command menu waiting; states 5 and 6
            // and a closed battle also end the wait.
            if (state == 3 && field("subState") == 0 && field("cursorStep") == 3 || state == 5 || state == 6
                    || !GameState.battleStarted) {
                return;
            }
            Game.frames(1);
        }
        // After 1500 frames with no stop, the failure lists the hero slots, the acting unit and
        // each actor from 3 to 20 whose flags[3] is set, with type, mode, i for idle and d for a
        // finished animation.
        StringBuffer units = new StringBuffer(" slots " + GameData2.activeSlot + "/" + GameData2.secondarySlot + "/"
            + GameData2.thirdSlot + " acting " + TitleScreen.menuState.currentActorIndex());
        for (int i = 3; i <= 20; i++) {
            Actor a = GameState.actors[i];
            if (a.flags[3]) {
                units.append(" " + i + ":" + a.type + "/" + a.mode + (a.idle ? "i" : "") + (a.animDone ? "d" : ""));
            }
        }
        throw new AssertionError("battle stuck in state " + field("state") + "/" + field("subState") + units);
    }

    /** A battle on level 101 with the party at the given level against enemies of type 104. */
    private static void battle(int heroes, int heroLevel, int enemies, int enemyLevel) throws Exception {
        Game.newGame(101, heroes);
        // All three hero records are set whatever the party size, so levels and full HP and MP
        // hold for any hero count.
        for (int h = 0; h < 3; h++) {
            GameData2.levels[h] = heroLevel;
            GameData2.healHp(h, GameData2.getMaxHp(h));
            GameData2.healMp(h, GameData2.getMaxMp(h));
        }
        TitleScreen.menuState.startBattle(true);
        for (int e = 0; e < enemies; e++) {
            TitleScreen.menuState.addEnemy(104, enemyLevel);
        }
        untilMenu();
    }

    private static void keys(int... codes) {
        for (int i = 0; i < codes.length; i++) {
            Game.press(codes[i]);
            // Two frames after each key let the menu take one press before the next.
            Game.frames(2);
        }
    }

    @Test
    public void touchingAWandererStartsABattleButNotWhileFlying() throws Exception {
        Game.newGame(101, 1);
        Actor enemy = null;
        // Level actors start at 21; the last actor of type 140 is the one used.
        for (int i = 21; i < GameState.actorCount; i++) {
            if (GameState.actors[i].type == 140) {
                enemy = GameState.actors[i];
            }
        }
        Actor leader = Game.leader();
        GameData2.skillEnabled = true;
        // With the skill enabled, key 7 puts the leader in a mode of 12 or more, in which touching
        // the wanderer starts no battle.
        Game.press(Canvas.KEY_NUM7);
        assertTrue(leader.mode >= 12);
        leader.posX = enemy.posX;
        leader.posY = enemy.posY;
        Game.frames(5);
        assertFalse(GameState.battleStarted);
        // Key 7 again leaves that mode, and the same contact then starts the battle and removes
        // the map enemy.
        Game.press(Canvas.KEY_NUM7);
        GameData2.skillEnabled = false;
        Game.frames(2);
        assertTrue(GameState.battleStarted);
        assertFalse(enemy.flags[3]);
        assertTrue(TitleScreen.menuState.getEnemyCount() >= 1);
        untilMenu();
        // Actor 3 is the hero, type 95, at slot 3's x; positions carry 8 fraction bits, hence the
        // shift.
        assertEquals(95, GameState.actors[3].type);
        assertEquals(TitleScreen.menuState.getSlotX(3), GameState.actors[3].posX >> 8);
        assertEquals(104, GameState.actors[6].type);
    }

    @Test
    public void aWandererThatReachesAStandingLeaderStartsTheBattle() throws Exception {
        Game.newGame(101, 1);
        for (int i = 21; i < GameState.actorCount; i++) {
            Actor enemy = GameState.actors[i];
            if (enemy.type == 140) {
                enemy.posX = Game.leader().posX;
                // Each wanderer is put 40 pixels above the standing leader and reset to state 0 so
                // it walks to the leader.
                enemy.posY = Game.leader().posY - (40 << 8);
                enemy.setState(0, true);
            }
        }
        for (int i = 0; i < 100 && !GameState.battleStarted; i++) {
            Game.frames(1);
        }
        assertTrue(GameState.battleStarted);
    }

    @Test
    public void theStatusBarStaysOnEveryTurnAfterAFormationIsChosen() throws Exception {
        battle(1, 10, 1, 1);
        // A huge enemy HP keeps the battle going across both turns.
        GameState.actors[6].score = 100000;
        // Left then confirm picks a formation and the later confirms run the turn, leaving hero 0
        // selected.
        keys(LEFT, OK, OK, OK);
        assertEquals(0, GameData2.selectedHero);
        Field f = TitleScreen.class.getDeclaredField("buffer");
        f.setAccessible(true);
        Image screen = (Image) f.get(Game.screen);
        int[] pixel = new int[1];
        for (int turn = 0; turn < 2; turn++) {
            for (int i = 0; i < 1500 && field("state") != 3; i++) {
                Game.frames(1);
                // A pixel near the bottom-right corner is sampled every frame until the menu
                // returns and must keep the status bar colour.
                screen.getRGB(pixel, 0, 1, 230, 316, 1, 1);
                assertEquals(0x5a4632, pixel[0] & 0xffffff); // GameCanvas.statusBarImage
            }
            untilMenu();
            keys(OK, OK);
        }
    }

    @Test
    public void attackDamagesTheEnemyAndTheEnemiesStrikeBack() throws Exception {
        // A level-20 enemy against a level-5 hero makes both sides deal damage within one turn.
        battle(1, 5, 1, 20);
        Actor enemy = GameState.actors[6];
        int enemyHp = enemy.score;
        int heroHp = GameData2.getCurrentHp(0);
        keys(OK, OK);
        untilMenu();
        assertTrue(enemy.score < enemyHp);
        assertTrue(GameData2.getCurrentHp(0) < heroHp);
        // After the turn, actor 3's HP must match the party record.
        assertEquals(GameData2.getCurrentHp(0), GameState.actors[3].score);
    }

    @Test
    public void everySkillPlaysToItsEndAndCostsItsMana() throws Exception {
        for (int skill = 0; skill < 15; skill++) {
            // Skills 0 to 4 belong to hero 0, 5 to 9 to hero 1, 10 to 14 to hero 2; for skill 7
            // hero 0 attacks, hero 1 casts and hero 2 attacks.
            int hero = skill / 5;
            battle(3, 30, 2, 30);
            GameData2.addEquip(hero, (short) skill);
            int mp = GameData2.getCurrentMp(hero);
            int hp6 = GameState.actors[6].score + GameState.actors[7].score;
            for (int h = 0; h < hero; h++) {
                keys(OK, OK);
            }
            // Up and confirm open the skill list, and Right steps until the entry under the cursor
            // is this skill.
            keys(UP, OK);
            while (GameData2.getEquip(hero, field("listScroll") + field("listCursor")) != skill) {
                keys(RIGHT);
            }
            keys(OK, OK);
            for (int h = hero + 1; h < 3; h++) {
                keys(OK, OK);
            }
            try {
                untilMenu();
            } catch (AssertionError e) {
                throw new AssertionError("skill " + skill + ": " + e.getMessage());
            }
            // Column 0 of the skill data is its mana cost; skills of tier 2 or more must also hurt
            // the two enemies.
            assertEquals("skill " + skill, mp - GameData2.getSkillData(skill, 0), GameData2.getCurrentMp(hero));
            if (GameData2.getSkillTier(skill) >= 2) {
                assertTrue("skill " + skill, GameState.actors[6].score + GameState.actors[7].score < hp6);
            }
        }
    }

    @Test
    public void escapeAsksAndEitherEndsTheBattleOrGoesOn() throws Exception {
        boolean escaped = false, failed = false;
        // The escape result is random, so up to 40 battles run until both an escape and a failed
        // one are seen.
        for (int n = 0; n < 40 && !(escaped && failed); n++) {
            battle(1, 20, 1, 1);
            keys(DOWN, OK, OK);
            untilMenu();
            if (GameState.battleStarted) {
                failed = true;
            } else {
                escaped = true;
            }
        }
        assertTrue(escaped && failed);
    }

    @Test
    public void killAllAsksForPurchaseFourAndUnpaidTheBattleGoesOn() throws Exception {
        battle(1, 5, 1, 20);
        // With the purchase unpaid, the entry two steps up must leave the enemy alive and the
        // battle running.
        PaymentGateway.setPaid(false);
        keys(UP, UP, OK);
        Game.frames(3);
        assertTrue(GameState.actors[6].score > 0);
        assertTrue(GameState.battleStarted);
    }

    @Test
    public void victoryGivesExperienceGoldAndReturnsToTheMap() throws Exception {
        battle(1, 30, 1, 2);
        int gold = GameData2.gold;
        int exp = GameData2.getExp(0);
        keys(OK, OK);
        // Confirm is pressed, one frame each, up to 600 times until the victory screens close.
        for (int i = 0; i < 600 && GameState.battleStarted; i++) {
            Game.press(OK);
        }
        assertFalse(GameState.battleStarted);
        // Gold rises by calcScaledValue of the enemy level 2; experience rises, or the hero
        // levelled past 30.
        assertEquals(gold + GameData2.calcScaledValue(2), GameData2.gold);
        assertTrue(GameData2.getExp(0) > exp || GameData2.getLevel(0) > 30);
        // Screen mode 7 is the map screen the battle returns to.
        assertEquals(7, GameState.screenMode);
    }

    @Test
    public void defeatOffersReviveThenRestartsTheLevelWithThePartyAlive() throws Exception {
        battle(1, 1, 3, 40);
        // The hero is left at 1 HP in both the party record and actor 3, so three level-40 enemies
        // end the party in one turn.
        GameData2.damageHp(0, GameData2.getCurrentHp(0) - 1);
        GameState.actors[3].score = 1;
        keys(OK, OK);
        // State 6 is the revive offer, shown while the battle is still open.
        for (int i = 0; i < 400 && field("state") != 6; i++) {
            Game.frames(1);
        }
        assertEquals(6, field("state"));
        assertTrue(GameState.battleStarted);
        for (int i = 0; i < 200 && GameState.battleStarted; i++) {
            Game.press(OK);
        }
        assertFalse(GameState.battleStarted);
        Game.frames(3);
        assertEquals(7, GameState.screenMode);
        // After the restart the hero is back at full HP.
        assertEquals(GameData2.getMaxHp(0), GameData2.getCurrentHp(0));
    }

    @Test
    public void theHealingFormationRestoresThePartyEachTurn() throws Exception {
        battle(2, 10, 1, 1);
        GameState.actors[6].score = 100000;
        // Hero 0 starts at half HP, copied into actor 3 so the battle sees the same value.
        GameData2.damageHp(0, GameData2.getMaxHp(0) / 2);
        GameState.actors[3].score = GameData2.getCurrentHp(0);
        // Hero 0 attacks, then hero 1 picks its formation with Left, making hero 1 the selected
        // one.
        keys(OK, OK, LEFT, OK, OK);
        assertEquals(1, GameData2.selectedHero);
        untilMenu();
        int hp = GameData2.getCurrentHp(0);
        keys(OK, OK, OK, OK);
        for (int i = 0; i < 40 && GameData2.getCurrentHp(0) <= hp; i++) {
            Game.frames(1);
        }
        // The gain must reach the formation bonus, max HP times getHeroBonus(1, 0) percent, less
        // 100 of slack; with 2000 max HP and a bonus of 10 that is at least 100.
        assertTrue(GameData2.getCurrentHp(0) >= hp + GameData2.getMaxHp(0) * GameData2.getHeroBonus(1, 0) / 100 - 100);
    }

    @Test
    public void anItemUsedOnAnAllyTakesEffectAndIsUsedUp() throws Exception {
        battle(1, 10, 1, 1);
        GameState.actors[6].score = 100000;
        // One item 54 is added and the hero left at 1 HP; Right and confirm open an item list with
        // that single entry.
        GameData2.addStatusItem(54, 1);
        GameData2.damageHp(0, GameData2.getMaxHp(0) - 1);
        GameState.actors[3].score = 1;
        keys(RIGHT, OK);
        assertEquals(1, GameData2.getStatusListSize());
        keys(OK, OK);
        for (int i = 0; i < 200 && GameData2.getCurrentHp(0) <= 1; i++) {
            Game.frames(1);
        }
        // Used on the hero, it restores at least half of max HP and empties the list.
        assertTrue(GameData2.getCurrentHp(0) >= GameData2.getMaxHp(0) / 2);
        assertEquals(0, GameData2.getStatusListSize());
    }

    @Test
    public void aLevelUpAtVictoryTeachesTheSkillOfThatLevel() throws Exception {
        battle(1, 4, 1, 2);
        int skills = GameData2.getItemCount(0);
        // One point short of the next level, so the victory's experience raises the hero to level
        // 5.
        GameData2.addExp(0, GameData2.getExpToNextLevel(0) - 1);
        keys(OK, OK);
        for (int i = 0; i < 600 && GameState.battleStarted; i++) {
            Game.press(OK);
        }
        assertFalse(GameState.battleStarted);
        assertEquals(5, GameData2.getLevel(0));
        // Reaching level 5 adds exactly one skill to the hero's list.
        assertEquals(skills + 1, GameData2.getItemCount(0));
    }
}
