/*
 * Holds the party's game state in static fields and fixed tables, and computes combat values from
 * them on demand. The stat getters add a per-level base, the enhanced bonuses of the four equipped
 * inventory positions and permanent extraStats. Attack, defense, crit and dodge also add battle
 * buffs from unitBuffs, and MP, attack, defense, crit and dodge then add the selected hero's
 * percentage. Drops, crafting, item use and equipping all edit the paired short arrays in
 * inventory, and equippedItems stores positions in the first list, so removing an entry must
 * renumber those positions. resetAll builds a new game, saveGameData serialises the state into one
 * RMS record per slot, and loadGameData and readSaveHeader must read it back in exactly the same
 * order.
 */
package main;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;
import java.util.Date;

import javax.microedition.rms.RecordStore;

public final class GameData2 {
	/** 当前选择的主角索引（-1=未选择）。 */
	static int selectedHero;
	/** 按所选主角的属性百分比加成：每行6项属性。 */
	private static int[] heroBonusTable = {
		0, 0, 0, 20, 0, 0,
		5, 0, 0, 0, 0, 0,
		0, 0, 20, 0, 0, 0,
	};
	/**
	 * One action list per hero with room for a single entry; addAction writes at
	 * actionCounts[hero] and advances it, and resetAll gives each hero one action.
	 */
	private static short[][] actionQueue = new short[3][1];
	private static byte[] actionCounts = new byte[3];
	/** 6个单位的加成：[攻击, 防御, 暴击, 闪避, 附加值]；主角占下标3-5。 */
	static int[][] unitBuffs = new int[6][5];
	/** 各单位加成剩余回合数：0=无加成。 */
	static int[] unitBuffTurns = new int[6];
	static int activeSlot = -1;
	static int secondarySlot = -1;
	static int thirdSlot = -1;
	/**
	 * Per-hero skill ID for the next attack; calcHeroDamage treats -1 as a normal attack.
	 */
	static int[] targetSlots = {-1, -1, -1};
	/** 技能格类型表：每行4列。 */
	private static final int[] skillCellTypes = {
		0x5F, 1, 0x60, 0,
		0x5F, 1, 0x5F, 5,
		0x5F, 1, 0x5F, 10,
		0x5F, 8, 0x60, 0,
		0x5F, 9, 0x60, 0,
		0x65, 1, 0x65, 4,
		0x65, 6, 0, 0,
		0x65, 1, 0x65, 8,
		0x65, 11, 0, 0,
		0x65, 7, 0, 0,
		0x66, 1, 0x67, 1,
		0x66, 1, 0x66, 5,
		0x66, 1, 0x66, 9,
		0x66, 7, 0, 0,
		0x66, 8, 0, 0,
	};
	/** 每位主角5个等级节点，-1=无。 */
	private static int[] levelThresholds = { 0xFFFFFFFF, 5, 15, 25, 0xFFFFFFFF, 0xFFFFFFFF, 5, 15, 25, 0xFFFFFFFF, 0xFFFFFFFF, 5, 15, 25, 0xFFFFFFFF };

	/** 技能数据表：每技能11列，第10列为效果类型。 */
	private static final short[] skillData = {
		 50,   0, 0,   0, 0, 0,   0,   0,   0, 0, 2,
		 80,   0, 0,   0, 0, 0,   0,   0,   0, 0, 2,
		150,   0, 0,   0, 0, 0,   0,   0,   0, 0, 2,
		200,   0, 0,   0, 0, 0,   0,   0,   0, 0, 3,
		150,   0, 0,   0, 0, 0, -30,   0,   0, 5, 0,
		 50,   0, 0,   0, 0, 0,   0,   0,   0, 0, 2,
		 80, -10, 0,   0, 0, 0,   0,   0,   0, 0, 0,
		150,   0, 0,   0, 0, 0,   0,   0,   0, 0, 2,
		150,   0, 0, 500, 0, 0,   0,   0,   0, 4, 0,
		250, -30, 0,   0, 0, 0,   0,   0,   0, 0, 1,
		 75,   0, 0,   0, 0, 0,   0,   0,   0, 0, 2,
		100,   0, 0,   0, 0, 0,   0,   0, -20, 0, 2,
		120,   0, 0,   0, 0, 0,   0,   0,   0, 0, 2,
		150,   0, 0,   0, 0, 0,   0, 300,   0, 3, 2,
		175,   0, 0,   0, 0, 0,   0,   0,   0, 0, 2,
	};

	/** 每位主角最多5项。 */
	private static short[][] equipSlots = new short[3][5];
	/**
	 * Fill count of each equipSlots row; addEquip writes at this position and then increments it,
	 * so the count must be reset together with its row.
	 */
	private static byte[] equipCounts = new byte[3];
	/** 三组物品列表：偶数位=物品ID，奇数位=数量或等级。 */
	private static short[][] inventory = new short[3][100];
	/**
	 * Number of (ID, value) pairs in use in inventory[0]; the next pair starts at itemListSize*2.
	 * statusListSize and materialListSize do the same for inventory[1] and inventory[2].
	 */
	private static short itemListSize;
	private static short statusListSize;
	private static short materialListSize;
	static int gold;
	/**
	 * When set, hasGold opens the purchase prompt on a shortfall instead of only returning false.
	 */
	static boolean warnOnLowGold = false;
	static boolean skillEnabled = false;
	/**
	 * describeItem indexes this with the item's hero code minus one, so the order must match codes
	 * 1 to 3.
	 */
	static String[] heroNames = { "若寒", "莫儿", "雪莹" };
	static int mapIndex = 0;
	static int mapProgress = 0;
	/** 属性名: [0]体力 [1]法力 [2]攻击 [3]防御 [4]暴击 [5]闪避 */
	static String[] attrNames = { "体力", "法力", "攻击", "防御", "暴击", "闪避" };
	static int battleCount;
	static int winCount;
	static int loseCount;
	/**
	 * The stored HP may exceed a maximum that dropped later; getCurrentHp clamps it when read.
	 */
	private static int[] currentHp = new int[3];
	private static int[] currentMp = new int[3];
	private static int[] expPoints = new int[3];
	/**
	 * Every base-stat formula, equipment level check and the experience curve read this array.
	 */
	static int[] levels = new int[3];
	/** 体力储备：体力降到一半以下时自动补充。 */
	private static int[] hpReserve = new int[3];
	/**
	 * MP counterpart of hpReserve, drawn on by consumeMp.
	 */
	private static int[] mpReserve = new int[3];
	/**
	 * Permanent per-hero additions in attribute order (HP, MP, attack, defense, crit, dodge),
	 * raised by useItem.
	 */
	private static int[][] extraStats = new int[3][6];
	/** 每位主角4个装备位，值=物品列表索引，-1=空。 */
	static int[][] equippedItems = new int[3][4];
	static String[] heroTitles = { "", "", "", "", "", "" };
	/** 首领数值表：每行5项。 */
	private static int[] upgradeCosts = {
		 580,  480,    0,     0, 0,
		1140, 1720, 2200,     0, 0,
		2190, 2500, 2800,  3700, 0,
		2540, 4000, 2540,  4000, 0,
		3240, 3400, 3240,  4000, 0,
		3590, 4000, 5100,     0, 0,
		4290, 7140, 8000, 10000, 0,
	};
	/**
	 * Six (item ID, count) pairs listing what the current fight dropped; addReward fills them in
	 * order and treats -1 as a free pair, so resetTaskSlots must run before the first drop, since
	 * the array starts as zeros.
	 */
	private static int[] taskSlots = new int[12];
	/**
	 * Number of distinct pairs filled in taskSlots.
	 */
	static int taskCount = 0;

	/**
	 * 物品数据表，每物品11列: [体力, 法力, 攻击, 防御, 暴击, 闪避, 类型, 价格/100, 标志, _, 专用编码]
	 * 标志位: 0x20=上限类加成, 0x80/0x100/0x200/0x400=装备位0-3。
	 * 专用编码: 专用主角 = 编码/100（0=通用）, 等级要求 = 编码%100。
	 */
	private static final short[] itemData = {
		   0,   0,  30,   0, 0, 0, 0,   90,  132,  0, 100,
		   0,   0, 150,   0, 0, 0, 0,  300,  136,  0, 120,
		   0,   0, 200,   0, 0, 0, 0,  600,  136,  1, 125,
		   0,   0, 250,   5, 0, 0, 0,  900,  136,  2, 130,
		 120,   0, 300,  30, 0, 0, 0, 1200,  136,  3, 135,
		   0, 200, 500,   0, 0, 0, 0, 1500,  136,  4, 140,
		   0,   0,  80,   0, 0, 0, 0,  150,  132,  0, 110,
		   0,   0, 110,   0, 0, 0, 0,  240,  132,  0, 115,
		   0,   0,  50,   0, 0, 0, 0,   90,  132,  0, 200,
		   0,   0, 170,   0, 0, 0, 0,  300,  136,  5, 220,
		   0,  50, 230,   0, 0, 0, 0,  600,  136,  6, 225,
		   0,  80, 270,  20, 0, 0, 0,  900,  136,  7, 230,
		 100, 100, 320,   0, 0, 0, 0, 1200,  136,  8, 235,
		   0, 200, 350, 100, 0, 0, 0, 1500,  136,  9, 240,
		   0,   0, 100,   0, 0, 0, 0,  150,  132,  0, 210,
		   0,   0, 150,   0, 0, 0, 0,  240,  132,  0, 215,
		   0,   0,  40,   0, 0, 0, 0,   90,  132,  0, 300,
		   0,   0, 150,   0, 0, 0, 0,  600,  136, 10, 320,
		   0,  80, 180,   0, 0, 0, 0,  900,  136, 11, 325,
		   0, 150, 260,   0, 0, 0, 1, 1200,  136, 12, 330,
		   0, 200, 400,   0, 0, 0, 1, 1500,  136, 13, 340,
		   0,   0,  80,   0, 0, 0, 0,  150,  132,  0, 310,
		   0,   0, 120,   0, 0, 0, 0,  240,  132,  0, 315,
		   0,   0,   0,  30, 0, 0, 0,  600,  520, 14,   5,
		   0,   0,   0,  70, 0, 0, 0,  900,  520, 15,  10,
		   0,  50,   0, 150, 0, 0, 0, 1200,  520, 16,  20,
		  50,   0,   0, 250, 0, 0, 0, 1500,  520, 17,  30,
		   0,  50,   0, 400, 0, 0, 0, 1800,  520, 18,  40,
		   0,   0,   0,  30, 0, 0, 0,  600,  264, 19,   5,
		   0,   0,   0,  70, 0, 0, 0,  900,  264, 20,  10,
		  50,   0,   0, 150, 0, 0, 0, 1200,  264, 21,  20,
		  50,   0,   0, 250, 0, 0, 0, 1500,  264, 22,  30,
		   0,  50,   0, 400, 0, 0, 0, 1800,  264, 23,  40,
		   0,   0,   0,  30, 0, 0, 0,  600, 1032, 24,   5,
		   0,   0,   0,  70, 0, 0, 0,  900, 1032, 25,  10,
		   0,  50,   0, 150, 0, 0, 0, 1200, 1032, 26,  20,
		  50,   0,   0, 250, 0, 0, 0, 1500, 1032, 27,  30,
		   0,  50,   0, 400, 0, 0, 0, 1800, 1032, 28,  40,
		   0,   0,   0,   5, 0, 0, 0,   60,  516,  0,   0,
		   0,   0,   0,   5, 0, 0, 0,   60,  260,  0,   0,
		   0,   0,   0,   5, 0, 0, 0,   60, 1028,  0,   0,
		   0,  30,   0,   0, 0, 0, 0,   20,   22,  0,   0,
		   0,  70,   0,   0, 0, 0, 0,   40,   22,  0,   0,
		   0,  90,   0,   0, 0, 0, 0,   60,   22,  0,   0,
		   0, 150,   0,   0, 0, 0, 0,  100,   22,  0,   0,
		   0, -50,   0,   0, 0, 0, 0,  700,   22,  0,   0,
		 300,   0,   0,   0, 0, 0, 0,   20,   22,  0,   0,
		 500,   0,   0,   0, 0, 0, 0,   40,   22,  0,   0,
		1300,   0,   0,   0, 0, 0, 0,   60,   22,  0,   0,
		2000,   0,   0,   0, 0, 0, 0,  100,   22,  0,   0,
		2500,   0,   0,   0, 0, 0, 0,  200,   22,  0,   0,
		   0,   0,   0,   0, 0, 0, 2,  100,   22,  0,   0,
		 200,   0,   0,   0, 0, 0, 2,  250,   22,  0,   0,
		   0, 200,   0,   0, 0, 0, 2,  250,   22,  0,   0,
		 -50,   0,   0,   0, 0, 0, 0, 1000,   22,  0,   0,
		 100,   0,   0,   0, 0, 0, 0,   -1,   34,  0,   0,
		   0, 100,   0,   0, 0, 0, 0,   -1,   34,  0,   0,
		   0,   0,   0,   0, 0, 0, 0,   -1,   65,  0,   0,
		   0,   0,   0,   0, 0, 0, 0,   -1,   65,  0,   0,
		   0,   0,   0,   0, 0, 0, 0,   -1,   65,  0,   0,
		   0,   0,   0,   0, 0, 0, 0,   -1,   65,  0,   0,
		   0,   0,   0,   0, 0, 0, 0,   -1,   65,  0,   0,
		   0,   0,   0,   0, 0, 0, 0,   -1,   65,  0,   0,
		   0,   0,   0,   0, 0, 0, 0,   -1,   65,  0,   0,
	};

