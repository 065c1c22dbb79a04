/*
 * Shows a star-sign card with a title, a sign image, a short description and today's fortune
 * level, lucky number, lucky colour and matching sign. On construction it restores the previously
 * chosen sign from ResultCache, defaulting to index 0. It then fills the fortune fields from a
 * cached JSON entry keyed by date and sign, or, if none exists, fetches them on a background
 * thread through ThreadUtils and applies them on the UI thread of the hosting Activity. Tapping
 * the title, the refresh icon or the change text opens a wheel picker; its choice is saved to the
 * cache and refreshes the card the same way. Tapping the card body opens MoreItemActivity.
 */
package com.quavatra.yima.activity.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.ThreadUtils;
import com.quavatra.base.view.datepicker.OnPickerSelectListener;
import com.quavatra.base.view.datepicker.UIPickerView;
import com.quavatra.starts.api.StarsFetcher;
import com.quavatra.starts.cache.ResultCache;
import com.quavatra.starts.model.TodayStars;
import com.quavatra.yima.R;
import com.quavatra.yima.activity.MoreItemActivity;
import com.quavatra.zl_stars.view.ZlStarLevelView;

public class StarFrameView extends RelativeLayout
{
    private LinearLayout layoutStarFrame;
    private ImageView frameImage;
    private ImageView freshImage;
    private TextView frameTitleText;
    private TextView changeStarsText;
    private TextView frameNumText;
    private TextView frameColorText;
    private TextView matchStarText;
    private TextView frameDesText;

    private ZlStarLevelView fortuneLevelView;
    /**
     * Image resource currently shown in frameImage, looked up from starImageIds by sign index.
     */
    private int starImageRes;

    private UIPickerView starPicker;
    /**
     * Twelve images in the same order as the picker items in showStarPicker, so one index selects
     * the matching image, description and date.
     */
    private int[] starImageIds = new int[] {
            R.drawable.baiyangzuo, R.drawable.jinniuzuo, R.drawable.shuangzizuo, R.drawable.juxiezuo, R.drawable.shizizuo,
            R.drawable.chunvzuo, R.drawable.tianchengzuo, R.drawable.tianxiezuo, R.drawable.sheshouzuo, R.drawable.mojiezuo,
            R.drawable.shuipingzuo, R.drawable.shuangyuzuo
    };
    /**
     * Field initializers run after the RelativeLayout constructor, so getResources is usable here;
     * the entries are indexed by sign position and serve as default descriptions.
     */
    private String[] starPoints = getResources().getStringArray(R.array.stars_point);
    /**
     * The background fetch runnables read selectedStar when they run, so it must hold the sign
     * name before a fetch is queued.
     */
    private String selectedStar = "";
    private String selectedDes = "";
    private Context context;

