/*
 * Keeps maintenance records in the Maintenance table. getMaintenances reads every row in id order,
 * addMaintenance inserts one unsaved record and writes the new id back into it, and
 * deleteMaintenance and truncate remove one row or all rows.
 */
package com.sydatec.eco_link2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.sydatec.eco_link2.models.Maintenance;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class MaintenanceDAO extends DAOHelper {

    public MaintenanceDAO(Context context) {
        super(context);
    }

    public ArrayList<Maintenance> getMaintenances() {
        GregorianCalendar cal = new GregorianCalendar();
        Log.i("Maintenance_DAO", "getMaintenances()");
        ArrayList<Maintenance> maintenances = new ArrayList<>();

        String sql = "SELECT * FROM Maintenance";

        sql += " ORDER BY Maintenance.id ASC";

        Cursor cursor = mDB.rawQuery(sql, new String[]{});

        while (cursor.moveToNext()) {
            Maintenance m;
            // Columns are read by position in table order; the value at index 4 becomes true only
            // when it holds 1.
            m = new Maintenance(cursor.getInt(0), cursor.getString(1), cursor.getString(2), cursor.getString(3), cursor.getInt(4) == 1, cursor.getString(5));
            maintenances.add(m);
        }
        cursor.close();
        return maintenances;
    }

    public void addMaintenance(Maintenance m) {
        // Records that already have an id, or whose serial is null or shorter than 7 characters,
        // are ignored without error.
        if(m != null && m.getId() == null && m.getSerial() != null && m.getSerial().length() >= 7) {
            Log.i("Maintenance_DAO", "addMaintenance(" + m.getSerial() + ")");
            ContentValues values = new ContentValues();
            values.put("serial", m.getSerial());
            values.put("new_serial", m.getNew_serial());
            values.put("comment", m.getComment());
            values.put("date", m.getDate());
            values.put("battery", m.isBattery_change() ? 1 : 0);

            // insert returns the new row id, or -1 on failure, and that value is cast to int and
            // set on the record.
            int id = (int) mDB.insert("Maintenance", null, values);

            m.setId(id);
        }
    }

    public void truncate() {
        Log.i("FILES_DAO", "truncate()");
        mDB.execSQL("DELETE FROM Maintenance");
        mDB.execSQL("VACUUM");
    }

    public void deleteMaintenance(Integer maintenance_id) {
        if (maintenance_id != null) {
            mDB.delete("Maintenance", "id = ?", new String[]{"" +  maintenance_id});
        }
    }
}
