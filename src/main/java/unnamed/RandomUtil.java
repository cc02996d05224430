/*
 * Random helpers on one shared generator, plus one frame counter shared by every caller of
 * pressFor.
 */
package unnamed;

import java.util.Random;

/**
 * 随机数与帧计时工具。
 */
public final class RandomUtil {
    private static Random random = new Random();
    private static int frames;

    /** 0到n-1的随机数。 */
    public static int nextInt(int n) {
        if (n <= 0) {
            return 0;
        }
        // The unsigned shift clears the sign bit, so the remainder is never negative; n of zero or
        // less yields 0 rather than dividing by zero.
        return (random.nextInt() >>> 1) % n;
    }

    /** 0到n-1的随机数（同nextInt）。 */
    public static int randomBelow(int n) {
        return nextInt(n);
    }

    /** n分之一的机会。 */
    public static boolean randomChance(int n) {
        return nextInt(n) == 0;
    }

    /** -n到n的随机数。 */
    public static int randomSpread(int n) {
        // For n 2 this picks one of 5 values, 0 to 4, then shifts it to -2 to 2.
        return nextInt(2 * n + 1) - n;
    }

    /** 每次调用计一帧，满n帧时返回true并重新计数；n为0时重新计数。 */
    public static boolean pressFor(int n) {
        frames++;
        if (frames >= n) {
            frames = 0;
            return true;
        }
        return false;
    }
}
