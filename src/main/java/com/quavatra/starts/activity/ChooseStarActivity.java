/*
 * Presents a twelve-cell grid of signs and returns the tapped cell's index to the caller as this
 * screen's result. The adapter draws each cell from three parallel resource arrays (icons, names
 * and date ranges), indexed by grid position, so those arrays must keep the same length and order.
 * A tap puts the position under the "star" extra with RESULT_OK and closes the screen, while the
 * back image just triggers the normal back behaviour.
 */
package com.quavatra.starts.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quavatra.starts.R;
import com.quavatra.starts.base.StarBaseSwipeBackActivity;

public class ChooseStarActivity extends  StarBaseSwipeBackActivity implements View.OnClickListener {

    private ImageView backButton;
    private GridView gridView;
    private StarAdapter adapter;
    
    private int[] starIcons = new int[]{
    		R.drawable.baiyangzuo,R.drawable.jinniuzuo
    		,R.drawable.shuangzizuo,R.drawable.juxiezuo,
    		R.drawable.shizizuo,R.drawable.chunvzuo,R.drawable.tianchengzuo,
    		R.drawable.tianxiezuo,R.drawable.sheshouzuo,R.drawable.mojiezuo
    		,R.drawable.shuipingzuo,R.drawable.shuangyuzuo
    		
    };
    
    private int[] starNames = new int[]{
    		R.string.stars_xingzuo_baiyang, R.string.stars_xingzuo_jinniu
    		, R.string.stars_xingzuo_shuangzi, R.string.stars_xingzuo_juxie
    		, R.string.stars_xingzuo_shizi, R.string.stars_xingzuo_chunv
    		, R.string.stars_xingzuo_tiancheng,R.string.stars_xingzuo_tianxie
    		, R.string.stars_xingzuo_sheshou, R.string.stars_xingzuo_mojie
    		, R.string.stars_xingzuo_shuiping, R.string.stars_xingzuo_shuangyu
    };
    
    private int[] starDates = new int[]{
    		R.string.stars_xingzuo_baiyang_date,R.string.stars_xingzuo_jinniu_date,R.string.stars_xingzuo_shuangzi_date,
    		R.string.stars_xingzuo_juxie_date,R.string.stars_xingzuo_shizi_date,R.string.stars_xingzuo_chunv_date,
    		R.string.stars_xingzuo_tiancheng_date,R.string.stars_xingzuo_tianxie_date,R.string.stars_xingzuo_sheshou_date,
    		R.string.stars_xingzuo_mojie_date,R.string.stars_xingzuo_shuiping_date,R.string.stars_xingzuo_shuangyu_date,
    };

    @Override
    public void onClick(View v) {
        if (v == backButton) {
            this.onBackPressed();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The theme is looked up by name at run time in the current package and applied before
        // setContentView, so the layout is inflated with it.
        this.setTheme(getResources().getIdentifier("Transparent.Theme", "style", getPackageName()));
        setContentView(R.layout.activity_choose_star);
        backButton = (ImageView) findViewById(R.id.imgBack);
        backButton.setOnClickListener(this);

        gridView = (GridView) findViewById(R.id.gridview);
        adapter = new StarAdapter();
        gridView.setAdapter(adapter);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent();
				// The caller gets a bare position from 0 to 11 that follows the order of the
				// arrays above, not a sign name.
				intent.putExtra("star", position);
				setResult(RESULT_OK, intent);
				finish();
			}
		});
    }

    private class StarAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // Fixed at twelve to match the three arrays; a larger count would index past their
            // ends in getView.
            return 12;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Each cell is inflated from star_item and filled with the icon as its background,
            // plus the name and date range at the same index.
            View v = getLayoutInflater().inflate(R.layout.star_item, null);
            ImageView img = (ImageView) v.findViewById(R.id.img);
            img.setBackgroundResource(starIcons[position]);
            ((TextView)v.findViewById(R.id.text)).setText(starNames[position]);
            ((TextView)v.findViewById(R.id.date)).setText(starDates[position]);
            return v;
        }

    }
}
