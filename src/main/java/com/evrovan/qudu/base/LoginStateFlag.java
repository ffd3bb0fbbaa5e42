/*
 * Keeps two separate pending flags, so the drawer and the news list can each consume a logout on
 * their own. setChanged raises or clears both, isPending and setPending touch only the drawer's
 * flag, and isFlagSet and setFlag touch only the list's.
 */
package com.evrovan.qudu.base;

/**
 * 登录状态变化（设置页退出登录）的标记。抽屉与新闻列表各自读取并清除自己的一份。
 */
public class LoginStateFlag {
    private static boolean sDrawerPending = false;
    private static boolean sListPending = false;

    private LoginStateFlag() {}

    public static void setChanged(boolean changed) {
        sDrawerPending = changed;
        sListPending = changed;
    }

    public static boolean isPending() { return sDrawerPending; }

    public static void setPending(boolean pending) { sDrawerPending = pending; }

    public static boolean isFlagSet() { return sListPending; }

    public static void setFlag(boolean flag) { sListPending = flag; }
}
