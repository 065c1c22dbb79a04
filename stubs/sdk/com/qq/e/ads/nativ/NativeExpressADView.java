// Stand-in for the GDT (Tencent ad network) SDK, which is not served and whose ad service is not rebuilt: the view of
// one native express ad (none is ever delivered).
package com.qq.e.ads.nativ;

import android.content.Context;
import android.widget.FrameLayout;

public class NativeExpressADView extends FrameLayout {
    public NativeExpressADView(Context context) {
        super(context);
    }

    public void render() {
    }
}
