/*
 * ORMLite row of the "_weight" table pairing a date string with a weight string, a
 * not-yet-uploaded flag and a remote object id; WeightPickerHelper fills one in and saves it.
 */
package com.quavatra.yima.model;

import com.j256.ormlite.table.DatabaseTable;

import com.j256.ormlite.field.DatabaseField;
import com.quavatra.yima.db.BaseOrmModel;

@DatabaseTable(tableName = "_weight")
public class YimaWeightModel extends BaseOrmModel {

	@DatabaseField(columnName = "a_dateStr")
	public String a_dateStr;	//日期

	@DatabaseField(columnName = "b_weight")
	public String b_weight = "";

	@DatabaseField(columnName = "c_hasUpLoaded")
	public boolean c_hasUpLoaded = false;

	@DatabaseField(columnName = "d_objectId")
	public String d_objectId;

}
