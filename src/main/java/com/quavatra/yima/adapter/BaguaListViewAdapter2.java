/*
 * Adapts a list of BaguaEntity and HealthyEntity objects for a ListView without ads. Each row
 * shows a title and an image loaded through the shared ImageLoader instance. Rows are recycled by
 * keeping a ViewHolder in the view's tag. The list stays null until setData is called, and
 * getCount reports 0 while it is null.
 */
package com.quavatra.yima.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.yima.R;
import com.quavatra.yima.model.BaguaEntity;
import com.quavatra.yima.model.HealthyEntity;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class BaguaListViewAdapter2 extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context ctx;

	private DisplayImageOptions options = null;

	private List<Object> coll;

	public BaguaListViewAdapter2(Context context) {
		ctx = context;
		mInflater = LayoutInflater.from(ctx);
		// One options object serves every row. The same placeholder shows while loading, on
		// failure and for an empty URI, and loaded images are cached in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.cacheInMemory(true)
				.showImageOnFail(R.drawable.icon_default_loading)
				.showImageForEmptyUri(R.drawable.icon_default_loading)
				.showImageOnLoading(R.drawable.icon_default_loading)
				.cacheOnDisk(true).considerExifParams(true)// 是否考虑JPEG图像EXIF参数（旋转，翻转）
				.bitmapConfig(Bitmap.Config.ARGB_8888)// 设置图片的解码类型
				.build();
	}

	@Override
	public int getCount() {

		if (coll == null)
			return 0;

		return coll.size();
	}

	@Override
	public Object getItem(int position) {

		return coll.get(position);
	}

	@Override
	public long getItemId(int position) {

		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder viewHolder;
		if (convertView == null) {
			// The row is inflated without a parent, so layout_* attributes on the XML root are not
			// applied.
			convertView = mInflater.inflate(R.layout.view_bagua_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.imgBagua = (ImageView) convertView.findViewById(R.id.imgBagua);
			viewHolder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
			convertView.setTag(viewHolder);
		} else {
			// A recycled view already carries its ViewHolder, which saves the findViewById
			// lookups.
			viewHolder = (ViewHolder) convertView.getTag();
		}

		if (coll.get(position) instanceof BaguaEntity) {
			BaguaEntity entity = (BaguaEntity)coll.get(position);
			viewHolder.tvTitle.setText(entity.title);
			// A URL missing "http", such as "//a/b.png", gets the prefix "http:". The entity is
			// changed in place, so this happens only once per entity.
			if (!TextUtils.isEmpty(entity.contentImg) && !entity.contentImg.startsWith("http")) {
				entity.contentImg = "http:" + entity.contentImg;
			}
			ImageLoader.getInstance().displayImage(entity.contentImg, viewHolder.imgBagua, options);
		} else if (coll.get(position) instanceof HealthyEntity) {
			HealthyEntity entity = (HealthyEntity)coll.get(position);
			viewHolder.tvTitle.setText(entity.title);
			ImageLoader.getInstance().displayImage(entity.img, viewHolder.imgBagua, options);
		}

		return convertView;
	}

	/**
	 * The list is held by reference, and notifyDataSetChanged is not called here.
	 */
	public void setData(List<Object> coll) {
		this.coll = coll;
	}

	static class ViewHolder {
		private ImageView imgBagua;
		private TextView tvTitle;
	}
}
