/*
 * Inflates a screen that holds a title bar, a tab strip and a paged body, and wires the strip and
 * the body to each other through SlidePositionListener. The body reports its scroll and its
 * settled page to the strip, and taps on the strip send the body to a page. An outside listener
 * set with setSlideListener hears the strip's selections. The hosting context must be an Activity,
 * because it is cast for status-bar handling.
 */
package com.quavatra.yima.view.slideview;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.util.AppConfig;
import com.quavatra.base.util.DensityUtil;
import com.quavatra.base.util.PrefsHelper;
import com.quavatra.yima.R;
import com.quavatra.yima.view.AdWebView;

public class SlideTabView extends LinearLayout{
	protected ImageView leftImage;
	protected TextView leftText;
	protected ImageView rightImage;
	protected ImageView nextMonthImage,preMonthImage;
	protected TextView titleView;
	protected SlideTopView topView;
	protected SlideBodyView bodyView;
	public AdWebView hongbaoWeb;
	
	public SlideTabView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initViews();
	}
	
	public SlideTabView(Context context) {
		super(context);
		initViews();
	}
	
	private void initViews() {
		LayoutInflater.from(getContext()).inflate(R.layout.ui_slide, this);
		View emptyView = findViewById(R.id.emptyView);
		// The immersive status bar is applied to this view only when the translucent status bar
		// was set.
		if(DensityUtil.setTranslucentStatus((Activity) getContext(),true)){
			BaseSwipeBackActivity.applyImmersiveStatusBar((Activity) getContext(), this);
		}
		
		leftImage = (ImageView) findViewById(R.id.imgLeft);
		RelativeLayout titleRelative = (RelativeLayout) findViewById(R.id.layoutTitleBar);
		titleView = (TextView) findViewById(R.id.tvTitle);
		rightImage = (ImageView) findViewById(R.id.imgRight);
		hongbaoWeb= (AdWebView) findViewById(R.id.webHongbao);
		leftText = (TextView) findViewById(R.id.tvLeft);
		preMonthImage= (ImageView) findViewById(R.id.imgPreMonth);
		nextMonthImage= (ImageView) findViewById(R.id.imgNextMonth);
		
		topView = (SlideTopView) findViewById(R.id.top);
		bodyView = (SlideBodyView) findViewById(R.id.body);
		// Each view is the other's listener, so both calls must run before the first drag or tap.
		bodyView.setSlidePositionListener(topView);
		topView.setSlidePositionListener(bodyView);

		int hongbaoSize = DensityUtil.dp2px(30);
		// The ad page loads only when the stored check_info value is non-empty and the build
		// channel is neither of the two listed; the 30 dp size is passed as both the width and the
		// height query values.
		if(!TextUtils.isEmpty(PrefsHelper.getString("check_info"))&&!AppConfig.channel.equals("huawei")&&!AppConfig.channel.equals("vivo"))
			hongbaoWeb.loadUrl("http://www.redpacket.example/channel1.html?w="+hongbaoSize+"&h="+hongbaoSize);
		else
			hongbaoWeb.setVisibility(GONE);
		hongbaoWeb.setVisibility(GONE);
	}
	
	public void addBodyView(View view) {
		bodyView.addView(view);
	}
	
	/**
	 * The icon resource ids and labels go straight to the strip; its setParamters sets the length
	 * rules.
	 */
	public void setParamters(int[] normals, int[] selects, String[] labels) {
		topView.setParamters(normals, selects, labels);
	}
	
	public void setSlideListener(SlidePositionListener listener) {
		topView.setExternalListener(listener);
	}
	
	protected void  setStatus(boolean flag){
		DensityUtil.setTranslucentStatus((Activity) getContext(),flag);
	}
	
	public void setTouchFliterEnable(boolean enable) {
		bodyView.setTouchFliterEnable(enable);
	}
}
