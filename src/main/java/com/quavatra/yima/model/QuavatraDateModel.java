package com.quavatra.yima.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.yima.db.BaseOrmModel;

/**
 * 魅苏每日数据
 */
@DatabaseTable(tableName = "quavatra_date")
public class QuavatraDateModel extends BaseOrmModel{
    /**
     * Column names are fixed here, so Java fields can be renamed safely. Changing a columnName
     * string leaves existing data in the old column.
     */
    @DatabaseField(columnName = "b_rhythm_start")
    public String b_rhythm_start;
    @DatabaseField(columnName = "c_rhythm_end")
    public String c_rhythm_end;

    @DatabaseField(columnName = "a_dateStr")
    public String a_dateStr;
    /**
     * Only these three start as empty strings; the other strings start as null.
     */
    @DatabaseField(columnName = "f_enjoy")
    public String f_enjoy="";
    @DatabaseField(columnName = "g_ills")
    public String g_ills="";
    @DatabaseField(columnName = "h_amount")
    public String h_amount="";
    @DatabaseField(columnName = "d_love")
    public String d_love;
    @DatabaseField(columnName = "e_dictionary")
    public String e_dictionary;
    @DatabaseField(columnName = "i_hasUpLoaded")
    public boolean i_hasUpLoaded=false;
    @DatabaseField(columnName = "j_objectId")
    public String j_objectId;

}
