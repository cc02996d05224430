/*
 * Runs a turn-based battle as a per-frame state machine driven by updateState, which the caller
 * invokes once per frame after startBattle, setHeroCount and addEnemy have set the battle up.
 * Loading takes one step per frame in state 0. Each turn then passes through nextTurn (state 2),
 * command input for each living hero (state 3 with its subState pages, and the skill, item and
 * formation lists in states 7 to 9), enemy action choice, damage over time in state 11 and action
 * playback in state 4. GameState.actors 3 to 5 are heroes and 6 to 8 enemies; chosen commands are
 * packed into slotData and queued in slotActors, which actionIndex walks with advanceSlot until
 * endTurn clears them. Victory runs a multi-page reward sequence in updateWin and defeat shows the
 * state 6 curtain; both reach resetBattle, which frees battle images and restores the field scene.
 * Much of the shared state lives in static fields of GameState, GameData2, GameCanvas and
 * TitleScreen rather than being passed as arguments.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.Display;
import unnamed.Fonts;
import unnamed.RandomUtil;
import unnamed.ResourceLoader;
import unnamed.TextBox;
import unnamed.TileMap;

public final class BattleScreen {
    /**
     * Screen shake: shakeXTimer and shakeYTimer count frames set by setShake, and shakeX and
     * shakeY are the current pixel offsets applied to the background, alternating between
     * +shakeAmp and -shakeAmp.
     */
    private int shakeX, shakeY, shakeXTimer, shakeYTimer, shakeAmp;
    /**
     * When true, drawBattleBase skips the field scene, background image and effect actor but still
     * draws the status bar and panels.
     */
    private boolean sceneHidden;
    private Image bgImage;
    /**
     * state selects the updateState branch and subState the page inside state 3 (0 command menu, 1
     * enemy target, 2 next hero, 3 and 5 ally target, 4 escape question, 6 defeat all enemies);
     * selected is the ordering hero 0..2 and menuCursor the command icon 0..5 that indexes
     * iconPosA and iconPosB.
     */
    private int state, subState, selected, menuCursor;
    /**
     * Six x,y pairs indexed by position slot: pairs 0 to 2 are the enemy spots on the left, pairs
     * 3 to 5 the hero spots on the right, and getSlotX and getSlotY add the scroll offset to them.
     */
    private final short[] positions = {50, 200, 30, 240, 40, 160, 190, 200, 210, 240, 200, 160};
    /**
     * Sprite ids per position slot: addEnemy overwrites entries 0 to 2 with enemy type ids, which
     * also serve as the side code of enemy actions, and load step 1 uses entries 3 to 5 for the
     * heroes.
     */
    private short[] spriteIds = {104, 104, 104, 95, 101, 102};
    // 命令菜单背景位置
    private final short[] titlePos = {0, 111};
    // 3个英雄信息框
    private final short[] labelPos = {0, 16, 6};
    // 菜单页图标位置 6个
    private final short[] iconPosA = {107, 189, 108, 156, 107, 219, 73, 186, 142, 186, 106, 116};
    // 菜单光标位置
    private final short[] iconPosB = {103, 184, 103, 152, 103, 216, 68, 183, 139, 183, 103, 112};
    /**
     * Loops over actors 6.. and 3.. stop at these counts, which are set by addEnemy and
     * setHeroCount.
     */
    private int enemyCount, heroCount;
    /**
     * advanceEnemyTurn and advanceHeroTurn raise these; in nextTurn, reaching enemyCount leads to
     * victory (state 5) and reaching heroCount to the defeat handling.
     */
    private int enemyTurn, heroTurn;
    private boolean allowEscape;
    /**
     * Target being pointed at: 0..2 for an enemy (actor targetIndex + 6) in updateTargetEnemy, or
     * an actor index 3..5 in updateTargetPick.
     */
    private int targetIndex;
    /**
     * Position in slotActors of the action being played back: -1 between turns, 0..2 for hero
     * entries, then 3..5 for enemy entries.
     */
    private int actionIndex;
    /**
     * Playback queue read by currentActorIndex: entries 0..2 hold a hero's slotData slot (3 + hero
     * index), entries 3..5 an enemy's slot (0..2), and -1 marks an empty entry that advanceSlot
     * skips.
     */
    int[] slotActors = {-1, -1, -1, -1, -1, -1};
    /**
     * flashWhite requests one white frame in state 4; blink toggles to alternate two animation
     * frames.
     */
    private boolean flashWhite, blink;
    /**
     * animFrame cycles 0..3 for the selection frame in the skill and formation lists, scrollX is
     * the offset of the scrolling band shared by all three effect layers, and slideOffset is how
     * far hero art has slid in from the right edge.
     */
    private int animFrame, scrollX, slideOffset;
    /**
     * Loaded at load step 2 with sprite id 151; drawn by drawBattleBase only while
     * GameData2.selectedHero >= 0, updated every frame of state 4, and its mode gates the heal in
     * applyTurnDamage.
     */
    private Actor effectActor = new Actor();
    /**
     * Default attack per hero, four values each: action side and id, then target side and id. Hero
     * 1 reads entries 4 to 7 and packs to 10101 and 10103 in slotData.
     */
    private final int[] placements = {95, 1, 97, 0, 101, 1, 101, 3, 102, 1, 103, 0};
    /**
     * Escape command per hero as a side and id pair, read at selected << 1 when the escape is
     * confirmed.
     */
    private final int[] retreatPos = {95, 18, 100, 11, 102, 14};
    /**
     * The first six values are the entry state passed to setState for actors 3 to 8, the last six
     * their starting x before scrolling: 280 for heroes and -40 for enemies, both outside the
     * 240-pixel screen width.
     */
    private final int[] initialStates = {14, 5, 10, 8, 8, 8, 0x118, 0x118, 0x118, -40, -40, -40};
    // 每个槽位三项：动作、目标动作、目标角色
    private int[] slotData = new int[18];
    /**
     * Load step 0..10 of state 0. Each frame does the work for the current value and then
     * increments it, and the progress line is loadProgress * 24 pixels wide.
     */
    private int loadProgress;
    /**
     * Level of each enemy added with addEnemy, written to script row offset 3 at load step 3; the
     * array holds three, so at most three enemies fit.
     */
    private short[] enemyLevels = new short[3];
    /**
     * Defeat handling step in nextTurn: 0 calls PurchaseManager and moves to 1, 1 plays the defeat
     * curtain, and any other value revives every hero at full HP and MP.
     */
    int turnPhase;
    /**
     * Frames of red and white flashing left in drawBattleBase: even values paint red, odd values
     * white; defeatEnemies starts it at 8.
     */
    private byte flashTimer;
    /**
     * Streak position and pose index for drawOverlay's secondarySlot 4 effect.
     */
    private int fxX, fxY, fxFrame;
    /**
     * damageFor reads these 48 values as rows of eight: the row comes from the actor type,
     * targetKind picks a pair within the row, and param picks the first or second value of that
     * pair.
     */
    private short[] damageTable = {1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 4, 1, 5, 1, 9, 1, 4, 1, 4, 1, 4, 1, 4, 1, 5, 1, 5, 1, 9, 1, 4, 1, 4, 1, 5, 1, 9, 1, 10, 1, 4, 1, 5, 9, 0, 10, 0};
    /**
     * Cursor opening animation of the command menu: 0..2 are animating frames and 3 means settled,
     * the only value at which input is read; every cursor move resets it to 0.
     */
    private int cursorStep;
    /**
     * Page of the victory sequence in updateWin. The values 20, 40, 50, 60, 70 and 80 are
     * one-frame waits that turn into 2, 4, 5, 6, 7 and 8.
     */
    private int winStep;
    /**
     * Seven stats per hero (max HP, max MP, attack, defense, a zero entry, dodge, level): a
     * snapshot taken before experience is added, replaced by each stat's increase once it is done.
     */
    private int[][] gains = new int[3][7];
    /**
     * Sum of calcEnemyPower over the defeated enemies; every hero receives the whole amount.
     */
    private int totalExp;
    /**
     * Hero index 0..2 being shown on the level-up and new-skill pages.
     */
    private int rewardIndex;
    /**
     * Shared animation counter: the victory banner slide, the experience granted so far, and the
     * height of the defeat curtain bars.
     */
    private int animValue;
    /**
     * Pixels the defeat text has scrolled in, raised 10 per frame up to 230.
     */
    private int textScroll;
    /**
     * Result of the last tryEscape roll, read by state 12.
     */
    private boolean escapeSuccess;
    /**
     * listScroll is the first skill shown in the three visible skill slots and listCursor the
     * highlighted slot 0..2; their sum is the skill index.
     */
    private int listScroll, listCursor;
    private int itemCursor;
    /**
     * Frame of the full-screen transition drawn in state 4: 1..6 show effectFrames 0 to 2 for two
     * frames each, 10..17 show two runs of a four-frame stripe pattern, and any other non-zero
     * value resets it to 0.
     */
    private int introStep;

    /**
     * Returns every active, living actor in 3..8 to its entry x and state, except the one the
     * current actor faces. It indexes actors with currentActorIndex(), so an action must be
     * current when this is called.
     */
    final void syncActors() {
        for (int Ai = 3; Ai <= 8; Ai++) {
            Actor actor = GameState.actors[Ai];
            if (Ai != getSlotFacing(GameState.actors[currentActorIndex()].slot) && actor.flags[3] && actor.score > 0) {
                // posX is fixed point with 8 fraction bits; a hero with scrollX 0 gets 280 << 8 =
                // 71680.
                actor.posX = (initialStates[Ai - 3 + 6] + GameState.scrollX) << 8;
                actor.setState(initialStates[Ai - 3], true);
            }
        }
    }

    /**
     * Redirects queued actions whose chosen target has fallen. With heroSide true, slots 0..2
     * (enemy orders aimed at heroes) move to the first hero 3..5 whose score is above 0; otherwise
     * slots 3..5 move to the first enemy 6..8 that is active and alive. A slot keeps its target
     * when no replacement is found.
     */
    private void refillSlots(boolean heroSide) {
        if (heroSide) {
            for (int slot = 0; slot < 3; slot++) {
                if (GameState.actors[getSlotFacing(slot)].score <= 0) {
                    for (int ai = 0; ai < 3; ai++) {
                        if (GameState.actors[ai + 3].score > 0) {
                            setSlotFacing(slot, ai + 3);
                            break;
                        }
                    }
                }
            }
        } else {
            for (int slot = 3; slot < 6; slot++) {
                if (!GameState.actors[getSlotFacing(slot)].flags[3] || GameState.actors[getSlotFacing(slot)].score <= 0) {
                    for (int ai = 0; ai < 3; ai++) {
                        if (GameState.actors[ai + 6].flags[3] && GameState.actors[ai + 6].score > 0) {
                            setSlotFacing(slot, ai + 6);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Packs side * 100 + actor into the slot's first field: setSlotAction(4, 101, 12) stores
     * 10112, which reads back as id 12 and type 101. actor must stay below 100 for the split to
     * hold.
     */
    final void setSlotAction(int slot, int side, int actor) {
        slotData[slot * 3] = side * 100 + actor;
    }

    /**
     * Lower two decimal digits of the packed action.
     */
    final int getSlotActionId(int slot) {
        return slotData[slot * 3] % 100;
    }

    /**
     * Side part: the packed action divided by 100.
     */
    final int getSlotActionType(int slot) {
        return slotData[slot * 3] / 100;
    }

    /**
     * Same packing as setSlotAction, stored in the slot's second field.
     */
    final void setSlotTarget(int slot, int side, int actor) {
        slotData[slot * 3 + 1] = side * 100 + actor;
    }

    final int getSlotTargetId(int slot) {
        return slotData[slot * 3 + 1] % 100;
    }

    final int getSlotTargetType(int slot) {
        return slotData[slot * 3 + 1] / 100;
    }

    /**
     * The third field holds an actor index unpacked: the actor this slot's action is aimed at.
     */
    final void setSlotFacing(int slot, int packed) {
        slotData[slot * 3 + 2] = packed;
    }

    final int getSlotFacing(int slot) {
        return slotData[slot * 3 + 2];
    }

    /**
     * Maps the queue entry at actionIndex to an actor: values 0..2 are enemy slots giving actors
     * 6..8, and values 3..5 hero slots giving actors 3..5. It returns -1 for an out-of-range index
     * or an empty entry; for example slotActors[0] = 4 gives actor 4.
     */
    final int currentActorIndex() {
        if (actionIndex < 0 || actionIndex >= slotActors.length) {
            return -1;
        }
        int mapped = slotActors[actionIndex];
        if (mapped < 0) {
            return -1;
        }
        return new int[]{6, 7, 8, 3, 4, 5}[mapped];
    }

    /**
     * True only during playback (state 4), once every actor 3..8 is idle, and only for the slot
     * whose queue entry is current.
     */
    final boolean isActingSlot(int slot) {
        if (state != 4) {
            return false;
        }
        if (actionIndex < 0 || actionIndex >= slotActors.length) {
            return false;
        }
        if (anyHeroIdle()) {
            return false;
        }
        return slot == slotActors[actionIndex];
    }

    /**
     * Unlike currentActorIndex this has no bounds check, so actionIndex must already be 0..5.
     */
    final int currentSlotEntry() {
        return slotActors[actionIndex];
    }

    /**
     * Moves to the next queue entry, recursing past empty entries and entries whose actor is
     * inactive or has no score; after entry 5 the turn ends. The empty check comes first, so
     * currentActorIndex is never called on an empty entry.
     */
    final void advanceSlot() {
        actionIndex++;
        if (actionIndex > 5) {
            endTurn();
            return;
        }
        if (!(slotActors[actionIndex] < 0 || !GameState.actors[currentActorIndex()].flags[3] || GameState.actors[currentActorIndex()].score <= 0)) {
            return;
        }
        advanceSlot();
    }

    final int getHeroCount() {
        return heroCount;
    }

    final int getEnemyCount() {
        return enemyCount;
    }

    /**
     * Clears GameData2.selectedHero so no formation effect is drawn before one is chosen.
     */
    public BattleScreen() {
        sceneHidden = false;
        flashWhite = false;
        GameData2.selectedHero = -1;
    }

    /**
     * Runs once per battle, guarded by GameState.battleStarted, which resetBattle clears. It
     * zeroes enemyCount, so addEnemy calls must come after it. It heals 1 HP to each hero at 0 or
     * below so every hero can take part, and canEscape decides whether a successful escape roll
     * lets the party leave.
     */
    final void startBattle(boolean canEscape) {
        if (!GameState.battleStarted) {
            ActorControl.focusCamera(true, GameState.actors[GameState.playerIndex]);
            GameState.battleStarted = true;
            cMIDlet.titleScreen.releaseImages(false);
            state = 0;
            loadProgress = 0;
            enemyCount = 0;
            allowEscape = canEscape;
            for (int i2 = 0; i2 < heroCount; i2++) {
                if (GameData2.getCurrentHp(i2) <= 0) {
                    GameData2.healHp(i2, 1);
                }
            }
        }
    }

    /**
     * Clears the playback queue, ticks GameData2 buffs and hands over to nextTurn through state 2.
     */
    private void endTurn() {
        for (int i2 = 0; i2 < slotActors.length; i2++) {
            slotActors[i2] = -1;
        }
        actionIndex = -1;
        GameData2.tickBuffs();
        state = 2;
    }

    final int getSlotX(int slot) {
        return positions[slot << 1] + GameState.scrollX;
    }

    final int getSlotY(int slot) {
        return positions[(slot << 1) + 1] + GameState.scrollY;
    }

    /**
     * Counts one more toward heroCount. When the count reaches heroCount the turn ends; otherwise
     * enemy orders aimed at a fallen hero are retargeted.
     */
    final void advanceHeroTurn() {
        heroTurn++;
        if (heroTurn >= heroCount) {
            endTurn();
        } else {
            refillSlots(true);
        }
    }

    /**
     * Counts one more toward enemyCount. When the count reaches enemyCount the turn ends;
     * otherwise hero orders aimed at a fallen or inactive enemy are retargeted.
     */
    final void advanceEnemyTurn() {
        enemyTurn++;
        if (enemyTurn >= enemyCount) {
            endTurn();
        } else {
            refillSlots(false);
        }
    }

    /**
     * Called once per frame; each state draws its own screen and decides the next state.
     */
    final void updateState() {
        int width;

        switch (state) {
            case 0:
                // Loading screen: a progress line on the bottom row (red background, white filled
                // part), plus a tip box unless a story scene is running.
                Display.fillBackground(GameState.screen, 0x000000);
                width = loadProgress * 240 / 10;
                GameState.screen.setColor(0xff0000);
                GameState.screen.drawLine(0, 319, 240, 319);
                GameState.screen.setColor(0xffffff);
                GameState.screen.drawLine(0, 319, width, 319);
                if (!GameState.storyActive) {
                    Display.drawBox(GameState.screen, 0, 92, 240, 90, 1710104, 6840360);
                    Display.drawBox(GameState.screen, 1, 93, 238, 88, 6840360, 14474437);
                    TextBox.drawOutlined(GameState.screen, "小提示：", -1, 97, 15597476, 6362880, 20);
                    // Wraps the tip to as many full-width characters as fit in 240 pixels, minus
                    // one.
                    String lines[] = TextBox.wrap(GameData.tips[cMIDlet.titleScreen.tipIndex], 240 / Fonts.font.stringWidth("进") - 1);
                    for (int i2 = 0; i2 < lines.length; i2++) {
                        TextBox.drawOutlined(GameState.screen, lines[i2], -1, 117 + i2 * 20, 15259487, 5459233, 20);
                    }
                    TextBox.drawOutlined(GameState.screen, "装载中" + (loadProgress * 10) + "%", -1, 300, 15597476, 6362880, 20);
                }
                // One load step per frame. Steps 0 and 6 to 8 only draw, so loading spans eleven
                // frames; at step 5 the label reads 50 percent and the line is 120 pixels wide.
                switch (loadProgress) {
                    case 1: {
                        // Builds hero actors 3.. from script rows: offset 0 holds the sprite id
                        // from spriteIds 3.., offset 2 holds 92, offset 4 the position slot, and
                        // offsets 7 and 8 the screen position from positions.
                        for (int di = 3, si = 3; di < 3 + heroCount; di++, si++) {
                            GameState.scriptData[di * GameState.spriteStride] = spriteIds[si];
                            GameState.scriptData[di * GameState.spriteStride + 1] = 0;
                            GameState.scriptData[di * GameState.spriteStride + 2] = 92;
                            GameState.scriptData[di * GameState.spriteStride + 4] = (short) si;
                            GameState.scriptData[di * GameState.spriteStride + 7] = (short) (GameState.scrollX + positions[si << 1]);
                            GameState.scriptData[di * GameState.spriteStride + 8] = (short) (GameState.scrollY + positions[(si << 1) + 1]);
                            GameState.actors[di].reset();
                            GameState.actors[di].load(GameState.scriptData, GameState.spriteFrames[di], di);
                            // Level 603 keeps actors at their loaded position and state instead of
                            // moving them to their initialStates start.
                            if (GameState.levelId != 603) {
                                GameState.actors[di].posX = (initialStates[di - 3 + 6] + GameState.scrollX) << 8;
                                GameState.actors[di].setState(initialStates[di - 3], true);
                                GameState.actors[di].idle = false;
                            }
                        }
                        break;
                    }
                    case 2:
                        // Effect actor row with sprite id 151, placed at 120, 200.
                        effectActor.load(new short[]{151, 0, 92, 0, 0, 0, 0, 120, 200, 0, 0}, 0, 0);
                        break;
                    case 3: {
                        // Enemies fill actors 6.. from spriteIds 0.. and enemyLevels with offset 2
                        // set to 93 and the left-hand positions 0..2; initialStates indices 3..5
                        // and 9..11 apply to them.
                        for (int di = 6, si = 0; di < 6 + enemyCount; di++, si++) {
                            GameState.scriptData[di * GameState.spriteStride] = spriteIds[si];
                            GameState.scriptData[di * GameState.spriteStride + 1] = 0;
                            GameState.scriptData[di * GameState.spriteStride + 2] = 93;
                            GameState.scriptData[di * GameState.spriteStride + 3] = enemyLevels[si];
                            GameState.scriptData[di * GameState.spriteStride + 4] = (short) si;
                            GameState.scriptData[di * GameState.spriteStride + 7] = (short) (GameState.scrollX + positions[si << 1]);
                            GameState.scriptData[di * GameState.spriteStride + 8] = (short) (GameState.scrollY + positions[(si << 1) + 1]);
                            GameState.actors[di].reset();
                            GameState.actors[di].load(GameState.scriptData, GameState.spriteFrames[di], di);
                            if (GameState.levelId != 603) {
                                GameState.actors[di].posX = (initialStates[di - 3 + 6] + GameState.scrollX) << 8;
                                GameState.actors[di].setState(initialStates[di - 3], true);
                                GameState.actors[di].idle = false;
                            }
                        }
                        break;
                    }
                    case 4:
                        // Loads the battle portrait for each enemy type only when it is not
                        // cached, then resets the template named by the row's sprite id.
                        for (int i2 = 6; i2 < 6 + enemyCount; i2++) {
                            short shortImgId = spriteIds[i2 - 6];
                            if (GameCanvas.portraits[shortImgId] == null) {
                                GameCanvas.portraits[shortImgId] = ResourceLoader.loadImage("/b_s_image/battleActor" + shortImgId + ".png");
                            }
                            GameState.actorTemplates[GameState.scriptData[i2 * GameState.spriteStride]].reset();
                        }
                        break;
                    case 5:
                        // Background chosen by level group (levelId / 100): groups 1 and 6 also
                        // need the sky and line images, and any other group loads nothing here.
                        switch (GameState.levelId / 100) {
                            default:
                                break;
                            case 1:
                            case 6: {
                                if (bgImage == null) {
                                    bgImage = ResourceLoader.loadImage("/m_image/level6_tile.png");
                                }
                                if (GameCanvas.skyImage == null) {
                                    GameCanvas.skyImage = ResourceLoader.loadImage("/m_image/sky.png");
                                }
                                if (GameCanvas.lineImage == null) {
                                    GameCanvas.lineImage = ResourceLoader.loadImage("/m_image/line.png");
                                }
                                break;
                            }
                            case 2:
                            case 4: {
                                if (bgImage == null) {
                                    bgImage = ResourceLoader.loadImage("/m_image/battlebk3.png");
                                }
                                break;
                            }
                            case 3: {
                                if (bgImage == null) {
                                    bgImage = ResourceLoader.loadImage("/m_image/battlebk2.png");
                                }
                                break;
                            }
                            case 5: {
                                if (bgImage == null) {
                                    bgImage = ResourceLoader.loadImage("/m_image/battlebk4.png");
                                }
                                break;
                            }
                        }
                        break;
                    // Clears the formation choice and every unit's buffs and buff timers before
                    // the first turn.
                    case 9:
                        GameData2.selectedHero = -1;
                        GameData2.fillInts(GameData2.unitBuffTurns, 0);
                        for (int i2 = 0; i2 < GameData2.unitBuffs.length; i2++) {
                            GameData2.fillInts(GameData2.unitBuffs[i2], 0);
                        }
                        break;
                    // Final step: rotates the tip for the next load, resets shake and turn
                    // counters and moves to state 1. Level 602 also queues the command tutorial
                    // that updateCommandMenu shows.
                    case 10:
                        if (!GameState.storyActive) {
                            cMIDlet.titleScreen.tipIndex++;
                            cMIDlet.titleScreen.tipIndex %= GameData.tips.length;
                        }
                        shakeX = 0;
                        shakeY = 0;
                        enemyTurn = 0;
                        heroTurn = 0;
                        state = 1;
                        TileMap.ready = false;
                        if (GameState.levelId == 602) {
                            TitleScreen.queueMessage("按方向键可选择战斗的不同战术，按5键确认");
                            TitleScreen.queueMessage("选择“攻”为普通攻击");
                            TitleScreen.queueMessage("选择“技”为使用技能");
                            TitleScreen.queueMessage("选择“阵”为使用阵法");
                            TitleScreen.queueMessage("选择“逃”为逃跑");
                            TitleScreen.queueMessage("选择“道”为使用道具");
                            TitleScreen.queueMessage("选择“杀”为秒杀所有敌人。");
                        }
                        GameCanvas.playMusicForScene(2);
                        break;
                }
                loadProgress++;

                break;
            case 1:
                Display.fillBackground(GameState.screen, 0x000000);
                // Ending a turn with an empty queue sets state 2, so the first turn starts in
                // nextTurn.
                endTurn();
                break;
            case 2:
                nextTurn();
                break;
            case 3:
                drawBattleBase();
                TitleScreen.sceneRenderer.update();
                // Command input pages; page 2 is a pass-through that moves to the next hero or,
                // after the last hero, generates the enemy actions.
                switch (subState) {
                    case 0:
                        updateCommandMenu();
                        break;
                    case 1:
                        updateTargetEnemy();
                        break;
                    case 2:
                        updateTargetPickTwo();
                        break;
                    case 3:
                        updateTargetPick();
                        break;
                    case 4: {
                        drawCommandFrame();
                        // Choice 1 queues the escape, choice 2 returns to the menu, and any other
                        // value asks again next frame.
                        int choice = GameCanvas.menuList.choose("真的要逃跑吗？", "是", "否");
                        if (choice == 1) {
                            // The escape is queued like any other hero command, with side and id
                            // taken from retreatPos.
                            setSlotAction(3 + selected, retreatPos[selected << 1], retreatPos[(selected << 1) + 1]);
                            slotActors[selected] = 3 + selected;
                            subState = 2;
                        } else if (choice == 2) {
                            subState = 0;
                        }
                        break;
                    }
                    case 5:
                        updateTargetPick();
                        break;
                    case 6:
                        defeatEnemies();
                        break;
                }
                break;
            case 4:
                // Playback: draws the field, then the foreground pass of each effect layer, the
                // transition frames and any pending white flash.
                drawBattleBase();
                TitleScreen.sceneRenderer.update();
                drawBackdrop(false);
                drawOverlay(false);
                drawFlash(false);
                // Trace: setIntroStep(1) shows frame 0 at steps 1 and 2, frame 1 at 3 and 4 and
                // frame 2 at 5 and 6; step 7 falls to the last branch, which resets it to 0.
                if (introStep != 0) {
                    if (introStep <= 2) {
                        Display.drawImage(GameState.screen, GameCanvas.effectFrames[0], 0, 0);
                        introStep++;
                    } else if (introStep <= 4) {
                        Display.drawImage(GameState.screen, GameCanvas.effectFrames[1], 0, 0);
                        introStep++;
                    } else if (introStep <= 6) {
                        Display.drawImage(GameState.screen, GameCanvas.effectFrames[2], 0, 0);
                        introStep++;
                    } else if (introStep == 10 || introStep == 14) {
                        Display.drawSprite(GameState.screen, GameCanvas.stripeImage, 0, 81, 0);
                        Display.drawSprite(GameState.screen, GameCanvas.stripeImage, -180, 226, 1);
                        Display.drawSprite(GameState.screen, GameCanvas.stripeImage, 60, 226, 0);
                        introStep++;
                    } else if (introStep == 11 || introStep == 15) {
                        Display.drawSprite(GameState.screen, GameCanvas.stripeImage, -60, 81, 0);
                        Display.drawSprite(GameState.screen, GameCanvas.stripeImage, 180, 81, 1);
                        Display.drawSprite(GameState.screen, GameCanvas.stripeImage, -120, 226, 0);
                        Display.drawSprite(GameState.screen, GameCanvas.stripeImage, 120, 226, 1);
                        introStep++;
                    } else if (introStep == 12 || introStep == 16) {
                        Display.drawSprite(GameState.screen, GameCanvas.stripeImage, -120, 81, 0);
                        Display.drawSprite(GameState.screen, GameCanvas.stripeImage, 120, 81, 1);
                        Display.drawSprite(GameState.screen, GameCanvas.stripeImage, -60, 226, 0);
                        Display.drawSprite(GameState.screen, GameCanvas.stripeImage, 180, 226, 1);
                        introStep++;
                    } else if (introStep == 13 || introStep == 17) {
                        Display.drawSprite(GameState.screen, GameCanvas.stripeImage, -180, 81, 0);
                        Display.drawSprite(GameState.screen, GameCanvas.stripeImage, 60, 81, 1);
                        Display.drawSprite(GameState.screen, GameCanvas.stripeImage, 0, 226, 0);
                        introStep++;
                    } else {
                        introStep = 0;
                    }
                }
                // A white flash from requestFlash covers exactly one frame.
                if (flashWhite) {
                    Display.fillBackground(GameState.screen, 0xffffff);
                    flashWhite = false;
                }
                effectActor.update();
                // The scene renderer is switched on unless a formation is selected and the effect
                // actor's mode is still below 4.
                if (GameData2.selectedHero < 0 || effectActor.mode >= 4) {
                    TitleScreen.sceneRenderer.setActive(true);
                }
                break;
            case 5:
                updateWin();
                break;
            case 6:
                // Defeat curtain: a dimming pass on the first frame, then black bars grow 4 pixels
                // per frame from top and bottom until they meet at 160 after 40 frames.
                if (animValue == 0) {
                    Display.fillAlphaRect(GameState.screen, 0, 0, 240, 320 - GameCanvas.statusBarImage.getHeight(), 1627324416);
                }
                GameState.screen.clipRect(0, 0, 240, 320);
                GameState.screen.setColor(0x000000);
                GameState.screen.fillRect(0, 0, 240, animValue);
                GameState.screen.fillRect(0, 320 - animValue, 240, animValue);
                if (animValue >= 160) {
                    GameState.screen.setColor(0xffffff);
                    GameState.screen.drawLine(0, 160, 240, 160);
                    // The two lines slide in from opposite sides at 10 pixels per frame; the key
                    // is read only once textScroll reaches 230, after 23 frames.
                    TextBox.drawOutlined(GameState.screen, "胜败乃兵家常事", 240 - textScroll, 160 - Fonts.height - 2, 0xffffff, 12189714, 20);
                    TextBox.drawOutlined(GameState.screen, "大侠请重新来过吧", 0 - Fonts.font.stringWidth("大侠请重新来过吧") + textScroll, 162, 0xffffff, 12189714, 20);
                    if (textScroll >= 230) {
                        // Mask 49184 leaves the defeat screen: resetBattle frees battle resources
                        // and the level restarts.
                        if (GameCanvas.isKeyPressed(49184)) {
                            animValue = 0;
                            resetBattle();
                            cMIDlet.titleScreen.restartLevel();
                        }
                    } else {
                        textScroll += 10;
                    }
                } else {
                    animValue += 4;
                }
                break;
            case 7:
                updateSkillPick();
                break;
            case 8:
                updateItemPick();
                break;
            case 9:
                // Formation page: confirming stores the hero's first formation in
                // GameData2.selectedHero and moves on to subState 2, the next hero.
                drawSpellPickList(12, 14);
                if (GameCanvas.isKeyPressed(16384 + 32)) {
                    TextBox.setActive(false);
                    GameData2.selectedHero = GameData2.getAction(selected, 0);
                    state = 3;
                    subState = 2;
                } else if (GameCanvas.isKeyPressed(65536)) {
                    TextBox.setActive(false);
                    state = 3;
                    subState = 0;
                }
                break;
            case 10:
                resetBattle();
                break;
            case 11:
                // Runs once per turn before playback and always moves on to state 4.
                applyTurnDamage();
                break;
            case 12: {
                drawBattleBase();
                if (actionIndex >= 0 && actionIndex < 3) {
                    drawHeroPanel(actionIndex);
                }
                TitleScreen.sceneRenderer.update();
                Display.drawImage(GameState.screen, GameCanvas.dialogImage, 22, 87);
                GameState.screen.setColor(3881540);
                // Escape result: success needs both a good roll and allowEscape. The screen stays
                // until RandomUtil.pressFor(20) is true or the 16384+32 mask is pressed.
                if (escapeSuccess && allowEscape) {
                    GameState.screen.drawString("成功脱离战斗！", (240 - Fonts.font.stringWidth("成功脱离战斗！")) >> 1, (250 - Fonts.height) >> 1, 20);
                    if (RandomUtil.pressFor(20) || GameCanvas.isKeyPressed(16384 + 32)) {
                        // Success clears the queue and tears the battle down through state 10;
                        // failure moves playback on to the next queued entry.
                        endTurn();
                        state = 10;
                    }
                } else {
                    GameState.screen.drawString("逃跑失败！", (240 - Fonts.font.stringWidth("逃跑失败！")) >> 1, (250 - Fonts.height) >> 1, 20);
                    if (RandomUtil.pressFor(20) || GameCanvas.isKeyPressed(16384 + 32)) {
                        advanceSlot();
                        state = 4;
                    }
                }
                break;
            }
        }
    }

    /**
     * Load step 1 and startBattle loop over the current value, so it must be set before them.
     */
    final void setHeroCount(int count) {
        heroCount = count;
    }

    /**
     * Appends an enemy at index enemyCount, which startBattle resets; typeId becomes the enemy's
     * sprite and the side code of its actions.
     */
    final void addEnemy(int typeId, int level) {
        spriteIds[enemyCount] = (short) typeId;
        enemyLevels[enemyCount] = (short) level;
        enemyCount++;
    }

    /**
     * State 2 waits until every actor 3..8 is idle and RandomUtil.pressFor(10) is true, then
     * starts the next turn with one of: a pending story script, defeat handling, victory, or
     * command input from the first living hero.
     */
    private void nextTurn() {
        drawBattleBase();
        drawHeroPanel(0);
        TitleScreen.sceneRenderer.update();
        TitleScreen.sceneRenderer.setActive(true);
        // While any actor is still animating, nothing happens this frame.
        if (anyHeroIdle()) {
        } else if (GameState.exitRequested) {
            cMIDlet.titleScreen.drawBattleTips();
        } else {
            if (!RandomUtil.pressFor(10)) {
                return;
            }
            subState = 0;
            selected = 0;
            menuCursor = 0;
            ScriptRunner.applyPending();
            if (GameState.storyActive && GameState.eventTriggered) {
                ScriptRunner.runScript();
            } else if (heroTurn >= heroCount) {
                // Defeat passes through turnPhase: the first pass calls PurchaseManager with 2 and
                // waits, and if turnPhase is still 1 on the next pass the curtain plays; any other
                // value revives the party instead.
                if (turnPhase == 0) {
                    turnPhase = 1;
                    PurchaseManager.setselectTestDesc(2);
                } else if (turnPhase == 1) {
                    GameCanvas.playMusicForScene(4);
                    state = 6;
                    turnPhase = 0;
                } else {
                    turnPhase = 0;
                    heroTurn = 0;
                    // Revival restores full HP and MP and copies the HP into each actor's score,
                    // which is what the alive checks read.
                    for (int i2 = 0; i2 < heroCount; i2++) {
                        GameState.actors[i2 + 3].setState(0, true);
                        GameData2.healHp(i2, GameData2.getMaxHp(i2));
                        GameData2.healMp(i2, GameData2.getMaxMp(i2));
                        GameState.actors[i2 + 3].score = GameData2.getCurrentHp(i2);
                    }
                    endTurn();
                }
            } else if (enemyTurn >= enemyCount) {
                GameCanvas.playMusicForScene(3);
                state = 5;
            } else {
                // Skips ahead to the first hero whose actor score is above 0.
                while (GameState.actors[selected + 3].score <= 0) {
                    selected++;
                }
                state = 3;
            }
        }
    }

    /**
     * True as soon as one actor 3..8 has idle set to false, meaning something is still animating;
     * false only when all six are idle.
     */
    private static boolean anyHeroIdle() {
        for (int i2 = 3; i2 <= 8; i2++) {
            Actor actor = GameState.actors[i2];
            if (!actor.idle) {
                return true;
            }
        }
        return false;
    }

    /**
     * Draws the field for one frame. If an effect layer's band pass is active, only the band is
     * drawn and the method returns before the scene, status bar, panels and shake updates.
     */
    private void drawBattleBase() {
        Display.fillBackground(GameState.screen, 0);
        if (drawBackdrop(true)) {
            return;
        }
        if (drawOverlay(true)) {
            return;
        }
        if (drawFlash(true)) {
            return;
        }
        if (!sceneHidden) {
            cMIDlet.titleScreen.drawScene(GameState.screen);
            Display.drawImage(GameState.screen, bgImage, shakeX, shakeY);
            // The effect actor uses the same shake offset as the background.
            if (GameData2.selectedHero >= 0) {
                effectActor.draw(shakeX, shakeY);
            }
        }
        // flashTimer 8 from defeatEnemies gives red, white, red and so on for eight frames,
        // starting red because 8 is even.
        if (flashTimer != 0) {
            if (flashTimer % 2 == 0) {
                Display.fillBackground(GameState.screen, 0xff0000);
            } else if (flashTimer % 2 == 1) {
                Display.fillBackground(GameState.screen, 0xffffff);
            }
            flashTimer--;
        }
        Display.drawImage(GameState.screen, GameCanvas.statusBarImage, 0, 320 - GameCanvas.statusBarImage.getHeight());
        // During the hero part of the queue the acting hero's panel is shown; during the enemy
        // part it shows the hero that enemy targets, at facing minus 3.
        if (actionIndex >= 0 && actionIndex < 3) {
            drawHeroPanel(actionIndex);
        } else if (actionIndex >= 3 && actionIndex < 6) {
            drawHeroPanel(getSlotFacing(slotActors[actionIndex]) - 3);
        }
        // Offsets change after the background is drawn, so each value shows on the next frame.
        // With setShake(0, 2, 5) the timer runs 4, 3, 2, 1 and yields -5, +5, -5 and then 0.
        if (shakeYTimer > 0) {
            shakeY = shakeYTimer % 2 == 1 ? shakeAmp : -shakeAmp;
            shakeYTimer--;
            if (shakeYTimer == 0) {
                shakeY = 0;
            }
        }
        if (shakeXTimer > 0) {
            shakeX = shakeXTimer % 2 == 1 ? shakeAmp : -shakeAmp;
            shakeXTimer--;
            if (shakeXTimer == 0) {
                shakeX = 0;
            }
        }
    }

    /**
     * phase true is the band pass called from drawBattleBase, and phase false is the foreground
     * pass called in state 4. A true result tells drawBattleBase to stop; the state 4 caller
     * ignores the result.
     */
    private boolean drawBackdrop(boolean phase) {
        if (phase) {
            // Band: two copies 240 pixels apart scroll 30 pixels per frame, so scrollX runs 0, 30
            // … 210 and wraps at 240, looping every eight frames.
            if (GameData2.activeSlot == 0 || GameData2.activeSlot == 1 || GameData2.activeSlot == 2 || GameData2.activeSlot == 4 || GameData2.activeSlot == 5 || GameData2.activeSlot == 6 || GameData2.activeSlot == 7) {
                Display.drawImage(GameState.screen, GameCanvas.bandImage, scrollX, 65);
                Display.drawImage(GameState.screen, GameCanvas.bandImage, scrollX - 240, 65);
                scrollX += 30;
                if (scrollX >= 240) {
                    scrollX = 0;
                }
                return true;
            }
        } else {
            if (GameData2.activeSlot == 9) {
                Actor actor = GameState.actors[TitleScreen.menuState.currentActorIndex()];
                // White fade whose ARGB top byte is built from actor.counter: counter 8 gives
                // 0x88, counter 0 gives 0x00.
                Display.fillAlphaRect(GameState.screen, 0, 0, 240, 320, actor.counter << 28 | actor.counter << 24 | 0xffffff);
                return true;
            }
            if (GameData2.activeSlot == 8) {
                if (blink) {
                    for (int i2 = 0; i2 < 60; i2++) {
                        if (i2 >= 3 && i2 <= 56) {
                            if (i2 >= 6 && i2 <= 53) {
                                if (i2 >= 9 && i2 <= 50) {
                                    if (i2 >= 12 && i2 <= 47) {
                                    } else {
                                        GameState.screen.setColor(0xffffff);
                                    }
                                } else {
                                    GameState.screen.setColor(0x78c8f8);
                                }
                            } else {
                                GameState.screen.setColor(0x48b0f8);
                            }
                        } else {
                            GameState.screen.setColor(0x3098f8);
                        }
                        GameState.screen.drawLine(240 + i2, 33, 20 + i2, 185);
                    }
                    // Concentric discs at the beam's lower end, using the same color order from
                    // the outside in.
                    GameState.screen.setColor(0x3098f8);
                    GameState.screen.fillArc(17, 146, 72, 72, 0, 360);
                    GameState.screen.setColor(0x48b0f8);
                    GameState.screen.fillArc(20, 149, 66, 66, 0, 360);
                    GameState.screen.setColor(0x78c8f8);
                    GameState.screen.fillArc(23, 152, 60, 60, 0, 360);
                    GameState.screen.setColor(0xffffff);
                    GameState.screen.fillArc(26, 155, 54, 54, 0, 360);
                } else {
                    for (int i2 = 0; i2 < 40; i2++) {
                        if (i2 >= 3 && i2 <= 36) {
                            if (i2 >= 6 && i2 <= 33) {
                                if (i2 >= 9 && i2 <= 30) {
                                    if (i2 >= 12 && i2 <= 27) {
                                    } else {
                                        GameState.screen.setColor(0xffffff);
                                    }
                                } else {
                                    GameState.screen.setColor(0x78c8f8);
                                }
                            } else {
                                GameState.screen.setColor(0x48b0f8);
                            }
                        } else {
                            GameState.screen.setColor(0x3098f8);
                        }
                        GameState.screen.drawLine(250 + i2, 33, 30 + i2, 185);
                    }
                    GameState.screen.setColor(0x3098f8);
                    GameState.screen.fillArc(10, 139, 87, 87, 0, 360);
                    GameState.screen.setColor(0x48b0f8);
                    GameState.screen.fillArc(13, 142, 81, 81, 0, 360);
                    GameState.screen.setColor(0x78c8f8);
                    GameState.screen.fillArc(16, 145, 75, 75, 0, 360);
                    GameState.screen.setColor(0xffffff);
                    GameState.screen.fillArc(19, 148, 69, 69, 0, 360);
                }
                // blink flips whenever pressFor(2) is true, switching between the wide and narrow
                // beam. This branch does not return, so the checks below still run and value 8
                // ends in false.
                if (RandomUtil.pressFor(2)) {
                    blink = !blink;
                }
                Actor actor = GameState.actors[TitleScreen.menuState.currentActorIndex()];
                Display.fillAlphaRect(GameState.screen, 0, 0, 240, 320, actor.counter << 28 | actor.counter << 24 | 0xffffff);
            }
            // Alternates between two regions of flashSheet every frame.
            if (GameData2.activeSlot == 7) {
                if (blink) {
                    Display.drawRegion(GameState.screen, GameCanvas.flashSheet, 0, 127, 131, 117, 0, 0);
                } else {
                    Display.drawRegion(GameState.screen, GameCanvas.flashSheet, 0, 127, 133, 117, 131, 0);
                }
                blink = !blink;
                slideOffset = 0;
                return true;
            }
            // Hero art slides in from the right, driven by the actor's counter: 17..21 add 35 each
            // (175 after five frames), 22 snaps to 169 and 23..26 add 60. Counters 27..31 draw
            // finisher frames, and 31 resets the offsets. activeSlot 5 follows the same timing
            // without the hero art.
            if ((GameData2.activeSlot == 0 || GameData2.activeSlot == 1) || GameData2.activeSlot == 5) {
                if (GameData2.activeSlot != 5) {
                    Display.drawImage(GameState.screen, GameCanvas.heroArt[3], 240 - slideOffset, 65);
                }
                Actor actor = GameState.actors[TitleScreen.menuState.currentActorIndex()];
                if (actor.counter >= 17 && actor.counter <= 21) {
                    slideOffset = slideOffset + 35;
                } else if (actor.counter >= 23 && actor.counter < 27) {
                    slideOffset = slideOffset + 60;
                }
                switch (actor.counter) {
                    default:
                        break;
                    case 22:
                        slideOffset = 169;
                        break;
                    case 27:
                        Display.drawRegion(GameState.screen, GameCanvas.finisherSheet, 0, 56, 231, 141, 0, 0);
                        break;
                    case 28:
                        Display.drawRegion(GameState.screen, GameCanvas.finisherSheet, 0, 61, 135, 72, 0, 141);
                        break;
                    case 29:
                        Display.drawRegion(GameState.screen, GameCanvas.finisherSheet, -41, 46, 135, 72, 0, 141);
                        break;
                    case 30:
                        Display.drawRegion(GameState.screen, GameCanvas.finisherSheet, -80, 23, 135, 72, 0, 141);
                        break;
                    case 31:
                        Display.drawRegion(GameState.screen, GameCanvas.finisherSheet, -110, 11, 135, 72, 0, 141);
                        slideOffset = 0;
                        scrollX = 0;
                        break;
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Same two-pass layout as drawBackdrop, driven by GameData2.secondarySlot: band for 0..6; in
     * the foreground pass, fade for 6 and 7, hero art 4 for 2 and streaks for 4.
     */
    private boolean drawOverlay(boolean phase) {
        Actor actor;
        if (phase) {
            if (GameData2.secondarySlot == 0 || GameData2.secondarySlot == 1 || GameData2.secondarySlot == 2 || GameData2.secondarySlot == 3 || GameData2.secondarySlot == 4 || GameData2.secondarySlot == 5 || GameData2.secondarySlot == 6) {
                Display.drawImage(GameState.screen, GameCanvas.bandImage, scrollX, 65);
                Display.drawImage(GameState.screen, GameCanvas.bandImage, scrollX - 240, 65);
                scrollX += 30;
                if (scrollX >= 240) {
                    scrollX = 0;
                }
                return true;
            }
        } else {
            if (GameData2.secondarySlot == 6 || GameData2.secondarySlot == 7) {
                actor = GameState.actors[TitleScreen.menuState.currentActorIndex()];
                Display.fillAlphaRect(GameState.screen, 0, 0, 240, 320, actor.counter << 28 | actor.counter << 24 | 0xffffff);
                return true;
            }
            // Counter 0..4 adds 35 each, 5 snaps to 166, 6..9 add 60, and anything else resets the
            // offsets and the streak state.
            if (GameData2.secondarySlot == 2) {
                Display.drawImage(GameState.screen, GameCanvas.heroArt[4], 240 - slideOffset, 65);
                actor = GameState.actors[TitleScreen.menuState.currentActorIndex()];
                if (actor.counter >= 0 && actor.counter <= 4) {
                    slideOffset += 35;
                } else if (actor.counter == 5) {
                    slideOffset = 166;
                } else if (actor.counter >= 6 && actor.counter < 10) {
                    slideOffset += 60;
                } else {
                    slideOffset = 0;
                    scrollX = 0;
                    fxX = 0;
                    fxY = 0;
                    fxFrame = 0;
                }
                return true;
            }
            if (GameData2.secondarySlot == 4) {
                // Poses 0 to 6 each draw one streak; pose 7 draws all seven together.
                switch (fxFrame) {
                    case 0:
                        Display.drawImage(GameState.screen, GameCanvas.streakImage, 240 - fxX, 140);
                        break;
                    case 1:
                        Display.drawSprite(GameState.screen, GameCanvas.streakDiagImage, 240 - fxX, -57 + fxY, 7);
                        break;
                    case 2:
                        Display.drawSprite(GameState.screen, GameCanvas.streakImage, -101 + fxX, 140, 1);
                        break;
                    case 3:
                        Display.drawSprite(GameState.screen, GameCanvas.streakDiagImage, -85 + fxX, 320 - fxY, 1);
                        break;
                    case 4:
                        Display.drawSprite(GameState.screen, GameCanvas.streakDiagImage, 240 - fxX, 320 - fxY, 0);
                        break;
                    case 5:
                        Display.drawSprite(GameState.screen, GameCanvas.streakImage, 96, -101 + fxY, 7);
                        break;
                    case 6:
                        Display.drawSprite(GameState.screen, GameCanvas.streakDiagImage, -85 + fxX, -57 + fxY, 3);
                        break;
                    case 7:
                        Display.drawImage(GameState.screen, GameCanvas.streakImage, 240 - fxX, 140);
                        Display.drawSprite(GameState.screen, GameCanvas.streakDiagImage, 240 - fxX, -57 + fxY, 7);
                        Display.drawSprite(GameState.screen, GameCanvas.streakImage, -101 + fxX, 140, 1);
                        Display.drawSprite(GameState.screen, GameCanvas.streakDiagImage, -85 + fxX, 320 - fxY, 1);
                        Display.drawSprite(GameState.screen, GameCanvas.streakDiagImage, 240 - fxX, 320 - fxY, 0);
                        Display.drawSprite(GameState.screen, GameCanvas.streakImage, 96, -101 + fxY, 7);
                        Display.drawSprite(GameState.screen, GameCanvas.streakDiagImage, -85 + fxX, -57 + fxY, 3);
                        break;
                }
                // Each pose is drawn at offsets 0, 80, 160, 240 and 320. The step to 400 passes
                // 370 and starts the next pose, so a pose lasts five frames and all eight take 40
                // frames, after which secondarySlot becomes 5.
                fxX = fxX + 80;
                fxY = fxY + 80;
                if (fxY > 370) {
                    fxX = 0;
                    fxY = 0;
                    fxFrame++;
                    if (fxFrame > 7) {
                        fxFrame = 0;
                        GameData2.secondarySlot = 5;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Third effect layer, driven by GameData2.thirdSlot: band for 0..4; in the foreground pass,
     * fade for 4 and 5, and hero art 5 sliding in for 1 with a snap to 149.
     */
    private boolean drawFlash(boolean phase) {
        Actor actor;
        if (phase) {
            if (GameData2.thirdSlot == 0 || GameData2.thirdSlot == 1 || GameData2.thirdSlot == 2 || GameData2.thirdSlot == 3 || GameData2.thirdSlot == 4) {
                Display.drawImage(GameState.screen, GameCanvas.bandImage, scrollX, 65);
                Display.drawImage(GameState.screen, GameCanvas.bandImage, scrollX - 240, 65);
                scrollX += 30;
                if (scrollX >= 240) {
                    scrollX = 0;
                }
                return true;
            }
        } else if (GameData2.thirdSlot == 4 || GameData2.thirdSlot == 5) {
            actor = GameState.actors[TitleScreen.menuState.currentActorIndex()];
            Display.fillAlphaRect(GameState.screen, 0, 0, 240, 320, actor.counter << 28 | actor.counter << 24 | 0xffffff);
            return true;
        } else if (GameData2.thirdSlot == 1) {
            Display.drawImage(GameState.screen, GameCanvas.heroArt[5], 240 - slideOffset, 65);
            actor = GameState.actors[TitleScreen.menuState.currentActorIndex()];
            if (actor.counter >= 0 && actor.counter <= 4) {
                slideOffset += 35;
            } else if (actor.counter == 5) {
                slideOffset = 149;
            } else if (actor.counter >= 6 && actor.counter < 10) {
                slideOffset += 60;
            } else {
                slideOffset = 0;
                scrollX = 0;
                fxX = 0;
                fxY = 0;
                fxFrame = 0;
            }
            return true;
        }
        return false;
    }

    /**
     * The timers are set to twice the given counts, so each count is one left-right swing.
     * setShake(3, 0, 4) shakes only sideways, by 4 pixels, for six frames.
     */
    final void setShake(int horizontal, int vertical, int amp) {
        int amplitude = horizontal << 1;
        int duration = vertical << 1;
        shakeXTimer = amplitude;
        shakeYTimer = duration;
        shakeAmp = amp;
    }

    /**
     * Sets every living enemy's score to 0, puts it in state 3 and marks it animating, then
     * returns to nextTurn through state 2 and starts an eight-frame red and white flash. With no
     * enemies the state is left unchanged.
     */
    final void defeatEnemies() {
        for (int i2 = 0; i2 < enemyCount; i2++) {
            if (GameState.actors[i2 + 6].score > 0) {
                GameState.actors[i2 + 6].score = 0;
                GameState.actors[i2 + 6].setState(3, true);
                GameState.actors[i2 + 6].idle = false;
            }
            state = 2;
        }
        flashTimer = 8;
    }

    /**
     * Succeeds when RandomUtil.nextInt(100) is below 15, and opens the result screen by setting
     * state 12 on TitleScreen.menuState. A successful roll still counts as failure when the battle
     * forbids escape.
     */
    final boolean tryEscape() {
        TitleScreen.menuState.state = 12;
        int luck = RandomUtil.nextInt(100);
        escapeSuccess = luck < 15;
        return escapeSuccess && allowEscape;
    }

    /**
     * Ally target page (subState 3 and 5); the cursor uses positions at the actor index, since
     * hero actor i stands at position slot i. Stepping down from 3 wraps to 5, stepping up wraps
     * at 3 + heroCount; subState 3 skips heroes with no score, while subState 5 allows them.
     */
    private void updateTargetPick() {
        drawHeroPanel(selected);
        Display.drawImage(GameState.screen, GameCanvas.targetCursorImage, positions[targetIndex << 1] - (GameCanvas.targetCursorImage.getWidth() / 2), (positions[(targetIndex << 1) + 1] - GameCanvas.targetCursorImage.getHeight()) + GameState.actors[targetIndex].offsets[1]);
        if (heroCount > 1) {
            if (GameCanvas.isKeyPressed(1028)) {
                do {
                    targetIndex--;
                    if (targetIndex < 3) {
                        targetIndex = 5;
                    }
                } while (GameState.actors[targetIndex].score <= 0 && subState == 3);
            } else if (GameCanvas.isKeyPressed(2304)) {
                do {
                    targetIndex++;
                    if (targetIndex >= 3 + heroCount) {
                        targetIndex = 3;
                    }
                } while (GameState.actors[targetIndex].score <= 0 && subState == 3);
            }
        }
        // Confirming stores the chosen actor as this hero's target and moves on to the next hero;
        // the 65536 mask clears the hero's queued command and returns to the command menu.
        if (GameCanvas.isKeyPressed(16384 + 32)) {
            setSlotFacing(3 + selected, targetIndex);
            subState = 2;
        } else if (GameCanvas.isKeyPressed(65536)) {
            targetIndex = 0;
            subState = 0;
            setSlotTarget(3 + selected, 0, 0);
            setSlotAction(3 + selected, 0, 0);
            slotActors[selected] = -1;
        }
    }

    /**
     * subState 2: moves selected to the next hero whose actor has a score. Once past the last hero
     * it picks each active, living enemy's action, moves actionIndex from -1 to the first queued
     * entry and runs the damage step (state 11) before playback.
     */
    private void updateTargetPickTwo() {
        drawHeroPanel(selected);
        do {
            selected++;
        } while (GameState.actors[selected + 3].score <= 0 && selected < heroCount);
        menuCursor = 0;
        if (selected >= heroCount) {
            for (int eAi = 0; eAi < enemyCount; eAi++) {
                Actor eActor = GameState.actors[eAi + 6];
                if (eActor.flags[3] && eActor.score > 0) {
                    int targetAi;
                    // Picks a random one of the three hero actors, retrying until it is alive and
                    // active.
                    do {
                        targetAi = RandomUtil.nextInt(3);
                    } while (GameState.actors[targetAi + 3].score <= 0 || !GameState.actors[targetAi + 3].flags[3]);
                    int type;
                    // Action type from the enemy's remaining share of calcEnemyHp: at 85 percent
                    // or more type 0, from 60 percent nextInt(2), from 30 percent nextInt(3),
                    // below that nextInt(3) + 1. With max 200, the thresholds are 170, 120 and 60.
                    if (GameState.actors[eAi + 6].score >= GameData2.calcEnemyHp(GameState.actors[eAi + 6].varIndex, GameState.actors[eAi + 6].moveFlag) * 85 / 100) {
                        type = 0;
                    } else if (GameState.actors[eAi + 6].score >= GameData2.calcEnemyHp(GameState.actors[eAi + 6].varIndex, GameState.actors[eAi + 6].moveFlag) * 60 / 100) {
                        type = RandomUtil.nextInt(2);
                    } else if (GameState.actors[eAi + 6].score >= GameData2.calcEnemyHp(GameState.actors[eAi + 6].varIndex, GameState.actors[eAi + 6].moveFlag) * 30 / 100) {
                        type = RandomUtil.nextInt(3);
                    } else {
                        type = RandomUtil.nextInt(3) + 1;
                    }
                    assignAction(eAi, type, targetAi);
                }
            }
            advanceSlot();
            state = 11;
        } else {
            subState = 0;
        }
    }

    final void setState(int newState) {
        state = newState;
    }

    /**
     * Queues an enemy slot's action: facing is hero actor + 3, the action and target are packed
     * with the enemy's sprite id as side and damageFor values for params 0 and 1, and queue entry
     * 3 + slot points back at the slot. A negative type queues nothing.
     */
    final void assignAction(int slot, int type, int actor) {
        Actor ac = GameState.actors[slot + 6];
        if (type >= 0) {
            setSlotFacing(slot, actor + 3);
            setSlotAction(slot, spriteIds[slot], damageFor(ac, type, 0));
            setSlotTarget(slot, spriteIds[slot], damageFor(ac, type, 1));
            slotActors[slot + 3] = slot;
        }
    }

    /**
     * Picks a row from the actor type (unlisted types use row 0) and returns damageTable[base * 8
     * + targetKind * 2 + param]; type 134 with targetKind 2 and param 1 reads index 24 + 4 + 1 =
     * 29.
     */
    private int damageFor(Actor actor, int targetKind, int param) {
        int base = 0;
        switch (actor.type) {
            case 104:
            case 132:
            case 133:
            case 136:
            case 141:
            case 142:
            case 143:
            case 144:
                base = 0;
                break;
            case 122:
            case 130:
            case 138:
                base = 1;
                break;
            case 134:
                base = 3;
                break;
            case 135:
            case 137:
                base = 4;
                break;
            case 139:
                base = 5;
                break;
        }
        return damageTable[(base << 3) + (targetKind << 1) + param];
    }

    /**
     * Enemy target page: targetIndex 0..2 points at actor targetIndex + 6 and the matching
     * left-hand position. Both directions wrap within 0..2 and skip inactive or defeated enemies,
     * and the cursor moves only when there is more than one enemy.
     */
    private void updateTargetEnemy() {
        drawHeroPanel(selected);
        Display.drawImage(GameState.screen, GameCanvas.targetCursorImage, positions[targetIndex << 1] - (GameCanvas.targetCursorImage.getWidth() / 2), (positions[(targetIndex << 1) + 1] - GameCanvas.targetCursorImage.getHeight()) + GameState.actors[targetIndex + 6].offsets[1]);
        if (enemyCount > 1) {
            if (GameCanvas.isKeyPressed(1028)) {
                do {
                    targetIndex--;
                    if (targetIndex < 0) {
                        targetIndex = 2;
                    }
                } while (!GameState.actors[targetIndex + 6].flags[3] || GameState.actors[targetIndex + 6].score <= 0);
            } else if (GameCanvas.isKeyPressed(2304)) {
                do {
                    targetIndex++;
                    if (targetIndex > 2) {
                        targetIndex = 0;
                    }
                } while (!GameState.actors[targetIndex + 6].flags[3] || GameState.actors[targetIndex + 6].score <= 0);
            }
        }
        if (GameCanvas.isKeyPressed(16384 + 32)) {
            setSlotFacing(3 + selected, targetIndex + 6);
            subState = 2;
        } else if (GameCanvas.isKeyPressed(65536)) {
            targetIndex = 0;
            subState = 0;
            setSlotTarget(3 + selected, 0, 0);
            setSlotAction(3 + selected, 0, 0);
            slotActors[selected] = -1;
        }
    }

    /**
     * Command menu page. Tutorial messages queued at load step 10 are shown first and block input,
     * and input is also ignored until the cursor animation settles at cursorStep 3.
     */
    private void updateCommandMenu() {
        int option;
        drawCommandFrame();
        if (TitleScreen.messagePending) {
            TitleScreen.showNextMessage();
            return;
        }
        if (cursorStep != 3) {
            return;
        }
        // Cursor layout from iconPosA: 0 in the middle, 1 above, 2 below, 3 left, 4 right, 5 at
        // the top. The 1028 mask moves up (2 to 0; 0, 3 and 4 to 1; 1 and 5 to 5) and 2304 moves
        // down (1 to 0, 5 to 1, others to 2). 4096+16 goes left and 8256 right, each returning to
        // 0 from the opposite side.
        if (GameCanvas.isKeyPressed(1028)) {
            if (menuCursor == 2) {
                menuCursor = 0;
            } else menuCursor = menuCursor == 1 ? 5 : (menuCursor == 5) ? 5 : 1;
            cursorStep = 0;
        } else if (GameCanvas.isKeyPressed(2304)) {
            if (menuCursor == 1) {
                menuCursor = 0;
            } else menuCursor = menuCursor == 5 ? 1 : 2;
            cursorStep = 0;
        } else if (GameCanvas.isKeyPressed(4096 + 16)) {
            if (menuCursor == 4) {
                menuCursor = 0;
            } else menuCursor = 3;
            cursorStep = 0;
        } else if (GameCanvas.isKeyPressed(8256)) {
            if (menuCursor == 3) {
                menuCursor = 0;
            } else {
                menuCursor = 4;
            }
            cursorStep = 0;
        } else if (GameCanvas.isKeyPressed(16384 + 32)) {
            option = menuCursor;
            // Option 0 queues the default attack and opens enemy targeting at the first active
            // enemy; 1 opens the skill list, 2 the escape question, 3 the formation list and 4 the
            // item list; 5 is passed to PurchaseManager.
            switch (option) {
                case 0:
                    subState = 1;
                    setSlotAction(3 + selected, placements[selected << 2], placements[(selected << 2) + 1]);
                    setSlotTarget(3 + selected, placements[(selected << 2) + 2], placements[(selected << 2) + 3]);
                    slotActors[selected] = 3 + selected;
                    targetIndex = 0;
                    while (!GameState.actors[6 + targetIndex].flags[3]) {
                        targetIndex++;
                    }
                    break;
                case 1:
                    listScroll = 0;
                    listCursor = 0;
                    state = 7;
                    break;
                case 2:
                    subState = 4;
                    break;
                case 3:
                    itemCursor = 0;
                    listCursor = 0;
                    state = 9;
                    break;
                case 4:
                    state = 8;
                    break;
                case 5:
                    PurchaseManager.setselectTestDesc(4);
                    break;
            }
            // Clears the hero's skill choice; a skill confirmed later in state 7 sets it again.
            GameData2.targetSlots[selected] = -1;
        } else if (GameCanvas.isKeyPressed(65536)) {
            if (selected > 0) {
                selected--;
            }
            setSlotAction(3 + selected, 0, 0);
            setSlotTarget(3 + selected, 0, 0);
            slotActors[selected] = -1;
            GameData2.selectedHero = -1;
        }
    }

    /**
     * Dims the field and draws the menu and cursor: three 32-pixel cursor frames while cursorStep
     * is 0..2, then a 64-pixel frame from x 96 together with the highlighted icon once settled.
     */
    private void drawCommandFrame() {
        Display.fillAlphaRect(GameState.screen, 0, 0, 240, 320 - GameCanvas.statusBarImage.getHeight(), 1879052133);
        Display.drawImage(GameState.screen, GameCanvas.commandMenuImage, titlePos[0], titlePos[1]);
        if (cursorStep == 3) {
            Display.drawRegion(GameState.screen, GameCanvas.commandIconSheet, iconPosA[menuCursor << 1], iconPosA[(menuCursor << 1) + 1], 26, 25, menuCursor * 26, 0);
        }
        if (cursorStep < 3) {
            Display.drawRegion(GameState.screen, GameCanvas.commandCursorSheet, iconPosB[menuCursor << 1], iconPosB[(menuCursor << 1) + 1], 32, 32, 32 * cursorStep, 0);
        } else {
            Display.drawRegion(GameState.screen, GameCanvas.commandCursorSheet, iconPosB[menuCursor << 1], iconPosB[(menuCursor << 1) + 1], 64, 32, 32 * cursorStep, 0);
        }
        if (cursorStep < 3) {
            cursorStep++;
        }
        drawHeroPanel(selected);
    }

    /**
     * Shows HP and MP as digit pairs and 57-pixel bars; 90 of 120 HP gives a bar 57 * 90 / 120 =
     * 42 pixels wide.
     */
    private void drawHeroPanel(int heroIndex) {
        Display.drawImage(GameState.screen, GameCanvas.heroArt[heroIndex], labelPos[heroIndex], 320 - GameCanvas.heroArt[heroIndex].getHeight() - 2);
        Display.drawDigits(GameState.screen, GameCanvas.headImages[0], GameData2.getCurrentHp(heroIndex), 182, 261, 7, 7, 1);
        Display.drawRegion(GameState.screen, GameCanvas.headImages[0], 182, 261, 7, 7, 70, 0);
        Display.drawDigits(GameState.screen, GameCanvas.headImages[0], GameData2.getMaxHp(heroIndex), 188, 261, 7, 7, 0);
        Display.drawDigits(GameState.screen, GameCanvas.headImages[0], GameData2.getCurrentMp(heroIndex), 182, 289, 7, 7, 1);
        Display.drawRegion(GameState.screen, GameCanvas.headImages[0], 182, 289, 7, 7, 70, 0);
        Display.drawDigits(GameState.screen, GameCanvas.headImages[0], GameData2.getMaxMp(heroIndex), 188, 289, 7, 7, 0);
        GameState.screen.setColor(15095853);
        GameState.screen.fillRect(154, 274, (57 * GameData2.getCurrentHp(heroIndex)) / GameData2.getMaxHp(heroIndex), 7);
        GameState.screen.setColor(2944947);
        GameState.screen.fillRect(154, 302, (57 * GameData2.getCurrentMp(heroIndex)) / GameData2.getMaxMp(heroIndex), 7);
    }

    /**
     * Applies per-turn damage from column 4 of GameData2.unitBuffs (rows 0..2 for enemies, 3..5
     * for heroes) to living actors, showing the number and a hit reaction. It then applies any
     * formation heal and always enters playback.
     */
    private void applyTurnDamage() {
        drawBattleBase();
        drawHeroPanel(0);
        TitleScreen.sceneRenderer.update();
        for (int slot = 0; slot < 3; slot++) {
            Actor target;
            if (GameData2.unitBuffs[slot][4] > 0 && (target = GameState.actors[slot + 6]).score > 0) {
                // Enemy damage is subtracted from the actor score directly, which can take it
                // below 0.
                target.score -= GameData2.unitBuffs[slot][4];
                target.path.moveTo(target.posX >> 8, (target.posY >> 8) + target.offsets[1], GameData2.unitBuffs[slot][4], false);
                target.setState(3, true);
                target.idle = false;
            }
        }
        for (int slot = 0; slot < 3; slot++) {
            Actor ally;
            if (GameData2.unitBuffs[slot + 3][4] > 0 && (ally = GameState.actors[slot + 3]).score > 0) {
                int damage = GameData2.unitBuffs[slot + 3][4];
                // Hero damage goes through GameData2, and the actor score is copied from the
                // resulting HP so the two stay equal.
                GameData2.damageHp(slot, damage);
                ally.path.moveTo(ally.posX >> 8, (ally.posY >> 8) + ally.offsets[1], damage, false);
                ally.score = GameData2.getCurrentHp(slot);
                // The hit reaction depends on the hero sprite: 95 and 102 use state 3, while 101
                // switches to type 100.
                switch (ally.type) {
                    case 95: {
                        ally.setState(3, true);
                        break;
                    }
                    case 101: {
                        ally.setType(100, 0);
                        break;
                    }
                    case 102: {
                        ally.setState(3, true);
                        break;
                    }
                }
                ally.idle = false;
            }
        }
        if (GameData2.getHeroBonus(GameData2.selectedHero, 0) > 0 && effectActor.mode >= 4) {
            for (int slot = 0; slot < 3; slot++) {
                Actor ally;
                if ((ally = GameState.actors[slot + 3]).score > 0) {
                    // Heals maxHp times getHeroBonus(1, 0) percent: a max of 200 with a bonus of
                    // 10 restores 20.
                    int restore = (GameData2.getMaxHp(slot) * GameData2.getHeroBonus(1, 0)) / 100;
                    GameData2.healHp(slot, restore);
                    ally.path.showHeal(ally.posX >> 8, (ally.posY >> 8) + ally.offsets[1], restore);
                    ally.score = GameData2.getCurrentHp(slot);
                }
            }
        }
        TitleScreen.sceneRenderer.setActive(true);
        state = 4;
    }

    final void requestFlash() {
        flashWhite = true;
    }

    /**
     * Victory pages in order: banner, experience list, experience count, level-ups, new skills,
     * item lists, gold, then teardown in state 10. Most pages wait for RandomUtil.pressFor(20) or
     * the confirm mask before moving on.
     */
    private void updateWin() {
        drawBattleBase();
        drawHeroPanel(0);
        TitleScreen.sceneRenderer.update();
        System.out.println("winState = " + winStep);
        switch (winStep) {
            case 0:
                // The two banner halves move toward each other 20 pixels per frame; at 120 the
                // screen flashes white and the full image takes over.
                Display.drawRegion(GameState.screen, GameCanvas.victoryImage, animValue - 76, 92, 76, 68, 0, 0);
                Display.drawRegion(GameState.screen, GameCanvas.victoryImage, 240 - animValue, 92, 78, 68, 76, 0);
                if (animValue >= 120) {
                    Display.fillBackground(GameState.screen, 0xffffff);
                    animValue = 0;
                    winStep = 1;
                } else {
                    animValue += 20;
                }
                break;
            case 1:
                Display.drawImage(GameState.screen, GameCanvas.victoryImage, 43, 92);
                if (RandomUtil.pressFor(20) || GameCanvas.isKeyPressed(16384 + 32)) {
                    RandomUtil.pressFor(0);
                    totalExp = 0;
                    GameData2.resetTaskSlots();
                    // Experience totals and defeat bookkeeping happen once, when leaving the
                    // banner page.
                    for (int i2 = 0; i2 < enemyCount; i2++) {
                        totalExp += GameData2.calcEnemyPower(GameState.actors[i2 + 6].varIndex, GameState.actors[i2 + 6].moveFlag);
                        GameData2.onEnemyDefeated(GameState.actors[i2 + 6].varIndex, GameState.actors[i2 + 6].type);
                    }
                    winStep = 20;
                }
                break;
            case 2:
                drawExpGainList(22, 80);
                break;
            case 3:
                drawExpRewards(22, 80);
                break;
            case 4:
                drawLevelRewards(22, 80);
                break;
            case 5:
                // New-skill page per hero: heroes without a level gain, or for whom findLevelIndex
                // returns -1, are skipped one per frame, and skipping past the last hero goes
                // straight to the item pages.
                if (gains[rewardIndex][6] <= 0 || GameData2.findLevelIndex(rewardIndex) == -1) {
                    rewardIndex++;
                    if (rewardIndex > heroCount - 1) {
                        winStep = 6;
                    }
                    break;
                }
                Display.drawImage(GameState.screen, GameCanvas.panelImages[1], 22, 80);
                GameState.screen.setColor(14474437);
                GameState.screen.fillRect(30, 85, 182, 90);
                Display.drawRegion(GameState.screen, GameCanvas.faceImages[0], 30, 85, 51, 90, 51 * rewardIndex, 0);
                GameState.screen.setColor(12764830);
                GameState.screen.fillRect(83, 111, 127, 60);
                TextBox.drawOutlined(GameState.screen, "获得新技能", 85 + ((127 - Fonts.font.stringWidth("获得新技能")) >> 1), (85 + ((26 - Fonts.height) >> 1)), 3607041, 0xffffff, 20);
                String skillTitle = "《" + GameData2.getItemName(GameData2.findLevelIndex(rewardIndex)) + "》";
                TextBox.drawOutlined(GameState.screen, skillTitle, 85 + ((127 - Fonts.font.stringWidth(skillTitle)) >> 1), (111 + ((60 - Fonts.height) >> 1)), 3607041, 0xffffff, 20);
                if (RandomUtil.pressFor(20) || GameCanvas.isKeyPressed(16384 + 32)) {
                    // Confirming adds the skill to the hero's list, which updateSkillPick reads
                    // through getEquip.
                    GameData2.addEquip(rewardIndex, (short) GameData2.findLevelIndex(rewardIndex));
                    RandomUtil.pressFor(0);
                    rewardIndex++;
                    if (rewardIndex > heroCount - 1) {
                        rewardIndex = 0;
                        winStep = 60;
                    }
                }
                break;
            case 6:
                drawItemRewardsList(22, 80);
                break;
            case 7:
                drawItemRewards(22, 80);
                break;
            case 8:
                Display.drawImage(GameState.screen, GameCanvas.panelImages[1], 22, 80);
                GameState.screen.setColor(14474437);
                GameState.screen.fillRect(30, 85, 182, 90);
                TextBox.drawOutlined(GameState.screen, "金币奖励：", -1, (85 + ((26 - Fonts.height) >> 1)), 3607041, 0xffffff, 20);
                GameState.screen.setColor(12764830);
                GameState.screen.fillRect(32, 111, 178, 60);
                // Gold is the first enemy's calcScaledValue times the enemy count, for example 30
                // with three enemies gives 90.
                TextBox.drawOutlined(GameState.screen, " " + (GameData2.calcScaledValue(GameState.actors[6].varIndex) * enemyCount) + " ", -1, (111 + ((60 - Fonts.height) >> 1)), 3607041, 0xffffff, 20);
                if (RandomUtil.pressFor(20) || GameCanvas.isKeyPressed(16384 + 32)) {
                    GameData2.addGold(GameData2.calcScaledValue(GameState.actors[6].varIndex) * enemyCount);
                    RandomUtil.pressFor(0);
                    winStep = 9;
                }
                break;
            case 9:
                winStep = 0;
                state = 10;
                break;
            case 20:
            case 40:
            case 50:
            case 60:
            case 70:
            case 80:
                // One-frame waits: 20 becomes 2, 40 becomes 4, and so on.
                winStep /= 10;
                break;
        }
    }

    /**
     * Second item page: rows from entry 3 up to taskCount, 20 pixels apart.
     */
    private void drawItemRewards(int panelX, int panelY) {
        Display.drawImage(GameState.screen, GameCanvas.panelImages[1], 22, 80);
        GameState.screen.setColor(14474437);
        GameState.screen.fillRect(30, 85, 182, 90);
        TextBox.drawOutlined(GameState.screen, "物品奖励：", -1, (85 + ((26 - Fonts.height) >> 1)), 3607041, 0xffffff, 20);
        GameState.screen.setColor(12764830);
        GameState.screen.fillRect(32, 111, 178, 60);
        for (int i2 = 3; i2 < GameData2.taskCount; i2++) {
            TextBox.drawOutlined(GameState.screen, GameData2.getItemTypeName(GameData2.getTaskSlotItem(i2)) + " x " + GameData2.getTaskSlotCount(i2), -1, ((111 + (i2 - 3) * (20)) + ((20 - Fonts.height) >> 1)), 3607041, 0xffffff, 20);
            GameState.screen.setColor(10002019);
            GameState.screen.drawLine(32, 131 + 20 * (i2 - 3), 209, 131 + 20 * (i2 - 3));
        }
        if (RandomUtil.pressFor(20) || GameCanvas.isKeyPressed(16384 + 32)) {
            RandomUtil.pressFor(0);
            winStep = 80;
        }
    }

    /**
     * First item page with up to three rows. With more than three entries it continues to the
     * second page, and with none it goes straight to gold.
     */
    private void drawItemRewardsList(int panelX, int panelY) {
        if (GameData2.taskCount <= 0) {
            winStep = 8;
            return;
        }
        Display.drawImage(GameState.screen, GameCanvas.panelImages[1], 22, 80);
        GameState.screen.setColor(14474437);
        GameState.screen.fillRect(30, 85, 182, 90);
        TextBox.drawOutlined(GameState.screen, "物品奖励：", -1, (85 + ((26 - Fonts.height) >> 1)), 3607041, 0xffffff, 20);
        GameState.screen.setColor(12764830);
        GameState.screen.fillRect(32, 111, 178, 60);
        int count = 3;
        if (3 >= GameData2.taskCount) {
            count = GameData2.taskCount;
        }
        for (int i2 = 0; i2 < count; i2++) {
            TextBox.drawOutlined(GameState.screen, GameData2.getItemTypeName(GameData2.getTaskSlotItem(i2)) + " x " + GameData2.getTaskSlotCount(i2), -1, ((111 + i2 * (20)) + ((20 - Fonts.height) >> 1)), 3607041, 0xffffff, 20);
            GameState.screen.setColor(10002019);
            GameState.screen.drawLine(32, 131 + i2 * (20), 209, 131 + i2 * (20));
        }
        if (RandomUtil.pressFor(20) || GameCanvas.isKeyPressed(16384 + 32)) {
            RandomUtil.pressFor(0);
            if (count >= GameData2.taskCount) {
                winStep = 80;
            } else {
                winStep = 70;
            }
        }
    }

    /**
     * Grants totalExp in steps of totalExp / 10 (at least 1) while animating the bars, and the
     * confirm mask grants the rest at once; with 50 experience each frame adds 5 for ten frames.
     * When done, gains turns from the snapshot into each stat's increase, and the level pages are
     * skipped if no hero gained a level.
     */
    private void drawExpRewards(int panelX, int panelY) {
        Display.drawImage(GameState.screen, GameCanvas.panelImages[1], 22, 80);
        GameState.screen.setColor(14474437);
        GameState.screen.fillRect(30, 85, 182, 90);
        TextBox.drawOutlined(GameState.screen, "经验奖励：", -1, (85 + ((26 - Fonts.height) >> 1)), 3607041, 0xffffff, 20);
        GameState.screen.setColor(12764830);
        GameState.screen.fillRect(32, 111, 178, 60);
        for (int i2 = 0; i2 < heroCount; i2++) {
            TextBox.drawOutlined(GameState.screen, GameData2.heroNames[i2] + "：", (22 + 12), ((111 + i2 * (20)) + ((20 - Fonts.height) >> 1)), 3607041, 0xffffff, 20);
            Display.drawBox(GameState.screen, (22 + 60), 117 + (i2 * (20)), 52, 8, 7170405, 0);
            GameState.screen.setColor(16777024);
            GameState.screen.fillRect(60 + 1 + 22, 117 + 2 + i2 * (20), 50 * GameData2.getExp(i2) / GameData2.getExpToNextLevel(i2), 4);
        }
        if (animValue >= totalExp) {
            if (RandomUtil.pressFor(20) || GameCanvas.isKeyPressed(16384 + 32)) {
                RandomUtil.pressFor(0);
                int totalGain = 0;
                for (int i2 = 0; i2 < heroCount; i2++) {
                    gains[i2][0] = GameData2.getMaxHp(i2) - gains[i2][0];
                    gains[i2][1] = GameData2.getMaxMp(i2) - gains[i2][1];
                    gains[i2][2] = GameData2.getAttack(i2) - gains[i2][2];
                    gains[i2][3] = GameData2.getDefense(i2) - gains[i2][3];
                    gains[i2][4] = 0 - gains[i2][4];
                    gains[i2][5] = GameData2.getDodgeChance(i2) - gains[i2][5];
                    gains[i2][6] = GameData2.getLevel(i2) - gains[i2][6];
                    totalGain = totalGain + gains[i2][6];
                }
                animValue = 0;
                if (totalGain > 0) {
                    winStep = 40;
                    rewardIndex = 0;
                } else winStep = 60;

            }
        } else {
            int step = totalExp / 10;
            if (step <= 0) {
                step = 1;
            }
            if (GameCanvas.isKeyPressed(16384 + 32)) {
                step = totalExp - animValue;
            }
            animValue = animValue + step;
            for (int i2 = 0; i2 < heroCount; i2++) {
                GameData2.addExp(i2, step);
            }
        }
    }

    /**
     * One page per hero that gained a level, listing six stat increases in two columns; heroes
     * without a gain are skipped one per frame.
     */
    private void drawLevelRewards(int panelX, int panelY) {
        if (gains[rewardIndex][6] <= 0) {
            rewardIndex++;
            if (rewardIndex > heroCount - 1) {
                rewardIndex = 0;
                winStep = 50;
            }
        } else {
            Display.drawImage(GameState.screen, GameCanvas.panelImages[1], 22, 80);
            GameState.screen.setColor(14474437);
            GameState.screen.fillRect(30, 85, 182, 90);
            GameState.screen.setColor(12764830);
            GameState.screen.fillRect(32, 111, 178, 60);
            TextBox.drawOutlined(GameState.screen, GameData2.heroNames[rewardIndex] + "等级提升", -1, (85 + ((26 - Fonts.height) >> 1)), 3607041, 0xffffff, 20);
            for (int i2 = 0; i2 < 3; i2++) {
                TextBox.drawOutlined(GameState.screen, GameData2.attrNames[i2 << 1] + "：+" + gains[rewardIndex][i2 << 1], (32 + 2), ((111 + i2 * (20)) + ((20 - Fonts.height) >> 1)), 3607041, 0xffffff, 20);
                TextBox.drawOutlined(GameState.screen, GameData2.attrNames[(i2 << 1) + 1] + "：+" + gains[rewardIndex][(i2 << 1) + 1], 123, ((111 + i2 * (20)) + ((20 - Fonts.height) >> 1)), 3607041, 0xffffff, 20);
            }
            if (RandomUtil.pressFor(20) || GameCanvas.isKeyPressed(16384 + 32)) {
                RandomUtil.pressFor(0);
                rewardIndex++;
                if (rewardIndex > heroCount - 1) {
                    rewardIndex = 0;
                    winStep = 50;
                }
            }
        }
    }

    /**
     * Shows +totalExp for every hero. On leaving, it snapshots each hero's stats into gains so
     * drawExpRewards can compute the increases.
     */
    private void drawExpGainList(int panelX, int panelY) {
        Display.drawImage(GameState.screen, GameCanvas.panelImages[1], 22, 80);
        GameState.screen.setColor(14474437);
        GameState.screen.fillRect(30, 85, 182, 90);
        TextBox.drawOutlined(GameState.screen, "经验奖励：", -1, (85 + ((26 - Fonts.height) >> 1)), 3607041, 0xffffff, 20);
        GameState.screen.setColor(12764830);
        GameState.screen.fillRect(32, 111, 178, 60);
        for (int i2 = 0; i2 < heroCount; i2++) {
            TextBox.drawOutlined(GameState.screen, GameData2.heroNames[i2] + "：", (22 + 12), ((111 + i2 * (20)) + ((20 - Fonts.height) >> 1)), 3607041, 0xffffff, 20);
            Display.drawBox(GameState.screen, (22 + 60), 117 + (i2 * (20)), 52, 8, 7170405, 0);
            GameState.screen.setColor(16777024);
            GameState.screen.fillRect(60 + 1 + 22, 117 + 2 + i2 * (20), 50 * GameData2.getExp(i2) / GameData2.getExpToNextLevel(i2), 4);
            TextBox.drawOutlined(GameState.screen, "+" + totalExp, 152, ((111 + i2 * (20)) + ((20 - Fonts.height) >> 1)), 3607041, 0xffffff, 20);
        }
        if (RandomUtil.pressFor(20) || GameCanvas.isKeyPressed(16384 + 32)) {
            RandomUtil.pressFor(0);
            winStep = 3;
            for (int i2 = 0; i2 < heroCount; i2++) {
                gains[i2][0] = GameData2.getMaxHp(i2);
                gains[i2][1] = GameData2.getMaxMp(i2);
                gains[i2][2] = GameData2.getAttack(i2);
                gains[i2][3] = GameData2.getDefense(i2);
                gains[i2][4] = 0;
                gains[i2][5] = GameData2.getDodgeChance(i2);
                gains[i2][6] = GameData2.getLevel(i2);
            }
        }
    }

    /**
     * Skill list: three visible slots over the hero's skills from getEquip, with the selection at
     * listScroll + listCursor. Moving past the third slot scrolls instead, so with five skills the
     * last is reached at scroll 2, cursor 2.
     */
    private void updateSkillPick() {
        int skillSlot;
        drawSpellPick(12, 14);
        Display.drawImage(GameState.screen, GameCanvas.nameBarImage, 12 + 47, 14 + 80);
        for (skillSlot = 0; skillSlot < 3 && skillSlot < GameData2.getItemCount(selected); skillSlot++) {
            Display.drawImage(GameState.screen, GameCanvas.slotImage, 12 + skillSlot * (45) + 41, 14 + 32);
            Display.drawImage(GameState.screen, GameCanvas.skillIcons[GameData2.getEquip(selected, listScroll + skillSlot)], 12 + skillSlot * (45) + 41 + 8, 14 + 41);
            System.out.println(GameData2.getEquip(selected, listScroll) + skillSlot);
        }
        if (GameData2.getItemCount(selected) > 0) {
            Display.drawRegion(GameState.screen, GameCanvas.selectFrameSheet, 12 + 36 + listCursor * (45), 14 + 27, 45, 45, 45 * animFrame, 0);
        }
        if (listScroll > 0) {
            Display.drawRegion(GameState.screen, GameCanvas.arrowSheet, 12 + 18, 14 + 41, 19, 13, 0, 0);
        }
        if (GameData2.getItemCount(selected) > 3 && (listScroll + 3) < GameData2.getItemCount(selected)) {
            Display.drawRegion(GameState.screen, GameCanvas.arrowSheet, 12 + 172, 14 + 41, 19, 13, 19, 0);
        }
        // The selection frame steps through four frames whenever pressFor(3) is true.
        if (RandomUtil.pressFor(3)) {
            blink = !blink;
            animFrame = animFrame + 1;
            animFrame = animFrame % 4;
        }
        if (GameData2.getItemCount(selected) > 0) {
            TextBox.drawOutlined(GameState.screen, GameData2.getItemName(GameData2.getEquip(selected, getSkillCursorIndex())), -1, (94 + ((26 - Fonts.height) >> 1)), 0xffffff, 0x6c6c6c, 20);
        } else TextBox.drawOutlined(GameState.screen, "无", -1, (94 + ((26 - Fonts.height) >> 1)), 0xffffff, 0x6c6c6c, 20);
        if (GameData2.getItemCount(selected) > 0) {
            // With too little MP the description area shows a warning, and confirming does
            // nothing.
            if (GameData2.getCurrentMp(selected) < GameData2.getSkillData(GameData2.getEquip(selected, getSkillCursorIndex()), 0)) {
                GameCanvas.menuList.showText("法力值不足，无法使用此技能。", 12 + 156, 14 + 46, 12 + 140);
            } else {
                GameCanvas.menuList.showText(GameData2.getItemDescription(GameData2.getEquip(selected, getSkillCursorIndex())), 12 + 156, 14 + 46, 12 + 140);
            }
        } else {
            GameCanvas.menuList.showText("未学会任何技能。", 12 + 156, 14 + 46, 12 + 140);
        }
        if (GameCanvas.isKeyPressed(4096 + 16)) {
            if (listCursor > 0) {
                listCursor--;
                TextBox.setActive(false);
                return;
            } else if (listScroll > 0) {
                listScroll--;
                TextBox.setActive(false);
                return;
            }
        } else if (GameCanvas.isKeyPressed(8256)) {
            if (getSkillCursorIndex() < GameData2.getItemCount(selected) - 1) {
                if (listCursor < 2) {
                    listCursor++;
                    TextBox.setActive(false);
                    return;
                } else {
                    listScroll++;
                    TextBox.setActive(false);
                    return;
                }
            }
        } else {
            if (GameCanvas.isKeyPressed(16384 + 32)) {
                short sId = GameData2.getEquip(selected, getSkillCursorIndex());
                if (GameData2.getCurrentMp(selected) < GameData2.getSkillData(sId, 0)) {
                    return;
                }
                // Confirming queues the skill and picks targeting from getSkillTier: tier 0 opens
                // ally targeting from the first living hero, tier 2 enemy targeting from the first
                // active enemy, and tiers 1 and 3 need no target and go straight to the next hero.
                GameData2.targetSlots[selected] = sId;
                setSlotAction(3 + selected, GameData2.getCellType(sId, 0), GameData2.getCellType(sId, 1));
                setSlotTarget(3 + selected, GameData2.getCellType(sId, 2), GameData2.getCellType(sId, 3));
                slotActors[selected] = 3 + selected;
                TextBox.setActive(false);
                switch (GameData2.getSkillTier(GameData2.getEquip(selected, getSkillCursorIndex()))) {
                    case 0:
                        targetIndex = 3;
                        while (GameState.actors[targetIndex].score <= 0) {
                            targetIndex++;
                        }
                        state = 3;
                        subState = 3;
                        break;
                    case 1:
                        state = 3;
                        subState = 2;
                        break;
                    case 2:
                        targetIndex = 0;
                        while (!GameState.actors[6 + targetIndex].flags[3]) {
                            targetIndex++;
                        }
                        state = 3;
                        subState = 1;
                        break;
                    case 3:
                        state = 3;
                        subState = 2;
                        break;
                }
            } else if (GameCanvas.isKeyPressed(65536)) {
                TextBox.setActive(false);
                state = 3;
                subState = 0;
            }
        }
    }

    private int getSkillCursorIndex() {
        return listScroll + listCursor;
    }

    private static void drawSpellPick(int cx, int cy) {
        Display.drawImage(GameState.screen, GameCanvas.frameImage, cx, cy);
        Display.drawImage(GameState.screen, GameCanvas.panelImages[1], cx + 7, cy + 18);
    }

    /**
     * Item list page: confirming queues a fixed item action for the hero, stores the list position
     * in the actor's extra field and opens ally targeting; the 65536 mask closes the list.
     */
    private void updateItemPick() {
        drawSpellPick(12, 14);
        GameState.screen.setColor(16577514);
        GameState.screen.fillRect(27, 37, 182, 90);
        TextBox.drawOutlined(GameState.screen, "名    称", 27 + ((Fonts.cellWidth * 5 - Fonts.font.stringWidth("名    称")) >> 1), 37, 0xffffff, 0x6c6c6c, 20);
        TextBox.drawOutlined(GameState.screen, "数量", 12 + 157 - Fonts.font.stringWidth("数量"), 37, 0xffffff, 0x6c6c6c, 20);
        GameCanvas.menuList.drawList(GameState.screen, 1, GameData2.getStatusListSize(), 27, 59, 182, 66);
        if (GameData2.getStatusListSize() > 0) {
            GameCanvas.menuList.showText(GameData2.describeItem(GameData2.getInventoryId(1, GameCanvas.menuList.getSelected()), 0), 12 + 156, 14 + 46, 12 + 140);
        }
        if (RandomUtil.pressFor(3)) {
            blink = !blink;
        }
        if (GameCanvas.isKeyPressed(65536)) {
            TextBox.setActive(false);
            GameCanvas.menuList.close();
            subState = 0;
            state = 3;
        }
        if (GameData2.getStatusListSize() <= 0) {
            return;
        } else if (GameCanvas.isKeyPressed(1028)) {
            TextBox.setActive(false);
            GameCanvas.menuList.moveUp();
        } else if (GameCanvas.isKeyPressed(2304)) {
            TextBox.setActive(false);
            GameCanvas.menuList.moveDown();
        } else if (GameCanvas.isKeyPressed(16384 + 32)) {
            // Each hero's item action uses that hero's own sprite id (95, 101 or 102) as the side.
            switch (selected) {
                case 0:
                    setSlotAction(3 + selected, 95, 16);
                    break;
                case 1:
                    setSlotAction(3 + selected, 101, 12);
                    break;
                case 2:
                    setSlotAction(3 + selected, 102, 12);
                    break;
            }
            slotActors[selected] = 3 + selected;
            TextBox.setActive(false);
            GameState.actors[3 + selected].extra = GameCanvas.menuList.getSelected();
            // Moves targetIndex forward from its current value past actors with no score before
            // ally targeting opens.
            while (GameState.actors[targetIndex].score <= 0) {
                targetIndex++;
            }
            subState = 3;
            GameCanvas.menuList.close();
            state = 3;
            return;
        }
    }

    /**
     * Formation list: only the first formation is drawn as an icon, and confirming in state 9
     * always takes entry 0.
     */
    private void drawSpellPickList(int mx, int my) {
        drawSpellPick(12, 14);
        Display.drawImage(GameState.screen, GameCanvas.nameBarImage, 12 + 47, 14 + 80);
        for (int sel = 0; sel < 1 && 0 < GameData2.getActionCount(selected); sel++) {
            Display.drawImage(GameState.screen, GameCanvas.slotImage, 41 + 12, 32 + 14);
            Display.drawImage(GameState.screen, GameCanvas.formationIcons[GameData2.getAction(selected, 0)], 41 + 20, 41 + 14);
        }
        if (GameData2.getActionCount(selected) > 0) {
            Display.drawRegion(GameState.screen, GameCanvas.selectFrameSheet, 12 + 36 + listCursor * (45), 14 + 27, 45, 45, animFrame * 45, 0);
        }
        if (GameData2.getActionCount(selected) > 1 && 1 < GameData2.getItemCount(selected)) {
            Display.drawRegion(GameState.screen, GameCanvas.arrowSheet, 12 + 172, 14 + 41, 19, 13, 19, 0);
        }
        if (RandomUtil.pressFor(3)) {
            blink = !blink;
            animFrame = animFrame + 1;
            animFrame = animFrame % 4;
        }
        if (GameData2.getActionCount(selected) > 0) {
            TextBox.drawOutlined(GameState.screen, GameData2.getHeroName(GameData2.getAction(selected, 0 + listCursor)), -1, (94 + ((26 - Fonts.height) >> 1)), 0xffffff, 0x6c6c6c, 20);
        } else TextBox.drawOutlined(GameState.screen, "无", -1, (94 + ((26 - Fonts.height) >> 1)), 0xffffff, 0x6c6c6c, 20);
        if (GameData2.getActionCount(selected) > 0) {
            GameCanvas.menuList.showText(GameData2.getHeroDescription(GameData2.getAction(selected, 0 + listCursor)), 12 + 156, 14 + 46, 12 + 140);
        } else GameCanvas.menuList.showText("未学会任何阵法。", 12 + 156, 14 + 46, 12 + 140);
    }

    /**
     * Frees battle images, keeping portraits 95 to 107 and 151, clears the battle flags of actors
     * 3..20, resets the script templates of non-battle rows and reloads the level images. Clearing
     * battleStarted lets startBattle run again.
     */
    private void resetBattle() {
        GameCanvas.skyImage = null;
        GameCanvas.lineImage = null;
        bgImage = null;
        for (int i2 = 0; i2 < GameCanvas.portraits.length; i2++) {
            if (i2 < 95 || i2 > 100 + 7) {
                if (i2 != 100 + 51) {
                    GameCanvas.portraits[i2] = null;
                }
            }
        }
        for (int i2 = 3; i2 <= 20; i2++) {
            GameState.actors[i2].flags[2] = false;
            GameState.actors[i2].flags[3] = false;
        }
        System.gc();
        GameState.battleStarted = false;
        GameState.eventTriggered = false;
        GameCanvas.loadLevelImages(GameState.levelId);
        for (int i2 = 0; i2 < GameState.actorCount; i2++) {
            // Rows written at load time carry 92 or 93 at offset 2, and both have bit 64 set, so
            // their templates are not reset here.
            if ((GameState.scriptData[i2 * GameState.spriteStride + 2] & 64) == 0) {
                GameState.actorTemplates[GameState.scriptData[i2 * GameState.spriteStride]].reset();
            }
        }
        GameCanvas.playMusicForScene(1);
    }

    final void setSceneHidden(boolean hidden) {
        sceneHidden = hidden;
    }

    /**
     * Starts a transition only when none is running, so a sequence in progress is never restarted.
     */
    final void setIntroStep(int step) {
        if (introStep == 0) {
            introStep = step;
        }
    }
}
