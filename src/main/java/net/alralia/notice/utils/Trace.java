/*
 * Gives print and error entry points, each with and without a tag, so logging goes through one
 * class.
 */
package net.alralia.notice.utils;

/**
 * 日志输出类（输出已关闭，所有方法均为空操作）
 * 
 */
public class Trace {
    private final static String LOG = "iCF";

    public static void Print(String msg) {
    }

    public static void Error(String msg) {
    }

    public static void Print(String tag, String msg) {
    }

    public static void Error(String tag, String msg) {
    }
}
