/*
 * Runs the game on its own thread at about 15 frames per second. Each tick latches the keys
 * pressed since the last frame and runs the mode handler into an off-screen 240x320 buffer, and
 * paint copies that buffer to the screen. Mode 2 loads the level in gateIndex. Mode 7 runs either
 * the battle screen or the map with its actors, messages and script, and mode 16 shows the text
 * box until confirm is pressed. Key events fill bit masks that the check methods read or consume.
 * The class also plays MIDI music and sounds and saves slot 0 when saveRequested is set.
 */
package main;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import unnamed.Display;
import unnamed.Fonts;
import unnamed.ResourceLoader;
import unnamed.TextBox;
import unnamed.TileMap;

/**
 * 游戏画布与主循环：按画面模式载入关卡、游戏、显示消息，处理按键。
 */
public final class TitleScreen extends Canvas implements Runnable {
    static BattleScreen menuState;
    static ActorControl sceneRenderer;
    /** 剧情文字框。 */
    static TextBox soundPlayer;
    /** 飘字底板。 */
    static Image panelImage;
    /** 数字条：1恢复，2伤害，3法力。 */
    static Image[] iconImages = new Image[4];
    static int mapCursor;
    /** 已到过的章节。 */
    static byte[] mapUnlocked = new byte[10];
    /** 剧情要求的场景标记：下一帧地图画面重画。 */
    static boolean sceneFlag;
    /** 场景音乐编号。 */
    static int sceneIndex = 1;
    private static String[] messages = new String[16];
    private static int messageCount;
    static boolean messagePending;
    private static int hintIcon = -1;
    private static int hintX = -1;
    /** 按下过的键与按住的键：位n为数字键n，10上，11下，12左，13右，14确认，15左软键，16右软键，17井号，18星号。 */
    static int pressedKeys;
    static int heldKeys;
    private static int newKeys;

    int tipIndex;
    boolean running = true;
    private Image buffer = Image.createImage(240, 320);
    private Image mapImage;
    private Player music;

    TitleScreen() {
        setFullScreenMode(true);
        menuState = new BattleScreen();
        sceneRenderer = new ActorControl();
        soundPlayer = new TextBox();
        panelImage = ResourceLoader.loadImage("/ui/panelImage.png");
        for (int i = 1; i < iconImages.length; i++) {
            iconImages[i] = ResourceLoader.loadImage("/ui/iconImages" + i + ".png");
        }
        GameCanvas.loadImages();
        for (int t = 0; t < GameState.actorTemplates.length; t++) {
            short[] data = ResourceLoader.loadShorts("/a_date/a" + t + ".bin");
            if (data != null) {
                GameState.actorTemplates[t] = new ActorTemplate(t, data);
            }
        }
        // A readable save resumes at its saved level; otherwise the party is reset to one hero and
        // level 101 loads.
        if (GameData2.readSaveHeader(0) && GameData2.loadGameData(0)) {
            GameState.gateIndex = GameState.levelId;
        } else {
            GameData2.resetAll(false);
            menuState.setHeroCount(1);
            GameState.gateIndex = 101;
        }
        GameState.screenMode = 2;
    }

