/*
 * Formats the red, green and blue channels of a packed color int as a lowercase "#rrggbb" string,
 * dropping alpha.
 */
package com.quavatra.base.util.sensitive;

import android.graphics.Color;

public class ColorUtils {
    /**
     * 十六进制颜色编码（RGB颜色值）
     */
    public static String toHexEncoding(int rgb) {
        StringBuffer sb = new StringBuffer();
        String r, g, b;
        //将R,G,B换成16进制字符串

        r = Integer.toHexString(Color.red(rgb));
        g = Integer.toHexString(Color.green(rgb));
        b = Integer.toHexString(Color.blue(rgb));
        //判断获取到的R,G,B值的长度 如果长度等于1
        //给r,g或b的值前加"0"
        r = r.length() == 1 ? 0 + r : r;
        g = g.length() == 1 ? 0 + g : g;
        b = b.length() == 1 ? 0 + b : b;

        //合并R,G,B
        sb.append("#" + r);
        sb.append(g);
        sb.append(b);
        return sb.toString();

    }
}
