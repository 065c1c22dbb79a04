/*
 * Binds a mixed list of GoodModel and TaobaoModel objects to a list view at two products per row,
 * so adapter row n covers items 2n and 2n+1 of the shared list. getCount turns the item count into
 * a row count. getView inflates one two-slot layout, caches its child views in a ViewHolder, then
 * fills the left slot from the first item and the right slot from the second, choosing fields by
 * each item's runtime type. refresh swaps in the backing list that both methods read. Tapping a
 * filled slot starts GoodsDetailActivity with that item.
 */
package com.quavatra.yima.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.listener.NoDoubleViewClickListener;
import com.quavatra.base.view.MiddleImageSpan;
import com.quavatra.base.view.SquareImageView;
import com.quavatra.yima.R;
import com.quavatra.yima.activity.shopping.GoodsDetailActivity;
import com.quavatra.yima.model.GoodModel;
import com.quavatra.yima.model.TaobaoModel;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * 列表适配器
 */
public class GoodsListAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    /**
     * Two-decimal format used only for the coupon-adjusted Taobao price, so 20 is shown as 20.00.
     */
    private DecimalFormat df;
    /**
     * Flat list of items with two items per displayed row; refresh replaces this reference with
     * the list it is given.
     */
    private List<Object> list = new ArrayList<Object>();
    private DisplayImageOptions options = null;

    public GoodsListAdapter(Context ctx) {
        this.mContext = ctx;
        inflater = LayoutInflater.from(mContext);
        df = new DecimalFormat("#.00");
        // Image options shared by every slot: the default loading drawable stands in while
        // loading, on failure and for an empty URI, and results are cached in memory and on disk.
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnFail(R.drawable.icon_default_loading)
                .showImageForEmptyUri(R.drawable.icon_default_loading)
                .showImageOnLoading(R.drawable.icon_default_loading)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .displayer(new SimpleBitmapDisplayer())
                .build();
    }

    @Override
    public int getCount() {
        // Rounds the item count up to whole rows: 5 items give 5 % 2 = 1, so 5 / 2 + 1 = 3 rows; 4
        // items give 2 rows; a null or empty list gives 0.
        if (list != null && list.size() > 0) {
            return list.size() % 2 > 0 ? list.size() / 2 + 1 : list.size() / 2;
        } else {
            return 0;
        }
    }

    @Override
    public Object getItem(int i) {
        return list.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Binds row position and reuses convertView when one is given; the tag set on first inflation
     * holds the fourteen looked-up child views, so recycled rows skip findViewById.
     */
    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        final ViewHolder viewHolder;
        View v = convertView;
        if (convertView == null) {
            viewHolder = new ViewHolder();
            // With a null parent, the layout's root layout attributes are not applied here.
            v = inflater.inflate(R.layout.view_goods_list_item, null);
            viewHolder.layoutItem = (RelativeLayout) v.findViewById(R.id.layoutItem);
            viewHolder.imgIcon = (SquareImageView) v.findViewById(R.id.imgGoodsIcon);
            viewHolder.tvGoodsName = (TextView) v.findViewById(R.id.tvGoodsName);
            viewHolder.tvOrgPrice = (TextView) v.findViewById(R.id.tvOrgPrice);
            viewHolder.tvSalesNum = (TextView) v.findViewById(R.id.tvSalesNum);
            viewHolder.tvPrice = (TextView) v.findViewById(R.id.tvPrice);
            viewHolder.tvQuanPrice = (TextView) v.findViewById(R.id.tvQuanPrice);

            viewHolder.layoutItem1 = (RelativeLayout) v.findViewById(R.id.layoutItem1);
            viewHolder.imgIcon1 = (SquareImageView) v.findViewById(R.id.imgGoodsIcon1);
            viewHolder.tvGoodsName1 = (TextView) v.findViewById(R.id.tvGoodsName1);
            viewHolder.tvOrgPrice1 = (TextView) v.findViewById(R.id.tvOrgPrice1);
            viewHolder.tvSalesNum1 = (TextView) v.findViewById(R.id.tvSalesNum1);
            viewHolder.tvPrice1 = (TextView) v.findViewById(R.id.tvPrice1);
            viewHolder.tvQuanPrice1 = (TextView) v.findViewById(R.id.tvQuanPrice1);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        // 每行显示两个商品，取出本行对应的最多两个元素
        int count = 0;
        // Number of items this row shows: with 5 items, rows 0 and 1 get 2 and row 2 gets 5 - 4 =
        // 1.
        if (list.size() - position * 2 >= 2)
            count = 2;
        else
            count = list.size() - position * 2;

        // View over this row's items, for example indices 4 up to 5 exclusive for row 2 of 5
        // items; an empty result leaves the recycled view's old content in place.
        List<Object> subList = list.subList(position * 2, position * 2 + count);
        if (subList.size() > 0) {
            // 判断类型
            if (subList.get(0) instanceof GoodModel) {
                final GoodModel goods = (GoodModel) subList.get(0);
                // A missing coupon value counts as 0; otherwise the text must parse as a float.
                float quanPrice = TextUtils.isEmpty(goods.Quan_price) ? 0 : Float.parseFloat(goods.Quan_price);
                String picurl = goods.pic;
                // Picture URLs without a scheme, such as ones starting with //, get https:
                // prepended before loading.
                if (!picurl.startsWith("http")) {
                    picurl = "https:" + picurl;
                }
                ImageLoader.getInstance().displayImage(picurl, viewHolder.imgIcon, options);

                // istmall equal to "1" picks the Tmall badge; any other value, null included,
                // picks the Taobao badge.
                int iconId = "1".equals(goods.istmall) ? R.drawable.icon_tmall : R.drawable.icon_taobao;
                Drawable drawable = mContext.getResources().getDrawable(iconId);
                // The badge is drawn at half its intrinsic width and height.
                drawable.setBounds(0, 0, 1 * drawable.getIntrinsicWidth() / 2, 1 * drawable.getIntrinsicHeight() / 2);
                MiddleImageSpan span = new MiddleImageSpan(drawable);
                // The leading space is the placeholder character that the image span replaces, so
                // the badge sits before the title.
                SpannableString ss = new SpannableString(" " + goods.d_title);
                ss.setSpan(span, 0, 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.tvGoodsName.setText(ss);

                // The parenthesised expression is evaluated before it is joined to the currency
                // sign; with a numeric price of 20 and a coupon of 5 it shows the pre-coupon 25.0.
                viewHolder.tvOrgPrice.setText("￥" + (goods.price + quanPrice));
                // Shown again, like the coupon label below, since a recycled Taobao row may have
                // hidden them.
                viewHolder.tvOrgPrice.setVisibility(View.VISIBLE);
                viewHolder.tvOrgPrice.getPaint().setAntiAlias(true);
                // setFlags replaces every paint flag, so anti-aliasing has to be passed again
                // alongside the strike-through.
                viewHolder.tvOrgPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

                // An empty sales count is shown as 0.
                viewHolder.tvSalesNum.setText("月销" + (TextUtils.isEmpty(goods.sales_num) ? "0" : goods.sales_num) + "件");
                viewHolder.tvPrice.setText("￥" + String.valueOf(goods.price));
                viewHolder.tvQuanPrice.setText("券 ￥" + goods.Quan_price);
                viewHolder.tvQuanPrice.setVisibility(View.VISIBLE);

                // The listener is set again on every bind so that a recycled slot opens the item
                // it now shows, passed as a Serializable under the goods key.
                viewHolder.layoutItem.setOnClickListener(new NoDoubleViewClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, GoodsDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goods", goods);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                });
            } else if (subList.get(0) instanceof TaobaoModel) {
                //taobaomodel
                final TaobaoModel taobaoModel = (TaobaoModel) subList.get(0);
                // Taobao picture URLs are used as given, without the scheme fix applied to
                // GoodModel.
                ImageLoader.getInstance().displayImage(taobaoModel.pict_url, viewHolder.imgIcon, options);
                // user_type 1 selects the Tmall badge; any other value selects Taobao.
                int iconId = taobaoModel.user_type == 1 ? R.drawable.icon_tmall : R.drawable.icon_taobao;
                Drawable drawable = mContext.getResources().getDrawable(iconId);
                drawable.setBounds(0, 0, 1 * drawable.getIntrinsicWidth() / 2, 1 * drawable.getIntrinsicHeight() / 2);
                MiddleImageSpan span = new MiddleImageSpan(drawable);

                SpannableString ss = new SpannableString(" " + taobaoModel.title);
                ss.setSpan(span, 0, 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                viewHolder.tvGoodsName.setText(ss);

                // Starts from the listed and discounted prices; the coupon branch below may
                // replace both.
                viewHolder.tvOrgPrice.setText("￥" + taobaoModel.reserve_price);
                viewHolder.tvOrgPrice.getPaint().setAntiAlias(true);
                viewHolder.tvOrgPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

                viewHolder.tvSalesNum.setText("月销" + taobaoModel.volume + "件");
                viewHolder.tvPrice.setText("￥" + taobaoModel.zk_final_price);

                if (TextUtils.isEmpty(taobaoModel.coupon_click_url)) {
                    //链接为空，没有优惠券
                    viewHolder.tvQuanPrice.setVisibility(View.GONE);
                    //zk_final_price == reserve_price,隐藏原价
                    if (taobaoModel.zk_final_price.equals(taobaoModel.reserve_price)) {
                        // INVISIBLE rather than GONE keeps the slot's spacing while hiding a
                        // struck price that would only repeat the shown price.
                        viewHolder.tvOrgPrice.setVisibility(View.INVISIBLE);
                    } else {
                        viewHolder.tvOrgPrice.setVisibility(View.VISIBLE);
                    }
                } else {
                    // With a coupon the struck-through price shows again, though an earlier row may
                    // have hidden it.
                    viewHolder.tvOrgPrice.setVisibility(View.VISIBLE);
                    // Only coupon text containing both markers is parsed; otherwise the coupon
                    // label hides and the listed and discounted prices stay as set above.
                    String couponInfo = taobaoModel.coupon_info;
                    if (couponInfo.contains("满") && couponInfo.contains("减")) {
                        viewHolder.tvQuanPrice.setVisibility(View.VISIBLE);
                        // Takes the text after the last 减 up to but not including the final
                        // character, so 满20元减5元 yields 5.
                        String couponPrice = couponInfo.substring(couponInfo.lastIndexOf("减") + 1, couponInfo.length() - 1);
                        viewHolder.tvQuanPrice.setText("券 ￥" + couponPrice);
                        // Once a coupon applies, the struck price switches to zk_final_price_wap.
                        viewHolder.tvOrgPrice.setText("￥" + taobaoModel.zk_final_price_wap);

                        // The shown price is the discounted price minus the coupon: 25.00 - 5 =
                        // 20.0, which df formats as 20.00; both strings must parse as doubles.
                        Double price = Double.parseDouble(taobaoModel.zk_final_price) - Double.parseDouble(couponPrice);
                        viewHolder.tvPrice.setText("￥" + df.format(price));
                    } else {
                        viewHolder.tvQuanPrice.setVisibility(View.GONE);
                    }
                }
                viewHolder.layoutItem.setOnClickListener(new NoDoubleViewClickListener() {
                    @Override
                    public void onNoDoubleClick(View v) {
                        Intent intent = new Intent();
                        intent.setClass(mContext, GoodsDetailActivity.class);
                        Bundle bundle = new Bundle();
                        bundle.putSerializable("goods", taobaoModel);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                });
            }
            // The second slot is bound the same way as the first, into the views suffixed 1; each
            // branch makes it visible first, because an earlier odd-length last row may have
            // hidden it.
            if (subList.size() > 1) {
                if (subList.get(1) instanceof GoodModel) {
                    viewHolder.layoutItem1.setVisibility(View.VISIBLE);
                    final GoodModel goods = (GoodModel) subList.get(1);
                    float quanPrice = TextUtils.isEmpty(goods.Quan_price) ? 0 : Float.parseFloat(goods.Quan_price);

                    String picurl = goods.pic;
                    if (!picurl.startsWith("http")) {
                        picurl = "https:" + picurl;
                    }
                    ImageLoader.getInstance().displayImage(picurl, viewHolder.imgIcon1, options);

                    int iconId = "1".equals(goods.istmall) ? R.drawable.icon_tmall : R.drawable.icon_taobao;
                    Drawable drawable = mContext.getResources().getDrawable(iconId);
                    drawable.setBounds(0, 0, 1 * drawable.getIntrinsicWidth() / 2, 1 * drawable.getIntrinsicHeight() / 2);
                    MiddleImageSpan span = new MiddleImageSpan(drawable);
                    SpannableString ss = new SpannableString(" " + goods.d_title);
                    ss.setSpan(span, 0, 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.tvGoodsName1.setText(ss);

                    viewHolder.tvOrgPrice1.setText("￥" + (goods.price + quanPrice));
                    viewHolder.tvOrgPrice1.setVisibility(View.VISIBLE);
                    viewHolder.tvOrgPrice1.getPaint().setAntiAlias(true);
                    viewHolder.tvOrgPrice1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

                    viewHolder.tvSalesNum1.setText("月销" + (TextUtils.isEmpty(goods.sales_num) ? "0" : goods.sales_num) + "件");
                    viewHolder.tvPrice1.setText("￥" + String.valueOf(goods.price));
                    viewHolder.tvQuanPrice1.setText("券 ￥" + goods.Quan_price);
                    viewHolder.tvQuanPrice1.setVisibility(View.VISIBLE);

                    viewHolder.layoutItem1.setOnClickListener(new NoDoubleViewClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mContext, GoodsDetailActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("goods", goods);
                            intent.putExtras(bundle);
                            mContext.startActivity(intent);
                        }
                    });
                } else if (subList.get(1) instanceof TaobaoModel) {
                    //taobaomodel
                    viewHolder.layoutItem1.setVisibility(View.VISIBLE);
                    final TaobaoModel taobaoModel = (TaobaoModel) subList.get(1);
                    // As in the left slot, the Taobao picture URL is loaded without a scheme fix.
                    ImageLoader.getInstance().displayImage(taobaoModel.pict_url, viewHolder.imgIcon1, options);
                    int iconId = taobaoModel.user_type == 1 ? R.drawable.icon_tmall : R.drawable.icon_taobao;
                    Drawable drawable = mContext.getResources().getDrawable(iconId);
                    drawable.setBounds(0, 0, 1 * drawable.getIntrinsicWidth() / 2, 1 * drawable.getIntrinsicHeight() / 2);
                    MiddleImageSpan span = new MiddleImageSpan(drawable);
                    SpannableString ss = new SpannableString(" " + taobaoModel.title);
                    ss.setSpan(span, 0, 1, SpannableString.SPAN_EXCLUSIVE_EXCLUSIVE);
                    viewHolder.tvGoodsName1.setText(ss);

                    viewHolder.tvOrgPrice1.setText("￥" + taobaoModel.reserve_price);
                    viewHolder.tvOrgPrice1.getPaint().setAntiAlias(true);
                    viewHolder.tvOrgPrice1.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

                    viewHolder.tvSalesNum1.setText("月销" + taobaoModel.volume + "件");
                    viewHolder.tvPrice1.setText("￥" + taobaoModel.zk_final_price);

                    if (TextUtils.isEmpty(taobaoModel.coupon_click_url)) {
                        //链接为空，没有优惠券
                        viewHolder.tvQuanPrice1.setVisibility(View.GONE);
                        //zk_final_price == reserve_price,隐藏原价
                        if (taobaoModel.zk_final_price.equals(taobaoModel.reserve_price)) {
                            viewHolder.tvOrgPrice1.setVisibility(View.INVISIBLE);
                        } else {
                            viewHolder.tvOrgPrice1.setVisibility(View.VISIBLE);
                        }
                    } else {
                        viewHolder.tvOrgPrice1.setVisibility(View.VISIBLE);
                        String couponInfo = taobaoModel.coupon_info;
                        if (couponInfo.contains("满") && couponInfo.contains("减")) {
                            viewHolder.tvQuanPrice1.setVisibility(View.VISIBLE);
                            // Same parse as the left slot: the text after the last 减, minus its
                            // final character.
                            String couponPrice = couponInfo.substring(couponInfo.lastIndexOf("减") + 1, couponInfo.length() - 1);
                            viewHolder.tvQuanPrice1.setText("券 ￥" + couponPrice);
                            viewHolder.tvOrgPrice1.setText("￥" + taobaoModel.zk_final_price_wap);

                            Double price = Double.parseDouble(taobaoModel.zk_final_price) - Double.parseDouble(couponPrice);
                            viewHolder.tvPrice1.setText("￥" + df.format(price));
                        } else {
                            viewHolder.tvQuanPrice1.setVisibility(View.GONE);
                        }
                    }
                    // Rebinding here keeps a recycled right slot pointed at its current item.
                    viewHolder.layoutItem1.setOnClickListener(new NoDoubleViewClickListener() {
                        @Override
                        public void onNoDoubleClick(View v) {
                            Intent intent = new Intent();
                            intent.setClass(mContext, GoodsDetailActivity.class);
                            Bundle bundle = new Bundle();
                            bundle.putSerializable("goods", taobaoModel);
                            intent.putExtras(bundle);
                            mContext.startActivity(intent);
                        }
                    });
                }
            } else {
                // With one item in the row, the right slot becomes INVISIBLE rather than GONE, so
                // it still takes up its space in the layout.
                viewHolder.layoutItem1.setVisibility(View.INVISIBLE);
            }
        }

        return v;
    }

    /**
     * Replaces the backing list by reference; getCount and getView read the new list on their next
     * call.
     */
    public void refresh(List<Object> list) {
        this.list = list;
    }

    /**
     * Holds the views of both slots: the unsuffixed set for the left item and the 1-suffixed set
     * for the right.
     */
    private class ViewHolder {
        private RelativeLayout layoutItem, layoutItem1;
        private SquareImageView imgIcon, imgIcon1;
        private TextView tvGoodsName, tvGoodsName1;
        private TextView tvOrgPrice, tvOrgPrice1;//原价
        private TextView tvPrice, tvPrice1;//现价
        private TextView tvSalesNum, tvSalesNum1;
        private TextView tvQuanPrice, tvQuanPrice1;
    }
}
