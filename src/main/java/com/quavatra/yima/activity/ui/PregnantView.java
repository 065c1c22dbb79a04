/*
 * Builds a tappable list from the view_pregnant layout. Each direct child of the inner
 * LinearLayout gets a resource id and a title stored as view tags, plus an icon. The first child
 * shows or hides the second child, a nested LinearLayout of sub-entries. The other entries, and
 * the even-positioned sub-entries, share one listener that opens ReduceDetailActivity with the
 * tagged id and title. The constructor has to find the views and load the drawables before
 * binding, because binding reads both.
 */
package com.quavatra.yima.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.yima.R;
import com.quavatra.yima.activity.ReduceDetailActivity;

public class PregnantView extends RelativeLayout
{
    private Context context;

    public PregnantView(Context context)
    {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_pregnant, this);
        findViews();
        // Must run before bindChildren, which reads the arrow drawables and the icons by index.
        loadDrawables();
        
        bindChildren();
    }

	private void bindChildren()
	{
		// Child position i indexes firstTagValues, titles and beiyunDrawables, which hold eight
		// entries each, so the layout is expected to have at most eight direct children.
		for(int i=0;i<pregnantLayout.getChildCount();i++)
		{
			if(pregnantLayout.getChildAt(i) instanceof TextView)
			{
				pregnantLayout.getChildAt(i).setTag(R.id.reduce_first_tag,firstTagValues[i]);
				pregnantLayout.getChildAt(i).setTag(R.id.reduce_second_tag, titles[i]);

				// Slot 1 is null, but child 1 is the nested LinearLayout handled by the other
				// branch, so that slot is never used here.
				final Drawable drawable = beiyunDrawables[i];
				
				final TextView textView=(TextView)pregnantLayout.getChildAt(i);
				if(i==0)//备孕食谱
				{
					// The header keeps the expanded flag and swaps its trailing arrow instead of
					// opening a detail screen, so its zero tag is never read.
					textView.setCompoundDrawables(drawable, null,  arrowDownDrawable, null);
					pregnantLayout.getChildAt(i).setOnClickListener(new OnClickListener(){

						@Override
						public void onClick(View v)
						{
							// expanded starts false, so the first tap shows child 1 with an up
							// arrow and the next tap hides it again with a down arrow.
							if(expanded==false)
							{
								expanded=true;
								pregnantLayout.getChildAt(1).setVisibility(View.VISIBLE);
								textView.setCompoundDrawables(drawable, null,  arrowUpDrawable, null);
							}else{
								expanded=false;
								pregnantLayout.getChildAt(1).setVisibility(View.GONE);
								textView.setCompoundDrawables(drawable, null,  arrowDownDrawable, null);
							}
						}
						
					});
				
				}else{
					textView.setOnClickListener(reduceClickListener);
					textView.setCompoundDrawables(drawable, null,  null, null);
				}
				
				
				
			}else if(pregnantLayout.getChildAt(i) instanceof LinearLayout)
			{
				LinearLayout linearLayout=(LinearLayout)pregnantLayout.getChildAt(i);
				
				for(int j=0;j<linearLayout.getChildCount();j++)
				{
					// Only even positions carry entries: j/2 maps positions 0, 2, 4 and 6 to the
					// four childTagValues and childTitles slots, and odd positions get no tag or
					// listener.
					if(j%2==0)
					{
						linearLayout.getChildAt(j).setTag(R.id.reduce_first_tag,childTagValues[j/2]);
						linearLayout.getChildAt(j).setTag(R.id.reduce_second_tag,childTitles[j/2]);
						
						linearLayout.getChildAt(j).setOnClickListener(reduceClickListener);
					}
				}
			}
			
		}
	}

	private void loadDrawables()
	{
		arrowDownDrawable=getResources().getDrawable(R.drawable.icon_arrow_down);
		// setCompoundDrawables draws nothing without bounds; each icon is shown at half its
		// minimum width and height.
		arrowDownDrawable.setBounds(0, 0, arrowDownDrawable.getMinimumWidth()/2, arrowDownDrawable.getMinimumHeight()/2);
		
		arrowUpDrawable=getResources().getDrawable(R.drawable.icon_arrow_up);
		arrowUpDrawable.setBounds(0, 0, arrowUpDrawable.getMinimumWidth()/2, arrowUpDrawable.getMinimumHeight()/2);	
		
	
		beiyunDrawables=new Drawable[]{getResources().getDrawable(R.drawable.beiyun_1),null,getResources().getDrawable(R.drawable.beiyun_2),
				getResources().getDrawable(R.drawable.beiyun_3),getResources().getDrawable(R.drawable.beiyun_4),getResources().getDrawable(R.drawable.beiyun_5),
				getResources().getDrawable(R.drawable.beiyun_6),getResources().getDrawable(R.drawable.beiyun_7)};
		
		for(int i=0;i<beiyunDrawables.length;i++)
		{
			// Skips the null slot 1.
			if(i!=1)
			beiyunDrawables[i].setBounds(0, 0, beiyunDrawables[i].getMinimumWidth()/2, beiyunDrawables[i].getMinimumHeight()/2);
		}
		
	}

	private void findViews()
	{
		pregnantLayout=(LinearLayout)findViewById(R.id.layoutPregnant);
	}
    
    private LinearLayout pregnantLayout;
    
    private Drawable arrowDownDrawable;
    private Drawable arrowUpDrawable;
    /**
     * A zero entry means the row opens nothing, because ReduceClickListener ignores zero tags.
     */
    private int[] firstTagValues=new int[]{0,0,R.string.bb5,R.string.bb6,R.string.bb7,R.string.bb8,R.string.bb9,R.string.bb10};
    private int[] childTagValues=new int[]{R.string.bb1,R.string.bb2,R.string.bb3,R.string.bb4};
    private String[] titles=new String[]{"备孕食谱","","最佳生育年龄","早孕反应","孕前禁忌","孕前检查","产后恢复须知","月子须知"};
    private String[] childTitles=new String[]{"宝宝6个月-1岁","宝宝1岁-2岁","宝宝2岁-3岁","儿童饮食禁忌"};
    
    private ReduceClickListener reduceClickListener=new ReduceClickListener();
    private class ReduceClickListener extends ViewClickListener
    {
		@Override
		public void onViewClick(View v)
		{
			// The int tag is boxed when it is set, so toString plus parseInt recovers the resource
			// id; every view given this listener needs both tags, as bindChildren sets them.
			int tag=Integer.parseInt(v.getTag(R.id.reduce_first_tag).toString());
			String title=v.getTag(R.id.reduce_second_tag).toString();
			
			if(tag!=0)
			{
				Intent intent=new Intent(context,ReduceDetailActivity.class);
				
				intent.putExtra("tag", tag);
				intent.putExtra("title", title);
				
				context.startActivity(intent);
			}
		}
    }

	private Drawable[] beiyunDrawables=null;
    /**
     * Shared by every tap on the header, and tracks whether child 1 is currently visible.
     */
    private boolean expanded=false;   
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event)
    { 
    	// Returning false for back and menu leaves these keys unconsumed by this view.
    	if(keyCode==KeyEvent.KEYCODE_BACK)
    	{
    		return false;
    	}else if(keyCode==KeyEvent.KEYCODE_MENU)
    	{
    		return false;
    	}
    	return super.onKeyDown(keyCode, event);
    }  
}
