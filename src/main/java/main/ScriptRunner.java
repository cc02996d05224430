/*
 * Executes story scripts stored as a table of short rows, one block of rows at a time. Column 0 of
 * each row holds the command, columns 1 to 5 its arguments, column 6 the block size on the block's
 * first row, and column 7 the status (0 not run, 1 started, 99 done). runScript runs every
 * status-0 row in the current block. Rows left at 1 are finished later when the actor attached
 * through scriptIndex writes 99. Rows for spawning, clearing and waiting commands are retried
 * while their conditions fail. The block advances only when every row reaches 99, and the story
 * ends past the last row. The class also defers story loads and assembles script and map data.
 */
package main;

import unnamed.TextBox;
import unnamed.TileMap;

/**
 * 剧情脚本执行引擎
 * 驱动剧情动画、对话、动作序列
 */
public final class ScriptRunner {

    // --- 脚本状态 (Script State) ---
    private static int pendingIndex;
    /**
     * pending and pendingIndex hold a requested story load until applyPending performs it.
     */
    private static boolean pending;

    // --- 脚本入口 (Script Entry Points) ---

    /** Load story .bin file */
    public static void loadStory(int storyNo) {
        // The path is built from the number; for example, story 3 reads /story_data/s3.bin. If the
        // load returns null, all story state stays as it was.
        GameState.storyData = unnamed.ResourceLoader.loadTable("/story_data/s" + storyNo + ".bin");
        if (GameState.storyData == null) {
            return;
        }
        GameState.storyIndex = 0;
        GameState.storyActive = true;
        // Starting a story puts actor 0 back into type 0 with mode 0.
        if (GameState.actors[0].type != 0) {
            GameState.actors[0].setType(0, 0);
        }
    }

    /** Apply pending story load */
    public static void applyPending() {
        // The flag is cleared only after loadStory has run, so a set request is carried out
        // exactly once.
        if (pending) {
            loadStory(pendingIndex);
            pending = false;
        }
    }

    /** Stop story playback */
    public static void reset() {
        // Besides stopping playback, reset also discards any pending load request.
        GameState.storyData = null;
        GameState.storyIndex = 0;
        GameState.storyActive = false;
        pending = false;
        pendingIndex = 0;
    }

    public static void setPending(int value) {
        pending = true;
        pendingIndex = value;
    }

    // --- 剧情执行 (Story Execution) ---

