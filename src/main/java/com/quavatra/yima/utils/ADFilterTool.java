/*
 * Tests a URL against comma-separated substring lists read from stored config values.
 */
package com.quavatra.yima.utils;

import com.quavatra.base.util.RhythmUtil;

public class ADFilterTool {
	public static boolean isNoAd(String url) {		
		String[] adArray = RhythmUtil.getValue("dns_config").split(",");
		for (String ad : adArray) {
			if(url.contains(ad)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * The first taobao_config entry found in the URL decides the result: 2 if that entry also
	 * occurs in taobao_load_config, otherwise 1; -1 when no entry matches.
	 */
	public static int isOpenTaobao(String url) {
		String taobaoConfig = RhythmUtil.getValue("taobao_config");
		String loadConfig = RhythmUtil.getValue("taobao_load_config");
		
		for (String entry : taobaoConfig.split(",")) {
			if(url.contains(entry)) {
				if(loadConfig.contains(entry)) {
					return 2;
				}
				
				return 1;
			}
		}
		
		return -1;
	}
}
