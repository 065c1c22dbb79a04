package com.quavatra.yima.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.yima.db.BaseOrmModel;

/**
 * 魅苏历史数据
 */
@DatabaseTable(tableName = "quavatra_history")
public class QuavatraHistoryModel extends BaseOrmModel{
    /**
     * Dates and counts are stored as text; parse them before comparing, since text order puts "9"
     * after "10".
     */
    @DatabaseField(columnName = "b_rhythm_start")
    public String b_rhythm_start;
    @DatabaseField(columnName = "c_rhythm_days")
    public String c_rhythm_days;
    @DatabaseField(columnName = "d_rhythm_cycle")
    public String d_rhythm_cycle;
    @DatabaseField(columnName = "a_monthStr")
    public String a_monthStr;
    @DatabaseField(columnName = "e_hasUpLoaded")
    public boolean e_hasUpLoaded=false;
    @DatabaseField(columnName = "f_objectId")
    public String f_objectId;

}
