/*
 * Tracks photo files in the app's external Pictures directory through the Photo table, linked to
 * counters. addFile records a file with its size and mime type and no transfer date,
 * UpdateTransferredPhoto stamps the transfer time, and getPhotos lists photos filtered by counter
 * serial and transfer state. removePhoto and truncate delete rows. A null transfert_date is what
 * marks a photo as not yet transferred.
 */
package com.sydatec.eco_link2.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.util.Log;

import com.sydatec.eco_link2.models.PhotoFile;
import com.sydatec.eco_link2.utilities.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class PhotoDAO extends DAOHelper {
    private static final String TAG = "PhotoDAO";

    public PhotoDAO(Context context) {
        super(context);
    }

    public void removePhoto(File f) {
        Log.i("removePhotos", f.getAbsolutePath());

        // Rows are matched by bare file name, not path, so every row with that name is removed;
        // the disk file is deleted after the rows.
        mDB.execSQL("DELETE FROM Photo WHERE filename = ?", new Object[]{f.getName()});
        mDB.execSQL("VACUUM");

        if (f.exists())
            f.delete();
    }

    public void addFile(File f, Long counter_id) {
        // A counter_id of zero or less is stored as NULL, and the inner join in getPhotos then
        // never lists that photo.
        if (counter_id != null && counter_id <= 0)
            counter_id = null;

        Log.i(TAG, "addFile(" + f.getName() + ")");
        ContentValues values = new ContentValues();
        values.put("filename", f.getName());
        values.put("size", f.length());
        values.put("mimetype", Utils.getMimeType(f.getName()));
        values.put("counter_id", counter_id);
        // A new photo starts untransferred, which getPhotos selects when transferred is false.
        values.putNull("transfert_date");

        mDB.insert("Photo", null, values);
    }

    public void truncate() {
        Log.i("COUNTER_DAO", "truncate()");
        mDB.execSQL("DELETE FROM Photo");
        mDB.execSQL("VACUUM");
    }

    public void UpdateTransferredPhoto(PhotoFile photoFile) {
        ContentValues values = new ContentValues();
        GregorianCalendar cal = new GregorianCalendar();
        long time = cal.getTimeInMillis();
        values.put("transfert_date", time);

        mDB.update("Photo", values, "id = ?", new String[]{photoFile.getId().toString()});
    }

    /**
     * Results are appended to the caller's list, which is not cleared first. transferred has three
     * states: null lists all photos, true only rows with a transfert_date, and false only rows
     * without one. For serial "A1" and false, the clause is WHERE Counter.serial = ? AND
     * Photo.transfert_date IS NULL.
     */
    public void getPhotos(ArrayList<PhotoFile> photos, String counterSerial, final Boolean transferred, Context context) {
        Log.i(TAG, "getPhotos");
        String sql = "SELECT Photo.id,Photo.filename,Photo.mimetype,Photo.size,Photo.transfert_date,Counter.serial FROM Photo JOIN Counter ON Counter.id = Photo.counter_id";

        sql += counterSerial == null && transferred == null ? " " : " WHERE ";
        sql += counterSerial == null ? "" : "Counter.serial = ?";

        if (transferred != null) {
            if (transferred)
                sql += (counterSerial != null ? " AND " : " ") + "Photo" + "." + "transfert_date" + " IS NOT NULL ";
            else
                sql += (counterSerial != null ? " AND " : " ") + "Photo" + "." + "transfert_date" + " IS NULL ";
        }

        sql += " ORDER BY Photo.filename ASC";

        Cursor cursor = mDB.rawQuery(sql, counterSerial == null ? new String[]{} : new String[]{counterSerial});

        while (cursor.moveToNext()) {
            PhotoFile p = new PhotoFile();
            p.setId(cursor.getInt(0));
            // Only the file name is stored, so the File is rebuilt under the external Pictures
            // directory of the given context.
            p.setFile(new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES), cursor.getString(1)));
            p.setMime(cursor.getString(2));
            p.setSize(cursor.getLong(3));

            Long transfert_date = cursor.getLong(4);
            if (!cursor.isNull(4)) {
                GregorianCalendar gregorianCalendar = new GregorianCalendar();
                gregorianCalendar.setTimeInMillis(transfert_date);
                p.setTransferred_date(gregorianCalendar);
            }
            p.setCounter_serial(cursor.getString(5));

            photos.add(p);
            Log.i(TAG, photos.get(photos.size() - 1).getFile().getAbsolutePath());
        }
        cursor.close();
    }
}
