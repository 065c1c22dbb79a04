// Stand-in for the GDT (Tencent ad network) SDK, which is not served and whose ad service is not rebuilt: the size
// asked for a native express ad.
package com.qq.e.ads.nativ;

public class ADSize {
    public static final int FULL_WIDTH = -1;
    public static final int AUTO_HEIGHT = -2;

    public ADSize(int width, int height) {
    }
}
