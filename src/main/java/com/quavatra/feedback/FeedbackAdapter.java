/*
 * Binds FeedbackItem lists to two row layouts. Items whose feedFrom is "dev" get view type 0 and
 * are drawn with the dev_ views; all others get type 1 and the user_ views. TEXT items show their
 * content and hide the image. IMG items hide the text and load an image of a shared size, taken
 * from the local imgPath when it is set and otherwise from content as a URL. Each row reports taps
 * to the ItemClickListener given at construction, and timestamps are shown as relative labels.
 */
package com.quavatra.feedback;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.AppConfig;
import com.quavatra.lib_ad.R;

import common.recycler.adapter.base.BaseAdapter;
import common.recycler.adapter.base.ItemClickListener;
import common.recycler.adapter.base.ViewHolder;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FeedbackAdapter extends BaseAdapter<FeedbackItem>{
    /**
     * One formatter shared by all rows. It is used only for entries at least three days old.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
    private ViewGroup.LayoutParams params;
    private ItemClickListener itemClickListener;
    public FeedbackAdapter(Context context, List<FeedbackItem> data, ItemClickListener<FeedbackItem> clickListener) {
        super(context, data, R.layout.adapter_feedback_dev_reply, R.layout.adapter_feedback_user_reply);
        this.itemClickListener = clickListener;
        // Images take half the screen width, with height width*1000/618. On a 1080 px wide screen
        // that is 540 by 873 (540000 / 618, rounded down). Every image row shares this one params
        // object.
        int width = AppConfig.screenWidth /2;
        int height = width * 1000 / 618;
        params = new LinearLayout.LayoutParams(width, height);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return super.onCreateViewHolder(parent, viewType);
    }

    @Override
    public int getItemType(int position, FeedbackItem item) {
        if ("dev".equals(item.feedFrom)) {
            return 0;
        }else if ("user".equals(item.feedFrom)) {
            return 1;
        }
        return 1;
    }

    @Override
    protected void onBindItem(final ViewHolder holder, final int position, final FeedbackItem item) {
        int itemViewType = getItemViewType(position);
        if (0 == itemViewType) {
            // Items whose type is neither TEXT nor IMG only get their timestamp set.
            if ("TEXT".equals(item.type)) {
                holder.setText(R.id.dev_feedback_content, item.content);
                holder.setVisibility(R.id.dev_feedback_content, View.VISIBLE);
                holder.setVisibility(R.id.dev_feedback_image, View.GONE);
            }else if ("IMG".equals(item.type)) {
                holder.setText(R.id.dev_feedback_content, "");
                holder.setVisibility(R.id.dev_feedback_content, View.GONE);
                holder.setVisibility(R.id.dev_feedback_image, View.VISIBLE);
                holder.getView(R.id.dev_feedback_image).setLayoutParams(params);
                // A non-empty local path is used in place of the remote URL in content.
                if (!TextUtils.isEmpty(item.imgPath)) {
                    holder.setLocalImage(R.id.dev_feedback_image, item.imgPath);
                }else {
                    holder.setImageUrl(R.id.dev_feedback_image, item.content);
                }
            }
            holder.setText(R.id.dev_feedback_timestamp, formatTime(item.timestamp));
        }else if (1 == itemViewType) {
            if ("TEXT".equals(item.type)) {
                holder.setText(R.id.user_feedback_content, item.content);
                holder.setVisibility(R.id.user_feedback_content, View.VISIBLE);
                holder.setVisibility(R.id.user_feedback_image, View.GONE);
            }else if ("IMG".equals(item.type)) {
                holder.setText(R.id.user_feedback_content, "");
                holder.setVisibility(R.id.user_feedback_content, View.GONE);
                holder.setVisibility(R.id.user_feedback_image, View.VISIBLE);
                holder.setImageUrl(R.id.user_feedback_image, item.content);// 为ImageView设置图片
                holder.getView(R.id.user_feedback_image).setLayoutParams(params);
                if (!TextUtils.isEmpty(item.imgPath)) {
                    holder.setLocalImage(R.id.user_feedback_image, item.imgPath);
                }else {
                    holder.setImageUrl(R.id.user_feedback_image, item.content);
                }
            }
            holder.setText(R.id.user_feedback_timestamp, formatTime(item.timestamp));
        }
        // The listener captures the position and item bound here and passes the row's itemView to
        // the callback.
        holder.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View v) {
                itemClickListener.onItemClick(holder.getItemView(), position, item);
            }
        });

    }
    /**
     * Picks a label by age: under a minute gives 刚刚, under an hour whole minutes, under a day
     * whole hours, under three days whole days, and anything older the yyyy/MM/dd date. For
     * example, 90 minutes is 5,400,000 ms, which is at least an hour and under a day, and
     * 5,400,000 / 3,600,000 gives 1 hour.
     */
    private String formatTime(long timestamp) {
        long now = System.currentTimeMillis();
        long duration = now - timestamp;

        final long anHour = 60 * 60 * 1000L;
        final long aDay = 24 * anHour;
        if (duration < anHour) {
            String unit;
            duration = duration / (60 * 1000l);
            // A timestamp in the future gives a negative duration, which also lands here and reads
            // as 刚刚.
            if (duration < 1) {
                unit = "刚刚";
            } else {
                unit = duration + "分钟前";
            }
            return unit;
        }

        String unit;
        if (duration < aDay) {
            duration = duration / anHour;// 小时
            unit = "小时";
            return duration + unit+"前";
        }

        if (duration < 3 * aDay) {
            duration = duration / aDay;// 天
            unit = "天";
            return duration + unit+"前";
        }

        return sdf.format(new Date(timestamp));
    }
}
