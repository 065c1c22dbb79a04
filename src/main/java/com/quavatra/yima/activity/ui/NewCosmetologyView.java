/*
 * Builds a four-tab pager of health topics: two grids of topic shortcuts built here, a
 * PregnantView and a star detail view. The constructor inflates the layout and runs initViews,
 * which prepares the first two pages and the star view. initPages must come after it because it
 * puts those views into the page list. Each shortcut carries a string resource id and a title as
 * view tags, and onClick reads both back to open ReduceDetailActivity. After layout, setIndicator
 * narrows each tab to its text width, reaching the tab's private text view through reflection.
 */
package com.quavatra.yima.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.starts.view.CustomViewPager;
import com.quavatra.yima.R;
import com.quavatra.yima.activity.HealthySearchActivity;
import com.quavatra.yima.activity.ReduceDetailActivity;
import com.quavatra.yima.activity.RhythmMainActivity;
import com.quavatra.zl_stars.activity.ui.ZlStarDetailView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/****
 * 瘦身美容页
 *
 ****/
public class NewCosmetologyView extends RelativeLayout implements View.OnClickListener {

    private TabLayout tabLayout;
    private CustomViewPager viewPager;
    public CosmetologyPagerAdapter pagerAdapter;

    private LinearLayout reduceLayout1, reduceLayout2, reduceLayout3;
    private LinearLayout cosmetologyLayout;
    private List<View> pages;
    private String[] pageTitles = null;
    private Drawable[] cosmetologyIcons = null;
    /**
     * Matched by index to the children of the cosmetology layout, which must not have more than
     * these eight children.
     */
    private int[] cosmetologyFirstTags = new int[]{R.string.dabaidoudou,
            R.string.douyinzoukai, R.string.gaobieheitou, R.string.hufubibei,
            R.string.meibaimiaozhao, R.string.meizhuangtieshi, R.string.qubandaren,
            R.string.shuichengmeiren,};
    /**
     * Titles matched by index to cosmetologyFirstTags.
     */
    private String[] cosmetologySecondTags = new String[]{"打败痘痘", "痘印走开",
            "告别黑头", "护肤必备", "美白妙招", "美妆贴士", "祛斑达人", "睡成美人",};

    /**
     * Icons exist only for the first two reduce rows; the third row's items are LinearLayouts with
     * no icon.
     */
    private Drawable[][] reduceIcons = null;
    /**
     * Each cell pairs with the same cell of reduceSecondTags, and the row lengths of 5, 4 and 5
     * cap how many children each reduce layout may hold.
     */
    private int[][] reduceFirstTags = new int[][]{{R.string.fengxiong,
            R.string.shoutun, R.string.majiaxian, R.string.shoutuicao,
            R.string.shoufucao}, {R.string.shouyaocao, R.string.shouliancao,
            R.string.shouhudiebi, R.string.shouquanshen}, {
            R.string.ershitianshoushenjihua, R.string.shitianshoushenjihua,
            R.string.yinshiwuqu, R.string.yundongwuqu, R.string.jianfeiyaowuqu}};
    private String[][] reduceSecondTags = new String[][]{{"丰胸", "翘臀", "马甲线",
            "瘦腿操", "瘦腹操"}, {"瘦腰操", "瘦脸操", "瘦手臂", "瘦全身"}, {
            "20天瘦身计划", "30天瘦身计划", "饮食误区", "运动误区", "减肥药误区"}};

    private View reducePage1;
    private View cosmetologyPage;

    private Context context;
    private ZlStarDetailView starView;
    private ImageView searchView;


