/*
 * These tests check GameData2's party rules through its static calls alone: equipping by hero,
 * level and slot, crafting from a free base item plus material, prices and item texts, using
 * consumables, experience and level-ups, and the crit and dodge caps. All tests share GameData2's
 * static state, so the @Before method rebuilds the party before each one. Items are added by
 * catalogue id and then addressed by their position in the item list, which is why each addItem
 * call carries its index.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/** The party rules the first commit has no screen for, through GameData2's own calls. */
public class PartyRulesTest {

    /**
     * Runs before every test because GameData2 is static. Row 3 of unitBuffs is zeroed because the
     * cure and crit tests write into it. Quest 30 is cleared because its state changes the price
     * getBuyCost returns.
     */
    @Before
    public void newParty() throws Exception {
        Game.boot();
        GameData2.resetAll(false);
        GameData2.fillInts(GameData2.unitBuffs[3], 0);
        GameData2.questStates[30] = 0;
    }

    @Test
    public void equippingChecksHeroAndLevelAndPicksTheSlotByFlags() throws Exception {
        GameData2.addItem(0);  // 0: 若寒's sword
        GameData2.addItem(1);  // 1: 若寒's sword, level 20
        GameData2.addItem(23); // 2: armour, slot 2, level 5
        GameData2.addItem(28); // 3: helmet, slot 1, level 5
        GameData2.addItem(33); // 4: boots, slot 3, level 5
        // The first argument is the hero and the second the position in the item list. Hero 1 may
        // not take 若寒's sword, but hero 0 may, and it lands in slot 0.
        assertFalse(GameData2.equipItem(1, 0));
        assertTrue(GameData2.equipItem(0, 0));
        assertEquals(0, GameData2.equippedItems[0][0]);
        // Three calls are refused: re-equipping the same item, the level-20 sword at the starting
        // level, and an index past the five listed items.
        assertFalse(GameData2.equipItem(0, 0));
        assertFalse(GameData2.equipItem(0, 1));
        assertFalse(GameData2.equipItem(0, 9));
        // Attack is read before the level change, so the check below can split the gain into 20
        // levels and the sword swap.
        int attack = GameData2.getAttack(0);
        GameData2.levels[0] = 20;
        assertTrue(GameData2.equipItem(0, 1));
        assertEquals(1, GameData2.equippedItems[0][0]);
        // the level-1 sword: 150 enhanced once is 158, in place of 30 enhanced once (32), plus 20 levels
        assertEquals(attack + 19 * 20 + 158 - 32, GameData2.getAttack(0));
        // The slot comes from each item's flags. Index 2 goes to hero 1's slot 2, index 3 to hero
        // 2's slot 1 and index 4 to hero 2's slot 3.
        assertTrue(GameData2.equipItem(1, 2));
        assertTrue(GameData2.equipItem(2, 3));
        assertTrue(GameData2.equipItem(2, 4));
        assertEquals(2, GameData2.equippedItems[1][2]);
        assertEquals(3, GameData2.equippedItems[2][1]);
        assertEquals(4, GameData2.equippedItems[2][3]);
        // an equipped item stays in the list
        assertFalse(GameData2.removeItem(2));
        assertEquals(5, GameData2.getItemListSize());
    }

    @Test
    public void craftingTakesOneFreeBaseItemAndTheMaterial() throws Exception {
        // The list holds sword, item 6, sword. Hero 0 then equips the first sword, so only the
        // sword at index 2 is free for crafting.
        GameData2.addItem(0);
        GameData2.addItem(6);
        GameData2.addItem(0);
        GameData2.equipItem(0, 0);
        // The recipe text counts every owned base sword, equipped or not, giving 2/1. The material
        // shows 0/1.
        assertEquals("<青锋剑>\n合成所需材料：\n1.铁剑1级（2/1）\n2.玄铁（0/1）\n", GameData2.describeRecipe(0));
        // Recipe 0 fails while the material is missing.
        assertFalse(GameData2.tryCraft(0));
        GameData2.addMaterial(57, 2);
        // Recipe 1 stays refused even after two units of material 57 are added.
        assertFalse(GameData2.tryCraft(1));
        assertTrue(GameData2.tryCraft(0));
        // the equipped sword stays (and stays equipped), the free one is used
        assertEquals(3, GameData2.getItemListSize());
        // The free sword at index 2 is removed and the crafted item 1 is appended at the end, so
        // the order is 0, 6, 1.
        assertEquals(0, GameData2.getInventoryId(0, 0));
        assertEquals(6, GameData2.getInventoryId(0, 1));
        assertEquals(1, GameData2.getInventoryId(0, 2));
        assertEquals(0, GameData2.equippedItems[0][0]);
        // One sword is counted now, and one of the two material units is left.
        assertEquals("<青锋剑>\n合成所需材料：\n1.铁剑1级（1/1）\n2.玄铁（1/1）\n", GameData2.describeRecipe(0));
        // with no free sword left, nothing is made
        assertFalse(GameData2.tryCraft(0));
        // A negative recipe index yields an empty description.
        assertEquals("", GameData2.describeRecipe(-1));
    }

