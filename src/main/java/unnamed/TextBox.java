/*
 * Draws outlined and plain text in the shared font and wraps strings into lines. An instance is a
 * story text box: show wraps the text and resets the typed count, and each draw call reveals speed
 * more characters, so the reveal rate follows how often draw runs. isWaiting stays true for a
 * shown waiting box until clear drops it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * 文字绘制：描边文字、换行，以及消息框的文字行。
 */
public final class TextBox {
    /** 消息框（画面模式16）的文字行。 */
    public static String[] lines;
    /** 说明文字正在滚动；置false时从头开始。 */
    public static boolean active;
    public static int scroll;

    private String[] shown;
    private int typed;
    private int total;
    private int speed;
    private boolean wait;

    /** 剧情文字：按speed每帧打出，wait时等按键。 */
    public void show(String text, boolean wait, int speed) {
        // Width is counted in characters: a 16-pixel character gives 240/16-2, which is 13 per
        // line.
        shown = wrap(text, 240 / Fonts.cellWidth - 2);
        total = text.length();
        typed = 0;
        this.speed = Math.max(1, speed);
        this.wait = wait;
        System.out.println("Text:" + text);
    }

    public void clear() {
        shown = null;
        wait = false;
    }

    /** 文字框在等按键。 */
    public boolean isWaiting() {
        return shown != null && wait;
    }

    /** 画在屏幕下方，已打出的字。 */
    public void draw(Graphics g) {
        if (shown == null) {
            return;
        }
        // Advancing here ties typing to frames drawn and caps it at the text length.
        typed = Math.min(total, typed + speed);
        // The box grows with the line count while its bottom stays at 316, four pixels above the
        // screen edge.
        int h = shown.length * Fonts.height + 8;
        Display.drawBox(g, 4, 316 - h, 232, h, 0x402010, 0xffffff);
        int left = typed;
        // The revealed count is spent line by line: with lines abc and de and 4 typed, the first
        // shows whole and the second shows only d.
        for (int i = 0; i < shown.length && left > 0; i++) {
            String line = shown[i].length() > left ? shown[i].substring(0, left) : shown[i];
            drawText(g, line, 10, 320 - h + i * Fonts.height, 0xffffff, Graphics.TOP | Graphics.LEFT);
            left -= shown[i].length();
        }
    }

    /**
     * Switching either way restarts the scroll at 0.
     */
    public static void setActive(boolean on) {
        active = on;
        scroll = 0;
    }

    /** 描边文字；x为-1时水平居中。 */
    public static void drawOutlined(Graphics g, String text, int x, int y, int color, int outline, int anchor) {
        g.setFont(Fonts.font);
        // -1 centres the text on the 240-pixel screen and overrides the given anchor.
        if (x == -1) {
            x = 120;
            anchor = Graphics.TOP | Graphics.HCENTER;
        }
        // Drawing in the outline colour one pixel left, right, up and down before the main colour
        // leaves a one-pixel rim.
        g.setColor(outline);
        g.drawString(text, x - 1, y, anchor);
        g.drawString(text, x + 1, y, anchor);
        g.drawString(text, x, y - 1, anchor);
        g.drawString(text, x, y + 1, anchor);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    public static void drawText(Graphics g, String text, int x, int y, int color, int anchor) {
        g.setFont(Fonts.font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /** 按每行chars个字符换行，'\n'另起一行。 */
    public static String[] wrap(String text, int chars) {
        if (chars < 1) {
            chars = 1;
        }
        // Every line holds at least one character or ends at a newline, so the length plus one
        // bounds the line count.
        String[] out = new String[text.length() + 1];
        int count = 0;
        int start = 0;
        for (int i = 0; i <= text.length(); i++) {
            // A line ends at the end of text, at a newline, or after chars characters; abcde with
            // chars 2 gives ab, cd and e, and a text ending in a newline gets a final empty line.
            if (i == text.length() || text.charAt(i) == '\n' || i - start == chars) {
                out[count++] = text.substring(start, i);
                start = i < text.length() && text.charAt(i) == '\n' ? i + 1 : i;
                if (i < text.length() && text.charAt(i) == '\n') {
                    continue;
                }
            }
        }
        String[] result = new String[count];
        System.arraycopy(out, 0, result, 0, count);
        return result;
    }
}
