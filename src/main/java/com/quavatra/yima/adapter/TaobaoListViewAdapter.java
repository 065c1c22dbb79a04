/*
 * Shows TaobaoEntity items one per row, each with a struck-through original price, a price with a
 * small coloured prefix, a sales line, a source badge and an optional coupon button. setData
 * assigns the list that getCount and getView read, and getView reuses rows through a tagged
 * ViewHolder. The coupon button opens the entity's coupon link through an ACTION_VIEW intent.
 */
package com.quavatra.yima.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.net.Uri;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.yima.R;
import com.quavatra.yima.model.TaobaoEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class TaobaoListViewAdapter extends BaseAdapter {

    private List<TaobaoEntity> coll;
    private LayoutInflater mInflater;
    private Context ctx;
    private DisplayImageOptions options = null;

    public TaobaoListViewAdapter(Context context) {
        this.ctx = context;
        this.mInflater = LayoutInflater.from(ctx);
        options = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .showImageOnFail(R.drawable.icon_default_loading)
                .showImageForEmptyUri(R.drawable.icon_default_loading)
                .showImageOnLoading(R.drawable.icon_default_loading)
                .cacheOnDisk(true)
                .considerExifParams(true)
                .bitmapConfig(Bitmap.Config.ARGB_8888)
                .build();
    }

    @Override
    public int getCount() {
        // A null list, as before setData is called, counts as empty.
        return coll == null ? 0 : coll.size();
    }

    @Override
    public Object getItem(final int position) {
        return coll.get(position);
    }

    @Override
    public long getItemId(final int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder = null;
        // Inflates and looks up the child views only for a new row; recycled rows get them back
        // from the tag.
        if (view == null) {
            view = mInflater.inflate(R.layout.view_taobao_list_item, null);

            holder = new ViewHolder();
            holder.imgGoods = (ImageView) view.findViewById(R.id.imgGoods);
            holder.tvGoodsName = (TextView) view.findViewById(R.id.tvGoodsName);
            holder.tvOrgPrice = (TextView) view.findViewById(R.id.tvOrgPrice);
            holder.tvPrice = (TextView) view.findViewById(R.id.tvPrice);
            holder.tvSalesNum = (TextView) view.findViewById(R.id.tvSalesNum);
            holder.tvOpenQuan = (TextView) view.findViewById(R.id.tvOpenQuan);
            holder.imgFrom = (ImageView) view.findViewById(R.id.imgFrom);

            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        TaobaoEntity entity = coll.get(position);
        holder.tvGoodsName.setText(entity.D_title);
        holder.tvOrgPrice.setText("￥" + entity.Org_Price + " ");
        // setFlags replaces every paint flag, so anti-aliasing is set again together with the
        // strike-through.
        holder.tvOrgPrice.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        // Html.fromHtml renders the small coloured prefix ahead of the currency sign and price.
        holder.tvPrice.setText(Html.fromHtml("<font color=#bebebe><small>券后</small></font>￥" + entity.Price));
        // Formats the hot_sell string resource with the sales count.
        holder.tvSalesNum.setText(ctx.getString(R.string.hot_sell, entity.Sales_num));
        ImageLoader.getInstance().displayImage(entity.Pic, holder.imgGoods, options);
        // Only IsTmall equal to "0" selects the Taobao badge; any other value, null included,
        // shows Tmall.
        if ("0".equals(entity.IsTmall)) {
            holder.imgFrom.setImageResource(R.drawable.icon_taobao);
        } else {
            holder.imgFrom.setImageResource(R.drawable.icon_tmall);
        }
        // The coupon button needs both a coupon value and a link; clearing the listener stops a
        // recycled row from opening an earlier item's link.
        if (TextUtils.isEmpty(entity.Quan_price) || TextUtils.isEmpty(entity.Quan_m_link)) {
            holder.tvOpenQuan.setVisibility(View.GONE);
            holder.tvOpenQuan.setOnClickListener(null);
        } else {
            // The cast truncates, so a coupon of "5.9" is shown as 5.
            int quanPrice = (int) Float.parseFloat(entity.Quan_price);
            holder.tvOpenQuan.setVisibility(View.VISIBLE);
            holder.tvOpenQuan.setText(ctx.getString(R.string.open_quan, "" + quanPrice));
            // The lambda captures this row's entity, and ACTION_VIEW hands the parsed link to
            // whichever activity handles it.
            holder.tvOpenQuan.setOnClickListener(v -> ctx.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(entity.Quan_m_link))));
        }

        return view;
    }

    /**
     * Assigns the list by reference; getCount and getView read it on their next call.
     */
    public void setData(List<TaobaoEntity> coll) {
        this.coll = coll;
    }

    /**
     * Static holder of one row's child views, stored as the row's tag.
     */
    static class ViewHolder {
        private ImageView imgGoods;
        private TextView tvGoodsName;
        private TextView tvOrgPrice;
        private TextView tvPrice;
        private TextView tvSalesNum;
        private TextView tvOpenQuan;
        private ImageView imgFrom;
    }

}
