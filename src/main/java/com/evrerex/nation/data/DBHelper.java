package com.evrerex.nation.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.evrerex.nation.Constants;

public class DBHelper extends SQLiteOpenHelper {
	
	public DBHelper(final Context context) {
		// Raising Constants.DB_VERSION makes onUpgrade run with the stored and the new version.
		super(context, Constants.DB_NAME, null, Constants.DB_VERSION);
	}

	/**
	 * Create table for each category.
	 * column title is the title of the post
	 * column description is the description/abstract of the post
	 * column content is the post itself
	 * column _data stores the path to the image file
	 * column link is the link to the online page
	 * column read is a binary boolean signifying whether the post was read or not
	 * column archive is a binary boolean signifying whether the post is to be archived or not 
	 * @param db the database to do it on
	 */
	public void onCreate(final SQLiteDatabase db) {
		for (String TABLE : Constants.TABLES) {
			// The column order is fixed: _id 0, date 1, title 2, description 3, content 4, _data
			// 5, link 6, read 7, archive 8. The fragments read columns by these positions. date
			// defaults to Unix seconds at insert, and a second row with the same link breaks the
			// unique constraint.
			db.execSQL("create table " + TABLE
					+ " ( _id integer primary key autoincrement,"
					+ " date integer DEFAULT (strftime('%s','now')),"
					+ " title text, description text, content text,"
					+ " _data text, link text unique, read integer not null default 0, archive integer not null default 0"
					+ " );");
		}
	}

	/**
	 * Adds archive column to every table in the DB when upgrading from 1 to 2,
	 * otherwise drops and recreates the tables
	 * @param db the old database
	 * @param oldVersion version of the old db
	 * @param newVersion version of the new db
	 */
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion,
			final int newVersion) {
		
		// upgrade from version 1 to version 2 by adding archive column
		if (oldVersion == 1 && newVersion == 2) {
			// Existing rows get archive 0 from the column default, so no data is lost on this
			// path.
			for (String TABLE : Constants.TABLES )
				db.execSQL("ALTER TABLE " + TABLE + " ADD COLUMN archive INTEGER NOT NULL DEFAULT 0;");
		}
		else {
			// no upgrade path, so drop and recreate the tables
			for (String TABLE : Constants.TABLES) {
				// This path discards every stored post in the table.
				db.execSQL("drop table if exists " + TABLE);
			}
			onCreate(db);
		}
	}
}
