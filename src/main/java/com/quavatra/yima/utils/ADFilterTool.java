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
	
	public static int isOpenTaobao(String url) {
		String str = RhythmUtil.getValue("taobao_config");
		String dir = RhythmUtil.getValue("taobao_load_config");
		
		for (String substr : str.split(",")) {
			if(url.contains(substr)) {
				if(dir.contains(substr)) {
					return 2;
				}
				
				return 1;
			}
		}
		
		return -1;
	}
}
