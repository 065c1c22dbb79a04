package com.quavatra.addam;

/**
 * Ad ids of both networks (GDT and Pangle/toutiao) and the listener that reports an ad's events.
 * The ids are empty until set; with no id the loaders report "no ad" and callers fall back.
 */
public class AdHelper {
    public static String gdtAppId = "";
    public static String ttAppId = "";
    public static String gdtBannerId = "";
    public static String toutiaoBannerId = "";
    public static String nativeExpressPosId = "";
    public static String NATIVE_POS_ID = "";

    public interface AdListener {
        void onResult(String eventType, Object data, int errorCode);
    }
}
