/*
 * Shows one list that mixes native express ad views with BaguaEntity and HealthyEntity items in a
 * single row layout, switching each row between an ad container and a data section. addAd splices
 * ads into the shared items list and removeAd takes them out, while each bind records the position
 * an ad view was shown at. Data rows fill a title and an image URL from whichever entity type the
 * item is.
 */
package com.quavatra.yima.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import base.widget.adapter.common.CommonListAdapter;
import base.widget.adapter.common.CommonViewHolder;

import com.quavatra.yima.R;
import com.quavatra.yima.model.BaguaEntity;
import com.quavatra.yima.model.HealthyEntity;
import com.qq.e.ads.nativ.NativeExpressADView;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MixedAdAdapter extends CommonListAdapter<Object> {
	/**
	 * Updated on every bind of an ad row, so it holds the latest position at which each ad view
	 * was shown.
	 */
	private Map<NativeExpressADView, Integer> positions = new HashMap<NativeExpressADView, Integer>();

	public MixedAdAdapter(Context context, List<Object> items) {
		super(context, items, R.layout.view_bagua_list_item);
	}

	@Override
	public void convert(CommonViewHolder helper, int position,
			Object item) {
		if(item instanceof NativeExpressADView)
		{
			helper.setVisibility(R.id.layoutAd, View.VISIBLE);
			helper.setVisibility(R.id.layoutData, View.GONE);
			final NativeExpressADView listItemADData = (NativeExpressADView) item;
			positions.put(listItemADData, position);
			
			FrameLayout layoutAd = (FrameLayout) helper.getView(R.id.layoutAd);
			// If this row's container already holds this exact ad view, the ad is attached and
			// rendered already, so binding stops here rather than rendering it again.
			if (layoutAd.getChildCount() > 0
					&& layoutAd.getChildAt(0) == listItemADData) {
				return;
			}
			if (layoutAd.getChildCount() > 0) {
				layoutAd.removeAllViews();
			}
			// A view can have only one parent, so the ad is detached from any other row's
			// container before it is added here.
			if (listItemADData.getParent() != null) {
				((ViewGroup) listItemADData.getParent())
						.removeView(listItemADData);
			}
			layoutAd.addView(listItemADData);
			listItemADData.render();
		}else
		{
			helper.setVisibility(R.id.layoutAd, View.GONE);
			helper.setVisibility(R.id.layoutData, View.VISIBLE);
			
			if(item instanceof BaguaEntity)
			{
				BaguaEntity bagua = (BaguaEntity) item;
				helper.setText(R.id.tvTitle, bagua.title);
				// An image path without a scheme, such as one starting with "//", gets "http:" in
				// front of it. The entity is changed in place, so later binds skip this step.
				if(!TextUtils.isEmpty(bagua.contentImg) && !bagua.contentImg.startsWith("http"))
				{
					bagua.contentImg = "http:"+bagua.contentImg;
				}
				helper.setImageUrl(R.id.imgBagua, bagua.contentImg);
				
			}else if(item instanceof HealthyEntity)
			{
				HealthyEntity healthy = (HealthyEntity) item;
				helper.setText(R.id.tvTitle, healthy.title);
				helper.setImageUrl(R.id.imgBagua, healthy.img);
			}
		}
		
	}
	
	public void addAd(int position,NativeExpressADView ad)
	{
		// Positions outside 0 to size-1 and null ads are ignored, which also rules out appending
		// at size. No refresh is triggered here, so the caller must notify.
		if(position>=0 && position<items.size())
		{
			if(ad != null)
				insertAd(position, ad);
		}
	}

	private void insertAd(int position, NativeExpressADView ad) {
		items.add(position, ad);
	}

	/**
	 * Removes the row at position (a closed ad) and notifies the adapter.
	 */
	public void removeAd(int position) {
		items.remove(position);
		notifyDataSetChanged();
	}
	
	public void setItems(List<Object> items) {
		// Swaps the list reference without notifying, and later addAd and removeAd calls act on
		// the new list.
		this.items = items;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
}