	/**
	 * 炼器合成表：每行 {结果物品, 基础装备, 材料}。
	 * 打包格式: 物品ID * 1000 + 数量（如 58001 = 物品58 × 1个）。
	 */
	static final int[][] craftRecipes = {
		{  1,                        1,  57001 },
		{  2,   1001,               58001 },
		{  3,   2001,               59001 },
		{  4,   3001,               60001 },
		{  5,   4001,               61001 },
		{  9,   8001,               57001 },
		{ 10,   9001,               58001 },
		{ 11,  10001,               59001 },
		{ 12,  11001,               60001 },
		{ 13,  12001,               61001 },
		{ 17,  16001,               58001 },
		{ 18,  17001,               59001 },
		{ 19,  18001,               60001 },
		{ 20,  19001,               61001 },
		{ 23,  38001,               57001 },
		{ 24,  23001,               58001 },
		{ 25,  24001,               59001 },
		{ 26,  25001,               60001 },
		{ 27,  26001,               61001 },
		{ 28,  39001,               57001 },
		{ 29,  28001,               58001 },
		{ 30,  29001,               59001 },
		{ 31,  30001,               60001 },
		{ 32,  31001,               61001 },
		{ 33,  40001,               57001 },
		{ 34,  33001,               58001 },
		{ 35,  34001,               59001 },
		{ 36,  35001,               60001 },
		{ 37,  36001,               61001 },
	};

	static boolean[] flagSet = new boolean[3];
	/**
	 * allTargetsEqual compares all four entries.
	 */
	static int[] skillTargets = {-1, -1, -1, -1};
	static int selectedSlot = 0;
	/**
	 * Per-quest progress bytes; entries 29 and 30 drive the collection quests in onEnemyDefeated,
	 * and a value of 3 at entry 30 also discounts getBuyCost.
	 */
	static byte[] questStates = new byte[100];
	/**
	 * Read and written through setSwitch and getSwitch, and saved with the game.
	 */
	static byte[] switches = new byte[26];
	/**
	 * The record store name is this prefix plus the slot number, so slot 2 opens "shaolinRPG2".
	 */
	static String saveNamePrefix = "shaolinRPG";
	/**
	 * Set by readSaveHeader: true only when the slot's record could be read.
	 */
	static boolean[] saveLoaded = new boolean[3];
	/**
	 * Per-slot header values for the save menu, filled by saveGameData when writing and by
	 * readSaveHeader when listing slots.
	 */
	static int[] saveMonth = new int[3];
	static int[] saveDay = new int[3];
	static int[] saveHour = new int[3];
	static int[] saveMinute = new int[3];
	static int[] saveMoney = new int[3];
	private static int[] savePosition = new int[3];
	/**
	 * The three hero levels taken from each slot's save header.
	 */
	static int[][] savedStats = new int[3][3];

	// ==================== 方法区域 ====================

	/** 重置全部数据；fullReset为true时额外给予满级属性与道具。 */
	static void resetAll(boolean fullReset) {
		// Counters and selections return to their new-game values before any list is rebuilt.
		gold = 0;
		battleCount = 0;
		winCount = 0;
		loseCount = 0;
		activeSlot = -1;
		secondarySlot = -1;
		thirdSlot = -1;
		selectedHero = -1;
		fillInts(unitBuffTurns, 0);
		fillInts(currentHp, 0);
		fillInts(currentMp, 0);
		fillInts(expPoints, 0);
		fillInts(hpReserve, 0);
		fillInts(mpReserve, 0);
		fillInts(extraStats[0], 0);
		fillInts(extraStats[1], 0);
		fillInts(extraStats[2], 0);
		// -1 marks an empty equipment position.
		fillInts(equippedItems[0], -1);
		fillInts(equippedItems[1], -1);
		fillInts(equippedItems[2], -1);
		fillShorts(actionQueue[0], (short) -1);
		fillShorts(actionQueue[1], (short) -1);
		fillShorts(actionQueue[2], (short) -1);
		fillBytes(actionCounts, (byte) 0);
		fillShorts(equipSlots[0], (short) -1);
		fillShorts(equipSlots[1], (short) -1);
		fillShorts(equipSlots[2], (short) -1);
		fillBytes(equipCounts, (byte) 0);
		// Each list is cleared and its size reset together, because the add methods append at
		// size*2.
		fillShorts(inventory[0], (short) -1);
		itemListSize = 0;
		fillShorts(inventory[1], (short) -1);
		statusListSize = 0;
		fillShorts(inventory[2], (short) -1);
		materialListSize = 0;
		fillBytes(questStates, (byte) 0);
		fillBytes(switches, (byte) 0);
		// Starting levels differ per hero: 1, 5 and 15.
		levels[0] = 1;
		levels[1] = 5;
		levels[2] = 15;
		// equipCounts was zeroed just above, so these appends start at position 0: one entry for
		// hero 0, two for hero 1 and three for hero 2.
		addEquip(0, (short) 0);
		addEquip(1, (short) 5);
		addEquip(1, (short) 6);
		addEquip(2, (short) 10);
		addEquip(2, (short) 11);
		addEquip(2, (short) 12);
		// One action per hero; actionCounts was zeroed above.
		addAction(0, (short) 0);
		addAction(1, (short) 1);
		addAction(2, (short) 2);
		flagSet[0] = false;
		flagSet[1] = false;
		flagSet[2] = false;
		mapIndex = 0;
		mapProgress = 0;
		if (fullReset) {
			// Full reset: level 40 for everyone, a large HP and MP reserve and twelve equipment
			// entries.
			fillInts(levels, 40);
			fillInts(hpReserve, 1000000);
			fillInts(mpReserve, 1000000);
			addItem(4);
			addItem(13);
			addItem(20);
			addItem(27);
			addItem(32);
			addItem(37);
			addItem(27);
			addItem(32);
			addItem(37);
			addItem(27);
			addItem(32);
			addItem(37);
			// The list was emptied above, so the twelve new entries sit at positions 0 to 11; nine
			// increments take each from level 1 to level 10.
			for (int item = 0; item < 12; item++) {
				for (int slot = 0; slot < 9; slot++) {
					increaseItemCount(item);
				}
			}
			// Positions are handed out in turn, so hero h gets entries h, h+3, h+6 and h+9;
			// equipItem places each one by its slot flag and checks hero code and level.
			equipItem(0, 0);
			equipItem(1, 1);
			equipItem(2, 2);
			equipItem(0, 3);
			equipItem(1, 4);
			equipItem(2, 5);
			equipItem(0, 6);
			equipItem(1, 7);
			equipItem(2, 8);
			equipItem(0, 9);
			equipItem(1, 10);
			equipItem(2, 11);
			// Hero 0's list is rebuilt with five entries, replacing the single entry added
			// earlier.
			fillShorts(equipSlots[0], (short) -1);
			equipCounts[0] = 0;
			addEquip(0, (short) 2);
			addEquip(0, (short) 0);
			addEquip(0, (short) 1);
			addEquip(0, (short) 3);
			addEquip(0, (short) 4);
		}
		// Filling to the maximum must come last, since the maximums depend on the levels and
		// equipment just set; current values are 0 here, so adding the maximum lands exactly on
		// it.
		healHp(0, getMaxHp(0));
		healHp(1, getMaxHp(1));
		healHp(2, getMaxHp(2));
		healMp(0, getMaxMp(0));
		healMp(1, getMaxMp(1));
		healMp(2, getMaxMp(2));
	}

