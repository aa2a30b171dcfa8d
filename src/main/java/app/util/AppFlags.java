/*
 * Holds one public, mutable static flag, set true at class load.
 */
package app.util;

public final class AppFlags {
    public static boolean logEnabled=true;
}
