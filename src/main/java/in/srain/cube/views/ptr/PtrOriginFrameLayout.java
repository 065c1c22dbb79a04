package in.srain.cube.views.ptr;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * The project's own pull header (not part of ultra-ptr): PtrClassicFrameLayout whose header also
 * names the host that provides the page, as set by setOriginUrl.
 */
public class PtrOriginFrameLayout extends PtrClassicFrameLayout {

    private TextView originView;

    public PtrOriginFrameLayout(Context context) {
        super(context);
        initOriginView();
    }

    public PtrOriginFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initOriginView();
    }

    public PtrOriginFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initOriginView();
    }

    private void initOriginView() {
        originView = new TextView(getContext());
        originView.setTextSize(10);
        originView.setTextColor(0xFF999999);
        originView.setGravity(Gravity.CENTER);
        getHeader().addView(originView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.TOP));
    }

    /**
     * Shows "网页由 host 提供" in the header; an empty host clears the line.
     */
    public void setOriginUrl(String host) {
        originView.setText(TextUtils.isEmpty(host) ? "" : "网页由 " + host + " 提供");
    }
}
