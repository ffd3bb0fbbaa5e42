package com.evrovan.qudu.base;

/**
 * 登录状态变化（设置页退出登录）的标记。抽屉与新闻列表各自读取并清除自己的一份。
 */
public class LoginStateFlag {
    private static boolean sPending = false;
    private static boolean sFlag = false;

    private LoginStateFlag() {}

    public static void setChanged(boolean changed) {
        sPending = changed;
        sFlag = changed;
    }

    public static boolean isPending() { return sPending; }

    public static void setPending(boolean pending) { sPending = pending; }

    public static boolean isFlagSet() { return sFlag; }

    public static void setFlag(boolean flag) { sFlag = flag; }
}
