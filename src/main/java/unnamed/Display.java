/*
 * Drawing helpers for a fixed 240 by 320 screen: whole images, transformed sprites, clamped
 * sub-images, digit strips, solid and translucent fills and bordered boxes. drawImage, drawRegion
 * and fillBackground first reset the clip to the full screen, so a clip left by earlier drawing
 * cannot cut them. drawSprite, fillAlphaRect and drawBox draw under whatever clip is already set.
 * drawDigits builds on drawRegion, one cell per digit.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * 绘图工具：整图、翻转、局部、数字条与半透明填充。
 */
public final class Display {
    /** 翻转位（1=水平，2=垂直，4=对调横纵）对应的MIDP变换。 */
    private static final int[] transforms = {
        Sprite.TRANS_NONE, Sprite.TRANS_MIRROR, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180,
        Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_ROT90, Sprite.TRANS_ROT270, Sprite.TRANS_MIRROR_ROT90,
    };

    /** 整图画在全屏范围内（不受上一个角色部件的裁剪影响）。 */
    public static void drawImage(Graphics g, Image img, int x, int y) {
        g.setClip(0, 0, 240, 320);
        if (img != null) {
            g.drawImage(img, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawSprite(Graphics g, Image img, int x, int y, int transform) {
        if (img != null) {
            // Always the whole image; the mask keeps any transform value inside the eight entries.
            g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transforms[transform & 7], x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** 画图片中(srcX, srcY)起w x h的一块到(x, y)，同样在全屏范围内。 */
    public static void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int srcX, int srcY) {
        g.setClip(0, 0, 240, 320);
        if (img == null || srcX >= img.getWidth() || srcY >= img.getHeight()) {
            return;
        }
        // Clamps the block to the image's right and bottom edges: with a 100-pixel-wide image,
        // srcX 90 and w 16, only 10 columns are drawn.
        w = Math.min(w, img.getWidth() - srcX);
        h = Math.min(h, img.getHeight() - srcY);
        if (w > 0 && h > 0) {
            g.drawRegion(img, srcX, srcY, w, h, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** 用数字条（0-9各宽w）画数值；anchor 0左对齐于x，1右对齐于x，2以x居中。 */
    public static void drawDigits(Graphics g, Image strip, int value, int x, int y, int w, int h, int anchor) {
        // The sign is dropped, so -42 draws as 42. With w 8 the text is 16 wide, a right anchor at
        // x 100 starts it at 84, and each digit d is cut from the strip at x d times 8.
        String digits = String.valueOf(Math.abs(value));
        int width = digits.length() * w;
        if (anchor == 1) {
            x -= width;
        } else if (anchor == 2) {
            x -= width >> 1;
        }
        for (int i = 0; i < digits.length(); i++) {
            drawRegion(g, strip, x + i * w, y, w, h, (digits.charAt(i) - '0') * w, 0);
        }
    }

    public static void fillBackground(Graphics g, int color) {
        g.setClip(0, 0, 240, 320);
        g.setColor(color);
        g.fillRect(0, 0, 240, 320);
    }

    /** 半透明填充，颜色为ARGB（画一行半透明图片h次）。 */
    public static void fillAlphaRect(Graphics g, int x, int y, int w, int h, int argb) {
        int[] row = new int[w];
        for (int i = 0; i < w; i++) {
            row[i] = argb;
        }
        Image line = Image.createRGBImage(row, w, 1, true);
        for (int j = 0; j < h; j++) {
            g.drawImage(line, x, y + j, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** 填充框：fill为底色，border为边框色。 */
    public static void drawBox(Graphics g, int x, int y, int w, int h, int fill, int border) {
        g.setColor(fill);
        g.fillRect(x, y, w, h);
        g.setColor(border);
        // MIDP drawRect covers width plus one pixels, so the minus one keeps the border inside the
        // filled w by h area.
        g.drawRect(x, y, w - 1, h - 1);
    }
}
