/*
 * Stores and reads records of retrieved counter files in the RetrieveFile table, each joined to a
 * Counter row. getFiles builds a filtered query, turns nullable millisecond columns into
 * calendars, and purges transferred records past the retention period by calling deleteFile while
 * it reads, so listing can shrink the table. addFile inserts a record, updateStatus changes its
 * status and stamps the transfer time, and truncate empties the table. All work goes through the
 * mDB handle inherited from DAOHelper.
 */
package com.sydatec.eco_link2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.models.Preferences;
import com.sydatec.eco_link2.models.RetrieveFile;
import com.sydatec.eco_link2.services.BluetoothService;

import java.util.ArrayList;
import java.util.GregorianCalendar;

public class FilesDAO extends DAOHelper {

    public FilesDAO(Context context) {
        super(context);
    }

    /**
     * Filters combine with AND. A null status, a null counter_id and an empty list_id are each
     * left out, and list_id entries are ORed inside parentheses. For status 2, counter_id "A1" and
     * ids {4, 7} the clause reads WHERE RetrieveFile.status = 2 AND Counter.serial = ? AND
     * (RetrieveFile.id = 4  OR RetrieveFile.id = 7 ), with the serial bound as the only argument.
     * The inner join drops records whose counter_id matches no Counter.
     */
    public ArrayList<RetrieveFile> getFiles(Integer status, String counter_id, int... list_id) {
        GregorianCalendar cal = new GregorianCalendar();
        Log.i("Files_DAO", "getFiles()");
        ArrayList<RetrieveFile> files = new ArrayList<>();

        // When BluetoothService.BOUCHON is set, demo records are returned and neither the database
        // nor list_id is used.
        if (BluetoothService.BOUCHON)
            return RetrieveFile.get_demo_retrieve_files(status, counter_id);

        String sql = "SELECT RetrieveFile.* ,Counter.serial,Counter.name FROM RetrieveFile JOIN Counter ON Counter.id = RetrieveFile.counter_id";

        sql += status == null && counter_id == null && (list_id == null || list_id.length <= 0) ? "" : " WHERE ";
        sql += status == null ? "" : "RetrieveFile.status = " + status + (counter_id != null ? " AND " : " ");
        sql += counter_id == null ? "" : "Counter.serial = ?";
        if (list_id != null && list_id.length > 0) {
            for (int i = 0; i < list_id.length; i++) {
                Integer id = list_id[i];
                if (i == 0)
                    sql += (status != null || counter_id != null ? " AND " : "") + "(RetrieveFile.id = " + id + " ";
                else
                    sql += " OR RetrieveFile.id = " + id + " ";
            }

            sql += ")";
        }

        sql += " ORDER BY Counter.serial ASC, RetrieveFile.status ASC, RetrieveFile.retrieve_date DESC";

        // The argument array must match the single placeholder, which is added only when
        // counter_id is given.
        Cursor cursor = mDB.rawQuery(sql, counter_id == null ? new String[]{} : new String[]{counter_id});

        while (cursor.moveToNext()) {
            RetrieveFile f = new RetrieveFile();
            f.setId(cursor.getInt(0));
            f.setFilename(cursor.getString(1));
            f.setStatus(cursor.getInt(2));
            // getLong returns 0 for a NULL column, so isNull decides whether a calendar is set;
            // null dates stay unset on the record.
            Long start = cursor.getLong(3);
            if (!cursor.isNull(3)) {
                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                gregorianCalendar.setTimeInMillis(start);
                f.setBegin(gregorianCalendar);
            }
            Long end = cursor.getLong(4);
            if (!cursor.isNull(4)) {
                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                gregorianCalendar.setTimeInMillis(end);
                f.setEnd(gregorianCalendar);
            }
            f.setType(cursor.getInt(5));
            f.setNbData(cursor.getInt(6));
            Long retrieve_date = cursor.getLong(7);
            if (!cursor.isNull(7)) {
                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                gregorianCalendar.setTimeInMillis(retrieve_date);
                f.setRetrieveDate(gregorianCalendar);
            }
            Long transfert_date = cursor.getLong(8);
            if (!cursor.isNull(8)) {
                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                gregorianCalendar.setTimeInMillis(transfert_date);
                f.setTransfertDate(gregorianCalendar);
            }
            // Columns 10 and 11 are the joined serial and name that follow RetrieveFile.*; column
            // 9 is not read.
            f.setSerialNumber(cursor.getString(10));
            f.setCounter_name(cursor.getString(11));

            // Days elapsed since a transmitted file was sent
            long diffDays = -1;
            // Whole days by integer division: a file transferred 3.5 days ago gives 3. The value
            // stays -1 for any other status or a missing transfer date, so those records are never
            // purged.
            try {
                if (f.getTransfertDate() != null && f.getStatus() == RetrieveFile.STATUS_TRANSFERRED)
                    diffDays = (cal.getTimeInMillis() - f.getTransfertDate().getTimeInMillis()) / (24 * 60 * 60 * 1000);
            } catch (Exception e) {

            }

            // Transmitted files kept longer than the configured retention are purged
            if (f.getStatus() == RetrieveFile.STATUS_TRANSFERRED && diffDays > Preferences.current_Preferences.getNb_save_day())
                deleteFile(f);
            else {
                // With a retention of 3 days, a record 3 days old is kept and returned, while one
                // 4 days old goes to deleteFile instead.
                files.add(f);
                Log.d("Files_DAO", "File (" + f.getType() + "): " + f.getFilename() + "\t" + f.getSerialNumber() + "" +
                        "\tRetrieve :" + (f.getRetrieveDate() == null ? "null" : Counter.sStatementFileDateFormat.format(f.getRetrieveDate().getTime())) + "" + "\tTransfert " + (f.getTransfertDate() == null ? "null" : Counter.sStatementFileDateFormat.format(f.getTransfertDate().getTime())) + "" +
                        "\tData :" + (f.getBegin() == null ? "null" : Counter.sStatementFileDateFormat.format(f.getBegin().getTime())) + " -> " + (f.getEnd() == null ? "null" : Counter.sStatementFileDateFormat.format(f.getEnd().getTime())));
            }
        }
        cursor.close();
        return files;
    }

