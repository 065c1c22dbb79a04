/*
 * Fills a ViewFlipper with banners described by the stored self_splash value, inflating one item
 * per '$'-separated entry of the form image|target. A shown banner loads its image through
 * ImageLoader and opens the target in that item's AdWebView when tapped. Tapping its close text
 * hides the whole flipper and stores a flag keyed by today's date, so banners stay hidden for the
 * rest of that day. The class is a lazily created singleton, and context holds the context of the
 * last flipper passed in.
 */
package com.quavatra.yima.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.util.CommonData;
import com.quavatra.base.util.RhythmUtil;
import com.quavatra.yima.R;
import com.quavatra.yima.view.AdWebView;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.umeng.analytics.MobclickAgent;

public class DoukouUtils {
    private Context context;
    private Runnable scroll = null;
    
    private DoukouUtils() {
    }
    
    public static DoukouUtils getInstance() {
        return SingletonHandler.singleton;
    }

    /**
     * Holder idiom: the instance is built the first time getInstance reads it, and class
     * initialisation guarantees this happens once.
     */
    private static class SingletonHandler {
        private static DoukouUtils singleton = new DoukouUtils();
    }
    
    public void showDoukouBanner(final ViewFlipper viewGroup) {
        if(viewGroup == null) {
            return ;
        }
        this.context = viewGroup.getContext();
        
        String splash = RhythmUtil.getValue("self_splash");
        if(TextUtils.isEmpty(splash)) {
            viewGroup.setVisibility(View.GONE);
            return ;
        }
        
        // '$' and '|' are regex metacharacters, hence the escapes; e.g. a value a.png|u1$b.png|u2
        // yields two items.
        String[] img = splash.split("\\$");
        for (int i = 0; i < img.length; i++) {
            View v = LayoutInflater.from(context).inflate(R.layout.view_doukou_banner, null);
                    
            TextView tvAd = (TextView) v.findViewById(R.id.tvAd);
            ImageView imgAd = (ImageView) v.findViewById(R.id.imgAd);
            final AdWebView webGoods = (AdWebView) v.findViewById(R.id.webGoods);
            viewGroup.addView(v);
            // Flipping starts as items are added; it is stopped again at the end if there is only
            // one entry.
            viewGroup.startFlipping();
            
            if(!TextUtils.isEmpty(img[i])) {
                // Each non-empty entry needs a '|' followed by a second part, which is read as the
                // target URL.
                final String splashUrl = img[i].split("\\|")[0];
                final String url = img[i].split("\\|")[1];
                
                // Shown only when no close flag exists for today's date and the image name is
                // non-empty; otherwise the whole flipper is hidden, not just this item.
                if(TextUtils.isEmpty(RhythmUtil.getValue("adclose_"+DateUtils.longToDate(System.currentTimeMillis())))
                        && !TextUtils.isEmpty(splashUrl)) {                                        
                    imgAd.setLayoutParams(new RelativeLayout.LayoutParams(
                            RelativeLayout.LayoutParams.MATCH_PARENT, CommonData.screenWidth*15/108));
                    // The event name carries the item index, so each banner position is counted
                    // separately.
                    MobclickAgent.onEvent(context, "selfad_banner_show"+i);
                    viewGroup.setVisibility(View.VISIBLE);
                    ImageLoader.getInstance().displayImage("http://assets.example/doukou/"+splashUrl, imgAd);
                    imgAd.setOnClickListener(new NoDoubleViewClickListener() {
                        
                        @Override
                        public void onNoDoubleClick(View v) {
                            webGoods.loadUrl(url);
                        }
                    });
                    tvAd.setOnClickListener(new NoDoubleViewClickListener() {
                        
                        @Override
                        public void onNoDoubleClick(View v) {
                            MobclickAgent.onEvent(context, "selfad_banner_close");
                            RhythmUtil.saveValue("adclose_"+DateUtils.longToDate(System.currentTimeMillis()), "true");
                            viewGroup.setVisibility(View.GONE);
                        }
                    });
                }else {
                    viewGroup.setVisibility(View.GONE);
                }
            }
        }
        
        // With a single entry there is nothing to flip, so auto-start and flipping are switched
        // off.
        if(img.length == 1) {
            viewGroup.setAutoStart(false);
            viewGroup.stopFlipping();
        }
    }
}
