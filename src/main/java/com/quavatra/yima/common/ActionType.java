/*
 * Holds shared string constants: the keys action_type and action_url, under which an action's type
 * and address are passed, and the yima_ codes that each name one opening action.
 */
package com.quavatra.yima.common;

public class ActionType {


    //-----------中间层key
    public static final String ACTION_TYPE = "action_type";
    public static final String ACTION_URL = "action_url";

    /**
     * 购物
     */
    public static final String OPEN_SHOPPING = "yima_10001";
    /**
     * 瘦身
     */
    public static final String OPEN_REDUCE = "yima_10004";
    public static final String OPEN_STARS = "yima_10003";
    /**
     * 变美
     */
    public static final String OPEN_COSMETOLOGY = "yima_10005";
    /**
     * 备孕
     */
    public static final String OPEN_PREGNANCY = "yima_10006";


}