    public void run() {
        while (running) {
            long start = System.currentTimeMillis();
            tick();
            repaint();
            serviceRepaints();
            // Sleeps out the rest of a 66 ms frame, but always at least 5 ms: a tick that took 70
            // ms still sleeps 5 ms.
            long rest = 66 - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 5 ? rest : 5);
            } catch (InterruptedException e) {
            }
        }
    }

    /** 一帧：取本帧按下的键，画到缓冲区。 */
    void tick() {
        GameState.screen = buffer.getGraphics();
        // Keys pressed since the last tick become this frame's pressedKeys, and newKeys starts
        // collecting for the next frame, so a press is latched for one frame.
        pressedKeys = newKeys;
        newKeys = 0;
        frame();
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    /** 一帧：按画面模式。 */
    void frame() {
        Graphics g = GameState.screen;
        switch (GameState.screenMode) {
            case 2:
                Display.fillBackground(g, 0);
                TextBox.drawOutlined(g, "载入中", -1, 150, 0xffffff, 0x404040, 20);
                // gateTimer is 0 on the first pass, so loading waits one frame while the loading
                // text is shown. It is not reset here, so a later mode 2 loads at once unless
                // restartLevel zeroes it first.
                if (GameState.gateTimer++ > 0) {
                    loadLevel();
                }
                break;
            case 7:
                play(g);
                break;
            case 16:
                GameState.busy = true;
                drawScene(g);
                sceneRenderer.update();
                drawTextBox(g, TextBox.lines, 0);
                if (checkDirection(true)) {
                    GameState.screenMode = 7;
                }
                break;
        }
    }

    private void loadLevel() {
        // Entering level 602 swaps in a full-strength party. Leaving it, while levelId is still
        // 602, reloads save slot 0 to restore the party from before.
        if (GameState.gateIndex == 602) {
            GameData2.resetAll(true); // 试炼之地用满级的队伍
        } else if (GameState.levelId == 602) {
            GameData2.loadGameData(0); // 离开后接着玩进入前的存档
        }
        GameState.levelId = GameState.gateIndex;
        setDigits(-1, -1);
        // Marks one chapter per hundred: level 305 sets entry 3, and 1205 wraps to entry 2 because
        // of % 10.
        mapUnlocked[GameState.levelId / 100 % mapUnlocked.length] = 1;
        ScriptRunner.loadScript(GameState.levelId);
        ScriptRunner.loadMap(GameState.levelId);
        System.out.println("Level:" + GameState.levelId);
        GameCanvas.playMusicForScene(1);
        GameState.screenMode = 7;
    }

    private void play(Graphics g) {
        GameState.busy = messagePending || soundPlayer.isWaiting();
        if (GameState.battleStarted) {
            menuState.updateState();
        } else {
            drawScene(g);
            sceneRenderer.update();
            drawHint(g);
            if (messagePending) {
                showNextMessage();
            }
        }
        // The script advances only when no text box or message is waiting, so each dialogue line
        // holds back the next command.
        if (!soundPlayer.isWaiting() && !messagePending) {
            ScriptRunner.runScript();
        }
        soundPlayer.draw(g);
        // Confirm closes a waiting text box. checkDirection consumes the key, so later checks in
        // this frame do not see it.
        if (soundPlayer.isWaiting() && checkDirection(true)) {
            soundPlayer.clear();
        }
        if (GameState.saveRequested) {
            GameData2.saveGameData(0);
            GameState.saveRequested = false;
        }
        PurchaseManager.payMent();
    }

    /** 地图：按镜头画出格子。 */
    void drawScene(Graphics g) {
        // The map image is rebuilt only when TileMap.ready is cleared, sceneFlag is set or the
        // image was released; otherwise the cached image is just drawn.
        if (!TileMap.ready || sceneFlag || mapImage == null) {
            int w = Math.max(1, TileMap.cols * TileMap.tileW);
            int h = Math.max(1, TileMap.rows * TileMap.tileH);
            // The image is reallocated only when the map size changes; max(1, ...) avoids a zero
            // size, which Image.createImage rejects.
            if (mapImage == null || mapImage.getWidth() != w || mapImage.getHeight() != h) {
                mapImage = Image.createImage(w, h);
            }
            Graphics mg = mapImage.getGraphics();
            int[] colors = {0x6a8f4e, 0x7d9a5a, 0x8a7a50, 0x4a4038, 0x7a6a48, 0x5a7a9a, 0x9a8a60, 0x6a8f4e, 0x6a8f4e, 0x8a6a40};
            for (int row = 0; row < TileMap.rows; row++) {
                for (int col = 0; col < TileMap.cols; col++) {
                    // Each tile value picks a flat colour from the table by remainder, so colours
                    // repeat every ten values.
                    mg.setColor(colors[TileMap.getTile(col, row) % colors.length]);
                    mg.fillRect(col * TileMap.tileW, row * TileMap.tileH, TileMap.tileW, TileMap.tileH);
                }
            }
            TileMap.ready = true;
            sceneFlag = false;
        }
        Display.fillBackground(g, 0);
        g.drawImage(mapImage, -GameState.scrollX, -GameState.scrollY, Graphics.TOP | Graphics.LEFT);
    }

    /** 按键提示：领队头上的数字键。 */
    private void drawHint(Graphics g) {
        if (hintIcon >= 0) {
            Actor leader = GameState.actors[GameState.playerIndex];
            // The x position comes from hintX when it is set, or else from the leader's screen x.
            // The box sits 40 pixels above the leader's position plus offsets[1].
            int x = hintX >= 0 ? hintX : (leader.posX >> 8) - GameState.scrollX;
            int y = (leader.posY >> 8) - GameState.scrollY + leader.offsets[1] - 40;
            Display.drawBox(g, x - 9, y, 18, 18, 0x303030, 0xffffff);
            TextBox.drawText(g, String.valueOf(hintIcon), x, y + 1, 0xffff00, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /** 屏幕下方的文字框。 */
    static void drawTextBox(Graphics g, String[] lines, int first) {
        // Shows at most five lines from first. With three lines and a font height of 16, the box
        // is 56 pixels tall and its bottom is at y 316.
        int h = Math.min(lines.length - first, 5) * Fonts.height + 8;
        Display.drawBox(g, 4, 316 - h, 232, h, 0x202040, 0xffffff);
        for (int i = first; i < lines.length && i < first + 5; i++) {
            TextBox.drawText(g, lines[i], 10, 320 - h + (i - first) * Fonts.height, 0xffffff, Graphics.TOP | Graphics.LEFT);
        }
    }

    static void queueMessage(String text) {
        // At most sixteen messages can queue; any further message is only printed to the console.
        if (messageCount < messages.length) {
            messages[messageCount++] = text;
            messagePending = true;
        }
        System.out.println("Message:" + text);
    }

    /** 显示队首消息，按键后换下一条。 */
    static void showNextMessage() {
        if (messageCount == 0) {
            messagePending = false;
            return;
        }
        // Wraps each line to 240 / cellWidth - 2 cells, so 12-pixel cells give 18 per line.
        drawTextBox(GameState.screen, TextBox.wrap(messages[0], 240 / Fonts.cellWidth - 2), 0);
        if (checkDirection(true)) {
            System.arraycopy(messages, 1, messages, 0, messages.length - 1);
            messageCount--;
            messagePending = messageCount > 0;
        }
    }

    /** 开始剧情story的对话，从第row行起。 */
    static void startTalk(int story, int row) {
        ScriptRunner.loadStory(story);
        if (GameState.storyData != null) {
            GameState.storyIndex = row;
        }
        System.out.println("Talk:" + story);
    }

    /** 按键提示：icon为数字键，-1隐藏。 */
    static void setDigits(int icon, int x) {
        hintIcon = icon;
        hintX = x;
    }

    /**
     * Held checks read heldKeys without changing it. Consuming checks test this frame's presses
     * and clear those bits, so one press triggers one action.
     */
    private static boolean key(int mask, boolean consume) {
        if (!consume) {
            return (heldKeys & mask) != 0;
        }
        boolean hit = (pressedKeys & mask) != 0;
        pressedKeys &= ~mask;
        return hit;
    }

    /** 5键或确认键。 */
    static boolean checkDirection(boolean consume) {
        // Bit 32 is digit 5 and 16384 is the fire action, matching keyBit.
        return key(32 | 16384, consume);
    }

    /** 上。 */
    static boolean checkLeftHold(boolean consume) {
        return key(4 | 1024, consume);
    }

    /** 下。 */
    static boolean checkAxisHold(boolean consume) {
        return key(256 | 2048, consume);
    }

    /** 左。 */
    static boolean checkUpHold(boolean consume) {
        return key(16 | 4096, consume);
    }

    /** 右。 */
    static boolean checkDownHold(boolean consume) {
        return key(64 | 8192, consume);
    }

    /** 0键：动作。 */
    static boolean checkOkHold(boolean consume) {
        return key(1, consume);
    }

    /** 7键：腾云驾雾。 */
    static boolean checkFireHold(boolean consume) {
        return key(128, consume);
    }

    /** 井号键：换领队。 */
    static boolean checkCancelHold(boolean consume) {
        return key(1 << 17, consume);
    }

    private int keyBit(int keyCode) {
        // Digit keys map to bits 0-9 by their offset from KEY_NUM0, so KEY_NUM7 gives 128.
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return 1 << (keyCode - KEY_NUM0);
        }
        if (keyCode == KEY_POUND) {
            return 1 << 17;
        }
        if (keyCode == KEY_STAR) {
            return 1 << 18;
        }
        // Codes -6 and -7 become bits 15 and 16, the soft keys, and are checked before
        // getGameAction.
        if (keyCode == -6) {
            return 32768;
        }
        if (keyCode == -7) {
            return 65536;
        }
        // Any other key falls back to its game action; an unmapped key gives 0 and sets no bit.
        switch (getGameAction(keyCode)) {
            case UP:
                return 1024;
            case DOWN:
                return 2048;
            case LEFT:
                return 4096;
            case RIGHT:
                return 8192;
            case FIRE:
                return 16384;
        }
        return 0;
    }

    protected void keyPressed(int keyCode) {
        int bit = keyBit(keyCode);
        newKeys |= bit;
        // A press sets both the per-frame latch and the held mask; only a release clears the held
        // bit.
        heldKeys |= bit;
    }

    protected void keyReleased(int keyCode) {
        heldKeys &= ~keyBit(keyCode);
    }

    /** 败北后重来本关，全队复原。 */
    void restartLevel() {
        // Heals each of the three party slots to its maximum before mode 2 reloads the same level.
        for (int i = 0; i < 3; i++) {
            GameData2.healHp(i, GameData2.getMaxHp(i));
            GameData2.healMp(i, GameData2.getMaxMp(i));
        }
        ScriptRunner.reset();
        GameState.gateIndex = GameState.levelId;
        GameState.gateTimer = 0;
        GameState.screenMode = 2;
    }

    /** 进入战斗前放掉地图角色的图片（all时连同战斗图片）。 */
    void releaseImages(boolean all) {
        for (int i = 0; i < GameCanvas.portraits.length; i++) {
            // With all false, types 95-107 and 151 survive, the same set that loadImages loads, so
            // battle images stay while map images go.
            if (all || i < 95 || i > 107 && i != 151) {
                GameCanvas.portraits[i] = null;
            }
        }
        mapImage = null;
        // Clearing ready makes drawScene rebuild the map image the next time it runs.
        TileMap.ready = false;
    }

    /** 战斗中的提示。 */
    void drawBattleTips() {
        drawTextBox(GameState.screen, TextBox.wrap(GameData.tips[tipIndex % GameData.tips.length], 240 / Fonts.cellWidth - 2), 0);
    }

    void playMusic(int id) {
        stopMusic();
        // A loop count of -1 repeats the music until stopMusic closes the player.
        music = play("/music/m" + id + ".mid", -1);
    }

    void stopMusic() {
        if (music != null) {
            music.close();
            music = null;
        }
    }

    void playSound(int id) {
        play("/music/s" + id + ".mid", 1);
    }

    private static Player play(String path, int loops) {
        try {
            InputStream in = TitleScreen.class.getResourceAsStream(path);
            Player player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(loops);
            player.start();
            return player;
        } catch (Exception e) {
            System.out.println("no sound " + path);
            return null;
        }
    }

    /** 结束游戏。 */
    void endGame() {
        running = false;
        stopMusic();
        System.out.println("Game over");
        cMIDlet.instance.notifyDestroyed();
    }

    void onPurchaseDeclined() {
        endGame();
    }
}
