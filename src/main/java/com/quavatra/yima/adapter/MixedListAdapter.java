/*
 * Shows BaguaEntity and HealthyEntity items in one row layout, each with a title and an image
 * loaded through Universal Image Loader, and recycles rows through a view holder. Display options
 * are built once in the constructor: they cache images in memory and on disk and show the same
 * placeholder while loading, for an empty URI and on failure. setItems swaps the list without a
 * refresh, so the caller must call notifyDataSetChanged.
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

public class MixedListAdapter extends BaseAdapter {

	private Context context;
	private LayoutInflater inflater;
	private List<Object> items;
	private DisplayImageOptions displayOptions  = null;

	public MixedListAdapter(Context context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		
		DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();
		builder.cacheInMemory(true);
		builder.showImageOnLoading(R.drawable.icon_default_loading);
		builder.showImageForEmptyUri(R.drawable.icon_default_loading);
		builder.showImageOnFail(R.drawable.icon_default_loading);
		builder.cacheOnDisk(true);
		// Makes the loader honour EXIF orientation when it decodes an image.
		builder.considerExifParams(true);
		// ARGB_8888 keeps full colour at four bytes per pixel.
		builder.bitmapConfig(Bitmap.Config.ARGB_8888);
		displayOptions = builder.build();
	}

	public void setItems(List<Object> items) {
		this.items = items;
	}

	@Override
	public int getCount() {
		// A null list, as there is before the first setItems call, shows no rows.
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

	static class ViewHolder {
		private ImageView icon;
		private TextView title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			// Inflated with a null parent, so the root layout parameters from the XML are not
			// resolved against the ListView.
			convertView = inflater.inflate(R.layout.view_bagua_list_item,
					null);
			holder = new ViewHolder();
			holder.icon = (ImageView) convertView.findViewById(R.id.imgBagua);
			holder.title = (TextView) convertView.findViewById(R.id.tvTitle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		if(items.get(position) instanceof BaguaEntity)
		{
			BaguaEntity bagua = (BaguaEntity) items.get(position);
			holder.title.setText(bagua.title);
			// A scheme-less image path gets "http:" prepended in place on the entity, so the
			// change stays on it for later binds.
			if(!TextUtils.isEmpty(bagua.contentImg) && !bagua.contentImg.startsWith("http"))
			{
				bagua.contentImg = "http:"+bagua.contentImg;
			}
			ImageLoader.getInstance().displayImage(bagua.contentImg, holder.icon, displayOptions);
			
		}else if(items.get(position) instanceof HealthyEntity)
		{
			HealthyEntity healthy = (HealthyEntity) items.get(position);
			holder.title.setText(healthy.title);
			ImageLoader.getInstance().displayImage(healthy.img, holder.icon, displayOptions);
		}
		return convertView;
	}
}
