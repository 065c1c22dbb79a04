/*
 * A RelativeLayout that shows a diary list of dated records read from the local database, with a
 * button that opens SaveActivity to write a new entry. The constructor inflates the layout, builds
 * the adapter over an empty list, loads the data and then sets the listener; refresh runs the same
 * load again.
 */
package com.quavatra.yima.activity.ui;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quavatra.base.listener.ViewClickListener;
import com.quavatra.yima.R;
import com.quavatra.yima.activity.SaveActivity;
import com.quavatra.yima.adapter.DiaryListAdapter;
import com.quavatra.yima.db.OrmUtils;
import com.quavatra.yima.model.DateModel;
import com.quavatra.yima.model.YimaWeightModel;
import com.quavatra.yima.util.DateUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DiaryMainView extends RelativeLayout {
    DiaryListAdapter adapter;
    ListView diaryList;
    private Context context;
    private List<DateModel> dates;
    TextView writeButton;

    private void setListeners() {
        writeButton.setOnClickListener(new ViewClickListener() {
            @Override
            public void onViewClick(View view) {
                Intent intent = new Intent(getContext(), SaveActivity.class);
                // The _date extra is whatever DateUtils.formatDateShort returns for 0L.
                intent.putExtra("_date", DateUtils.formatDateShort(0L));
                context.startActivity(intent);
            }
        });
    }

    private void findViews() {
        ImageView dtb_bg = findViewById(R.id.diary_tbar_bg);
        writeButton = findViewById(R.id.write_sth);
        diaryList = findViewById(R.id.wrap_cycdiarys);

        this.dates = new ArrayList<>();
        adapter = new DiaryListAdapter(context, this.dates);
        diaryList.setAdapter(adapter);
    }

    /**
     * Builds a map from date string to weight record. Each DateModel that is not only-amount gets
     * an empty YimaWeightModel placeholder, then each stored weight record overwrites the entry
     * for its date. Only-amount dates are dropped from the list. For example, dates A (normal) and
     * B (only amount) with weights for A and C give the list [A] and the map {A: stored, C:
     * stored}.
     */
    public void reloadData() {
        List<DateModel> dateModels = OrmUtils.queryAll(DateModel.class);
        List<YimaWeightModel> weightModels = OrmUtils.queryAll(YimaWeightModel.class);
        Map<String, YimaWeightModel> map = new HashMap<>();
        List<DateModel> onlyAmount = new ArrayList<>();
        for (DateModel dateModel : dateModels) {
            if (dateModel.isOnlyAmount()) {
                onlyAmount.add(dateModel);
                continue;
            }
            map.put(dateModel.a_dateStr, new YimaWeightModel());
        }
        dateModels.removeAll(onlyAmount);
        for (YimaWeightModel weightModel : weightModels) {
            map.put(weightModel.a_dateStr, weightModel);
        }

        adapter.updateData(map, dateModels);
        // The empty-state image and text show only when the adapter has no rows.
        if (adapter.getCount() > 0) {
            findViewById(R.id.none_img).setVisibility(GONE);
            findViewById(R.id.tv_none).setVisibility(GONE);
        } else {
            findViewById(R.id.none_img).setVisibility(VISIBLE);
            findViewById(R.id.tv_none).setVisibility(VISIBLE);
        }

    }

    public void refresh() {
        reloadData();
    }

    public DiaryMainView(Context context) {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.activity_main_diary, this);
        findViews();
        reloadData();
        setListeners();
    }
}
