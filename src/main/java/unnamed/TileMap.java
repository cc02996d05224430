/*
 * Keeps one level's tile grid in static fields, loaded from column count, row count and one byte
 * per cell. load replaces the grid and clears pendingLoad and ready; getTile reads a cell's low
 * four bits and isBlocked its 0x10 bit, each bounds-checked against cols and rows.
 */
package unnamed;

import java.io.DataInputStream;

/**
 * 关卡地图：每格一个字节，低4位为类型（3=墙，4=台，6=斜坡，9=单向台），0x10为斜坡方向。
 * 文件：列数、行数两个short，随后逐行的格子字节。
 */
public final class TileMap {
    public static int tileW = 16;
    public static int tileH = 16;
    public static int cols;
    public static int rows;
    private static byte[] tiles;
    /** 需要载入新地图（进门时设置）。 */
    public static boolean pendingLoad;
    /** 地图画面已生成。 */
    public static boolean ready;

    public static void load(String path) {
        DataInputStream in = ResourceLoader.open(path);
        try {
            cols = in.readShort();
            rows = in.readShort();
            tiles = new byte[cols * rows];
            in.readFully(tiles);
            in.close();
        } catch (Exception e) {
            System.out.println("map err " + path);
            cols = 0;
            rows = 0;
            tiles = new byte[0];
        }
        pendingLoad = false;
        ready = false;
    }

    /** 格子类型；地图之外为墙。 */
    public static byte getTile(int col, int row) {
        if (col < 0 || row < 0 || col >= cols || row >= rows) {
            return 3;
        }
        // Cells are row-major: cell (2, 1) on a 20-column map is index 22.
        return (byte) (tiles[row * cols + col] & 15);
    }

    /** 斜坡方向：true为向左上升。 */
    public static boolean isBlocked(int col, int row) {
        if (col < 0 || row < 0 || col >= cols || row >= rows) {
            return false;
        }
        return (tiles[row * cols + col] & 16) != 0;
    }
}
