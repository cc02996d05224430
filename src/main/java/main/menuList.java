/*
 * Keeps the cursor state for a yes/no prompt and for a scrolling inventory list drawn inside a
 * box, plus a three-line text area that scrolls over time. choose is called every frame until it
 * returns a non-zero answer. drawList records count, which moveDown and refresh use to bound the
 * cursor.
 */
package main;

import javax.microedition.lcdui.Graphics;

import unnamed.Display;
import unnamed.Fonts;
import unnamed.TextBox;

/**
 * 列表与是否选择框。
 */
final class menuList {
    private int selected;
    private int top;
    private int count;
    private int choice;
    private boolean choosing;

    /** 是否选择框：打开时返回0，选是返回1，选否返回2。 */
    int choose(String question, String yes, String no) {
        Graphics g = GameState.screen;
        // The first call of a prompt preselects yes. choosing stays set across frames until
        // confirm or the right soft key ends the prompt.
        if (!choosing) {
            choosing = true;
            choice = 1;
        }
        Display.drawImage(g, GameCanvas.dialogImage, 22, 87);
        TextBox.drawOutlined(g, question, -1, 100, 0xffffff, 0x404040, 20);
        TextBox.drawOutlined(g, yes, 80, 130, choice == 1 ? 0xffff00 : 0xffffff, 0x404040, 20);
        TextBox.drawOutlined(g, no, 140, 130, choice == 2 ? 0xffff00 : 0xffffff, 0x404040, 20);
        if (GameCanvas.isKeyPressed(4096 + 16 + 8192 + 64)) {
            choice = 3 - choice;
        } else if (GameCanvas.isKeyPressed(16384 + 32)) {
            choosing = false;
            return choice;
        } else if (GameCanvas.isKeyPressed(65536)) {
            choosing = false;
            return 2;
        }
        return 0;
    }

    /** 物品列表list（1为状态道具）的count项，画在x、y起w x h中。 */
    void drawList(Graphics g, int list, int count, int x, int y, int w, int h) {
        this.count = count;
        int rows = Math.max(1, h / (Fonts.height + 2));
        // Scrolls the window just enough to keep the selection visible: with 4 rows, top 0 and
        // selected 5, top becomes 2.
        if (selected < top) {
            top = selected;
        } else if (selected >= top + rows) {
            top = selected - rows + 1;
        }
        for (int i = top; i < count && i < top + rows; i++) {
            int rowY = y + (i - top) * (Fonts.height + 2);
            if (i == selected) {
                g.setColor(0xc08040);
                g.fillRect(x, rowY, w, Fonts.height + 2);
            }
            short item = GameData2.getInventoryId(list, i);
            TextBox.drawText(g, GameData2.getItemTypeName(item), x + 4, rowY + 1, 0x303030, Graphics.TOP | Graphics.LEFT);
            TextBox.drawText(g, String.valueOf(GameData2.getInventoryCount(list, i)), x + w - 4, rowY + 1, 0x303030, Graphics.TOP | Graphics.RIGHT);
        }
    }

    int getSelected() {
        return selected;
    }

    void moveUp() {
        if (selected > 0) {
            selected--;
        }
    }

    void moveDown() {
        if (selected < count - 1) {
            selected++;
        }
    }

    void close() {
        selected = 0;
        top = 0;
    }

    /** 说明文字：从y起、x起、宽w内换行，超过三行时滚动。 */
    void showText(String text, int y, int x, int w) {
        String[] lines = TextBox.wrap(text, Math.max(1, w / Fonts.cellWidth));
        if (!TextBox.active) {
            TextBox.setActive(true);
        }
        int first = 0;
        if (lines.length > 3) {
            TextBox.scroll++;
            // Moves one line every 20 calls and cycles first from 0 to lines.length - 3, so the
            // last window ends at the final line. With 5 lines, first runs 0, 1, 2.
            first = TextBox.scroll / 20 % (lines.length - 2);
        }
        for (int i = first; i < lines.length && i < first + 3; i++) {
            TextBox.drawOutlined(GameState.screen, lines[i], x, y + (i - first) * Fonts.height, 0xffffff, 0x404040, 20);
        }
    }

    /** 道具用完后让选择留在列表内。 */
    void refresh() {
        count = GameData2.getStatusListSize();
        // When the list shrinks below the cursor, the selection moves to the new last row: going
        // from 5 items to 4 with row 4 selected moves it to row 3.
        if (selected >= count && selected > 0) {
            selected = count - 1;
        }
    }
}
