/*
 * Shows one of four content pages, chosen by the "more_item_type" intent extra: a horoscope view
 * for "0", a weight-loss grid for "1", a skincare list for "2" and a pregnancy-preparation view
 * for "3". initViews inflates the page for the type. setupContent then sets the title, adds the
 * page and builds scaled icons, and bindItemViews tags each entry and attaches those icons, so
 * they must run in that order. Tapping an entry opens ReduceDetailActivity with the entry's string
 * resource id and title, both read from its view tags.
 */
package com.quavatra.yima.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.R;
import com.quavatra.yima.activity.ui.PregnantView;
import com.quavatra.yima.view.slideview.BaseSwipeBackActivity;
import com.quavatra.zl_stars.activity.ui.ZlStarDetailView;

public class MoreItemActivity extends BaseSwipeBackActivity {

    private Context context;

    private ImageView backButton;// 返回按钮
    private TextView titleView;// 标题
    private FrameLayout contentLayout;// 内容

    // 减肥和美容护肤的Layout
    private View reduceView;
    private View cosmeticView;

    // 减肥
    private LinearLayout reduceLayout1;
    private LinearLayout reduceLayout2;
    private LinearLayout reduceLayout3;

    // 美容护肤
    private LinearLayout cosmeticLayout;
    /**
     * This array and reduceDrawables are filled by setupContent only, for types "2" and "1"
     * respectively, and stay null for other types; bindItemViews reads each one only in its
     * matching branch.
     */
    private Drawable[] cosmeticDrawables = null;

    // 减肥
    private Drawable[][] reduceDrawables = null;

    /**
     * Replaced by the intent extra in initViews. A missing extra makes it null, which matches no
     * type, so no title text is set and no content is added.
     */
    private String itemType = "0";

    /**
     * One listener serves the back button and every entry, and it tells them apart by comparing
     * the clicked view with backButton.
     */
    private MoreItemClickListener clickListener = new MoreItemClickListener();

    // 以下是美容护肤的内容
    private int[] titleResIds = {R.string.dabaidoudou, R.string.douyinzoukai,
            R.string.gaobieheitou, R.string.hufubibei, R.string.meibaimiaozhao,
            R.string.meizhuangtieshi, R.string.qubandaren,
            R.string.shuichengmeiren};

    /**
     * Parallel to titleResIds: the child at index i of cosmeticLayout gets titleResIds[i] and
     * titles[i]. Both arrays therefore need at least as many items (8) as that layout has
     * children.
     */
    private String[] titles = {"打败痘痘", "痘印走开", "告别黑头", "护肤必备", "美白妙招",
            "美妆贴士", "祛斑达人", "睡成美人"};