	/** 填充 int 数组。 */
	static void fillInts(int[] array, int value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = value;
		}
	}

	private static void fillShorts(short[] array, short value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = (short) -1;
		}
	}

	private static void fillBytes(byte[] array, byte value) {
		for (int i = 0; i < array.length; i++) {
			array[i] = 0;
		}
	}

	/** 获取主角被动加成值。 */
	static int getHeroBonus(int hero, int attr) {
		// Row is the hero and column the attribute: hero 0, attribute 3 gives 20, so getDefense
		// turns a total of 50 into 60. Nothing applies before a hero is chosen.
		if (selectedHero < 0) return 0;
		return heroBonusTable[hero * 6 + attr];
	}

	/** 获取主角名字。 */
	static String getHeroName(int index) {
		// heroTexts holds name and description pairs, so entry 2*index is the name.
		return GameData.heroTexts[index << 1];
	}

	/** 获取主角描述。 */
	static String getHeroDescription(int index) {
		return GameData.heroTexts[(index << 1) + 1];
	}

	/** 获取动作队列大小。 */
	static int getActionCount(int index) {
		return actionCounts[index];
	}

	/** 添加到动作队列。 */
	private static void addAction(int slot, short action) {
		// The post-increment appends and advances the count in one step.
		actionQueue[slot][actionCounts[slot]++] = action;
	}

	/** 获取动作。 */
	static short getAction(int slot, int index) {
		// A negative slot yields -1 instead of indexing the array.
		if (slot < 0) return (short) -1;
		return actionQueue[slot][index];
	}

	/** 获取位置类型。 */
	static int getCellType(int row, int col) {
		// Rows are four wide: row 2, column 3 reads entry 11.
		return skillCellTypes[(row << 2) + col];
	}

	/** 根据当前等级找到等级节点索引。 */
	static int findLevelIndex(int hero) {
		// Scans the hero's five thresholds for one equal to the current level and returns its flat
		// index; hero 1 at level 15 gives 5+2 = 7. The 0xFFFFFFFF entries are -1 as an int and
		// never match, and any unlisted level returns -1.
		for (int i = 0; i < 5; i++) {
			if (levelThresholds[hero * 5 + i] == levels[hero]) {
				return hero * 5 + i;
			}
		}
		return -1;
	}

	/** 获取全局技能数据。 */
	static int getSkillData(int skillIndex, int field) {
		// Rows are 11 wide; a negative skill index reads as 0 in every column.
		if (skillIndex < 0) return 0;
		return skillData[skillIndex * 11 + field];
	}

	/** 负值按百分比计算（结果过小时返回基础值），正值直接返回。 */
	private static int scaleByPercent(int field, int base) {
		// A negative field is a percentage of base: -30 with base 200 gives 200*30/100 = 60. When
		// base*r is below 100 (base 2 and -30 give 60) the base itself is returned. Zero and
		// positive fields are flat values.
		if (field < 0) {
			int r = Math.abs(field);
			if (base * r < 100) return base;
			return base * r / 100;
		}
		return field;
	}

	/** 应用技能效果。 */
	static void applySkillEffect(int skillIndex, int hero) {
		// The acting actor comes from the menu state's current slot entry; its slot is a unit
		// index, and selfSlot-3 converts it to a hero index for the stat getters.
		Actor self = GameState.actors[TitleScreen.menuState.getSlotFacing(TitleScreen.menuState.currentSlotEntry())];
		int selfSlot = self.slot;
		// Column 10 picks the target: 0 buffs and heals the acting actor, 1 the hero given as
		// argument, 2 sets only the actor's extra value, and 3 sets the extra value at unit index
		// hero.
		switch (getSkillData(skillIndex, 10)) {
			case 0:
				// The duration is stored one higher because each tickBuffs call removes one: a
				// 5-turn skill stores 6 and is wiped on the sixth call. With column 9 at 0 the
				// turn count is left unchanged.
				if (getSkillData(skillIndex, 9) > 0)
					unitBuffTurns[selfSlot] = getSkillData(skillIndex, 9) + 1;
				// Columns 3 to 6 are attack, defense, crit and dodge; they overwrite the previous
				// buff, and percentages are taken of the current stat, which still includes that
				// previous buff.
				unitBuffs[selfSlot][0] = scaleByPercent(getSkillData(skillIndex, 3), getAttack(selfSlot - 3));
				unitBuffs[selfSlot][1] = scaleByPercent(getSkillData(skillIndex, 4), getDefense(selfSlot - 3));
				unitBuffs[selfSlot][2] = scaleByPercent(getSkillData(skillIndex, 5), getCritChance(selfSlot - 3));
				unitBuffs[selfSlot][3] = scaleByPercent(getSkillData(skillIndex, 6), getDodgeChance(selfSlot - 3));
				// Columns 1 and 2 request HP and MP restores on the same hero; a zero skips each.
				if (getSkillData(skillIndex, 1) != 0) applyHpSkill(skillIndex, selfSlot - 3, self);
				if (getSkillData(skillIndex, 2) != 0) applyMpSkill(skillIndex, selfSlot - 3, self);
				break;
			case 1:
				if (getSkillData(skillIndex, 9) > 0)
					unitBuffTurns[hero + 3] = getSkillData(skillIndex, 9) + 1;
				unitBuffs[hero + 3][0] = scaleByPercent(getSkillData(skillIndex, 3), getAttack(hero));
				unitBuffs[hero + 3][1] = scaleByPercent(getSkillData(skillIndex, 4), getDefense(hero));
				unitBuffs[hero + 3][2] = scaleByPercent(getSkillData(skillIndex, 5), getCritChance(hero));
				unitBuffs[hero + 3][3] = scaleByPercent(getSkillData(skillIndex, 6), getDodgeChance(hero));
				Actor target = GameState.actors[hero + 3];
				if (getSkillData(skillIndex, 1) != 0) applyHpSkill(skillIndex, hero, target);
				if (getSkillData(skillIndex, 2) != 0) applyMpSkill(skillIndex, hero, target);
				break;
			case 2:
				if (getSkillData(skillIndex, 9) > 0)
					unitBuffTurns[selfSlot] = getSkillData(skillIndex, 9) + 1;
				// Column 7 is the flat extra value, for example 300 for skill 13.
				unitBuffs[selfSlot][4] = getSkillData(skillIndex, 7);
				break;
		case 3:
			{
				if (getSkillData(skillIndex, 9) > 0)
					unitBuffTurns[hero] = getSkillData(skillIndex, 9) + 1;
				unitBuffs[hero][4] = getSkillData(skillIndex, 7);
			}
			break;
		}
	}

	/** 为指定主角施加5回合的固定附加值。 */
	static void applyDefaultBuff(int skillIndex, int hero) {
		// Fixed five turns, with no +1 as in applySkillEffect; the value is upgradeCosts[32] (row
		// 6, column 2 = 8000) times 10%, i.e. 800.
		unitBuffTurns[hero + 3] = 5;
		unitBuffs[hero + 3][4] = upgradeCosts[32] * 10 / 100;
	}

	/** 清除指定槽位的加成。 */
	static void clearBuff(int hero) {
		// Only slots with turns left are cleared; the argument is a unit index 0 to 5, not a hero
		// index.
		if (unitBuffTurns[hero] == 0) return;
		unitBuffTurns[hero] = 0;
		for (int i = 0; i < 5; i++)
			unitBuffs[hero][i] = 0;
	}

	/** 回合结束时递减加成回合数，到期的加成清零。 */
	static void tickBuffs() {
		// The decrement runs before the clearing pass, so a slot at 1 expires in this call, and
		// slots already at 0 are wiped each time.
		for (int i = 0; i < 6; i++)
			if (unitBuffTurns[i] > 0) unitBuffTurns[i]--;
		for (int h = 0; h < 6; h++)
			if (unitBuffTurns[h] == 0)
				for (int a = 0; a < 5; a++)
					unitBuffs[h][a] = 0;
	}

	/** 获取指定技能的效果类型。 */
	static int getSkillTier(int skillIndex) {
		// Same value as getSkillData(skillIndex, 10), but without the negative-index guard.
		return skillData[skillIndex * 11 + 10];
	}

	/** 根据技能ID计算实际伤害。 */
	static int calcDamage(int skillId) {
		// Each case scales one hero's attack by a fixed ratio and divides by getDivisor: with
		// attack 300, skill 1 gives 600/2 = 300 and skill 0 gives (600-150)/21 = 21. Skills 0 to 3
		// read hero 0's attack, 5 and 7 hero 1's and 10 to 14 hero 2's; the rest return 0.
		switch(skillId) {
		case 0:
			return ((getAttack(0) << 1) - getAttack(0) / 2) / getDivisor(skillId);
		case 1:
			return (getAttack(0) << 1) / getDivisor(skillId);
		case 2:
			return (getAttack(0) * 3) / getDivisor(skillId);
		case 3:
			return (getAttack(0) * 3);
		case 4:
			return 0;
		case 5:
			return ((getAttack(1) << 1) - getAttack(1) / 2) / getDivisor(skillId);
		case 6:
			return 0;
		case 7:
			return (getAttack(1) * 3) / getDivisor(skillId);
		case 8:
			return 0;
		case 9:
			return 0;
		case 10:
			return ((getAttack(2) << 1) - getAttack(2) / 2) / getDivisor(skillId);
		case 11:
			return (getAttack(2) << 1) / getDivisor(skillId);
		case 12:
			return (getAttack(2) * 3 - getAttack(2) / 2) / getDivisor(skillId);
		case 13:
			return (getAttack(2) << 1) / getDivisor(skillId);
		case 14:
			return (getAttack(2) * 3) / getDivisor(skillId);
		default:
			return 0;
		}
	}

	/** 伤害除数。 */
	static int getDivisor(int skillId) {
		// Cases line up with calcDamage; unlisted IDs give 1, so the division never divides by
		// zero.
		switch(skillId) {
		case 0:
			return 21;
		case 1:
			return 2;
		case 2:
			return 28;
		case 3:
			return 1;
		case 4:
			return 1;
		case 5:
			return 11;
		case 6:
			return 1;
		case 7:
			return 14;
		case 8:
			return 1;
		case 9:
			return 1;
		case 10:
			return 8;
		case 11:
			return 6;
		case 12:
			return 5;
		case 13:
			return 4;
		case 14:
			return 4;
		default:
			return 1;
		}
	}

	/** 治疗第三位主角并显示恢复量。 */
	static int applyHealSkill(int skillId, int heroId, Actor self) {
		// Heals hero 2 by the percentage in column 8 of skill 11 (-20, i.e. 20% of max HP), capped
		// at missing HP: max 2000 with 1900 left heals 100, and the capped amount is shown and
		// returned.
		int heal = scaleByPercent(getSkillData(11, 8), getMaxHp(2));
		if (heal > getMaxHp(2) - getCurrentHp(2))
			heal = getMaxHp(2) - getCurrentHp(2);
		healHp(2, heal);
		self.path.showHeal(self.posX >> 8, (self.posY >> 8) + self.offsets[1], heal);
		return heal;
	}

	/** 应用技能的生命恢复效果。 */
	private static void applyHpSkill(int skillIndex, int hero, Actor target) {
		// A hero at 0 HP gets nothing, so this restore cannot revive.
		if (getCurrentHp(hero) <= 0) return;
		// Percentage columns scale by max HP, and the cap keeps the shown amount equal to what was
		// added.
		int amount = scaleByPercent(getSkillData(skillIndex, 1), getMaxHp(hero));
		if (amount > getMaxHp(hero) - getCurrentHp(hero))
			amount = getMaxHp(hero) - getCurrentHp(hero);
		healHp(hero, amount);
		target.path.showHeal(target.posX >> 8, (target.posY >> 8) + target.offsets[1], amount);
	}

	/** 应用技能的法力恢复效果。 */
	private static void applyMpSkill(int skillIndex, int hero, Actor target) {
		// Gated on HP rather than MP, so a fallen hero gets no MP either.
		if (getCurrentHp(hero) <= 0) return;
		int amount = scaleByPercent(getSkillData(skillIndex, 2), getMaxMp(hero));
		if (amount > getMaxMp(hero) - getCurrentMp(hero))
			amount = getMaxMp(hero) - getCurrentMp(hero);
		healMp(hero, amount);
		target.path.showHeal(target.posX >> 8, (target.posY >> 8) + target.offsets[1], amount);
	}

	/** 获取item名称。 */
	static String getItemName(int itemId) {
		// equipTexts holds name and description pairs per item ID.
		return GameData.equipTexts[itemId << 1];
	}

	/** 获取item描述。 */
	static String getItemDescription(int itemId) {
		return GameData.equipTexts[(itemId << 1) + 1];
	}

	/** 获取装备列表大小。 */
	static int getItemCount(int slot) {
		// Returns the fill count of the hero's equipSlots list, not an inventory size.
		return equipCounts[slot];
	}

	/** 添加装备。 */
	static void addEquip(int slot, short equip) {
		// Appends at equipCounts[slot] and advances it; each list has room for five.
		equipSlots[slot][equipCounts[slot]++] = equip;
	}

	/** 获取装备。 */
	static short getEquip(int slot, int index) {
		if (slot < 0) return (short) -1;
		return equipSlots[slot][index];
	}

	/** 获取列表中物品ID。 */
	static short getInventoryId(int arrayIndex, int itemIndex) {
		// Entries are (ID, value) pairs, so entry i's ID is at 2i; a negative index, as for an
		// empty equipment position, gives -1.
		if (itemIndex < 0) return (short) -1;
		return inventory[arrayIndex][itemIndex << 1];
	}

	/** 获取列表中物品数量或等级。 */
	static short getInventoryCount(int arrayIndex, int itemIndex) {
		if (itemIndex < 0) return (short) -1;
		// In inventory[0] the value is the enhancement level; in the other lists it is a count.
		return inventory[arrayIndex][(itemIndex << 1) + 1];
	}

	static int getItemListSize() {
		return itemListSize;
	}

	static int getStatusListSize() {
		return statusListSize;
	}

	/** 获取材料列表大小。 */
	static int getMaterialListSize() {
		return materialListSize;
	}

	/** 添加一件1级装备。 */
	static void addItem(int itemId) {
		// New equipment always starts at level 1, in the pair at position 2*itemListSize.
		if (itemListSize + 1 >= inventory[0].length) return;
		inventory[0][itemListSize << 1] = (short) itemId;
		inventory[0][(itemListSize << 1) + 1] = 1;
		itemListSize++;
	}

	/** 移除装备列表中的一项；正在装备时不移除。 */
	static boolean removeItem(int index) {
		// Refuses positions past the end and any position a hero has equipped.
		if (index >= itemListSize) return false;
		for (int h = 0; h < equippedItems.length; h++) {
			for (int e = 0; e < equippedItems[h].length; e++) {
				if (equippedItems[h][e] == index) return false;
			}
		}
		// Shifts each later pair down one and decrements each equipment pointer at those
		// positions, so equipped entries keep pointing at the same items. The last pass copies the
		// empty pair after the end, which clears the old tail.
		for (int i = index; i < itemListSize; i++) {
			for (int h = 0; h < equippedItems.length; h++) {
				for (int e = 0; e < equippedItems[h].length; e++) {
					if (equippedItems[h][e] == i) equippedItems[h][e]--;
				}
			}
			inventory[0][i << 1] = inventory[0][i + 1 << 1];
			inventory[0][(i << 1) + 1] = inventory[0][(i + 1 << 1) + 1];
		}
		inventory[0][itemListSize << 1] = -1;
		inventory[0][(itemListSize << 1) + 1] = -1;
		itemListSize--;
		return true;
	}

	/** 装备等级+1。 */
	static void increaseItemCount(int index) {
		// Raises the value half of the pair, which in inventory[0] is the enhancement level that
		// calcEnhancedValue compounds.
		inventory[0][(index << 1) + 1]++;
	}

	/** 统计指定ID的1级装备数量。 */
	private static int countItem(int itemId, int level) {
		// Counts entries with the ID whose level is exactly 1, so enhanced copies are not counted.
		int count = 0;
		for (int i = 0; i < itemListSize; i++) {
			if (inventory[0][i << 1] == itemId && inventory[0][(i << 1) + 1] == 1) {
				count++;
			}
		}
		return count;
	}

	/** 判断装备列表中的某项是否已被装备。 */
	private static boolean isEquipped(int index) {
		// Scans every equipment pointer of all three heroes.
		for (int h = 0; h < equippedItems.length; h++) {
			for (int e = 0; e < equippedItems[h].length; e++) {
				if (equippedItems[h][e] == index) return true;
			}
		}
		return false;
	}

	/** 添加道具；已有则累加数量。 */
	static void addStatusItem(int itemId, int count) {
		// An ID already held just gains count; otherwise a new pair is appended to inventory[1].
		for (int i = 0; i < statusListSize; i++) {
			if (inventory[1][i << 1] == itemId) {
				inventory[1][(i << 1) + 1] += count;
				return;
			}
		}
		if (statusListSize + 1 >= inventory[1].length) return;
		inventory[1][statusListSize << 1] = (short) itemId;
		inventory[1][(statusListSize << 1) + 1] = (short) count;
		statusListSize++;
	}

	/** 返回道具45的数量。 */
	static int getSpecialItemCount(int itemId) {
		for (int i = 0; i < statusListSize; i++) {
			if (inventory[1][i << 1] == 45) {
				return inventory[1][(i << 1) + 1];
			}
		}
		return 0;
	}

	/** 减少道具数量（负数=全部清空），数量为0时从列表移除。 */
	static void removeStatusItem(int itemId, int count) {
		// Matches by ID; a negative count zeroes the stack. When the count reaches exactly 0 the
		// pair is removed by shifting later pairs down and the menu list is refreshed; otherwise
		// only the count changes.
		for (int i = 0; i < statusListSize; i++) {
			if (getInventoryId(1, i) == itemId) {
				if (count < 0) {
					inventory[1][(i << 1) + 1] = 0;
				} else {
					inventory[1][(i << 1) + 1] -= count;
				}
				if (getInventoryCount(1, i) == 0) {
					for (int j = i; j < statusListSize; j++) {
						inventory[1][j << 1] = inventory[1][j + 1 << 1];
						inventory[1][(j << 1) + 1] = inventory[1][(j + 1 << 1) + 1];
					}
					inventory[1][statusListSize << 1] = -1;
					inventory[1][(statusListSize << 1) + 1] = -1;
					statusListSize--;
					GameCanvas.menuList.refresh();
					return;
				}
				return;
			}
		}
	}

	/** 对主角使用道具。 */
	static void useItem(int hero, int itemId) {
		// Dead heroes cannot use items, and nothing is consumed.
		if (getCurrentHp(hero) <= 0) return;
		System.out.println(new StringBuffer("Hero=").append(hero).append("   ResID=").append(itemId).toString());
		// Positive HP with flag 0x20 raises max HP for good through extraStats (item 55, +100);
		// without the flag it heals. Level 0 is passed, so calcEnhancedValue returns the plain
		// size.
		if (getHpBonus(itemId) > 0) {
			if ((getItemFlags(itemId) & 0x20) != 0) {
				extraStats[hero][0] += calcEnhancedValue(getHpBonus(itemId), 0);
			} else {
				healHp(hero, calcEnhancedValue(getHpBonus(itemId), 0));
			}
		}
		// Negative HP means a percentage of max: item 54 (-50) heals half, e.g. 1000 of a 2000
		// maximum.
		if (getHpBonus(itemId) < 0) {
			healHp(hero, getMaxHp(hero) * calcEnhancedValue(getHpBonus(itemId), 0) / 100);
		}
		if (getMpBonus(itemId) > 0) {
			if ((getItemFlags(itemId) & 0x20) != 0) {
				extraStats[hero][1] += calcEnhancedValue(getMpBonus(itemId), 0);
			} else {
				healMp(hero, calcEnhancedValue(getMpBonus(itemId), 0));
			}
		}
		if (getMpBonus(itemId) < 0) {
			healMp(hero, getMaxMp(hero) * calcEnhancedValue(getMpBonus(itemId), 0) / 100);
		}
		if (getAttackBonus(itemId) > 0) {
			extraStats[hero][2] += calcEnhancedValue(getAttackBonus(itemId), 0);
		}
		if (getDefenseBonus(itemId) > 0) {
			extraStats[hero][3] += calcEnhancedValue(getDefenseBonus(itemId), 0);
		}
		if (getCritBonus(itemId) > 0) {
			extraStats[hero][4] += calcEnhancedValue(getCritBonus(itemId), 0);
		}
		if (getDodgeBonus(itemId) > 0) {
			extraStats[hero][5] += calcEnhancedValue(getDodgeBonus(itemId), 0);
		}
		// Column 6 equal to 2 (items 51 to 53) clears the extra-value buff at unit index hero+3.
		if ((itemId < 0 ? (short) -1 : itemData[itemId * 11 + 6]) == 2) {
			unitBuffs[hero + 3][4] = 0;
		}
		// Consumes one from the status list; if the ID is not held there nothing is removed.
		removeStatusItem((short) itemId, 1);
	}

	/** 获取材料数量。 */
	private static int getMaterialCount(int itemId) {
		// Returns 0 for materials not held.
		for (int i = 0; i < materialListSize; i++) {
			if (inventory[2][i << 1] == itemId) {
				return inventory[2][(i << 1) + 1];
			}
		}
		return 0;
	}

	/** 添加材料；已有则累加数量。 */
	static void addMaterial(int itemId, int count) {
		// Same merge-or-append rule as addStatusItem, on inventory[2].
		for (int i = 0; i < materialListSize; i++) {
			if (inventory[2][i << 1] == itemId) {
				inventory[2][(i << 1) + 1] += count;
				return;
			}
		}
		if (materialListSize + 1 >= inventory[2].length) return;
		inventory[2][materialListSize << 1] = (short) itemId;
		inventory[2][(materialListSize << 1) + 1] = (short) count;
		materialListSize++;
	}

	/** 减少材料数量（负数=全部清空），数量为0时从列表移除。 */
	static void removeMaterial(int itemId, int count) {
		// Same removal as removeStatusItem, but without refreshing the menu list.
		for (int i = 0; i < materialListSize; i++) {
			if (inventory[2][i << 1] == itemId) {
				if (count < 0) {
					inventory[2][(i << 1) + 1] = 0;
				} else {
					inventory[2][(i << 1) + 1] -= count;
				}
				if (inventory[2][(i << 1) + 1] == 0) {
					for (int j = i; j < materialListSize; j++) {
						inventory[2][j << 1] = inventory[2][j + 1 << 1];
						inventory[2][(j << 1) + 1] = inventory[2][(j + 1 << 1) + 1];
					}
					inventory[2][materialListSize << 1] = -1;
					inventory[2][(materialListSize << 1) + 1] = -1;
					materialListSize--;
					return;
				}
				return;
			}
		}
	}

	static void addGold(int amount) {
		gold += amount;
	}

	static void spendGold(int amount) {
		gold -= amount;
	}

	/** 金钱是否足够；不足且开启提示时弹出购买界面。 */
	static boolean hasGold(int amount) {
		// A shortfall returns false either way; the purchase prompt opens only when warnOnLowGold
		// is set.
		if (gold >= amount) return true;
		if (!warnOnLowGold) return false;
		PurchaseManager.setselectTestDesc(1);
		return false;
	}

	/** 按物品标志把装备列表中的一项装备到主角对应的装备位。 */
	static boolean equipItem(int hero, int index) {
		// An entry already equipped by any hero, including this one, is refused.
		for (int h = 0; h < equippedItems.length; h++) {
			for (int e = 0; e < equippedItems[h].length; e++) {
				if (index == equippedItems[h][e]) return false;
			}
		}
		// The item code divided by 100 must be 0 (any hero) or hero+1, and the level must reach
		// code%100; item 2 (code 125) fits hero 0 from level 25.
		if (getItemElement(getInventoryId(0, index)) != hero + 1 && getItemElement(getInventoryId(0, index)) != 0
				|| levels[hero] < getItemLevelReq(getInventoryId(0, index))) {
			return false;
		}
		// The first matching flag bit picks the position: 136 (0x88) goes to 0, 264 to 1, 520 to 2
		// and 1032 to 3. The new index replaces whatever the position held, and an item with none
		// of these bits returns true without being equipped.
		if ((getItemFlags(getInventoryId(0, index)) & 0x80) != 0) {
			equippedItems[hero][0] = index;
		} else if ((getItemFlags(getInventoryId(0, index)) & 0x100) != 0) {
			equippedItems[hero][1] = index;
		} else if ((getItemFlags(getInventoryId(0, index)) & 0x200) != 0) {
			equippedItems[hero][2] = index;
		} else if ((getItemFlags(getInventoryId(0, index)) & 0x400) != 0) {
			equippedItems[hero][3] = index;
		}
		return true;
	}

	static int getCurrentHp(int hero) {
		// Clamps the stored value in place when the maximum has dropped, for example after
		// unequipping.
		if (currentHp[hero] > getMaxHp(hero)) {
			currentHp[hero] = getMaxHp(hero);
		}
		return currentHp[hero];
	}

	static int getExp(int hero) {
		return expPoints[hero];
	}

	static int getLevel(int hero) {
		return levels[hero];
	}

	static void healHp(int hero, int amount) {
		// Overheal is clipped to the current maximum.
		currentHp[hero] += amount;
		if (currentHp[hero] > getMaxHp(hero)) {
			currentHp[hero] = getMaxHp(hero);
		}
	}

	/** 扣除体力；降到一半以下时从体力储备补充。 */
	static void damageHp(int hero, int amount) {
		// Once HP falls to half the maximum or below, the reserve refills it: max 1000, 600 damage
		// from full leaves 400, so 600 is drawn and HP returns to 1000. A smaller reserve is
		// emptied into HP. The refill comes before the zero clamp, so a hit below zero is refilled
		// too.
		currentHp[hero] -= amount;
		if (currentHp[hero] <= getMaxHp(hero) / 2 && hpReserve[hero] > 0) {
			if (hpReserve[hero] >= getMaxHp(hero) - currentHp[hero]) {
				int missing = getMaxHp(hero) - currentHp[hero];
				healHp(hero, missing);
				hpReserve[hero] -= missing;
			} else {
				healHp(hero, hpReserve[hero]);
				hpReserve[hero] = 0;
			}
		}
		if (currentHp[hero] < 0) {
			currentHp[hero] = 0;
		}
	}

	static int getCurrentMp(int hero) {
		if (currentMp[hero] > getMaxMp(hero)) {
			currentMp[hero] = getMaxMp(hero);
		}
		return currentMp[hero];
	}

	static void healMp(int hero, int amount) {
		currentMp[hero] += amount;
		if (currentMp[hero] > getMaxMp(hero)) {
			currentMp[hero] = getMaxMp(hero);
		}
	}

	/** 法力足够时扣除；降到一半以下时从法力储备补充。 */
	static void consumeMp(int hero, int amount) {
		// With too little MP nothing is deducted and the caller gets no signal; otherwise the
		// reserve refills MP by the same half-maximum rule as damageHp.
		if (currentMp[hero] >= amount) {
			currentMp[hero] -= amount;
			if (currentMp[hero] <= getMaxMp(hero) / 2 && mpReserve[hero] > 0) {
				if (mpReserve[hero] >= getMaxMp(hero) - currentMp[hero]) {
					int missing = getMaxMp(hero) - currentMp[hero];
					healMp(hero, missing);
					mpReserve[hero] -= missing;
					return;
				}
				healMp(hero, mpReserve[hero]);
				mpReserve[hero] = 0;
			}
		}
	}

	/**
	 * Linear in level: at level 10 hero 0 has 2280, hero 1 1580 and hero 2 1880; other indices
	 * give 0.
	 */
	static int getBaseHp(int hero) {
		int value = 0;
		switch (hero) {
		case 0:
			value = 220 * levels[hero] + 80;
			break;
		case 1:
			value = 150 * levels[hero] + 80;
			break;
		case 2:
			value = 180 * levels[hero] + 80;
			break;
		default:
			break;
		}
		return value;
	}

	/**
	 * At level 10 the three heroes have 245, 395 and 295 base MP.
	 */
	static int getBaseMp(int hero) {
		int value = 0;
		switch (hero) {
		case 0:
			value = 15 * levels[hero] + 95;
			break;
		case 1:
			value = 30 * levels[hero] + 95;
			break;
		case 2:
			value = 20 * levels[hero] + 95;
			break;
		default:
			break;
		}
		return value;
	}

	/**
	 * At level 10 the three heroes have 280, 210 and 300 base attack.
	 */
	static int getBaseAttack(int hero) {
		int value = 0;
		switch (hero) {
		case 0:
			value = 20 * levels[hero] + 80;
			break;
		case 1:
			value = 13 * levels[hero] + 80;
			break;
		case 2:
			value = 15 * levels[hero] + 150;
			break;
		default:
			break;
		}
		return value;
	}

	/**
	 * At level 10 the three heroes have 28, 15 and 28 base defense.
	 */
	static int getBaseDefense(int hero) {
		int value = 0;
		switch (hero) {
		case 0:
			value = 2 * levels[hero] + 8;
			break;
		case 1:
			value = levels[hero] + 5;
			break;
		case 2:
			value = 2 * levels[hero] + 8;
			break;
		default:
			break;
		}
		return value;
	}

	/**
	 * Base dodge equals the level for each hero.
	 */
	static int getBaseDodge(int hero) {
		int value = 0;
		switch (hero) {
		case 0:
			value = levels[hero];
			break;
		case 1:
			value = levels[hero];
			break;
		case 2:
			value = levels[hero];
			break;
		default:
			break;
		}
		return value;
	}

	static int getCurrentExp(int hero) {
		return expPoints[hero];
	}

	/** 升到下一级所需经验。 */
	static int getExpToNextLevel(int hero) {
		// Simplifies to 30 times the level squared: level 5 needs 750 and level 10 needs 3000.
		return 30 * (levels[hero] * levels[hero] + 10 * levels[hero]) - 300 * levels[hero];
	}

	/** 存活主角获得经验；45级以上经验固定为满值。 */
	static void addExp(int hero, int amount) {
		// Dead heroes gain nothing. At level 45 or higher, experience is pinned to the requirement
		// and levelling stops.
		if (currentHp[hero] > 0) {
			if (levels[hero] >= 45) {
				expPoints[hero] = getExpToNextLevel(hero);
				return;
			}
			expPoints[hero] += amount;
			checkLevelUp(hero);
		}
	}

	/** 经验足够时升级并回满体力法力，可连续升级。 */
	private static void checkLevelUp(int hero) {
		// The surplus carries over and the method recurses, so one large award can give several
		// levels: at level 1 with 130, 30 is spent to reach level 2, and the remaining 100 is
		// below 120. Each level-up refills HP and MP to the new maximum.
		if (expPoints[hero] >= getExpToNextLevel(hero)) {
			expPoints[hero] = expPoints[hero] - getExpToNextLevel(hero);
			levels[hero]++;
			currentHp[hero] = getMaxHp(hero);
			currentMp[hero] = getMaxMp(hero);
			checkLevelUp(hero);
		}
	}

	/** 最大体力。 */
	static int getMaxHp(int hero) {
		// Sums the base, the enhanced HP bonus of each of the four equipped positions (using the
		// entry's enhancement level) and extraStats; no battle buff applies to HP.
		int total = getBaseHp(hero)
				+ calcEnhancedValue(getHpBonus(getInventoryId(0, equippedItems[hero][0])), getInventoryCount(0, equippedItems[hero][0]))
				+ calcEnhancedValue(getHpBonus(getInventoryId(0, equippedItems[hero][1])), getInventoryCount(0, equippedItems[hero][1]))
				+ calcEnhancedValue(getHpBonus(getInventoryId(0, equippedItems[hero][2])), getInventoryCount(0, equippedItems[hero][2]))
				+ calcEnhancedValue(getHpBonus(getInventoryId(0, equippedItems[hero][3])), getInventoryCount(0, equippedItems[hero][3]))
				+ extraStats[hero][0];
		return total + total;
	}

	/** 最大法力。 */
	static int getMaxMp(int hero) {
		// The same sum as getMaxHp, for MP, and then the selected hero's MP percentage is added.
		int total = getBaseMp(hero)
				+ calcEnhancedValue(getMpBonus(getInventoryId(0, equippedItems[hero][0])), getInventoryCount(0, equippedItems[hero][0]))
				+ calcEnhancedValue(getMpBonus(getInventoryId(0, equippedItems[hero][1])), getInventoryCount(0, equippedItems[hero][1]))
				+ calcEnhancedValue(getMpBonus(getInventoryId(0, equippedItems[hero][2])), getInventoryCount(0, equippedItems[hero][2]))
				+ calcEnhancedValue(getMpBonus(getInventoryId(0, equippedItems[hero][3])), getInventoryCount(0, equippedItems[hero][3]))
				+ extraStats[hero][1];
		return total + total * getHeroBonus(selectedHero, 1) / 100;
	}

	/** 攻击力。 */
	static int getAttack(int hero) {
		// Buff column 0 of unit hero+3 is added before the percentage, so buffs are scaled too: a
		// total of 200 with hero 2 selected (20% attack) gives 240.
		int total = getBaseAttack(hero)
				+ calcEnhancedValue(getAttackBonus(getInventoryId(0, equippedItems[hero][0])), getInventoryCount(0, equippedItems[hero][0]))
				+ calcEnhancedValue(getAttackBonus(getInventoryId(0, equippedItems[hero][1])), getInventoryCount(0, equippedItems[hero][1]))
				+ calcEnhancedValue(getAttackBonus(getInventoryId(0, equippedItems[hero][2])), getInventoryCount(0, equippedItems[hero][2]))
				+ calcEnhancedValue(getAttackBonus(getInventoryId(0, equippedItems[hero][3])), getInventoryCount(0, equippedItems[hero][3]))
				+ unitBuffs[hero + 3][0]
				+ extraStats[hero][2];
		return total + total * getHeroBonus(selectedHero, 2) / 100;
	}

	/** 普通攻击伤害。 */
	static int getNormalAttack(int hero) {
		// Divides attack by the per-hero divisor: hero 0 with attack 280 gives 70.
		return getAttack(hero) / getNormalAttackDivisor(hero);
	}

	static int getNormalAttackDivisor(int hero) {
		switch (hero) {
		case 0:
			return 4;
		case 1:
			return 2;
		case 2:
			return 2;
		default:
			// Indices outside 0 to 2 give 0, so getNormalAttack must only receive a real hero.
			return 0;
		}
	}

	/** 主角本次出手伤害：选了技能用技能伤害，否则普通攻击，并计入暴击倍率。 */
	static int calcHeroDamage(int hero) {
		// targetSlots holds a skill ID or -1, and the crit multiplier is rolled once per call.
		if (targetSlots[hero] >= 0) {
			return calcDamage(targetSlots[hero]) * getCritMultiplier(hero);
		}
		return getNormalAttack(hero) * getCritMultiplier(hero);
	}

	/** 防御力。 */
	static int getDefense(int hero) {
		int total = getBaseDefense(hero)
				+ calcEnhancedValue(getDefenseBonus(getInventoryId(0, equippedItems[hero][0])), getInventoryCount(0, equippedItems[hero][0]))
				+ calcEnhancedValue(getDefenseBonus(getInventoryId(0, equippedItems[hero][1])), getInventoryCount(0, equippedItems[hero][1]))
				+ calcEnhancedValue(getDefenseBonus(getInventoryId(0, equippedItems[hero][2])), getInventoryCount(0, equippedItems[hero][2]))
				+ calcEnhancedValue(getDefenseBonus(getInventoryId(0, equippedItems[hero][3])), getInventoryCount(0, equippedItems[hero][3]))
				+ unitBuffs[hero + 3][1]
				+ extraStats[hero][3];
		return total + total * getHeroBonus(selectedHero, 3) / 100;
	}

	/** 暴击率，最高100。 */
	static int getCritChance(int hero) {
		// Crit has no base value; only equipment, buff column 2 and extraStats contribute, and the
		// result is capped at 100 after the hero percentage.
		int total = calcEnhancedValue(getCritBonus(getInventoryId(0, equippedItems[hero][0])), getInventoryCount(0, equippedItems[hero][0]))
				+ calcEnhancedValue(getCritBonus(getInventoryId(0, equippedItems[hero][1])), getInventoryCount(0, equippedItems[hero][1]))
				+ calcEnhancedValue(getCritBonus(getInventoryId(0, equippedItems[hero][2])), getInventoryCount(0, equippedItems[hero][2]))
				+ calcEnhancedValue(getCritBonus(getInventoryId(0, equippedItems[hero][3])), getInventoryCount(0, equippedItems[hero][3]))
				+ unitBuffs[hero + 3][2]
				+ extraStats[hero][4];
		int result = total + total * getHeroBonus(selectedHero, 4) / 100;
		if (result > 100) {
			result = 100;
		}
		return result;
	}

	/** 暴击时返回2倍，否则1倍。 */
	private static int getCritMultiplier(int hero) {
		// Compares a RandomUtil roll against the crit chance; a hit doubles the damage.
		if (unnamed.RandomUtil.nextInt(100) <= getCritChance(hero)) {
			return 2;
		}
		return 1;
	}

	/** 闪避率，最高100。 */
	static int getDodgeChance(int hero) {
		// Starts from the level-based dodge, and the result is capped at 100 after the hero
		// percentage.
		int total = getBaseDodge(hero)
				+ calcEnhancedValue(getDodgeBonus(getInventoryId(0, equippedItems[hero][0])), getInventoryCount(0, equippedItems[hero][0]))
				+ calcEnhancedValue(getDodgeBonus(getInventoryId(0, equippedItems[hero][1])), getInventoryCount(0, equippedItems[hero][1]))
				+ calcEnhancedValue(getDodgeBonus(getInventoryId(0, equippedItems[hero][2])), getInventoryCount(0, equippedItems[hero][2]))
				+ calcEnhancedValue(getDodgeBonus(getInventoryId(0, equippedItems[hero][3])), getInventoryCount(0, equippedItems[hero][3]))
				+ unitBuffs[hero + 3][3]
				+ extraStats[hero][5];
		int result = total + total * getHeroBonus(selectedHero, 5) / 100;
		if (result > 100) {
			result = 100;
		}
		return result;
	}

	static boolean rollDodge(int hero) {
		if (unnamed.RandomUtil.nextInt(100) <= getDodgeChance(hero)) {
			return true;
		}
		return false;
	}

	/** 敌人体力。 */
	static int calcEnemyHp(int level, boolean isBoss) {
		// At level 10 a normal enemy has 4*(100+50)+130 = 730 and a boss 10*27*10+5300 = 8000; the
		// boss formula replaces the normal one.
		int value = 4 * (level * level + level * 5) + 130;
		if (isBoss) {
			value = level * 27 * level + 5300;
		}
		return value;
	}

	/** 敌人奖励值；首领按类型和模式查表。 */
	static int calcEnemyReward(Actor enemy) {
		// The default comes from varIndex: 5 gives 4*(25+30)+10 = 230. With moveFlag set, the type
		// picks a table row (unknown types use row 0) and mode 4, 5, 9 or 10 picks column 0 to 3;
		// type 134 in mode 9 reads row 1, column 2 = 2200. Other modes keep the default.
		int value = 4 * (enemy.varIndex * enemy.varIndex + 6 * enemy.varIndex) + 10;
		if (enemy.moveFlag) {
			int row = 0;
			switch (enemy.type) {
			case 130:
				row = 3;
				break;
			case 133:
				row = 0;
				break;
			case 134:
				row = 1;
				break;
			case 135:
				row = 2;
				break;
			case 137:
				row = 4;
				break;
			case 138:
				row = 5;
				break;
			case 139:
				row = 6;
				break;
			default:
				break;
			}
			switch (enemy.mode) {
			case 4:
				value = upgradeCosts[row * 5];
				break;
			case 5:
				value = upgradeCosts[row * 5 + 1];
				break;
			case 9:
				value = upgradeCosts[row * 5 + 2];
				break;
			case 10:
				value = upgradeCosts[row * 5 + 3];
				break;
			default:
				break;
			}
		}
		return value;
	}

	/** 首领额外数值，普通敌人为0。 */
	static int calcEnemyBonus(int level, boolean isBoss) {
		int value = 0;
		if (isBoss) {
			// A boss at level 10 gives 60.
			value = level * 3 + 30;
		}
		return value;
	}

	static int calcEnemyPower(int level, boolean isBoss) {
		// At level 10 this gives 470 normally and 1600 for a boss.
		int value = level * 4 * level + 70;
		if (isBoss) {
			value = level * 150 + 100;
		}
		return value;
	}

	static int calcScaledValue(int level) {
		// Level 2 gives 200 and level 1 gives -100.
		return (level * 3 - 4) * 100;
	}

	/** 敌人被击败：推进收集任务并按地图掉落物品。 */
	static void onEnemyDefeated(int mapId, int enemyType) {
		System.out.println(new StringBuffer("EnemyDieType = ").append(enemyType).toString());
		// A collection quest in state 1 gains one material per kill of the matching type; reaching
		// 20 of material 62 or 30 of material 63 moves it to state 2 and shows a message.
		if (questStates[29] == 1 && enemyType == 141) {
			addReward(62);
			if (getMaterialCount(62) >= 20) {
				questStates[29] = 2;
				ScriptRunner.showMessage("《收集头巾》任务完成。");
			}
		}
		if (questStates[30] == 1 && enemyType == 144) {
			addReward(63);
			if (getMaterialCount(63) >= 30) {
				questStates[30] = 2;
				ScriptRunner.showMessage("《收集剑气》任务完成。");
			}
		}
		// Types 133 and 135 return here and never get map drops; 135 drops item 55 only on a 2%
		// roll.
		if (enemyType == 133) {
			addReward(55);
			return;
		}
		if (enemyType == 135) {
			addReward(rollChance(2) ? 55 : -1);
			return;
		}
		int reward;
		// Each map rolls two independent drops with its own percentages; maps 23 and 25 break out
		// to the shared addReward below, and unlisted maps drop nothing.
		switch (mapId) {
		case 2:
			addReward(rollChance(40) ? 41 : -1);
			addReward(rollChance(40) ? 46 : -1);
			return;
		case 6:
			addReward(rollChance(20) ? 43 : -1);
			addReward(rollChance(20) ? 48 : -1);
			return;
		case 7:
		case 8:
			if (enemyType == 133) {
				reward = 55;
				break;
			}
			addReward(rollChance(30) ? 42 : -1);
			addReward(rollChance(30) ? 47 : -1);
			return;
		case 10:
			addReward(rollChance(20) ? 43 : -1);
			addReward(rollChance(20) ? 47 : -1);
			return;
		case 13:
		case 17:
			addReward(rollChance(10) ? 44 : -1);
			addReward(rollChance(10) ? 49 : -1);
			return;
		case 14:
			addReward(rollChance(10) ? 44 : -1);
			addReward(rollChance(10) ? 49 : -1);
			return;
		case 16:
			addReward(rollChance(3) ? 45 : -1);
			addReward(rollChance(5) ? 50 : -1);
			return;
		case 23:
		case 25:
			addReward(rollChance(3) ? 45 : -1);
			reward = rollChance(3) ? 54 : -1;
			break;
		default:
			return;
		}
		addReward(reward);
	}

	static int getTaskSlotItem(int index) {
		// Entries are (item ID, count) pairs, two ints each.
		return taskSlots[index << 1];
	}

	static int getTaskSlotCount(int index) {
		return taskSlots[(index << 1) + 1];
	}

	static void resetTaskSlots() {
		// Must run before a fight's drops are recorded.
		fillInts(taskSlots, -1);
		taskCount = 0;
	}

	/** 发放掉落物品并记入本次获得列表；负数表示无掉落。 */
	private static void addReward(int itemId) {
		// Negative IDs mean the roll failed. IDs up to 40 go into the equipment list at level 1,
		// 41 to 56 into consumables and higher IDs into materials.
		if (itemId < 0) return;
		if (itemId <= 40) {
			addItem(itemId);
		} else if (itemId <= 56) {
			addStatusItem(itemId, 1);
		} else {
			addMaterial(itemId, 1);
		}
		// Pairs are filled contiguously, so the first free pair ends the search; a seventh
		// distinct ID is still granted but not listed.
		for (int i = 0; i < 6; i++) {
			if (taskSlots[i << 1] == -1) {
				taskSlots[i << 1] = itemId;
				taskSlots[(i << 1) + 1] = 1;
				taskCount++;
				return;
			}
			if (taskSlots[i << 1] == itemId) {
				taskSlots[(i << 1) + 1]++;
				return;
			}
		}
	}

	/** 百分比概率判定。 */
	private static boolean rollChance(int percent) {
		if (unnamed.RandomUtil.nextInt(100) < percent) {
			return true;
		}
		return false;
	}

	static String getItemTypeName(int itemId) {
		// itemTexts holds name and description pairs per item ID.
		return GameData.itemTexts[itemId << 1];
	}

	/** 获取物品数据表的物品数。 */
	static int getItemTypeCount() {
		return itemData.length / 11;
	}

	/** 获取HP加成。 */
	private static int getHpBonus(int itemTypeIndex) {
		// A negative type index, as for an empty equipment position, returns -1 here and in the
		// getters below.
		if (itemTypeIndex < 0) return -1;
		return itemData[itemTypeIndex * 11];
	}
	/** 获取MP加成。 */
	private static int getMpBonus(int itemTypeIndex) {
		if (itemTypeIndex < 0) return -1;
		return itemData[itemTypeIndex * 11 + 1];
	}
	/** 获取Attack加成。 */
	private static int getAttackBonus(int itemTypeIndex) {
		if (itemTypeIndex < 0) return -1;
		return itemData[itemTypeIndex * 11 + 2];
	}
	/** 获取Defense加成。 */
	private static int getDefenseBonus(int itemTypeIndex) {
		if (itemTypeIndex < 0) return -1;
		return itemData[itemTypeIndex * 11 + 3];
	}
	/** 获取Crit加成。 */
	private static int getCritBonus(int itemTypeIndex) {
		if (itemTypeIndex < 0) return -1;
		return itemData[itemTypeIndex * 11 + 4];
	}
	/** 获取Dodge加成。 */
	private static int getDodgeBonus(int itemTypeIndex) {
		if (itemTypeIndex < 0) return -1;
		return itemData[itemTypeIndex * 11 + 5];
	}
	/** 获取购买价格；任务30状态为3时打八折。 */
	static int getBuyCost(int itemTypeIndex) {
		if (itemTypeIndex < 0) return -1;
		// Column 7 is the price in hundreds: item 0 (90) costs 9000, or 7200 when quest 30 is in
		// state 3.
		if (questStates[30] == 3) return itemData[itemTypeIndex * 11 + 7] * 100 * 80 / 100;
		return itemData[itemTypeIndex * 11 + 7] * 100;
	}
	/** 获取售出价格。 */
	static int getBuyValue(int itemTypeIndex) {
		if (itemTypeIndex < 0) return -1;
		// The sale value is a third of the base price (9000 gives 3000), and the quest discount
		// does not apply.
		return itemData[itemTypeIndex * 11 + 7] * 100 / 3;
	}
	/** 获取Flag。 */
	static int getItemFlags(int itemTypeIndex) {
		if (itemTypeIndex < 0) return -1;
		return itemData[itemTypeIndex * 11 + 8];
	}
	/** 获取专用主角编号（0=通用）。 */
	private static int getItemElement(int itemTypeIndex) {
		if (itemTypeIndex < 0) return -1;
		// Code 125 gives hero code 1, i.e. heroNames[0]; 0 means any hero.
		return itemData[itemTypeIndex * 11 + 10] / 100;
	}
	/** 获取reqLevel。 */
	private static int getItemLevelReq(int itemTypeIndex) {
		if (itemTypeIndex < 0) return -1;
		// Code 125 needs level 25; armour codes below 100, such as 30, carry only a level.
		return itemData[itemTypeIndex * 11 + 10] % 100;
	}

	/** 递归计算强化后属性值（等级越高值越大）。 */
	private static int calcEnhancedValue(int base, int level) {
		// Each level adds 5% plus 1 to the size, with integer division: base 100 gives 106 at
		// level 1 and 112 at level 2. Negative bases become positive, so percentage items are
		// shown and applied by their size.
		base = Math.abs(base);
		if (level > 0) {
			int prev = calcEnhancedValue(base, level - 1);
			return prev + prev * 5 / 100 + 1;
		}
		return base;
	}

	/** 强化成本。 */
	static int getCostForLevel(int level) {
		// Level 3 costs 150000.
		return level * 500 * 100;
	}

	/** 返回物品信息描述。 */
	static String describeItem(int itemId, int level) {
		// Parts are added in a fixed order: name, level, HP, MP, attack, defense, crit, dodge,
		// owner, level requirement, then the description. Flag 0x20 switches HP and MP to the
		// max-raising wording, and negative values print as a percentage restore.
		if (itemId < 0) return "无可用物品。";
		StringBuffer sb = new StringBuffer();
		sb.append(new StringBuffer(String.valueOf(GameData.itemTexts[itemId << 1])).append("：").toString());
		if (level > 0) sb.append(new StringBuffer("等级").append(level).append(" ").toString());
		if (getHpBonus(itemId) > 0 && (getItemFlags(itemId) & 0x20) != 0)
			sb.append(new StringBuffer("体力上限+").append(calcEnhancedValue(getHpBonus(itemId), level)).append(" ").toString());
		else if (getHpBonus(itemId) > 0)
			sb.append(new StringBuffer("体力+").append(calcEnhancedValue(getHpBonus(itemId), level)).append(" ").toString());
		if (getHpBonus(itemId) < 0)
			sb.append(new StringBuffer("体力恢复").append(calcEnhancedValue(getHpBonus(itemId), level)).append("% ").toString());
		if (getMpBonus(itemId) > 0 && (getItemFlags(itemId) & 0x20) != 0)
			sb.append(new StringBuffer("法力上限+").append(calcEnhancedValue(getMpBonus(itemId), level)).append(" ").toString());
		else if (getMpBonus(itemId) > 0)
			sb.append(new StringBuffer("法力+").append(calcEnhancedValue(getMpBonus(itemId), level)).append(" ").toString());
		if (getMpBonus(itemId) < 0)
			sb.append(new StringBuffer("法力恢复").append(calcEnhancedValue(getMpBonus(itemId), level)).append("% ").toString());
		if (getAttackBonus(itemId) > 0)
			sb.append(new StringBuffer("攻击+").append(calcEnhancedValue(getAttackBonus(itemId), level)).append(" ").toString());
		if (getDefenseBonus(itemId) > 0)
			sb.append(new StringBuffer("防御+").append(calcEnhancedValue(getDefenseBonus(itemId), level)).append(" ").toString());
		if (getCritBonus(itemId) > 0)
			sb.append(new StringBuffer("暴击+").append(calcEnhancedValue(getCritBonus(itemId), level)).append(" ").toString());
		if (getDodgeBonus(itemId) > 0)
			sb.append(new StringBuffer("闪避+").append(calcEnhancedValue(getDodgeBonus(itemId), level)).append(" ").toString());
		if (getItemElement(itemId) > 0)
			sb.append(new StringBuffer(String.valueOf(GameData2.heroNames[getItemElement(itemId) - 1])).append("专用物品。").toString());
		if (getItemLevelReq(itemId) > 0)
			sb.append(new StringBuffer("人物").append(getItemLevelReq(itemId)).append("级以上可以装备。").toString());
		sb.append(GameData.itemTexts[(itemId << 1) + 1]);
		return sb.toString();
	}

	/** 获取合成结果物品ID。 */
	static short getCraftResult(int index) {
		// Column 0 is a plain result ID, while columns 1 and 2 are packed as ID*1000 + count.
		return (short) craftRecipes[index][0];
	}

	/** 获取材料物品ID。 */
	private static short getRecipeIngredient(int index, int slot) {
		// 58001 gives ID 58 here and count 1 from getRecipeCount; the first recipe's base value 1
		// means ID 0, count 1.
		return (short) (craftRecipes[index][slot] / 1000);
	}

	/** 获取材料需要数量。 */
	private static short getRecipeCount(int index, int slot) {
		return (short) (craftRecipes[index][slot] % 1000);
	}

	/** 描述合成配方。 */
	static String describeRecipe(int recipeIndex) {
		if (recipeIndex < 0) return "";
		StringBuffer sb = new StringBuffer();
		sb.append("<");
		// Shows the owned level-1 copies of the base item and the owned material count against the
		// required counts.
		short result = getCraftResult(recipeIndex);
		sb.append(new StringBuffer(String.valueOf(GameData.itemTexts[result << 1])).append(">\n合成所需材料：\n").toString());
		sb.append(new StringBuffer("1.").append(GameData.itemTexts[getRecipeIngredient(recipeIndex, 1) << 1])
		  .append("1级").append("（").append(countItem(getRecipeIngredient(recipeIndex, 1), 1))
		  .append("/").append(getRecipeCount(recipeIndex, 1)).append("）\n").toString());
		sb.append(new StringBuffer("2.").append(GameData.itemTexts[getRecipeIngredient(recipeIndex, 2) << 1])
		  .append("（").append(getMaterialCount(getRecipeIngredient(recipeIndex, 2)))
		  .append("/").append(getRecipeCount(recipeIndex, 2)).append("）\n").toString());
		return sb.toString();
	}

	/** 尝试合成：验证基础物品和材料数量。 */
	static boolean tryCraft(int recipeIndex) {
		int satisfied = 0;
		// Needs one unequipped entry with the base ID, at any level, and enough of the material.
		for (short slot = 0; slot < itemListSize; slot++) {
			if (getInventoryId(0, slot) == getRecipeIngredient(recipeIndex, 1) && !isEquipped(slot)) {
				satisfied++;
				System.out.println("EQUIP Creat OK");
				break;
			}
		}
		if (getMaterialCount(getRecipeIngredient(recipeIndex, 2)) >= getRecipeCount(recipeIndex, 2)) {
			satisfied++;
			System.out.println("STUFF Creat OK");
		}
		if (satisfied == 2) {
			int ri = recipeIndex;
			// The base entry is found again and removed (later positions shift down), then the
			// material is spent and the result appended at level 1; recipe 1 turns item 1 plus one
			// material 58 into item 2.
			for (short slot = 0; slot < itemListSize; slot++) {
				if (getInventoryId(0, slot) == getRecipeIngredient(ri, 1) && !isEquipped(slot)) {
					removeItem(slot);
					break;
				}
			}
			removeMaterial(getRecipeIngredient(ri, 2), getRecipeCount(ri, 2));
			addItem(getCraftResult(recipeIndex));
			return true;
		}
		return false;
	}

	/** 检查所有技能目标是否一致。 */
	static boolean allTargetsEqual() {
		int[] ts = skillTargets;
		// True when all four entries match, including the case where all are -1.
		for (int i = 1; i < ts.length; i++) {
			if (ts[0] != ts[i]) return false;
		}
		return true;
	}

	/** 设置开关。 */
	static void setSwitch(int index, int value) {
		// The value is truncated to a byte.
		switches[index] = (byte) value;
	}

	/** 获取开关。 */
	static int getSwitch(int index) {
		return switches[index];
	}

	static String getQuestTitle(int questIndex) {
		return GameData.questTexts[questIndex << 1];
	}

	static String getQuestDescription(int questIndex) {
		return GameData.questTexts[(questIndex << 1) + 1];
	}

	public static void saveGameData(int slot) {
		byte[] buf = null;
		try {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(baos);
			Date dt = new Date();
			Calendar c = Calendar.getInstance();
			c.setTime(dt);
			// Calendar field 2 is MONTH (zero-based, hence +1), 5 DAY_OF_MONTH, 10 HOUR, 9 AM_PM
			// and 12 MINUTE; HOUR + AM_PM*12 turns 3 PM into 15.
			saveMonth[slot] = c.get(2) + 1;
			saveDay[slot] = c.get(5);
			saveHour[slot] = c.get(10) + c.get(9) * 12;
			saveMinute[slot] = c.get(12);
			// These four ints and the six after them form the header that readSaveHeader reads, so
			// their order must not change.
			dos.writeInt(saveMonth[slot]);
			dos.writeInt(saveDay[slot]);
			dos.writeInt(saveHour[slot]);
			dos.writeInt(saveMinute[slot]);
			saveMoney[slot] = TitleScreen.mapCursor;
			savePosition[slot] = TitleScreen.menuState.getHeroCount();
			savedStats[slot][0] = levels[0];
			savedStats[slot][1] = levels[1];
			savedStats[slot][2] = levels[2];
			dos.writeInt(GameState.levelId);
			dos.writeInt(TitleScreen.mapCursor);
			dos.writeInt(TitleScreen.menuState.getHeroCount());
			dos.writeInt(levels[0]);
			dos.writeInt(levels[1]);
			dos.writeInt(levels[2]);
			// mapUnlocked is written at its current length, and loading reads back the same number
			// of bytes.
			for (int i = 0; i < TitleScreen.mapUnlocked.length; i++) {
				dos.writeByte(TitleScreen.mapUnlocked[i]);
			}
			dos.writeInt(GameState.actors[0].posX);
			dos.writeInt(GameState.actors[0].posY);
			dos.writeInt(GameState.actors[0].mode);
			for (int h = 0; h < 3; h++) {
				dos.writeInt(currentHp[h]);
				dos.writeInt(currentMp[h]);
				dos.writeInt(expPoints[h]);
				dos.writeInt(hpReserve[h]);
				dos.writeInt(mpReserve[h]);
				// Each value is written three times, and the loader reads all three and keeps the
				// last, so a change must be made on both sides.
				for (int a = 0; a < extraStats[h].length; a++) {
					dos.writeInt(extraStats[h][a]);
					dos.writeInt(extraStats[h][a]);
					dos.writeInt(extraStats[h][a]);
				}
				for (int e = 0; e < equippedItems[h].length; e++) {
					dos.writeInt(equippedItems[h][e]);
					dos.writeInt(equippedItems[h][e]);
					dos.writeInt(equippedItems[h][e]);
				}
				dos.writeShort(actionQueue[h][0]);
				dos.writeByte(actionCounts[h]);
				for (int s = 0; s < equipSlots[h].length; s++) {
					dos.writeShort(equipSlots[h][s]);
					dos.writeShort(equipSlots[h][s]);
					dos.writeShort(equipSlots[h][s]);
				}
				// Inside the per-hero loop, h also indexes inventory, so each of the three lists
				// (equipment, consumables, materials) is written once.
				for (int s = 0; s < inventory[h].length; s++) {
					dos.writeShort(inventory[h][s]);
					dos.writeShort(inventory[h][s]);
					dos.writeShort(inventory[h][s]);
				}
				dos.writeByte(equipCounts[h]);
			}
			// List sizes follow the lists, so loading restores the pairs first and then their
			// counts.
			dos.writeShort(itemListSize);
			dos.writeShort(statusListSize);
			dos.writeShort(materialListSize);
			for (int f = 0; f < questStates.length; f++) {
				dos.writeByte(questStates[f]);
			}
			for (int s = 0; s < switches.length; s++) {
				dos.writeByte(switches[s]);
			}
			dos.writeBoolean(flagSet[0]);
			dos.writeBoolean(flagSet[1]);
			dos.writeBoolean(flagSet[2]);
			dos.writeInt(mapIndex);
			dos.writeInt(mapProgress);
			buf = baos.toByteArray();
			baos.close();
			dos.close();
		} catch (Exception ex) { /* ignore */ }
		try {
			// One store per slot holds a single record: record 1 is overwritten if present,
			// otherwise it is created.
			RecordStore rs2 = RecordStore.openRecordStore(new StringBuffer(String.valueOf(saveNamePrefix)).append(slot).toString(), true);
			if (rs2.getNumRecords() > 0) {
				rs2.setRecord(1, buf, 0, buf.length);
			} else {
				rs2.addRecord(buf, 0, buf.length);
			}
			rs2.closeRecordStore();
		} catch (Exception ex) { /* ignore */ }
		// Failures in either stage above are swallowed, and purchase data is saved regardless.
		PurchaseManager.saveData();
	}

	public static boolean readSaveHeader(int slot) {
		RecordStore recordStore = null;
		try {
			// Opening with create set to true makes an empty store for an unused slot, which then
			// reports zero records.
			recordStore = RecordStore.openRecordStore(new StringBuffer(String.valueOf(saveNamePrefix)).append(slot).toString(), true);
			if (recordStore.getNumRecords() > 0) {
				byte[] bytes = recordStore.getRecord(1);
				ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(bytes);
				DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
				saveMonth[slot] = dataInputStream.readInt();
				saveDay[slot] = dataInputStream.readInt();
				saveHour[slot] = dataInputStream.readInt();
				saveMinute[slot] = dataInputStream.readInt();
				// Skips the level ID; the next six ints are the values shown in the slot list.
				dataInputStream.readInt();
				saveMoney[slot] = dataInputStream.readInt();
				savePosition[slot] = dataInputStream.readInt();
				savedStats[slot][0] = dataInputStream.readInt();
				savedStats[slot][1] = dataInputStream.readInt();
				savedStats[slot][2] = dataInputStream.readInt();
				saveLoaded[slot] = true;
				byteArrayInputStream.close();
				dataInputStream.close();
				recordStore.closeRecordStore();
				return true;
			}
			recordStore.closeRecordStore();
		} catch (Exception exception) {
			System.out.println(new StringBuffer("isSave:").append(exception.toString()).toString());
		}
		// Reached for empty slots and for read errors.
		saveLoaded[slot] = false;
		return false;
	}

	/** 从RMS加载游戏存档。 */
	public static boolean loadGameData(int slot) {
		// Purchase data loads first, whether or not the slot holds a save.
		PurchaseManager.loadData();
		RecordStore rs = null;

		try {
			rs = RecordStore.openRecordStore(new StringBuffer(String.valueOf(saveNamePrefix)).append(slot).toString(), true);
			if (rs.getNumRecords() > 0) {
				byte[] b_save = rs.getRecord(1);
				ByteArrayInputStream bais_Total_read = new ByteArrayInputStream(b_save);
				DataInputStream dis_Total_read = new DataInputStream(bais_Total_read);
				// The four timestamp ints are skipped here; readSaveHeader reads them.
				dis_Total_read.readInt();
				dis_Total_read.readInt();
				dis_Total_read.readInt();
				dis_Total_read.readInt();
				GameState.levelId = dis_Total_read.readInt();
				TitleScreen.mapCursor = dis_Total_read.readInt();
				TitleScreen.menuState.setHeroCount(dis_Total_read.readInt());
				levels[0] = dis_Total_read.readInt();
				levels[1] = dis_Total_read.readInt();
				levels[2] = dis_Total_read.readInt();
				for (int i = 0; i < TitleScreen.mapUnlocked.length; i++) {
					TitleScreen.mapUnlocked[i] = dis_Total_read.readByte();
				}
				battleCount = dis_Total_read.readInt();
				winCount = dis_Total_read.readInt();
				loseCount = dis_Total_read.readInt();
				// Must mirror the per-hero block of saveGameData field for field, including the
				// triple copies.
				for (int h = 0; h < 3; h++) {
					currentHp[h] = dis_Total_read.readInt();
					currentMp[h] = dis_Total_read.readInt();
					expPoints[h] = dis_Total_read.readInt();
					hpReserve[h] = dis_Total_read.readInt();
					mpReserve[h] = dis_Total_read.readInt();
					for (int ai = 0; ai < extraStats[h].length; ai++) {
						extraStats[h][ai] = dis_Total_read.readInt();
						extraStats[h][ai] = dis_Total_read.readInt();
						extraStats[h][ai] = dis_Total_read.readInt();
					}
					for (int ei = 0; ei < equippedItems[h].length; ei++) {
						equippedItems[h][ei] = dis_Total_read.readInt();
						equippedItems[h][ei] = dis_Total_read.readInt();
						equippedItems[h][ei] = dis_Total_read.readInt();
					}
					actionQueue[h][0] = dis_Total_read.readShort();
					actionCounts[h] = dis_Total_read.readByte();
					for (int si = 0; si < equipSlots[h].length; si++) {
						equipSlots[h][si] = dis_Total_read.readShort();
						equipSlots[h][si] = dis_Total_read.readShort();
						equipSlots[h][si] = dis_Total_read.readShort();
					}
					// Each pass restores one of the three inventory lists.
					for (int ii2 = 0; ii2 < inventory[h].length; ii2++) {
						inventory[h][ii2] = dis_Total_read.readShort();
						inventory[h][ii2] = dis_Total_read.readShort();
						inventory[h][ii2] = dis_Total_read.readShort();
					}
					equipCounts[h] = dis_Total_read.readByte();
				}
				// The add methods rely on these sizes to find the next free pair.
				itemListSize = dis_Total_read.readShort();
				statusListSize = dis_Total_read.readShort();
				materialListSize = dis_Total_read.readShort();
				for (int k = 0; k < questStates.length; k++) {
					questStates[k] = dis_Total_read.readByte();
				}
				for (int i2 = 0; i2 < switches.length; i2++) {
					switches[i2] = dis_Total_read.readByte();
				}
				flagSet[0] = dis_Total_read.readBoolean();
				flagSet[1] = dis_Total_read.readBoolean();
				flagSet[2] = dis_Total_read.readBoolean();
				mapIndex = dis_Total_read.readInt();
				mapProgress = dis_Total_read.readInt();
				bais_Total_read.close();
				dis_Total_read.close();
				rs.closeRecordStore();
				return true;
			}
			rs.closeRecordStore();
		} catch (Exception e) {
			// An exception mid-read leaves every field read so far already overwritten, and the
			// method returns false.
			System.out.println(new StringBuffer("save:").append(e.toString()).toString());
		}
		return false;
	}

}
