/*
 * Static access to the tb_devices table through one shared DeviceOpenHelper. init must run first;
 * until it does, each method catches the resulting NullPointerException and returns its default,
 * false or an empty list. Rows are matched by mac, which the table does not make unique, so
 * callers can check hasDevice before addDevice to avoid duplicate rows. Exceptions are swallowed,
 * so a failure looks the same as a missing row.
 */
package com.jalvalin.anyscreen.device;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.LinkedList;
import java.util.List;

public class DeviceDB {

    // 数据库表名
    private static final String TABLE_ACCESS = "tb_devices";

    private static DeviceOpenHelper mHelper = null;

    /**
     * Only the first call creates the helper; contexts passed later are ignored.
     */
    public static void init(Context context) {
        if (mHelper == null) {
            mHelper = new DeviceOpenHelper(context);
        }
    }

    /**
     * Reads the first row with this mac; no row or any error gives false, and any nonzero isblack
     * gives true.
     */
    public static boolean isBlackMac(String findMac) {
        int isBlack = 0;
        try {
            SQLiteDatabase db = mHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select isblack from " + TABLE_ACCESS + " where mac=?", new String[]{findMac});
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    isBlack = cursor.getInt(cursor.getColumnIndex("isblack"));
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return isBlack != 0;
    }

    public static boolean hasDevice(String findMac) {
        boolean isExist = false;
        try {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            Cursor cursor = db.rawQuery("select count(*) from " + TABLE_ACCESS + " where mac=?", new String[]{findMac});
            if (cursor != null) {
                int count = 0;
                if (cursor.moveToFirst()) {
                    count = cursor.getInt(0);
                }
                cursor.close();
                isExist = count > 0;
            }
        } catch (Exception e) {
        }
        return isExist;
    }

    /**
     * Inserts model, mac and type only; isblack is left unset, and a mac already present gets
     * another row.
     */
    public static void addDevice(Device device) {
        try {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            db.execSQL("insert into " + TABLE_ACCESS + " (model,mac,type)values(?,?,?)", new Object[]{device.model, device.mac, device.deviceType});
        } catch (Exception e) {
        }
    }

    /**
     * Deletes every row with the device's mac; true means the statement ran without an exception,
     * whether or not any row matched.
     */
    public static boolean removeDeviceAccess(DeviceAccess device) {
        boolean isDel = false;
        try {
            SQLiteDatabase db = mHelper.getWritableDatabase();
            db.execSQL("delete from " + TABLE_ACCESS + " where mac=?", new Object[]{device.mac});
            isDel = true;
        } catch (Exception e) {
        }
        return isDel;
    }

    public static List<Device> getAllDevices() {
        List<Device> mList = new LinkedList<>();
        try {
            SQLiteDatabase db = mHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("select * from " + TABLE_ACCESS, null);
            if (cursor != null) {
                // Each row becomes a Device with only the stored fields set; the network fields
                // keep their defaults.
                while (cursor.moveToNext()) {
                    // 挨着获取每一列的索引
                    String model = cursor.getString(cursor.getColumnIndex("model"));
                    String mac = cursor.getString(cursor.getColumnIndex("mac"));
                    int type = cursor.getInt(cursor.getColumnIndex("type"));
                    int isblack = cursor.getInt(cursor.getColumnIndex("isblack"));//0允许，1拒绝
                    Device device = new Device(model, mac, type, isblack != 0);
                    mList.add(device);
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
        return mList;
    }

}
