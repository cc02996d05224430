/*
 * Builds the actor table from the per-actor script rows, moves the player to a gate after a map
 * loads, and each frame sorts actors by posY, updates and draws those that belong to the current
 * mode, and eases the camera toward the player. The static methods work on the shared tables in
 * GameState. The order array and sortNeeded flag belong to the renderer instance that TitleScreen
 * holds. allocate must run before init, and init before any update, because update reads every
 * entry of actors up to actorCount.
 */
package main;

import unnamed.TileMap;

/**
 * 关卡中的角色：建立角色表、更新并绘制角色、镜头跟随，以及剧情对敌人的操作。
 */
final class ActorControl {
    /** 角色照常更新；为false时（主角合击时）只更新战斗单位。 */
    static boolean enabled = true;
    /** 绘制顺序（按y排序）。 */
    private int[] order;
    private boolean sortNeeded = true;

    /** 按角色数据长度建立角色表。 */
    static void allocate(int length) {
        // Integer division drops a partial trailing row: a length of 25 with stride 11 gives an
        // actorCount of 2, and the last 3 shorts are ignored.
        GameState.actorCount = length / GameState.spriteStride;
        GameState.actors = new Actor[GameState.actorCount];
        GameState.spriteFrames = new int[GameState.actorCount];
        for (int i = 0; i < GameState.actorCount; i++) {
            GameState.spriteFrames[i] = i * GameState.spriteStride;
        }
    }

    /** 由scriptData载入每个角色：第i个角色阵营为i，0号为主角。 */
    static void init() {
        for (int i = 0; i < GameState.actorCount; i++) {
            GameState.actors[i] = i == GameState.playerIndex ? new Player() : new Actor();
            GameState.actors[i].reset();
            GameState.actors[i].load(GameState.scriptData, GameState.spriteFrames[i], i);
        }
        GameState.activePartyIndex = 0;
        if (TitleScreen.sceneRenderer != null) {
            TitleScreen.sceneRenderer.sortNeeded = true;
        }
    }

    /** 地图载入后：主角站到入口pendingSlot的传送门前，取图片，镜头对准主角。 */
    static void onMapLoaded() {
        Actor player = GameState.actors[GameState.playerIndex];
        for (int i = 21; i < GameState.actorCount; i++) {
            Actor gate = GameState.actors[i];
            if (gate.type == 94 && gate.slot == GameState.pendingSlot) {
                player.posX = gate.posX;
                // Positions are in 1/256 pixels, so 32 << 8 puts the player 32 pixels below the
                // gate.
                player.posY = gate.posY + (32 << 8);
                break;
            }
        }
        GameCanvas.loadLevelImages(GameState.levelId);
        for (int i = 0; i < GameState.actorTemplates.length; i++) {
            if (GameState.actorTemplates[i] != null) {
                GameState.actorTemplates[i].reset();
            }
        }
        focusCamera(true, player);
    }

    /** 镜头对准角色（now为立即，否则逐步跟随），不超出地图。 */
    static void focusCamera(boolean now, Actor actor) {
        int x = (actor.posX >> 8) - 120;
        int y = (actor.posY >> 8) - 160;
        // This keeps the view inside the map. When the map is smaller than the screen the upper
        // bound goes negative, max(0, ...) wins, and the camera is pinned at 0.
        x = Math.max(0, Math.min(x, TileMap.cols * TileMap.tileW - 240));
        y = Math.max(0, Math.min(y, TileMap.rows * TileMap.tileH - 320));
        if (now) {
            GameState.scrollX = x;
            GameState.scrollY = y;
        } else {
            // Each frame moves a quarter of the remaining distance. Integer division gives no step
            // once the gap is under 4 pixels; for example, a gap of 3 gives a step of 0.
            GameState.scrollX += (x - GameState.scrollX) / 4;
            GameState.scrollY += (y - GameState.scrollY) / 4;
        }
    }

    /** 角色在镜头内（含128像素边缘：战斗单位从屏幕外入场，合击时退到屏幕外120像素处）。 */
    static boolean isOnScreen(Actor actor) {
        int x = (actor.posX >> 8) - GameState.scrollX;
        int y = (actor.posY >> 8) - GameState.scrollY;
        return x > -128 && x < 240 + 128 && y > -128 && y < 320 + 128;
    }

