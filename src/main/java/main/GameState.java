/*
 * Static fields shared across the game: the actor table and its script rows, the story cursor,
 * battle and pause flags, the screen mode with the gate to load, and the camera.
 */
package main;

import javax.microedition.lcdui.Graphics;

/**
 * 游戏全局状态：角色表、剧情、镜头与画面模式。
 */
final class GameState {
    /** 角色表：0为主角，1-2为队友，3-8为战斗单位，9-20为特效，21起为关卡角色。 */
    static Actor[] actors;
    static int actorCount;
    /** 角色数据：每个角色11个short（见Actor.load）。 */
    static short[] scriptData;
    /**
     * Each actor row is 11 shorts, so actor i's row starts at i*11, and spriteFrames caches that
     * value.
     */
    static final int spriteStride = 11;
    /** 第i个角色在scriptData中的起始下标。 */
    static int[] spriteFrames;
    /** 按角色类型索引的动作模板。 */
    static ActorTemplate[] actorTemplates = new ActorTemplate[152];
    static final int playerIndex = 0;
    /** 当前领队（0-2）。 */
    static int activePartyIndex;

    /** 剧情数据：每行8个short（命令，5个参数，块大小，完成标记）。 */
    static short[][] storyData;
    static int storyIndex;
    /** 剧情正在执行。 */
    static boolean storyActive;
    static boolean storyFlag;
    /** 剧情驱动战斗（BattleScreen.nextTurn执行剧情）。 */
    static boolean eventTriggered;
    static boolean scriptBusy;
    static boolean saveRequested;
    static boolean exitRequested;

    /** 战斗已开始（由BattleScreen.startBattle设置，resetBattle清除）。 */
    static boolean battleStarted;
    /** 暂停所有角色。 */
    static boolean busy;

    /** 画面模式：2=载入关卡gateIndex，7=游戏，16=消息框。 */
    static int screenMode;
    static int gateIndex;
    /**
     * Counts frames in mode 2; loading starts once this is above 0, so the first frame draws only
     * the loading text.
     */
    static int gateTimer;
    /** 下一关使用的入口。 */
    static int pendingSlot;
    static int levelId;

    /** 镜头（像素）。 */
    static int scrollX;
    static int scrollY;
    /** 本帧绘制用的Graphics。 */
    static Graphics screen;
}
