/*
 * Binds a mixed list of ad views and content entities into one row layout, showing either the ad
 * frame or the data part of each row. Ad rows move the ad view into the row's ad frame and render
 * it there. BaguaEntity and HealthyEntity rows fill the title and image. convert records each ad's
 * last bound position in mAdViewPositionMap. addAdToPosition and setData change the backing list
 * without refreshing the list view.
 */
package com.quavatra.yima.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.quavatra.yima.R;
import com.quavatra.yima.model.BaguaEntity;
import com.quavatra.yima.model.HealthyEntity;
import com.qq.e.ads.nativ.NativeExpressADView;
import com.yuyh.easyadapter.abslistview.EasyLVAdapter;
import com.yuyh.easyadapter.abslistview.EasyLVHolder;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaguaListViewAdapter extends EasyLVAdapter<Object> {
    /**
     * Maps each ad view to the row position it was last bound at. convert overwrites the entry on
     * every rebind.
     */
    private Map<NativeExpressADView, Integer> mAdViewPositionMap = new HashMap<NativeExpressADView, Integer>();

    public BaguaListViewAdapter(Context context, List<Object> mList) {
        super(context, mList, R.layout.view_bagua_list_item);
    }

    @Override
    public void convert(EasyLVHolder holder, final int position, Object data) {
        if (data instanceof NativeExpressADView) {
            holder.setVisible(R.id.layoutAd, View.VISIBLE);
            holder.setVisible(R.id.layoutData, View.GONE);
            NativeExpressADView expressADView = (NativeExpressADView)data;
            mAdViewPositionMap.put(expressADView, position); // 把每个广告在列表中位置记录下来
            FrameLayout layoutAd = (FrameLayout)holder.getView(R.id.layoutAd);
            // If this frame already holds this exact ad view, the row is left as it is. This skips
            // removing, re-adding and rendering the ad again on each rebind.
            if (layoutAd.getChildCount() > 0
                    && layoutAd.getChildAt(0) == expressADView) {
                return;
            }

            if (layoutAd.getChildCount() > 0) {
                layoutAd.removeAllViews();
            }

            // An Android view can have only one parent, and addView throws if it already has one.
            // The ad may still sit in another recycled row's frame, so it is detached first.
            if (expressADView.getParent() != null) {
                ((ViewGroup)expressADView.getParent()).removeView(expressADView);
            }

            layoutAd.addView(expressADView);
            expressADView.render();
        } else {
            holder.setVisible(R.id.layoutAd, View.GONE);
            holder.setVisible(R.id.layoutData, View.VISIBLE);

            if (data instanceof BaguaEntity) {
                BaguaEntity entity = (BaguaEntity)data;
                holder.setText(R.id.tvTitle, entity.title);
                if (!TextUtils.isEmpty(entity.contentImg) && !entity.contentImg.startsWith("http")) {
                    entity.contentImg = "http:" + entity.contentImg;
                }
                holder.setImageUrl(R.id.imgBagua, entity.contentImg);
            } else if (data instanceof HealthyEntity) {
                HealthyEntity entity = (HealthyEntity) data;
                holder.setText(R.id.tvTitle, entity.title);
                holder.setImageUrl(R.id.imgBagua, entity.img);
            }
        }
    }

    public void addAdToPosition(int position, NativeExpressADView ad) {
        // The position must be from 0 to size minus 1, so appending at index size is rejected. The
        // ad is inserted before the item at that index, which moves later items down by one.
        if (position >= 0 && position < mList.size() && ad != null) {
            mList.add(position, ad);
        }
    }

    public void setData(List<Object> coll) {
        // Only the list reference is replaced. The caller must refresh the list view.
        this.mList = coll;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so inserting an ad changes the id of every item after it.
        return position;
    }
}
