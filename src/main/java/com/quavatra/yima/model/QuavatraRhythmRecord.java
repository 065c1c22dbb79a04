package com.quavatra.yima.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.quavatra.yima.db.BaseOrmModel;

/**
 * 记录时间数据
 */
@DatabaseTable(tableName = "quavatra_RhythmRecord")
public class QuavatraRhythmRecord extends BaseOrmModel {
    @DatabaseField(columnName = "objectId")
    public String objectId;
    /**
     * A primitive long, so an unset time is stored as 0, not null.
     */
    @DatabaseField(columnName = "record_time")
    public long record_time;
    @DatabaseField(columnName = "hasUpLoaded")
    public boolean hasUpLoaded;
}
