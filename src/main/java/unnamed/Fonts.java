/*
 * Holds the single font used for text, with its line height and the width of one wide character,
 * all read once when the class loads.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * 游戏使用的字体与字符尺寸。
 */
public final class Fonts {
    public static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    public static int height = font.getHeight();
    /** 一个汉字的宽度。 */
    public static int cellWidth = font.charWidth('\u8fdb');
}
