/*
 * Holds the shared images as static fields and loads them. The UI set loads once, the hero battle
 * images load whenever they are missing, and map actor images load per level from the actor rows.
 * portraits is indexed by actor type, and ActorTemplate.reset reads it after loading. The key test
 * and the scene music choice both delegate to TitleScreen.
 */
package main;

import javax.microedition.lcdui.Image;

import unnamed.ResourceLoader;

final class GameCanvas {
    // battle UI
    static Image statusBarImage;
    static Image commandMenuImage;
    static Image commandIconSheet;
    static Image commandCursorSheet;
    static Image targetCursorImage;
    static Image victoryImage;
    static Image nameBarImage;
    static Image slotImage;
    static Image selectFrameSheet;
    static Image arrowSheet;
    static Image frameImage;
    static Image dialogImage;
    // battle effects
    static Image stripeImage;
    static Image bandImage;
    static Image flashSheet;
    static Image finisherSheet;
    static Image streakImage;
    static Image streakDiagImage;
    // battle backdrop parts, loaded by BattleScreen per level
    static Image skyImage;
    static Image lineImage;
    // 0-2 hero panels, 3-5 finisher art
    static Image[] heroArt = new Image[6];
    // [0] 7x7 digit strip
    static Image[] headImages = new Image[1];
    // [1] reward/list panel
    static Image[] panelImages = new Image[2];
    // [0] hero faces 51x90 each
    static Image[] faceImages = new Image[1];
    // by skill id (GameData2 skill table has 15 rows)
    static Image[] skillIcons = new Image[15];
    // by formation id
    static Image[] formationIcons = new Image[3];
    static Image[] effectFrames = new Image[3];
    // images by actor type
    static Image[] portraits = new Image[152];

    // loads the UI images and the hero battle images once
    static void loadImages() {
        // statusBarImage also marks whether the whole UI set has been loaded, so a null here
        // reloads every UI image.
        if (statusBarImage == null) {
            statusBarImage = ResourceLoader.loadImage("/ui/statusBarImage.png");
            commandMenuImage = ResourceLoader.loadImage("/ui/commandMenuImage.png");
            commandIconSheet = ResourceLoader.loadImage("/ui/commandIconSheet.png");
            commandCursorSheet = ResourceLoader.loadImage("/ui/commandCursorSheet.png");
            targetCursorImage = ResourceLoader.loadImage("/ui/targetCursorImage.png");
            victoryImage = ResourceLoader.loadImage("/ui/victoryImage.png");
            nameBarImage = ResourceLoader.loadImage("/ui/nameBarImage.png");
            slotImage = ResourceLoader.loadImage("/ui/slotImage.png");
            selectFrameSheet = ResourceLoader.loadImage("/ui/selectFrameSheet.png");
            arrowSheet = ResourceLoader.loadImage("/ui/arrowSheet.png");
            frameImage = ResourceLoader.loadImage("/ui/frameImage.png");
            dialogImage = ResourceLoader.loadImage("/ui/dialogImage.png");
            stripeImage = ResourceLoader.loadImage("/ui/stripeImage.png");
            bandImage = ResourceLoader.loadImage("/ui/bandImage.png");
            flashSheet = ResourceLoader.loadImage("/ui/flashSheet.png");
            finisherSheet = ResourceLoader.loadImage("/ui/finisherSheet.png");
            streakImage = ResourceLoader.loadImage("/ui/streakImage.png");
            streakDiagImage = ResourceLoader.loadImage("/ui/streakDiagImage.png");
            headImages[0] = ResourceLoader.loadImage("/ui/headImages0.png");
            panelImages[1] = ResourceLoader.loadImage("/ui/panelImages1.png");
            faceImages[0] = ResourceLoader.loadImage("/ui/faceImages0.png");
            for (int i = 0; i < heroArt.length; i++) {
                heroArt[i] = ResourceLoader.loadImage("/ui/heroArt" + i + ".png");
            }
            for (int i = 0; i < skillIcons.length; i++) {
                skillIcons[i] = ResourceLoader.loadImage("/ui/skillIcons" + i + ".png");
            }
            for (int i = 0; i < formationIcons.length; i++) {
                formationIcons[i] = ResourceLoader.loadImage("/ui/formationIcons" + i + ".png");
            }
            for (int i = 0; i < effectFrames.length; i++) {
                effectFrames[i] = ResourceLoader.loadImage("/ui/effectFrames" + i + ".png");
            }
        }
        // hero battle images 95-107 and 151 (kept by BattleScreen.resetBattle)
        for (int type = 95; type <= 151; type++) {
            if (type > 107 && type != 151) {
                continue;
            }
            if (portraits[type] == null) {
                portraits[type] = ResourceLoader.loadImage("/b_s_image/battleActor" + type + ".png");
            }
        }
    }

    // map actor images for the current level's actor table
    static void loadLevelImages(int level) {
        short[] data = GameState.scriptData;
        // Without script data there is no actor table to scan, so nothing loads.
        if (data == null) {
            return;
        }
        int stride = GameState.spriteStride;
        // This walks the same rows as ActorControl.allocate, stride shorts apart: row 2 starts at
        // 22, its type is data[22] and its flags are data[24].
        for (int row = 0; row < GameState.actorCount; row++) {
            int base = row * stride;
            // Stops at a truncated row whose flags short would fall outside the array.
            if (base + 2 >= data.length) {
                break;
            }
            // bit 64: battle actor, uses a battle image
            if ((data[base + 2] & 64) != 0) {
                continue;
            }
            int type = data[base];
            // Types outside 0-151 are skipped instead of indexing past the array, and a type that
            // several rows share loads only once.
            if (type >= 0 && type < portraits.length && portraits[type] == null) {
                portraits[type] = ResourceLoader.loadImage("/m_image/actor" + type + ".png");
            }
        }
    }

    /** 列表与选择框。 */
    static menuList menuList = new menuList();

    /** 本帧按下了mask中的键（位n为数字键n，10上，11下，12左，13右，14确认，15、16软键）。 */
    static boolean isKeyPressed(int mask) {
        // Reads the bits that TitleScreen.tick latched for this frame without clearing them,
        // unlike TitleScreen's consuming checks. For example, mask 16384 + 32 matches the fire key
        // or digit 5.
        return (TitleScreen.pressedKeys & mask) != 0;
    }

    /** 场景音乐：1地图（剧情设定的sceneIndex），2战斗。 */
    static void playMusicForScene(int scene) {
        // Scene 1 is replaced by the story-set music number; any other value plays as given, so 2
        // plays m2.mid.
        cMIDlet.titleScreen.playMusic(scene == 1 ? TitleScreen.sceneIndex : scene);
    }
}
