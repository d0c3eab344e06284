/*
 * Creates the question table when the database is first opened. On any version change it drops and
 * recreates the table, losing every cached row.
 */
package com.galravo.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabase.CursorFactory;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Local cache of the student's questions (table question). Every value is stored as text
 * except teacherNum; uploadDate is "yyyy-MM-dd HH:mm:ss".
 */
public class DBHelper extends SQLiteOpenHelper {

	public DBHelper(Context context, String name, CursorFactory factory, int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// No key or unique constraint is declared, so the table itself does not merge rows with
		// the same id.
		db.execSQL("create table if not exists question(id varchar(64),"
				+ "imageUrl text,status varchar(20),uploadDate varchar(20),teacherNum integer,"
				+ "description text,result_url text,teacherheadurl text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		db.execSQL("drop table if exists question");
		onCreate(db);
	}
}