    /** Execute story script commands */
    public static void runScript() {
        if (!GameState.storyActive) {
            return;
        }
        // The block size is read from column 6 of the block's first row, and the loop covers that
        // many rows starting at storyIndex.
        short blockSize = GameState.storyData[GameState.storyIndex][6];
        // allDone is cleared by any row whose status is still below 99 after its pass.
        int allDone = 1;
        for (int i = GameState.storyIndex; i < GameState.storyIndex + blockSize; i++) {
            if (GameState.storyData[i][7] == 0) {
                switch (GameState.storyData[i][0]) {
                    case 1: // Chapter transition
                        // Column 1 is an index into GameData.storyNumbers rather than a story
                        // number. Column 2 is stored as the pending slot.
                        GameState.pendingSlot = GameState.storyData[i][2];
                        loadStory(GameData.storyNumbers[GameState.storyData[i][1]]);
                        GameState.storyData[i][7] = 99;
                        break;
                    case 2: // Gate transition
                        enterGate(GameState.storyData[i][1]);
                        GameState.storyData[i][7] = 99;
                        break;
                    case 3: { // Show text
                        String text = GameData.texts[GameState.storyData[i][1]];
                        // The flag passed to show is true when column 2 is 0.
                        boolean flag = GameState.storyData[i][2] == 0;
                        short speed = GameState.storyData[i][3];
                        TitleScreen.soundPlayer.show(text, flag, speed);
                        GameState.storyData[i][7] = 99;
                        break;
                    }
                    case 4: // Clear display
                        TitleScreen.soundPlayer.clear();
                        GameState.storyData[i][7] = 99;
                        break;
                    case 5: // Dialogue/message
                        TitleScreen.startTalk(GameState.storyData[i][1], GameState.storyData[i][2]);
                        GameState.storyData[i][7] = 99;
                        break;
                    case 6: { // Actor action
                        applyAction(GameState.storyData[i][1], GameState.storyData[i][2],
                                    GameState.storyData[i][3] == 0, GameState.storyData[i][4], i);
                        // Status 1 keeps the block waiting until the actor's update sees its
                        // animation finish and writes 99.
                        GameState.storyData[i][7] = 1;
                        break;
                    }
                    case 7: { // Move horizontal
                        int curPos;
                        // A positive column 3 makes the target relative: the x pixel of actor
                        // (column 3 - 1) plus the offset in column 4, written back into column 2.
                        // For example, actor 0 at x 50 with an offset of 20 gives 70.
                        if (GameState.storyData[i][3] > 0) {
                            curPos = GameState.actors[GameState.storyData[i][3] - 1].posX >> 8;
                            GameState.storyData[i][2] = (short)(curPos + GameState.storyData[i][4]);
                        }
                        short actorId = GameState.storyData[i][1];
                        short target = GameState.storyData[i][2];
                        int rowIdx = i;
                        short targetCopy = target;
                        short actorCopy = actorId;
                        if (GameState.actors[actorCopy] != null && GameState.actors[actorCopy].flags[3]) {
                            GameState.storyActive = true;
                            GameState.actors[actorCopy].targetX = targetCopy;
                            GameState.actors[actorCopy].scriptIndex = rowIdx;
                            // Mode 7 is used when the actor is left of the target and mode 6 when
                            // it is right. If the actor is already there, no state is set and
                            // completion is left to the actor's update comparing against targetX.
                            if ((GameState.actors[actorCopy].posX >> 8) < targetCopy) {
                                applyAction(actorCopy, 7, false, 0, rowIdx);
                            } else if ((GameState.actors[actorCopy].posX >> 8) > targetCopy) {
                                applyAction(actorCopy, 6, false, 0, rowIdx);
                            }
                        }
                        GameState.storyData[i][7] = 1;
                        break;
                    }
                    case 8: { // Move vertical
                        int curPos;
                        if (GameState.storyData[i][3] > 0) {
                            curPos = GameState.actors[GameState.storyData[i][3] - 1].posY >> 8;
                            GameState.storyData[i][2] = (short)(curPos + GameState.storyData[i][4]);
                        }
                        short actorId = GameState.storyData[i][1];
                        short target = GameState.storyData[i][2];
                        int rowIdx = i;
                        short targetCopy = target;
                        short actorCopy = actorId;
                        if (GameState.actors[actorCopy] != null && GameState.actors[actorCopy].flags[3]) {
                            GameState.storyActive = true;
                            GameState.actors[actorCopy].targetY = targetCopy;
                            GameState.actors[actorCopy].scriptIndex = rowIdx;
                            // For vertical moves, mode 5 is used when posY is below the target
                            // value and mode 4 when it is above.
                            if ((GameState.actors[actorCopy].posY >> 8) < targetCopy) {
                                applyAction(actorCopy, 5, false, 0, rowIdx);
                            } else if ((GameState.actors[actorCopy].posY >> 8) > targetCopy) {
                                applyAction(actorCopy, 4, false, 0, rowIdx);
                            }
                        }
                        GameState.storyData[i][7] = 1;
                        break;
                    }
                    case 9: { // Set direction
                        short actorId = GameState.storyData[i][1];
                        // A value of 1 in column 2 sets flags[0] to false; any other value sets it
                        // true.
                        int rowFlag = GameState.storyData[i][2] == 1 ? 1 : 0;
                        short actorCopy = actorId;
                        if (GameState.actors[actorCopy] != null && GameState.actors[actorCopy].flags[3]) {
                            Actor actor = GameState.actors[actorCopy];
                            boolean flag = rowFlag == 0;
                            // The turn happens only if flags[0] actually changes. Velocity,
                            // acceleration and tick are negated so the motion mirrors, and the
                            // offsets are recomputed.
                            if (actor.flags[0] != flag) {
                                actor.flags[0] = flag;
                                actor.velX = -actor.velX;
                                actor.accX = -actor.accX;
                                actor.tick = -actor.tick;
                                actor.refreshOffsets(true);
                            }
                        }
                        GameState.storyData[i][7] = 99;
                        break;
                    }
                    case 10: { // Set visible
                        short actorId = GameState.storyData[i][1];
                        boolean flag = GameState.storyData[i][2] == 1;
                        short actorCopy = actorId;
                        if (GameState.actors[actorCopy] != null) {
                            // The actor is made visible when column 2 is 1 and hidden otherwise.
                            GameState.actors[actorCopy].flags[3] = flag;
                        }
                        GameState.storyData[i][7] = 99;
                        break;
                    }
                    case 11: { // Remove
                        short actorId = GameState.storyData[i][1];
                        if (GameState.actors[actorId] != null) {
                            // Removal clears both flags[2] and flags[3].
                            GameState.actors[actorId].flags[2] = false;
                            GameState.actors[actorId].flags[3] = false;
                        }
                        GameState.storyData[i][7] = 99;
                        break;
                    }
                    case 12: // Set scene flag
                        TitleScreen.sceneFlag = true;
                        GameState.storyData[i][7] = 99;
                        break;
                    case 13: { // Play BGM / set scene
                        short musicId = GameState.storyData[i][1];
                        short sceneId = GameState.storyData[i][2];
                        short musicCopy = musicId;
                        // Music plays only for ids above 0, and a negative scene id leaves
                        // TitleScreen.sceneIndex unchanged.
                        if (musicId > 0) {
                            cMIDlet.titleScreen.playMusic(musicCopy);
                        }
                        if (sceneId >= 0) {
                            TitleScreen.sceneIndex = sceneId;
                        }
                        GameState.storyData[i][7] = 99;
                        break;
                    }
                    case 14: // Set screen mode
                        GameState.screenMode = GameState.storyData[i][1];
                        GameState.storyData[i][7] = 99;
                        break;
                    case 15: { // Set actor position
                        // A positive column 5 copies the position of actor (column 5 - 1).
                        // Otherwise columns 2 and 3 give pixel coordinates, which are converted to
                        // fixed-point.
                        if (GameState.storyData[i][5] > 0) {
                            short actorId = GameState.storyData[i][1];
                            int srcIdx = GameState.storyData[i][5] - 1;
                            short actorCopy = actorId;
                            if (GameState.actors[actorCopy] != null && GameState.actors[actorCopy].flags[3]) {
                                GameState.actors[actorCopy].posX = GameState.actors[srcIdx].posX;
                                GameState.actors[actorCopy].posY = GameState.actors[srcIdx].posY;
                            }
                        } else {
                            short actorId = GameState.storyData[i][1];
                            short posXTile = GameState.storyData[i][2];
                            short posYTile = GameState.storyData[i][3];
                            short posXCopy = posXTile;
                            short actorCopy = actorId;
                            if (GameState.actors[actorCopy] != null && GameState.actors[actorCopy].flags[3]) {
                                GameState.actors[actorCopy].posX = posXCopy << 8;
                                GameState.actors[actorCopy].posY = posYTile << 8;
                            }
                        }
                        // A positive column 4 centres the camera on the actor, refreshes the
                        // renderer, and runs move(true) so the actor settles at its new spot.
                        if (GameState.storyData[i][4] > 0) {
                            ActorControl.focusCamera(true, GameState.actors[GameState.storyData[i][1]]);
                            TitleScreen.sceneRenderer.refresh(false);
                            GameState.actors[GameState.storyData[i][1]].move(true);
                        }
                        GameState.storyData[i][7] = 99;
                        break;
                    }
                    case 16: // Request save
                        GameState.saveRequested = true;
                        GameState.storyData[i][7] = 99;
                        break;
                    case 17: // Show menu
                        // Column 5 chooses the startBattle flag, column 1 the hero count, and
                        // columns 2 and 3 the enemy. storyFlag is set when column 4 is 0.
                        TitleScreen.menuState.startBattle(GameState.storyData[i][5] != 0);
                        TitleScreen.menuState.setHeroCount(GameState.storyData[i][1]);
                        TitleScreen.menuState.addEnemy(GameState.storyData[i][2], GameState.storyData[i][3]);
                        GameState.storyFlag = GameState.storyData[i][4] == 0;
                        GameState.storyData[i][7] = 99;
                        break;
                    case 18: // Set menu item
                        // When column 4 is 0, the row goes to assignAction. Otherwise slot (column
                        // 1 + 3) is set up from the four cell-type values of the cell in column 2;
                        // a negative cell id skips the setup. The facing is set to column 3 plus
                        // 6.
                        if (GameState.storyData[i][4] == 0) {
                            TitleScreen.menuState.assignAction(GameState.storyData[i][1],
                                                     GameState.storyData[i][2], GameState.storyData[i][3]);
                        } else {
                            BattleScreen battle = TitleScreen.menuState;
                            short slotNo = GameState.storyData[i][1];
                            short cellId = GameState.storyData[i][2];
                            short kind = GameState.storyData[i][3];
                            short posCopy = cellId;
                            int slotIdx = slotNo;
                            BattleScreen target = battle;
                            slotIdx += 3;
                            if (posCopy >= 0) {
                                target.setSlotFacing(slotIdx, kind + 6);
                                target.setSlotAction(slotIdx, GameData2.getCellType(posCopy, 0), GameData2.getCellType(posCopy, 1));
                                target.setSlotTarget(slotIdx, GameData2.getCellType(posCopy, 2), GameData2.getCellType(posCopy, 3));
                                target.slotActors[slotIdx - 3] = slotIdx;
                            }
                        }
                        GameState.storyData[i][7] = 99;
                        break;
                    case 19: // Start menu
                        TitleScreen.menuState.advanceSlot();
                        GameState.storyData[i][7] = 99;
                        break;
                    case 20: // Disable menu
                        TitleScreen.menuState.setState(GameState.storyData[i][1]);
                        GameState.storyData[i][7] = 99;
                        break;
                    case 21: { // Spawn enemy
                        ActorControl.spawn(GameState.storyData[i][1], GameState.storyData[i][2],
                                       GameState.storyData[i][3] == 0);
                        // While scriptBusy is set, the row stays at status 0 and its command runs
                        // again on the next call.
                        if (!GameState.scriptBusy) {
                            GameState.storyData[i][7] = 99;
                        }
                        break;
                    }
                    case 22: // Clear enemies
                        ActorControl.clearEnemies();
                        if (!GameState.scriptBusy) {
                            GameState.storyData[i][7] = 99;
                        }
                        break;
                    case 23: { // Check enemy count
                        short checkType = GameState.storyData[i][1];
                        // Wait rows are re-evaluated on every call until the check passes.
                        if (ActorControl.checkCount(checkType)) {
                            GameState.storyData[i][7] = 99;
                        }
                        break;
                    }
                    case 24: // Check level
                        if (ActorControl.isCleared()) {
                            GameState.storyData[i][7] = 99;
                        }
                        break;
                    case 25: // Stop BGM
                        cMIDlet.titleScreen.stopMusic();
                        GameState.storyData[i][7] = 99;
                        break;
                    case 26: { // Play sound
                        short soundId = GameState.storyData[i][1];
                        cMIDlet.titleScreen.playSound(soundId);
                        GameState.storyData[i][7] = 99;
                        break;
                    }
                    case 27: // Set variable
                        // The value is narrowed to a byte when stored.
                        GameData2.questStates[GameState.storyData[i][1]] = (byte)GameState.storyData[i][2];
                        GameState.storyData[i][7] = 99;
                        break;
                    case 28: { // Set global
                        ActorControl.setGlobal(GameState.storyData[i][1], GameState.storyData[i][2]);
                        GameState.storyData[i][7] = 99;
                        break;
                    }
                    default:
                        // An unknown command leaves its status unchanged, so the block does not
                        // advance past it.
                        System.out.println("Script: err");
                        break;
                }
            }
            // Status 0 or 1 both keep the block from completing.
            if (GameState.storyData[i][7] < 99) {
                allDone = 0;
            }
        }
        // storyIndex moves forward only when the whole block is done. Passing the table's end
        // clears every story field and suggests a garbage collection.
        if (allDone != 0 && (GameState.storyIndex += blockSize) >= GameState.storyData.length) {
            GameState.storyData = null;
            GameState.storyIndex = 0;
            GameState.storyActive = false;
            GameState.storyFlag = false;
            System.gc();
        }
    }