    /**
     * A counter_id of zero or less is stored as NULL, and such records never appear in getFiles
     * because of its inner join. Null dates are written as NULL columns.
     */
    public void addFile(RetrieveFile f, Long counter_id) {
        if (counter_id != null && counter_id <= 0)
            counter_id = null;

        Log.i("Files_DAO", "addFile(" + f.getFilename() + ")");
        ContentValues values = new ContentValues();
        values.put("filename", f.getFilename());
        values.put("status", f.getStatus());
        values.put("begin", f.getBegin() != null ? f.getBegin().getTimeInMillis() : null);
        values.put("end", f.getEnd() != null ? f.getEnd().getTimeInMillis() : null);
        values.put("type", f.getType());
        values.put("nb_data", f.getNbData());
        values.put("counter_id", counter_id);
        values.put("retrieve_date", f.getRetrieveDate() != null ? f.getRetrieveDate().getTimeInMillis() : null);
        values.put("transfert_date", f.getTransfertDate() != null ? f.getTransfertDate().getTimeInMillis() : null);

        mDB.insert("RetrieveFile", null, values);
    }

    public void updateStatus(RetrieveFile file, Integer status) {
        ContentValues values = new ContentValues();
        values.put("status", status);

        // Only the transferred status stamps transfert_date with the current time, which getFiles
        // uses for retention; other statuses leave the stored date as it was.
        if (status == RetrieveFile.STATUS_TRANSFERRED) {
            GregorianCalendar cal = new GregorianCalendar();
            long time = cal.getTimeInMillis();
            values.put("transfert_date", time);
        }

        // The record is matched by its id, which must be non-null.
        mDB.update("RetrieveFile", values, "id = ?", new String[]{file.getId().toString()});
    }

    public void truncate() {
        Log.i("FILES_DAO", "truncate()");
        mDB.execSQL("DELETE FROM RetrieveFile");
        // VACUUM after the bulk delete shrinks the database file.
        mDB.execSQL("VACUUM");
    }

    public void deleteFile(RetrieveFile file) {
        // Nothing happens for a null record. The row is deleted only when there is no attached
        // file, the file is already gone, or deleting it succeeds; if disk deletion fails the row
        // stays.
        if (file != null && (file.getFile() == null || !file.getFile().exists() || file.getFile().delete())) {
            mDB.delete("RetrieveFile", "id = ?", new String[]{"" + file.getId()});
        }
    }
}
