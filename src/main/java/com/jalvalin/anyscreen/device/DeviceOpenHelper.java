/*
 * Opens the SQLite database db_devices at schema version 1 and creates tb_devices on first open,
 * the table that DeviceDB reads and writes.
 */
package com.jalvalin.anyscreen.device;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceOpenHelper extends SQLiteOpenHelper {

    public DeviceOpenHelper(Context context) {
        // onUpgrade is empty, so raising this version leaves existing tables unchanged.
        super(context, "db_devices", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // 创建访问控制权限表
        db.execSQL("create table tb_devices (id integer primary key, model varchar(64), mac varchar(64), type integer, isblack integer)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

    }

}