    // 以下是减肥的数据
    private int[][] reduceTagIds = {
            {R.string.fengxiong, R.string.shoutun, R.string.majiaxian,
                    R.string.shoutuicao, R.string.shoufucao},
            {R.string.shouyaocao, R.string.shouliancao, R.string.shouhudiebi,
                    R.string.shouquanshen},
            {R.string.ershitianshoushenjihua, R.string.shitianshoushenjihua,
                    R.string.yinshiwuqu, R.string.yundongwuqu,
                    R.string.jianfeiyaowuqu}};
    /**
     * Rows match reduceTagIds and the three grids layoutReduce1 to layoutReduce3. bindItemViews
     * indexes by child position, so the row lengths 5, 4 and 5 cap how many children each grid may
     * have.
     */
    private String[][] reduceTitles = {{"丰胸", "翘臀", "马甲线", "瘦腿操", "瘦腹操"},
            {"瘦腰操", "瘦脸操", "瘦手臂", "瘦全身"}, {"20天瘦身计划", "30天瘦身计划", "饮食误区",
            "运动误区", "减肥药误区"}};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        context = this;
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_more_item);

        initViews();
        setupContent();
        bindItemViews();
    }

    /**
     * Gives each entry two tags, the string resource id under reduce_first_tag and the title under
     * reduce_second_tag, which MoreItemClickListener reads back. Types "0" and "3" only get the
     * back-button listener.
     */
    private void bindItemViews() {
        backButton.setOnClickListener(clickListener);

        if ("1".equals(itemType)) {
            // Every child of the first grid is cast to TextView. Child i gets entry i of row 0, so
            // a sixth child would run past the five-item row.
            for (int index = 0; index < reduceLayout1.getChildCount(); index++) {
                TextView reduceTv = (TextView) reduceLayout1
                        .getChildAt(index);
                reduceTv.setTag(R.id.reduce_first_tag,
                        reduceTagIds[0][index]);
                reduceTv.setTag(R.id.reduce_second_tag,
                        reduceTitles[0][index]);
                reduceTv.setOnClickListener(clickListener);
                // setCompoundDrawables uses the bounds set in setupContent, so the icon above the
                // text draws at half its minimum size.
                reduceTv.setCompoundDrawables(null,
                        reduceDrawables[0][index], null, null);
            }

            for (int index = 0; index < reduceLayout2.getChildCount(); index++) {
                // Children that are not TextViews are skipped but still use up an index, so the
                // TextViews must sit at child positions 0 to 3 to fit row 1.
                if (reduceLayout2.getChildAt(index) instanceof TextView) {
                    TextView reduceTv = (TextView) reduceLayout2
                            .getChildAt(index);
                    reduceTv.setTag(R.id.reduce_first_tag,
                            reduceTagIds[1][index]);
                    reduceTv.setTag(R.id.reduce_second_tag,
                            reduceTitles[1][index]);
                    reduceTv.setOnClickListener(clickListener);
                    reduceTv.setCompoundDrawables(null,
                            reduceDrawables[1][index], null, null);
                }
            }
            // Children of the third grid are LinearLayouts; they get the tags and the listener but
            // no icon, since reduceDrawables has no row 2.
            for (int index = 0; index < reduceLayout3.getChildCount(); index++) {
                LinearLayout layout = (LinearLayout) reduceLayout3
                        .getChildAt(index);
                layout.setTag(R.id.reduce_first_tag, reduceTagIds[2][index]);
                layout.setTag(R.id.reduce_second_tag, reduceTitles[2][index]);
                layout.setOnClickListener(clickListener);
            }
        } else if ("2".equals(itemType)) {

            // Skincare entries get their icon on the left instead of on top, with the same tag
            // scheme as the weight-loss grids.
            for (int index = 0; index < cosmeticLayout.getChildCount(); index++) {
                TextView reduceTv = (TextView) cosmeticLayout.getChildAt(index);
                reduceTv.setTag(R.id.reduce_first_tag, titleResIds[index]);
                reduceTv.setTag(R.id.reduce_second_tag, titles[index]);
                reduceTv.setOnClickListener(clickListener);
                reduceTv.setCompoundDrawables(cosmeticDrawables[index], null,
                        null, null);
            }

        }
    }

    /**
     * Sets the title and adds the page for the chosen type to contentLayout. For "1" and "2" it
     * also builds the icon arrays that bindItemViews reads afterwards.
     */
    private void setupContent() {
        if ("0".equals(this.itemType)) {// 星座运势


            titleView.setText("星座运势");
            final ZlStarDetailView starDetailView = new ZlStarDetailView(
                    context);
            // On refresh, the horoscope view asks the main activity to reload its star frame if
            // the static instance is still set; when it is null nothing happens.
            starDetailView.setStarListener(new ZlStarDetailView.StarListener() {
                @Override
                public void onRefresh() {
                    RhythmMainActivity mainActivity = RhythmMainActivity.instance;
                    if (mainActivity != null) {
                        mainActivity.reloadStarFrame();
                    }
                }
            });

            String star_key = PrefsHelper.getString("stars_key");
            // A stored key is applied only when it is non-empty and is not the literal text
            // "null"; otherwise setKey is not called.
            if (!TextUtils.isEmpty(star_key) && !"null".equals(star_key)) {
                starDetailView.setKey(star_key);
            }
            contentLayout.addView(starDetailView);
        } else if ("1".equals(this.itemType)) {// 减肥
            titleView.setText("减肥计划");
            contentLayout.addView(reduceView);
            // Only two rows are built, matching the two grids that show icons.
            reduceDrawables = new Drawable[][]{
                    {getResources().getDrawable(R.drawable.fengxiong),
                            getResources().getDrawable(R.drawable.qiaotun),
                            getResources().getDrawable(R.drawable.majiaxian),
                            getResources().getDrawable(R.drawable.shoutui),
                            getResources().getDrawable(R.drawable.shoufu)},
                    {getResources().getDrawable(R.drawable.shouyao),
                            getResources().getDrawable(R.drawable.shoulian),
                            getResources().getDrawable(R.drawable.shoushoubi),
                            getResources().getDrawable(R.drawable.shouquanshen)}};
            for (int index = 0; index < reduceDrawables.length; index++) {
                for (int k = 0; k < reduceDrawables[index].length; k++) {
                    // Each icon's bounds are set to half its minimum width and height, using
                    // integer division, so a 121 by 80 icon gets bounds 0, 0, 60, 40.
                    reduceDrawables[index][k].setBounds(0, 0,
                            reduceDrawables[index][k].getMinimumWidth() / 2,
                            reduceDrawables[index][k].getMinimumHeight() / 2);
                }
            }
        } else if ("2".equals(this.itemType)) {
            titleView.setText("美容护肤");
            contentLayout.addView(cosmeticView);
            cosmeticDrawables = new Drawable[]{
                    getResources().getDrawable(R.drawable.meirong1),
                    getResources().getDrawable(R.drawable.meirong2),
                    getResources().getDrawable(R.drawable.meirong3),
                    getResources().getDrawable(R.drawable.meirong4),
                    getResources().getDrawable(R.drawable.meirong5),
                    getResources().getDrawable(R.drawable.meirong6),
                    getResources().getDrawable(R.drawable.meirong7),
                    getResources().getDrawable(R.drawable.meirong8)};
            // Same halving as for the weight-loss icons, with one icon per skincare entry in the
            // order of titles.
            for (int index = 0; index < cosmeticDrawables.length; index++) {
                cosmeticDrawables[index].setBounds(
                        0,
                        0,
                        cosmeticDrawables[index].getMinimumWidth() / 2,
                        cosmeticDrawables[index].getMinimumHeight() / 2);
            }
        } else if ("3".equals(this.itemType)) {// 科学备孕
            titleView.setText("科学备孕");

            contentLayout.addView(new PregnantView(this));
        }
    }

    /**
     * Reads the type first, because it decides which layout to inflate. Only types "1" and "2"
     * inflate a layout here; types "0" and "3" create their view in setupContent.
     */
    private void initViews() {
        Intent intent = getIntent();
        this.itemType = intent.getStringExtra("more_item_type");
        backButton = (ImageView) findViewById(R.id.imgBack);
        titleView = (TextView) findViewById(R.id.tvTitle);
        contentLayout = (FrameLayout) findViewById(R.id.layoutMoreItem);
        if ("1".equals(itemType)) {
            // With a null root the attach flag has no effect, so the page comes back detached and
            // setupContent adds it to contentLayout.
            reduceView = LayoutInflater.from(context).inflate(
                    R.layout.view_reduce_page1, null, true);
            reduceLayout1 = (LinearLayout) reduceView
                    .findViewById(R.id.layoutReduce1);
            reduceLayout2 = (LinearLayout) reduceView
                    .findViewById(R.id.layoutReduce2);
            reduceLayout3 = (LinearLayout) reduceView
                    .findViewById(R.id.layoutReduce3);

        }
        if ("2".equals(itemType)) {
            cosmeticView = LayoutInflater.from(context).inflate(
                    R.layout.view_page_cosmetology, null, true);
            cosmeticLayout = (LinearLayout) cosmeticView
                    .findViewById(R.id.layoutCosmetology);
        }

    }

    /**
     * Handles the back button and every tagged entry. Any view other than backButton must carry
     * both tags set by bindItemViews.
     */
    private class MoreItemClickListener extends ViewClickListener {

        @Override
        public void onViewClick(View view) {
            if (view == backButton) {
                MoreItemActivity.this.onBackPressed();
            } else {

                // The first tag holds the boxed resource id from an int array, so its text parses
                // back to the same int.
                int tag = Integer.parseInt(view.getTag(R.id.reduce_first_tag)
                        .toString());
                String title = view.getTag(R.id.reduce_second_tag).toString();
                // ReduceDetailActivity receives the id as extra "tag" and the visible title as
                // extra "title".
                Intent intent = new Intent(MoreItemActivity.this.context,
                        ReduceDetailActivity.class);
                intent.putExtra("tag", tag);
                intent.putExtra("title", title);
                MoreItemActivity.this.context.startActivity(intent);
            }
        }

    }
}
