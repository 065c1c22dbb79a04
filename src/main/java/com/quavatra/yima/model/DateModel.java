/*
 * ORMLite row of the "_date" table. It holds a date string, rhythm start and end values and
 * several per-day string entries that default to empty, plus an upload flag and a remote object
 * id.
 */
package com.quavatra.yima.model;

import com.j256.ormlite.table.DatabaseTable;

import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.quavatra.yima.db.BaseOrmModel;

@DatabaseTable(tableName = "_date")
public class DateModel extends BaseOrmModel {

	@DatabaseField(columnName = "a_dateStr")
	public String a_dateStr;

	@DatabaseField(columnName = "b_rhythm_start")
	public String b_rhythm_start;

	@DatabaseField(columnName = "c_rhythm_end")
	public String c_rhythm_end;

	@DatabaseField(columnName = "d_love")
	public String d_love = "";

	@DatabaseField(columnName = "e_dictionary")
	public String e_dictionary = "";

	@DatabaseField(columnName = "f_enjoy")
	public String f_enjoy = "";

	@DatabaseField(columnName = "g_ills")
	public String g_ills = "";

	@DatabaseField(columnName = "h_amount")
	public String h_amount = "";

	@DatabaseField(columnName = "i_hasUpLoaded")
	public boolean i_hasUpLoaded = false;	//是否上传过

	@DatabaseField(columnName = "j_objectId")
	public String j_objectId;

	/**
	 * True when d_love is anything other than "1" and e_dictionary, f_enjoy and g_ills are all
	 * null or empty. h_amount is not checked, so a row with only h_amount set, or with nothing
	 * set, also returns true.
	 */
	public boolean isOnlyAmount(){
		return !"1".equals(d_love)
				&& TextUtils.isEmpty(e_dictionary)
				&& TextUtils.isEmpty(f_enjoy)
				&& TextUtils.isEmpty(g_ills);
	}
}
