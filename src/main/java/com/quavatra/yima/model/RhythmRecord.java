package com.quavatra.yima.model;

import orm.db.table.annotation.OrmTable;

import com.j256.ormlite.field.DatabaseField;
import com.quavatra.yima.db.BaseOrmModel;

/**
 * One row of the RhythmRecord table. hasUpLoaded takes Java's default of false.
 */
@OrmTable(tableName = "RhythmRecord")
public class RhythmRecord extends BaseOrmModel {

	@DatabaseField(columnName = "record_time")
	public long record_time;

	@DatabaseField(columnName = "hasUpLoaded")
	public boolean hasUpLoaded;

	@DatabaseField(columnName = "objectId")
	public String objectId;
}
