/*
 * Shows goods as list rows with a picture, name, struck-through original price, after-coupon
 * price, sales count, a source icon chosen by IsTmall, and an optional coupon button. Rows are
 * recycled through a view holder. Images load through Universal Image Loader, whose options cache
 * in memory and on disk and show one placeholder while loading, for an empty URI and on failure.
 * The coupon button opens its link through an ACTION_VIEW intent, and setItems replaces the list
 * without refreshing.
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

public class TaobaoAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<TaobaoEntity> items;
	private DisplayImageOptions displayOptions  = null;

	public TaobaoAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.showImageOnLoading(R.drawable.icon_default_loading);
		builder.showImageForEmptyUri(R.drawable.icon_default_loading);
		builder.showImageOnFail(R.drawable.icon_default_loading);
		builder.cacheOnDisk(true);
		builder.considerExifParams(true);
		builder.bitmapConfig(Bitmap.Config.ARGB_8888);
		displayOptions = builder.build();
	}

	public void setItems(List<TaobaoEntity> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		if (items == null)
			return 0;

		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	static class TaobaoViewHolder {
		private ImageView picture;
		private TextView nameText;
		private TextView originalPriceText;
		private TextView priceText;
		private TextView salesText;
		private TextView couponText;
		private ImageView sourceIcon;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TaobaoViewHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.view_taobao_list_item,
					null);
			holder = new TaobaoViewHolder();
			holder.picture = (ImageView) convertView.findViewById(R.id.imgGoods);
			holder.nameText = (TextView) convertView.findViewById(R.id.tvGoodsName);
			holder.originalPriceText = (TextView) convertView.findViewById(R.id.tvOrgPrice);
			holder.priceText = (TextView) convertView.findViewById(R.id.tvPrice);
			holder.salesText = (TextView) convertView.findViewById(R.id.tvSalesNum);
			holder.couponText = (TextView) convertView.findViewById(R.id.tvOpenQuan);
			holder.sourceIcon = (ImageView) convertView.findViewById(R.id.imgFrom);
			convertView.setTag(holder);
		} else {
			holder = (TaobaoViewHolder) convertView.getTag();
		}
		TaobaoEntity goods = items.get(position);
		holder.nameText.setText(goods.D_title);
		holder.originalPriceText.setText("￥"+goods.Org_Price+" ");
		// setFlags replaces the paint's whole flag set, so anti-aliasing is listed alongside
		// strike-through to keep it on.
		holder.originalPriceText.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
		// fromHtml turns the font and small tags into styled spans, giving a small grey
		// after-coupon prefix before the price.
		holder.priceText.setText(Html.fromHtml("<font color=#bebebe><small>券后</small></font>￥"+goods.Price));
		
		// Sales_num fills the format argument of the hot_sell string resource.
		holder.salesText.setText(context.getString(R.string.hot_sell, goods.Sales_num));
		ImageLoader.getInstance().displayImage(goods.Pic, holder.picture, displayOptions);
		// Only the exact string "0" selects the first icon, and any other value, including null,
		// selects the second.
		if("0".equals(goods.IsTmall))
		{
			holder.sourceIcon.setImageResource(R.drawable.icon_taobao);
		}else
		{
			holder.sourceIcon.setImageResource(R.drawable.icon_tmall);
		}
		if(!TextUtils.isEmpty(goods.Quan_price) && !TextUtils.isEmpty(goods.Quan_m_link))
		{
			// Requires both coupon fields to be non-empty. The amount is shown truncated toward
			// zero by the int cast, so "5.9" displays as 5.
			int price = (int) Float.parseFloat(goods.Quan_price);
			holder.couponText.setVisibility(View.VISIBLE);
			holder.couponText.setText(context.getString(R.string.open_quan, ""+price));
			// The lambda captures this row's goods, and the listener is replaced on every bind, so
			// a recycled row opens the link of the item it now shows.
			holder.couponText.setOnClickListener(v -> context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(goods.Quan_m_link))));
			
		}else
		{
			holder.couponText.setVisibility(View.GONE);
			// Clearing the listener keeps a recycled, hidden button from still holding the
			// previous item's coupon link.
			holder.couponText.setOnClickListener(null);
		}
		return convertView;
	}
}