    // --- Script Commands ---

    /** Script message box */
    public static void showMessage(String text) {
        // Text is wrapped to (240 / cellWidth) - 1 characters per line; for example, a cellWidth
        // of 12 gives 19.
        TextBox.lines = TextBox.wrap(text, 240 / unnamed.Fonts.cellWidth - 1);
        GameState.screenMode = 16;
    }

    /** Gate/map transition */
    public static void enterGate(int gate) {
        // A negative gate ends the game instead of changing maps.
        if (gate < 0) {
            cMIDlet.titleScreen.endGame();
            return;
        }
        GameState.gateIndex = gate;
        GameState.gateTimer = 0;
        // The map itself is not loaded here. Setting the pendingLoad flag and screen mode 2 hands
        // the load off to later processing.
        TileMap.pendingLoad = true;
        GameState.screenMode = 2;
        System.out.println("Gate:" + GameState.gateIndex);
    }

    /** Clear/flush display */
    public static void clearDisplay() {
        TitleScreen.soundPlayer.clear();
    }

    /** Entity action command: move, attack, idle */
    private static void applyAction(int actorIdx, int arg, boolean hold, int kind, int scriptIndex) {
        // Hidden or absent actors are skipped, and their scriptIndex is not set.
        if (GameState.actors[actorIdx] == null || !GameState.actors[actorIdx].flags[3]) {
            return;
        }
        // Kind 0 only changes the state to arg; any other kind changes the actor's type to kind
        // with arg as its mode.
        if (kind == 0) {
            GameState.actors[actorIdx].setState(arg, true);
        } else {
            GameState.actors[actorIdx].setType(kind, arg);
        }
        // holding can only be set here, never cleared.
        if (hold) {
            GameState.actors[actorIdx].holding = true;
        }
        // scriptIndex links the actor to its row so the actor's update can mark the row done.
        GameState.actors[actorIdx].scriptIndex = scriptIndex;
    }

