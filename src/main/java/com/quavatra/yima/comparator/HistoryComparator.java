package com.quavatra.yima.comparator;

import com.quavatra.yima.model.HistoryModel;

import java.text.SimpleDateFormat;
import java.util.Comparator;

/**
 * 按开始日期倒序排序。
 */
public class HistoryComparator implements Comparator<HistoryModel> {
    /**
     * SimpleDateFormat is not thread-safe, so one comparator instance must not sort on two threads
     * at once.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
    @Override
    public int compare(HistoryModel historyModel, HistoryModel t1) {
        long modelTime=0;
        long targetTime=0;
        try {
            modelTime = sdf.parse(historyModel.b_rhythm_start).getTime();
            targetTime = sdf.parse(t1.b_rhythm_start).getTime();
        }catch (Exception e){
            e.printStackTrace();
            // If either date fails to parse, the pair compares as equal.
            return 0;
        }
        // Later start dates come first: 1 when t1 starts after historyModel.
        if ((targetTime-modelTime)>0){//倒序
            return 1;
        }else if ((targetTime-modelTime)<0){
            return -1;
        }else {
            return 0;
        }
    }

}