    public NewCosmetologyView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_page_reduce, this);
        initViews();
        initPages();
    }


    private void initPages() {
        pages = new ArrayList<View>();
        // The order of pages fixes the tab order and must match pageTitles.
        pages.add(reducePage1);
        pages.add(cosmetologyPage);
        pages.add(new PregnantView(getContext()));
        pages.add(starView);
        String news_url = PrefsHelper.getString("news_url");
        pageTitles = new String[]{"瘦身", "美容", "备孕", "星座"};
        pagerAdapter = new CosmetologyPagerAdapter();
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // A stored "news_url" opens the last tab, index 3, which is the star view; the value is
        // read only for this choice.
        if (TextUtils.isEmpty(news_url)) {
            viewPager.setCurrentItem(0);
        } else {
            viewPager.setCurrentItem(pageTitles.length - 1);
        }

        // Posted so it runs after layout, when the tab text views have widths; setIndicator still
        // measures any that report zero.
        tabLayout.post(() -> applyIndicator());
    }


    private void initViews() {
        tabLayout = (TabLayout) findViewById(R.id.reduceTabs);
        viewPager = (CustomViewPager) findViewById(R.id.reduceViewPager);
        reducePage1 = LayoutInflater.from(context).inflate(
                R.layout.view_reduce_page1, null, true);
        reduceLayout1 = (LinearLayout) reducePage1
                .findViewById(R.id.layoutReduce1);
        reduceLayout2 = (LinearLayout) reducePage1
                .findViewById(R.id.layoutReduce2);
        reduceLayout3 = (LinearLayout) reducePage1
                .findViewById(R.id.layoutReduce3);

        reduceIcons = new Drawable[2][];
        reduceIcons[0] = new Drawable[]{
                getResources().getDrawable(R.drawable.fengxiong),
                getResources().getDrawable(R.drawable.qiaotun),
                getResources().getDrawable(R.drawable.majiaxian),
                getResources().getDrawable(R.drawable.shoutui),
                getResources().getDrawable(R.drawable.shoufu)};
        reduceIcons[1] = new Drawable[]{
                getResources().getDrawable(R.drawable.shouyao),
                getResources().getDrawable(R.drawable.shoulian),
                getResources().getDrawable(R.drawable.shoushoubi),
                getResources().getDrawable(R.drawable.shouquanshen),};
        // setCompoundDrawables draws nothing unless bounds are set, so every icon gets bounds of
        // half its minimum size. Example: a 96 by 96 drawable is drawn at 48 by 48.
        for (int i = 0; i < reduceIcons.length; i++) {
            for (int j = 0; j < reduceIcons[i].length; j++) {
                reduceIcons[i][j].setBounds(0, 0,
                        reduceIcons[i][j].getMinimumWidth() / 2,
                        reduceIcons[i][j].getMinimumHeight() / 2);
            }
        }

        TextView reduceText1;
        // Every child of the first row is cast to TextView and tagged by its index, which must
        // stay below five.
        for (int i = 0; i < reduceLayout1.getChildCount(); i++) {
            reduceText1 = (TextView) reduceLayout1.getChildAt(i);
            reduceText1.setTag(R.id.reduce_first_tag, reduceFirstTags[0][i]);
            reduceText1.setTag(R.id.reduce_second_tag, reduceSecondTags[0][i]);
            reduceText1.setOnClickListener(this);
            reduceText1.setCompoundDrawables(null, reduceIcons[0][i], null, null);
        }

        TextView reduceText2;
        for (int i = 0; i < reduceLayout2.getChildCount(); i++) {
            // Children that are not text are skipped but still use an index, so the tag arrays
            // line up with child positions. Example: if child 1 is not a TextView, child 2 takes
            // the tags at index 2.
            if (reduceLayout2.getChildAt(i) instanceof TextView) {
                reduceText2 = (TextView) reduceLayout2.getChildAt(i);
                reduceText2.setTag(R.id.reduce_first_tag, reduceFirstTags[1][i]);
                reduceText2.setTag(R.id.reduce_second_tag, reduceSecondTags[1][i]);
                reduceText2.setOnClickListener(this);
                reduceText2.setCompoundDrawables(null, reduceIcons[1][i], null, null);
            }
        }

        LinearLayout reduceLayout;
        // Items in the third row are tagged and made clickable like the text items, but get no
        // icon.
        for (int i = 0; i < reduceLayout3.getChildCount(); i++) {
            reduceLayout = (LinearLayout) reduceLayout3.getChildAt(i);
            reduceLayout.setTag(R.id.reduce_first_tag, reduceFirstTags[2][i]);
            reduceLayout.setTag(R.id.reduce_second_tag, reduceSecondTags[2][i]);
            reduceLayout.setOnClickListener(this);
        }

        cosmetologyPage = LayoutInflater.from(context).inflate(
                R.layout.view_page_cosmetology, null, true);
        cosmetologyLayout = (LinearLayout) cosmetologyPage
                .findViewById(R.id.layoutCosmetology);
        cosmetologyIcons = new Drawable[]{
                getResources().getDrawable(R.drawable.meirong1),
                getResources().getDrawable(R.drawable.meirong2),
                getResources().getDrawable(R.drawable.meirong3),
                getResources().getDrawable(R.drawable.meirong4),
                getResources().getDrawable(R.drawable.meirong5),
                getResources().getDrawable(R.drawable.meirong6),
                getResources().getDrawable(R.drawable.meirong7),
                getResources().getDrawable(R.drawable.meirong8),};
        for (int i = 0; i < cosmetologyIcons.length; i++) {
            cosmetologyIcons[i].setBounds(0, 0,
                    cosmetologyIcons[i].getMinimumWidth() / 2,
                    cosmetologyIcons[i].getMinimumHeight() / 2);
        }
        TextView cosmetologyText;
        for (int i = 0; i < cosmetologyLayout.getChildCount(); i++) {
            cosmetologyText = (TextView) cosmetologyLayout.getChildAt(i);
            cosmetologyText.setTag(R.id.reduce_first_tag, cosmetologyFirstTags[i]);
            cosmetologyText.setTag(R.id.reduce_second_tag, cosmetologySecondTags[i]);
            cosmetologyText.setOnClickListener(this);
            cosmetologyText.setCompoundDrawables(cosmetologyIcons[i], null,
                    null, null);
        }

        starView = new ZlStarDetailView(context);
        // The star view's listener asks the main activity, when one exists, to reload its star
        // frame.
        starView.setStarListener(() -> {
            if (RhythmMainActivity.instance != null) {
                RhythmMainActivity.instance.reloadStarFrame();
            }
        });
        String key = PrefsHelper.getString("stars_key");
        // A stored key is applied only when it is non-empty and not the literal text "null".
        if (!TextUtils.isEmpty(key) && !"null".equals(key)) {
            starView.setKey(key);
        }


    }


    private void applyIndicator() {
        setIndicator(tabLayout, 25, 25);
    }


    @Override
    public void onClick(View v) {
        // Every clickable shortcut got both tags in initViews; the first is a resource id stored
        // as an int and turned back into an int through its string form.
        int tag = Integer.parseInt(v.getTag(R.id.reduce_first_tag)
                .toString());
        String title = v.getTag(R.id.reduce_second_tag).toString();
        Intent intent = new Intent(context, ReduceDetailActivity.class);
        intent.putExtra("tag", tag);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent msg) {
        // Menu and back report unhandled, so this view never consumes them; other keys get the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return false;
        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
            return false;
        } else {
            return super.onKeyDown(keyCode, msg);
        }
    }

    /**
     * Serves the fixed views built in initPages instead of creating pages. instantiateItem
     * attaches the same instance each time and destroyItem detaches it, and isViewFromObject
     * compares by identity because the returned object is the view itself.
     */
    public class CosmetologyPagerAdapter extends PagerAdapter {

        @Override
        public CharSequence getPageTitle(int position) {
            return pageTitles[position];
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView(pages.get(position));
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(pages.get(position));
            return pages.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }


    /**
     * Assumes the TabLayout's first child is the LinearLayout strip that holds the tab views, and
     * that each tab view has a field named textView. Each tab loses its padding, is sized to its
     * text width, and gets leftDip and rightDip as margins in pixels. If the field lookup fails,
     * the error is logged and the loop stops, so earlier tabs stay changed and later ones do not.
     */
    public void setIndicator(TabLayout tabs, int leftDip, int rightDip) {
        try {
            LinearLayout tabStrip = (LinearLayout) tabs.getChildAt(0);

            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                View tabView = tabStrip.getChildAt(i);

                Field mTextViewField = tabView.getClass().getDeclaredField("textView");
                mTextViewField.setAccessible(true);

                TextView mTextView = (TextView) mTextViewField.get(tabView);

                tabView.setPadding(0, 0, 0, 0);

                int width = mTextView.getWidth();
                // Width is zero before layout; measure(0, 0) measures with no limits, giving the
                // text's natural width.
                if (width == 0) {
                    mTextView.measure(0, 0);
                    width = mTextView.getMeasuredWidth();
                }

                LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) tabView.getLayoutParams();

                params.width = width;

                params.leftMargin = leftDip;
                params.rightMargin = rightDip;
                tabView.setLayoutParams(params);

                tabView.invalidate();
            }

        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    /**
     * The view is cast to ImageView, so any other type throws; a null view does nothing. Once set,
     * a tap opens HealthySearchActivity.
     */
    public void setSearch(View view) {
        searchView = (ImageView) view;
        if (searchView != null) {
            searchView.setVisibility(View.VISIBLE);
            searchView.setOnClickListener(new ViewClickListener() {
                @Override
                public void onViewClick(View v) {
                    Intent intent = new Intent(context, HealthySearchActivity.class);
                    context.startActivity(intent);
                }
            });
        }

    }


}