    @Test
    public void craftingUsesOnlyOneOfSeveralFreeBaseItems() throws Exception {
        // With neither sword equipped, only the first free one (index 0) is spent. The list
        // becomes 6, 0, then the new item 1.
        GameData2.addItem(0);
        GameData2.addItem(6);
        GameData2.addItem(0);
        GameData2.addMaterial(57, 1);
        assertTrue(GameData2.tryCraft(0));
        assertEquals(3, GameData2.getItemListSize());
        assertEquals(6, GameData2.getInventoryId(0, 0));
        assertEquals(0, GameData2.getInventoryId(0, 1));
        assertEquals(1, GameData2.getInventoryId(0, 2));
    }

    @Test
    public void pricesAndDescriptions() throws Exception {
        // Item 46 buys for 2000. Quest 30 at state 2 leaves the price unchanged, while state 3
        // lowers it to 1600, which is 80% of 2000.
        assertEquals(2000, GameData2.getBuyCost(46));
        assertEquals(666, GameData2.getBuyValue(46));
        GameData2.questStates[30] = 2;
        assertEquals(2000, GameData2.getBuyCost(46));
        GameData2.questStates[30] = 3;
        assertEquals(1600, GameData2.getBuyCost(46));
        assertEquals(-1, GameData2.getBuyCost(-1));
        assertEquals(-1, GameData2.getBuyValue(-1));
        assertEquals(150000, GameData2.getCostForLevel(3));

        // The second argument is the item's enhancement level. The equip test gives 150 at level 0
        // and 158 at level 1, so each level adds 8 and level 2 shows 166.
        assertEquals("无可用物品。", GameData2.describeItem(-1, 0));
        assertEquals("青锋剑：等级2 攻击+166 若寒专用物品。人物20级以上可以装备。由铁剑炼器而成，提升攻击。",
            GameData2.describeItem(1, 2));
        assertEquals("木杖：攻击+50 莫儿专用物品。莫儿使用的普通木杖，提升攻击。", GameData2.describeItem(8, 0));
        // Consumable texts start with the name, then the effect: a flat heal, a percent restore,
        // or a cap raise.
        assertTrue(GameData2.describeItem(46, 0).startsWith("金创药：体力+300 "));
        assertTrue(GameData2.describeItem(54, 0).startsWith("百神聚：体力恢复50% "));
        assertTrue(GameData2.describeItem(45, 0).startsWith("千日红：法力恢复50% "));
        assertTrue(GameData2.describeItem(55, 0).startsWith("培元丹：体力上限+100 "));
        assertTrue(GameData2.describeItem(56, 0).startsWith("固元丹：法力上限+100 "));
        // Armour carries the level requirement after other text, hence an index above 0.
        assertTrue(GameData2.describeItem(23, 0).indexOf("人物5级以上可以装备。") > 0);
    }

    @Test
    public void itemsHealRaiseCapsCureAndAreSpent() throws Exception {
        int max = GameData2.getMaxHp(0);
        // Hero 0 is left with 100 HP before any item is used.
        GameData2.damageHp(0, max - 100);
        GameData2.addStatusItem(46, 2);
        GameData2.addStatusItem(54, 1);
        GameData2.addStatusItem(55, 1);
        GameData2.addStatusItem(52, 1);
        GameData2.useItem(0, 54);
        // Item 54 restores half the maximum, giving 100 + max / 2.
        assertEquals(100 + max / 2, GameData2.getCurrentHp(0));
        GameData2.damageHp(0, max / 2);
        GameData2.useItem(0, 46);
        // The max / 2 damage brings the hero back to 100, and item 46 adds 300.
        assertEquals(400, GameData2.getCurrentHp(0));
        // One of the two 46s remains at status index 0. The spent 54 is gone, so 55 moves up to
        // index 1.
        assertEquals(1, GameData2.getInventoryCount(1, 0));
        assertEquals(55, GameData2.getInventoryId(1, 1));
        // 培元丹 raises the cap (max HP is the doubled total), it does not heal
        GameData2.useItem(0, 55);
        assertEquals(max + 200, GameData2.getMaxHp(0));
        assertEquals(400, GameData2.getCurrentHp(0));
        // a cure item clears the lasting loss
        GameData2.unitBuffs[3][4] = 7;
        GameData2.useItem(0, 52);
        assertEquals(0, GameData2.unitBuffs[3][4]);
        // Items 55 and 52 were each spent down to nothing, so only item 46 is left.
        assertEquals(1, GameData2.getStatusListSize());
        // a fallen hero takes nothing
        GameData2.damageHp(1, 100000);
        assertEquals(0, GameData2.getCurrentHp(1));
        // At 0 HP, hero 1 is refused the item, and its count stays 1.
        GameData2.useItem(1, 46);
        assertEquals(0, GameData2.getCurrentHp(1));
        assertEquals(1, GameData2.getInventoryCount(1, 0));
    }

