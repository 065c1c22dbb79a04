package com.quavatra.yima.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.yima.db.BaseOrmModel;

/**
 * 魅苏体重
 */
@DatabaseTable(tableName = "quavatra_weight")
public class QuavatraWeightModel extends BaseOrmModel{
    @DatabaseField(columnName = "a_dateStr")
    public String a_dateStr;
    /**
     * Weight is text, defaulting to an empty string; parse it before doing arithmetic.
     */
    @DatabaseField(columnName = "b_weight")
    public String b_weight="";
    @DatabaseField(columnName = "c_hasUpLoaded")
    public boolean c_hasUpLoaded=false;
    @DatabaseField(columnName = "d_objectId")
    public String d_objectId;

}