    /** Load cutscene definition .bin and map script data */
    public static void loadScript(int scriptNo) {
        // Hardcoded script data (first 231 shorts)
        short[] base = new short[231];
        // A fixed prefix of 231 shorts forms the start of scriptData. Entries from index 35 to
        // 222, in steps of 11, are all set to 80.
        base[2] = 12;
        base[7] = 120;
        base[8] = 160;
        base[11] = 1;
        base[18] = 290;
        base[19] = 160;
        base[22] = 2;
        base[29] = 290;
        base[30] = 160;
        base[35] = 80;
        base[46] = 80;
        base[57] = 80;
        base[68] = 80;
        base[79] = 80;
        base[90] = 80;
        base[101] = 80;
        base[112] = 80;
        base[123] = 80;
        base[134] = 80;
        base[145] = 80;
        base[156] = 80;
        base[167] = 80;
        base[178] = 80;
        base[189] = 80;
        base[200] = 80;
        base[211] = 80;
        base[222] = 80;

        // Either resource may be missing; a null result contributes no shorts.
        short[] scriptPart = unnamed.ResourceLoader.loadShorts("/s_date/script" + scriptNo + ".bin");
        short[] mapPart = unnamed.ResourceLoader.loadShorts("/m_s_date/m_script" + scriptNo + ".bin");

        int part2Len = 0;
        int part3Len = 0;
        if (scriptPart != null) part2Len = scriptPart.length;
        if (mapPart != null) part3Len = mapPart.length;

        // scriptData is the fixed prefix, then the script part, then the map part, in that order.
        GameState.scriptData = new short[base.length + part2Len + part3Len];
        System.arraycopy(base, 0, GameState.scriptData, 0, base.length);
        if (part2Len > 0) {
            System.arraycopy(scriptPart, 0, GameState.scriptData, base.length, part2Len);
        }
        if (part3Len > 0) {
            System.arraycopy(mapPart, 0, GameState.scriptData, base.length + part2Len, part3Len);
        }
        // ActorControl is sized to the combined length before init runs.
        ActorControl.allocate(GameState.scriptData.length);
        ActorControl.init();
    }

    /** Load map data */
    public static void loadMap(int mapNo) {
        // The map file is loaded and scrolling reset to 0, 0 before ActorControl is notified.
        TileMap.load("/m_date/p" + mapNo + ".DAT");
        GameState.scrollX = 0;
        GameState.scrollY = 0;
        ActorControl.onMapLoaded();
    }
}
