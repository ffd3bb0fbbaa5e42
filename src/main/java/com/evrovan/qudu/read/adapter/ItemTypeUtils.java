/*
 * Checks item type codes, where the adapter treats -1 as a group row and 4 as a card.
 */
package com.evrovan.qudu.read.adapter;

public class ItemTypeUtils {

    /**
     * 是否有效的Item Type
     */
    public static boolean isValidType(int type) {
        return type <= 5 && type >= -1;
    }

    /**
     * 是不是标准单元，即不是group和card
     */
    public static boolean isStandardType(int type) {
        return type != -1 && type != 4;
    }

}
