/*
 * Builds one action template per actor type from a data array, and keeps up to six floating
 * numbers fixed at screen positions. The constructor derives two frames from the image size, a
 * 16-short box table, and one sequence plus four speeds per action. getFrame reads those
 * sequences, and show fills the first free popup slot.
 */
package main;

import javax.microedition.lcdui.Image;

/**
 * 角色类型的动作模板（图片、帧、动作序列、碰撞框、速度），以及角色头上的飘字。
 * 模板数据（/a_date/a类型.bin）：动作数、图宽、图高、身体框4个、第0帧与第1帧的攻击框各4个，第1帧的绘制偏移x、y，
 * 随后每个动作7个short：帧数、每帧时长、出招（1为帧0、1交替，0为只用帧0，2为只用帧1）、速度x、速度y、加速度x、加速度y。
 */
final class ActorTemplate {
    int type = -1;
    Image image;
    /** 图片区域：每区域x、y、宽、高。 */
    short[] regions;
    /** 每帧的部件：区域、翻转、偏移x、偏移y。 */
    short[][] parts;
    /** 每个动作的帧序列：帧号、时长交替。 */
    short[][] sequences;
    int[] seqLengths;
    /** 每帧8个short：身体框，然后攻击框。 */
    short[] frameBoxes;
    /** 每个动作4项：速度x、速度y、加速度x、加速度y（1/256像素）。 */
    short[] moveSpeed;
    /** 飘字：x、y、计时、数值、种类（0伤害，1暴击，2恢复）、显示中。 */
    int[][] popups = new int[6][6];
    int popupMode;

    ActorTemplate() {
    }

    ActorTemplate(int type, short[] data) {
        this.type = type;
        int modes = data[0];
        regions = new short[] {0, 0, data[1], data[2]};
        // Part 0 anchors the image at its bottom centre: a 32x48 image gets the offset (-16, -48).
        short[] part = {0, 0, (short) -(data[1] >> 1), (short) -data[2]};
        parts = new short[][] {part, {0, 0, (short) (part[2] + data[15]), (short) (part[3] + data[16])}};
        frameBoxes = new short[16];
        System.arraycopy(data, 3, frameBoxes, 0, 8);
        // Frame 1 reuses frame 0's body box from data[3..6] and takes its own attack box from
        // data[11..14].
        System.arraycopy(data, 3, frameBoxes, 8, 4);
        System.arraycopy(data, 11, frameBoxes, 12, 4);
        sequences = new short[modes][];
        seqLengths = new int[modes];
        moveSpeed = new short[modes << 2];
        for (int m = 0, p = 17; m < modes; m++, p += 7) {
            seqLengths[m] = data[p];
            sequences[m] = new short[data[p] << 1];
            for (int f = 0; f < data[p]; f++) {
                // Mode 1 alternates 0,1,0,1 through f & 1 and mode 0 gives f & 0 = 0. Mode 2 is
                // handled apart because f & 2 would give 0,0,2,2.
                sequences[m][f << 1] = (short) (data[p + 2] == 2 ? 1 : f & data[p + 2]);
                sequences[m][(f << 1) + 1] = data[p + 1];
            }
            System.arraycopy(data, p + 3, moveSpeed, m << 2, 4);
        }
    }

    /** 动作mode第i帧的帧号。 */
    int getFrame(int mode, int i) {
        if (mode < 0 || mode >= seqLengths.length || i >= seqLengths[mode]) {
            return -1;
        }
        return sequences[mode][i << 1];
    }

    /** 伤害数字（critical为暴击），坐标为世界像素。 */
    void moveTo(int x, int y, int value, boolean critical) {
        show(x, y, value, critical ? 1 : 0);
    }

    /** 恢复数字。 */
    void showHeal(int x, int y, int value) {
        show(x, y, value, 2);
    }

    private void show(int x, int y, int value, int kind) {
        for (int i = 0; i < popups.length; i++) {
            if (popups[i][5] == 0) {
                // The position is stored in screen pixels using the camera at the time of the
                // call, so the popup does not move with later scrolling. When all six slots are in
                // use, the value is dropped.
                popups[i][0] = x - GameState.scrollX;
                popups[i][1] = y - GameState.scrollY;
                popups[i][2] = 0;
                popups[i][3] = value;
                popups[i][4] = kind;
                popups[i][5] = 1;
                popupMode = 1;
                return;
            }
        }
    }

    /** 清除飘字，并取该类型当前的图片。 */
    void reset() {
        for (int i = 0; i < popups.length; i++) {
            popups[i][5] = 0;
        }
        popupMode = 0;
        if (type >= 0) {
            image = GameCanvas.portraits[type];
        }
    }
}
