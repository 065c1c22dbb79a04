/*
 * Shows a list of GirlEntity rows, each with a title and an image decoded from the app's assets by
 * the file name in img. Rows are recycled through a ViewHolder kept in the view's tag. The list is
 * null until setData is called, and getCount then reports 0.
 */
package com.quavatra.yima.adapter;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.yima.R;
import com.quavatra.yima.model.GirlEntity;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class GirlListViewAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private Context ctx;

	private List<GirlEntity> coll;

	public GirlListViewAdapter(Context context) {
		ctx = context;
		mInflater = LayoutInflater.from(ctx);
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
			convertView = mInflater.inflate(R.layout.view_girl_list_item, null);
			viewHolder = new ViewHolder();
			viewHolder.imgGirl = (ImageView) convertView.findViewById(R.id.imgGirl);
			viewHolder.tvGirl = (TextView) convertView.findViewById(R.id.tvGirl);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		GirlEntity girl = coll.get(position);
		// The asset is opened and decoded on every bind, on the calling thread, with no caching.
		getImageFromAssest(girl.img, viewHolder.imgGirl);
		viewHolder.tvGirl.setText(girl.title);

		return convertView;
	}

	/**
	 * 采用AssestManager读取图片：
	 */
	private void getImageFromAssest(String fileName, ImageView view) {
		AssetManager am = ctx.getResources().getAssets();
		InputStream is;
		try {
			is = am.open(fileName);
			// decodeStream returns null when the data is not a decodable image. Such a row shows
			// the placeholder.
			Bitmap bitmap = BitmapFactory.decodeStream(is);
			is.close();
			if (null != bitmap) {
				view.setImageBitmap(bitmap);
			} else {
				view.setImageResource(R.drawable.icon_default_loading);
			}
		} catch (IOException e) {
			view.setImageResource(R.drawable.icon_default_loading);
			e.printStackTrace();
		}
	}

	/**
	 * The list is kept by reference, and no refresh is triggered.
	 */
	public void setData(List<GirlEntity> coll) {
		this.coll = coll;
	}

	static class ViewHolder {
		private ImageView imgGirl;
		private TextView tvGirl;
	}
}