    @Test
    public void experienceRaisesLevelsAndRefills() throws Exception {
        // Level 1 needs 30 and level 2 needs 120. Adding 30 + 120 + 5 reaches level 3 with 5 left
        // over, and the level-up fills HP and MP.
        assertEquals(30, GameData2.getExpToNextLevel(0));
        GameData2.damageHp(0, 100);
        GameData2.consumeMp(0, 20);
        GameData2.addExp(0, 30 + 120 + 5);
        assertEquals(3, GameData2.getLevel(0));
        assertEquals(5, GameData2.getExp(0));
        assertEquals(GameData2.getMaxHp(0), GameData2.getCurrentHp(0));
        assertEquals(GameData2.getMaxMp(0), GameData2.getCurrentMp(0));
        GameData2.addExp(0, 1);
        assertEquals(6, GameData2.getExp(0));
        // the fallen gain nothing; from level 45 experience stays full
        GameData2.damageHp(1, 100000);
        GameData2.addExp(1, 100000);
        assertEquals(5, GameData2.getLevel(1));
        assertEquals(0, GameData2.getExp(1));
        // At level 45, one more point leaves the level unchanged and sets experience to the full
        // threshold.
        GameData2.levels[2] = 45;
        GameData2.addExp(2, 1);
        assertEquals(45, GameData2.getLevel(2));
        assertEquals(GameData2.getExpToNextLevel(2), GameData2.getExp(2));
    }

    @Test
    public void reservesRefillBelowHalfAndEmptyOnesDoNot() throws Exception {
        int maxMp = GameData2.getMaxMp(0);
        // Asking for more MP than the maximum leaves MP untouched, while HP damage stops at 0.
        // Under resetAll(false), nothing refills.
        GameData2.consumeMp(0, maxMp + 1);
        assertEquals(maxMp, GameData2.getCurrentMp(0));
        GameData2.consumeMp(0, maxMp - 10);
        assertEquals(10, GameData2.getCurrentMp(0));
        GameData2.damageHp(0, 100000);
        assertEquals(0, GameData2.getCurrentHp(0));

        // After resetAll(true), HP just above half stays. For example, max 200 drops by 99 to 101,
        // and 10 more gives 91, which is below half, so HP refills to 200. MP refills in the same
        // way.
        GameData2.resetAll(true);
        int max = GameData2.getMaxHp(0);
        GameData2.damageHp(0, max / 2 - 1);
        assertEquals(max - max / 2 + 1, GameData2.getCurrentHp(0));
        GameData2.damageHp(0, 10);
        assertEquals(max, GameData2.getCurrentHp(0));
        maxMp = GameData2.getMaxMp(0);
        GameData2.consumeMp(0, maxMp - 10);
        assertEquals(maxMp, GameData2.getCurrentMp(0));
    }

    @Test
    public void critAndDodgeStopAtAHundred() throws Exception {
        assertTrue(GameData2.getCritChance(0) < 100);
        assertTrue(GameData2.getDodgeChance(0) < 100);
        // A buff of 500 and level 150 push both chances past 100, yet each is capped at exactly
        // 100, so all 50 dodge rolls succeed.
        GameData2.unitBuffs[3][2] = 500;
        GameData2.levels[0] = 150;
        assertEquals(100, GameData2.getCritChance(0));
        assertEquals(100, GameData2.getDodgeChance(0));
        for (int i = 0; i < 50; i++) {
            assertTrue(GameData2.rollDodge(0));
        }
        // The buff is reset here because the array is static and still set when this test ends.
        GameData2.unitBuffs[3][2] = 0;
    }
}
