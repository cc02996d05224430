/*
 * Reads images and big-endian short arrays from the classpath. Each loader catches read errors and
 * returns null, so callers check for null instead of catching. loadShorts and loadTable share
 * open, which yields null when the resource is absent.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * 资源载入：图片与大端short数据；资源不存在时返回null。
 */
public final class ResourceLoader {

    public static Image loadImage(String path) {
        try {
            // Any failure, such as a missing file, logs the path and yields null.
            return Image.createImage(path);
        } catch (Exception e) {
            System.out.println("no image " + path);
            return null;
        }
    }

    /** 文件内容为一个short数，随后是这么多个short。 */
    public static short[] loadShorts(String path) {
        DataInputStream in = open(path);
        if (in == null) {
            return null;
        }
        try {
            // The first short is the count; a negative count throws and is caught, returning null,
            // and so does a file shorter than its count says.
            short[] data = new short[in.readShort()];
            for (int i = 0; i < data.length; i++) {
                data[i] = in.readShort();
            }
            in.close();
            return data;
        } catch (Exception e) {
            return null;
        }
    }

    /** 文件内容为行数、列数两个short，随后逐行的short。 */
    public static short[][] loadTable(String path) {
        DataInputStream in = open(path);
        if (in == null) {
            return null;
        }
        try {
            // Dimension expressions evaluate left to right, so the first short is the row count
            // and the second the column count, with data following row by row.
            short[][] table = new short[in.readShort()][in.readShort()];
            for (int i = 0; i < table.length; i++) {
                for (int j = 0; j < table[i].length; j++) {
                    table[i][j] = in.readShort();
                }
            }
            in.close();
            return table;
        } catch (Exception e) {
            return null;
        }
    }

    static DataInputStream open(String path) {
        // The path resolves through this class, so a leading slash means the classpath root.
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        return in == null ? null : new DataInputStream(in);
    }
}