    /** 剧情：让一个隐藏的type型敌人在主角附近（near）或原地出现，等级level。 */
    static void spawn(int type, int level, boolean near) {
        // scriptBusy is cleared only when a matching actor is spawned. If no actor from index 21
        // on has this type with flags[3] unset, it is left true.
        GameState.scriptBusy = true;
        for (int i = 21; i < GameState.actorCount; i++) {
            Actor enemy = GameState.actors[i];
            // flags[3] is the presence flag that update and checkCount also test, so only an
            // absent actor is picked, and the first one found wins.
            if (enemy.type == type && !enemy.flags[3]) {
                enemy.flags[2] = true;
                enemy.flags[3] = true;
                enemy.varIndex = level;
                if (near) {
                    enemy.posX = GameState.actors[0].posX + (48 << 8);
                    enemy.posY = GameState.actors[0].posY;
                }
                enemy.setState(0, true);
                GameState.scriptBusy = false;
                return;
            }
        }
    }

    /** 剧情：去掉关卡中所有游荡的敌人。 */
    static void clearEnemies() {
        for (int i = 21; i < GameState.actorCount; i++) {
            if (GameState.actors[i].type == 140) {
                GameState.actors[i].flags[2] = false;
                GameState.actors[i].flags[3] = false;
            }
        }
        GameState.scriptBusy = false;
    }

    /** 关卡中已没有type型的角色。 */
    static boolean checkCount(int type) {
        for (int i = 21; i < GameState.actorCount; i++) {
            if (GameState.actors[i].type == type && GameState.actors[i].flags[3]) {
                return false;
            }
        }
        return true;
    }

    /** 关卡中已没有敌人（不在战斗中）。 */
    static boolean isCleared() {
        return !GameState.battleStarted && checkCount(140);
    }

    /** 剧情：角色i的control（1为在镜头外也绘制与行动）。 */
    static void setGlobal(int index, int value) {
        GameState.actors[index].control = value;
    }

    /** 更新并绘制角色：战斗中为3-20号，地图上为主角与关卡角色。 */
    void update() {
        if (order == null || order.length != GameState.actorCount) {
            order = new int[GameState.actorCount];
            sortNeeded = true;
        }
        if (sortNeeded) {
            for (int i = 0; i < order.length; i++) {
                order[i] = i;
            }
            sortNeeded = false;
        }
        // Insertion sort on posY, starting from the previous frame's order. Equal posY keeps the
        // earlier order, and the actor with the larger posY is drawn later, on top.
        for (int i = 1; i < order.length; i++) {
            for (int j = i; j > 0 && GameState.actors[order[j - 1]].posY > GameState.actors[order[j]].posY; j--) {
                int swap = order[j];
                order[j] = order[j - 1];
                order[j - 1] = swap;
            }
        }
        for (int n = 0; n < order.length; n++) {
            int i = order[n];
            Actor actor = GameState.actors[i];
            // Indices 3 to 20 run only while battleStarted is true and all other indices only
            // while it is false. Indices 1 and 2 are excluded in both modes.
            boolean battleActor = i >= 3 && i <= 20;
            if (battleActor == GameState.battleStarted && (i < 1 || i > 2) && actor.flags[3] && actor.frame != -1) {
                if (enabled || battleActor) {
                    actor.update();
                }
                // This is checked again because update may have hidden the actor or set its frame
                // to -1.
                if (actor.flags[3] && actor.frame != -1) {
                    actor.draw(GameState.scrollX, GameState.scrollY);
                }
            }
        }
        // The camera follows the player only on the map outside a story; in battle or during a
        // story it stays where it is.
        if (!GameState.battleStarted && !GameState.storyActive) {
            focusCamera(false, GameState.actors[GameState.playerIndex]);
        }
        GameState.screen.setClip(0, 0, 240, 320);
    }

    /** 下一帧重新排定绘制顺序。 */
    void setActive(boolean active) {
        sortNeeded = active;
    }

    /** 地图画面需重画（false）。 */
    void refresh(boolean mapReady) {
        TileMap.ready = mapReady;
    }
}
