/*
 * Orders history records newest first by parsing each record's start date with the yyyy-MM-dd
 * pattern.
 */
package com.quavatra.yima.history;

import com.quavatra.yima.model.HistoryModel;

import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

public class HistoryDateComparator implements Comparator<HistoryModel> {

    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");

    @Override
    public int compare(HistoryModel lhs, HistoryModel rhs) {

        // Returns 1 when rhs is later, so a later date sorts before an earlier one. A parse
        // failure on either side makes the pair compare as equal.
        try {
            Date d1 = format.parse(lhs.b_rhythm_start);
            Date d2 = format.parse(rhs.b_rhythm_start);
            long diff = d2.getTime() - d1.getTime();
            if (diff > 0) {
                return 1;
            } else if (diff < 0) {
                return -1;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
}