    public StarFrameView(Context context)
    {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_star_frame, this);
        findViews();
        // Needs findViews first, because it writes into the found views; the listeners are bound
        // afterwards.
        loadSavedStar();
        bindClickListeners();
    }

    private void bindClickListeners()
    {
        layoutStarFrame.setOnClickListener(clickListener);
        freshImage.setOnClickListener(clickListener);
        frameTitleText.setOnClickListener(clickListener);
        changeStarsText.setOnClickListener(clickListener);
    }

    private void findViews()
    {
        layoutStarFrame = (LinearLayout) findViewById(R.id.layoutStarFrame);
        frameImage = (ImageView) findViewById(R.id.imgStarsFrame);
        freshImage = (ImageView) findViewById(R.id.imgStarFresh);
        frameTitleText = (TextView) findViewById(R.id.tvStarFrame);
        changeStarsText = (TextView) findViewById(R.id.tvChangeStars);
        frameNumText = (TextView) findViewById(R.id.tvFrameNum);
        frameColorText = (TextView) findViewById(R.id.tvFrameColor);
        matchStarText = (TextView) findViewById(R.id.tvMatchStar);
        frameDesText = (TextView) findViewById(R.id.tvFrameDes);
        fortuneLevelView = (ZlStarLevelView) findViewById(R.id.rbFrameFortune);
    }

    private StarFrameClickListener clickListener = new StarFrameClickListener();

    private class StarFrameClickListener extends ViewClickListener
    {
        @Override
        public void onViewClick(View v)
        {
            // Views are matched by identity against the fields set in findViews.
            if(v == layoutStarFrame)
            {
                Intent intent = new Intent(context, MoreItemActivity.class);
                // The type is passed as a string, not an int.
                intent.putExtra("more_item_type", "0");
                context.startActivity(intent);
            } else if(v == freshImage || v == frameTitleText)
            {
                // 星座列表
                showStarPicker();
            } else if(v == changeStarsText)
            {
                // 切换星座
                showStarPicker();
            }
        }
    }

    /**
     * The item order here defines the index that is saved as select_stars_index and used for
     * starImageIds, starPoints and the stars_date array.
     */
    private void showStarPicker()
    {
        final String[] items = new String[] {
                "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座", "天蝎座", "射手座", "摩羯座", "水瓶座", "双鱼座"
        };
        final String[] date = getResources().getStringArray(R.array.stars_date);
        // The picker is created once and reused, but its values, title, current item and listener
        // are reset on every call.
        if(starPicker == null)
        {
            starPicker = new UIPickerView(context);
        }

        String sindex = ResultCache.get(context, "select_stars_index");
        // Restores the last saved position, so reopening the picker starts on the current sign; an
        // empty cache entry gives 0.
        selectedIndex = TextUtils.isEmpty(sindex) ? 0 : Integer.parseInt(sindex);// 默认选择白羊座
        starPicker.setWheelValue(items);
        starPicker.setTitle("选择星座");
        starPicker.setCurrentItem(selectedIndex);

        starPicker.setOnPickerSelectListener(new OnPickerSelectListener()
        {
            @Override
            public void onSelect(View view, int index)
            {
                // Name and index are read back from the picker after selection, not from the index
                // argument.
                selectedStar = starPicker.getSelectWheelValue();
                selectedIndex = starPicker.getCurrentItem();// 选择的星座index
                starImageRes = starImageIds[selectedIndex];// 刷新星座框图片
                selectedDes = starPoints[selectedIndex];// 点评也更新

                // The four keys are written together and read back by loadSavedStar and by the
                // picker on its next opening; the index is stored as a decimal string, for example
                // 3 becomes "3".
                ResultCache.put(context, "select_stars", selectedStar);
                ResultCache.put(context, "select_stars_date", date[selectedIndex]);
                ResultCache.put(context, "select_stars_des", selectedDes + "");
                ResultCache.put(context, "select_stars_index", selectedIndex + "");

                // 刷新主界面
                frameTitleText.setText(starPicker.getSelectWheelValue());
                frameImage.setImageResource(starImageRes);
                // The key joins StarsFetcher.getDateKey(), the sign name and "_today", so each
                // sign has its own entry per date key.
                String todayJson = ResultCache.get(context,
                        StarsFetcher.getDateKey() + selectedStar + "_today");
                if(!TextUtils.isEmpty(todayJson))
                {
                    TodayStars todayStars = JSON.parseObject(todayJson, TodayStars.class);
                    // Percent signs are stripped so that the numbers can be parsed.
                    todayStars.all = todayStars.all.replaceAll("%", "");
                    todayStars.health = todayStars.health.replaceAll("%", "");
                    todayStars.money = todayStars.money.replaceAll("%", "");
                    todayStars.love = todayStars.love.replaceAll("%", "");
                    todayStars.work = todayStars.work.replaceAll("%", "");
                    // Maps a percentage onto the level view's scale: "80%" becomes "80", and 80 /
                    // 100 * 5 gives 4.0.
                    fortuneLevelView.setLevelWithAnimation(
                            (Float.parseFloat(todayStars.all) / 100f) * 5);
                    frameNumText.setText(context.getString(
                            R.string.stars_detail_tvlucky_number, todayStars.number + ""));
                    frameColorText.setText(
                            context.getString(R.string.stars_detail_lucky_color, todayStars.color));
                    matchStarText.setText(
                            context.getString(R.string.stars_detail_match, todayStars.QFriend));
                    frameDesText.setText("\t\t" + todayStars.summary);
                } else
                {
                    // With no cached entry, the fetch runs off the UI thread and the card is
                    // updated when the result arrives.
                    ThreadUtils.execute(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // The result is an Object, and only a TodayStars instance is treated
                            // as data. The context is cast to Activity to post back to the UI
                            // thread, so this view must be built with an Activity context.
                            final Object result = StarsFetcher
                                    .getTodayStarsBySign(context, selectedStar);
                            ((Activity) context).runOnUiThread(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    if(result instanceof TodayStars)
                                    {
                                        TodayStars todayStars = (TodayStars) result;
                                        todayStars.all = todayStars.all.replaceAll("%", "");
                                        todayStars.health = todayStars.health.replaceAll("%", "");
                                        todayStars.money = todayStars.money.replaceAll("%", "");
                                        todayStars.love = todayStars.love.replaceAll("%", "");
                                        todayStars.work = todayStars.work.replaceAll("%", "");
                                        fortuneLevelView.setLevelWithAnimation(
                                                (Float.parseFloat(todayStars.all) / 100f) * 5);
                                        frameNumText.setText(context.getString(
                                                R.string.stars_detail_tvlucky_number, todayStars.number + ""));
                                        frameColorText.setText(context.getString(
                                                R.string.stars_detail_lucky_color, todayStars.color));
                                        matchStarText
                                                .setText(context.getString(R.string.stars_detail_match,
                                                        todayStars.QFriend));
                                        frameDesText.setText("\t\t" + todayStars.summary);
                                    } else
                                    {
                                        // Any result that is not TodayStars shows fixed
                                        // placeholder values (level 4, number 7, a fixed colour
                                        // and match text) together with the sign's saved
                                        // description.
                                        fortuneLevelView.setLevelWithAnimation(4);
                                        frameNumText.setText(context.getString(
                                                R.string.stars_detail_tvlucky_number, "7"));
                                        frameColorText.setText(context
                                                .getString(R.string.stars_detail_lucky_color, "红色"));
                                        matchStarText.setText(context.getString(
                                                R.string.stars_detail_match, "射手座"));
                                        frameDesText.setText("\t\t" + selectedDes);
                                    }
                                }
                            });

                        }
                    });
                }
            }
        });
        starPicker.show();// 显示星座选择
    }

    /**
     * Index of the sign being shown; it is set from the cache when the picker opens and from the
     * wheel on selection.
     */
    private int selectedIndex = 0;

    /**
     * Public, so it can be called again to re-read the cached sign; each call repeats the cache
     * lookup and may start another fetch.
     */
    public void loadSavedStar()
    {
        // All three keys are written by the picker's select listener.
        String savedStar = ResultCache.get(context, "select_stars");
        String savedIndex = ResultCache.get(context, "select_stars_index");
        String savedDes = ResultCache.get(context, "select_stars_des");

        // 初始化
        if(!TextUtils.isEmpty(savedStar))
        {
            selectedStar = savedStar;
        } else
        {
            // Default sign when nothing was saved, matching index 0 of starImageIds and
            // starPoints.
            selectedStar = "白羊座";
        }
        frameTitleText.setText(selectedStar);

        if(!TextUtils.isEmpty(savedIndex))
        {
            // The saved index is parsed as an int and used directly as an array index.
            starImageRes = starImageIds[Integer.parseInt(savedIndex)];
        } else
        {
            starImageRes = starImageIds[0];
        }
        frameImage.setImageResource(starImageRes);
        if(!TextUtils.isEmpty(savedDes))
        {
            selectedDes = savedDes;
        } else
        {
            selectedDes = starPoints[0];
        }
        // The description is shown first, so the card has text while today's data is looked up or
        // fetched.
        frameDesText.setText("\t\t" + selectedDes);
        String todayJson = ResultCache.get(context,
                StarsFetcher.getDateKey() + selectedStar + "_today");
        if(!TextUtils.isEmpty(todayJson))
        {
            TodayStars todayStars = JSON.parseObject(todayJson, TodayStars.class);
            // Empty fields get defaults before use; an empty all becomes "0%", which gives level 0
            // once the percent sign is removed.
            if(TextUtils.isEmpty(todayStars.all))
                todayStars.all = "0%";
            if(TextUtils.isEmpty(todayStars.QFriend))
                todayStars.QFriend = "无";
            if(TextUtils.isEmpty(todayStars.color))
                todayStars.color = "无";
            if(TextUtils.isEmpty(todayStars.summary))
                todayStars.summary = "无";
            
            todayStars.all = todayStars.all.replaceAll("%", "");
            fortuneLevelView
                    .setLevelWithAnimation((Float.parseFloat(todayStars.all) / 100f) * 5);
            frameNumText.setText(
                    context.getString(R.string.stars_detail_tvlucky_number, todayStars.number + ""));
            frameColorText.setText(
                    context.getString(R.string.stars_detail_lucky_color, todayStars.color));
            matchStarText
                    .setText(context.getString(R.string.stars_detail_match, todayStars.QFriend));
            frameDesText.setText("\t\t" + todayStars.summary);
        } else
        {
            // Same worker-thread fetch as in the picker, with the result posted back to the UI
            // thread.
            ThreadUtils.execute(new Runnable()
            {
                @Override
                public void run()
                {
                    final Object result = StarsFetcher
                            .getTodayStarsBySign(context, selectedStar);
                    ((Activity) context).runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            // Applies the same empty-field defaults as the cached branch before
                            // the level is computed.
                            if(result instanceof TodayStars)
                            {
                                TodayStars todayStars = (TodayStars) result;
                                if(TextUtils.isEmpty(todayStars.all))
                                    todayStars.all = "0%";
                                if(TextUtils.isEmpty(todayStars.QFriend))
                                    todayStars.QFriend = "无";
                                if(TextUtils.isEmpty(todayStars.color))
                                    todayStars.color = "无";
                                if(TextUtils.isEmpty(todayStars.summary))
                                    todayStars.summary = "无";
                                todayStars.all = todayStars.all.replaceAll("%", "");
                                fortuneLevelView.setLevelWithAnimation(
                                        (Float.parseFloat(todayStars.all) / 100f) * 5);
                                frameNumText.setText(
                                        context.getString(R.string.stars_detail_tvlucky_number,
                                                todayStars.number + ""));
                                frameColorText.setText(context.getString(
                                        R.string.stars_detail_lucky_color, todayStars.color));
                                matchStarText
                                        .setText(context.getString(R.string.stars_detail_match,
                                                todayStars.QFriend));
                                frameDesText.setText("\t\t" + todayStars.summary);
                            } else
                            {
                                // Fixed placeholder values; unlike the picker path, the
                                // description comes from the stars_detail_today_detail string
                                // rather than the sign description.
                                fortuneLevelView.setLevelWithAnimation(4);
                                frameNumText.setText(
                                        context.getString(R.string.stars_detail_tvlucky_number, "7"));
                                frameColorText.setText(
                                        context.getString(R.string.stars_detail_lucky_color, "红色"));
                                matchStarText.setText(
                                        context.getString(R.string.stars_detail_match, "射手座"));
                                frameDesText.setText(
                                        "\t\t" + context.getString(R.string.stars_detail_today_detail));
                            }
                        }
                    });

                }
            });
        }

    }
}
