/*
 * ORMLite row of the "RhythmRecord" table holding a long record_time, an upload flag and a remote
 * object id as public fields.
 */
package com.quavatra.yima.model;

import com.j256.ormlite.table.DatabaseTable;

import com.j256.ormlite.field.DatabaseField;
import com.quavatra.yima.db.BaseOrmModel;

@DatabaseTable(tableName = "RhythmRecord")
public class RhythmRecord extends BaseOrmModel {

	@DatabaseField(columnName = "record_time")
	public long record_time;

	@DatabaseField(columnName = "hasUpLoaded")
	public boolean hasUpLoaded;

	@DatabaseField(columnName = "objectId")
	public String objectId;
}
