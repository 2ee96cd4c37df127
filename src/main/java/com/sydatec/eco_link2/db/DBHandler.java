package com.sydatec.eco_link2.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.sydatec.eco_link2.models.Counter;
import com.sydatec.eco_link2.models.RetrieveFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.GregorianCalendar;

/**
 * Schema of Counter.db. Any schema change needs VERSION in DAOHelper raised and a matching step in
 * onUpgrade.
 */
public class DBHandler extends SQLiteOpenHelper
{

    //
    // Counter Table
    //

    //Nom de la table
    public static final String COUNTER_TABLE_NAME = "Counter";

    //Nom des colonnes
    public static final String COUNTER_KEY = "id";
    public static final String COUNTER_NAME = "name";
    public static final String COUNTER_SERIAL = "serial";
    public static final String COUNTER_COMMENT = "comment";
    public static final String COUNTER_GPS_POSITION = "gps";
    public static final String COUNTER_GPS_SYNCHRO = "gps_sync";

    //Création de la table
    public static final String COUNTER_TABLE_CREATE =
            "CREATE TABLE " + COUNTER_TABLE_NAME + " (" +
                    COUNTER_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    COUNTER_NAME + " VARCHAR(40)," +
                    COUNTER_SERIAL +" VARCHAR(15)," + //Serial number
                    COUNTER_COMMENT + " VARCHAR(50)," +
                    COUNTER_GPS_POSITION + " VARCHAR(30)," +
                    COUNTER_GPS_SYNCHRO + " INTEGER DEFAULT 0" +
                    ")";

    /**
     * Used only when upgrading from version 4. ALTER appends gps_sync as the last column, keeping
     * it at position 5 where CounterDAO reads it.
     */
    public static final String COUNTER_TABLE_ALTER_V4_TO_V5 =
            "ALTER TABLE " + COUNTER_TABLE_NAME + "  ADD "+ COUNTER_GPS_SYNCHRO + " INTEGER DEFAULT 0";

    //Suppression de la table
    public static final String COUNTER_TABLE_DELETE = "DROP TABLE IF EXISTS " + COUNTER_TABLE_NAME;


    //
    // Photo Table
    //

    //Nom de la table
    public static final String PHOTO_TABLE_NAME = "Photo";
    //Nom des colonnes
    public static final String PHOTO_KEY= "id";
    public static final String PHOTO_FK_COUNTER_ID= "counter_id";
    public static final String PHOTO_NAME = "filename";//Filename (with extension)
    public static final String PHOTO_SIZE = "size";//Size of file
    public static final String PHOTO_MIME = "mimetype";
    public static final String PHOTO_TRANSFERT_DATE = "transfert_date";

    //Création de la table
    public static final String PHOTO_TABLE_CREATE =
            "CREATE TABLE " + PHOTO_TABLE_NAME + " (" +
                    PHOTO_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    PHOTO_NAME +" VARCHAR(50)," +
                    PHOTO_MIME + " VARCHAR(50)," +
                    PHOTO_SIZE + " INTEGER," +
                    PHOTO_TRANSFERT_DATE + " BIGINT," +
                    PHOTO_FK_COUNTER_ID +" INTEGER," +
                    " FOREIGN KEY ("+PHOTO_FK_COUNTER_ID+") REFERENCES "+PHOTO_TABLE_NAME+"("+PHOTO_KEY+")" +
                    ");";

    //Suppression de la table
    public static final String PHOTO_TABLE_DELETE = "DROP TABLE IF EXISTS " + PHOTO_TABLE_NAME;

    //
    // DataCount Table
    //

    //Nom de la table
    public static final String DATA_TABLE_NAME = "DataCount";
    //Nom des colonnes
    public static final String DATA_KEY = "id";
    /**
     * DataCountDAO reads rows by position (2 channel, 3 user_type, 4 way, 5 timestamp, 6 count),
     * so column order must stay. It also filters with COUNTER_SERIAL, which works only while both
     * constants equal "serial".
     */
    public static final String DATA_SERIAL = "serial";
    public static final String DATA_CHANNEL = "channel";
    public static final String DATA_PRACTICE = "user_type";
    public static final String DATA_WAY = "way";
    public static final String DATA_TIMESTAMP = "timestamp";
    public static final String DATA_COUNT = "count";

    //Création de la table
    public static final String DATA_TABLE_CREATE =
            "CREATE TABLE " + DATA_TABLE_NAME + " (" +
                    DATA_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    DATA_SERIAL + " VARCHAR(15)," + //Serial number
                    DATA_CHANNEL + " INTEGER," +
                    DATA_PRACTICE + " INTEGER DEFAULT 0," +
                    DATA_WAY + " INTEGER DEFAULT 0," +
                    DATA_TIMESTAMP + " INTEGER," +
                    DATA_COUNT + " INTEGER" +
                    ")";
    //Suppression de la table
    public static final String DATA_TABLE_DELETE = "DROP TABLE IF EXISTS " + DATA_TABLE_NAME;

    // Creating the Index.DataCount table Serial
    public static final String DATA_TABLE_CREATE_INDEX_SERIAL =
            "CREATE INDEX "
                    + "dataCountSerialIdx"
                    + " ON " + DATA_TABLE_NAME + " (" + DATA_SERIAL+ ")";

    // Creating the Index.DataCount table Timestamp
    public static final String DATA_TABLE_CREATE_INDEX_TIMESTAMP =
            "CREATE INDEX "
                    + "dataCountTimestampIdx"
                    + " ON " + DATA_TABLE_NAME + " (" + DATA_TIMESTAMP+ ")";



    //
    // RetrieveFile Table
    //

    //Nom de la table
    public static final String FILE_TABLE_NAME = "RetrieveFile";
    //Nom des colonnes
    public static final String FILE_KEY = "id";
    public static final String FILE_FK_COUNTER_ID = "counter_id"; //Clé étrangère
    public static final String FILE_NAME = "filename";
    public static final String FILE_BEGIN_DATE = "begin";
    public static final String FILE_END_DATE = "end";
    public static final String FILE_TYPE = "type"; //Type de fichier
    public static final String FILE_NB_DATA = "nb_data"; //Le nombre de data dans le fichier
    /**
     * The migration sets 1 for files found on a path containing "archive" and 0 otherwise.
     */
    public static final String FILE_STATUS = "status";//0-> File non lu / 1 -> file Lu
    public static final String FILE_RETRIEVE_DATE = "retrieve_date"; //Date de récupération
    public static final String FILE_TRANSFERT_DATE = "transfert_date";

    //Création de la table
    public static final String FILE_TABLE_CREATE =
            "CREATE TABLE " + FILE_TABLE_NAME + " (" +
                    FILE_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    FILE_NAME +" VARCHAR(50)," +
                    FILE_STATUS + " INTEGER DEFAULT 0," +
                    FILE_BEGIN_DATE + " BIGINT," + //Start date
                    FILE_END_DATE + " BIGINT," + //End date
                    FILE_TYPE+" INTEGER," +
                    FILE_NB_DATA + " INTEGER," +
                    FILE_RETRIEVE_DATE + " BIGINT," + //File retrieval date
                    FILE_TRANSFERT_DATE + " BIGINT," +
                    FILE_FK_COUNTER_ID +" INTEGER," +
                    " FOREIGN KEY ("+FILE_FK_COUNTER_ID+") REFERENCES "+COUNTER_TABLE_NAME+"("+COUNTER_KEY+")" +
                    ");";
    //Suppression de la table
    public static final String FILE_TABLE_DELETE = "DROP TABLE IF EXISTS " + FILE_TABLE_NAME;

    //
    // Maintenance
    //
    public static final String MAINTENANCE_TABLE_NAME = "Maintenance";
    //Nom des colonnes
    public static final String MAINTENANCE_KEY = "id";

    /**
     * This table is dropped and recreated on every upgrade from version 6 or below, so its rows do
     * not survive those upgrades.
     */
    public static final String MAINTENANCE_SERIAL = "serial";
    public static final String MAINTENANCE_NEW_SERIAL = "new_serial";
    public static final String MAINTENANCE_BATTERY_CHANGE = "battery";
    public static final String MAINTENANCE_COMMENT = "comment";
    public static final String MAINTENANCE_DATE = "date";


    //Création de la table
    public static final String MAINTENANCE_TABLE_CREATE =
            "CREATE TABLE " + MAINTENANCE_TABLE_NAME + " (" +
                    MAINTENANCE_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    MAINTENANCE_DATE + " VARCHAR(20)," +
                    MAINTENANCE_SERIAL +" VARCHAR(20)," +
                    MAINTENANCE_NEW_SERIAL + " VARCHAR(20)," +
                    MAINTENANCE_BATTERY_CHANGE + " INTEGER DEFAULT 0, "+
                    MAINTENANCE_COMMENT + " VARCHAR(1024) "+
                    ");";
    //Suppression de la table
    public static final String MAINTENANCE_TABLE_DELETE = "DROP TABLE IF EXISTS " + MAINTENANCE_TABLE_NAME;

    private Context mContext = null;

    //Constructor
    public DBHandler(Context ctx, String name, SQLiteDatabase.CursorFactory factory, int version){
        super(ctx, name, factory, version);
        this.mContext = ctx;
    }


    /*****************************************************************************************
     * OVERRIDE FUNCTIONS FOR SQLITEOPENHELPER
     ******************************************************************************************/

    /**
     * Database creation
     * @param db - Database
     */
    @Override
    public void onCreate(SQLiteDatabase db){
        //Suppression des tables
        removeAll(db);

        //Création des tables
        db.execSQL(COUNTER_TABLE_CREATE);
        db.execSQL(PHOTO_TABLE_CREATE);
        db.execSQL(DATA_TABLE_CREATE);
        db.execSQL(FILE_TABLE_CREATE);
        // Indexes come after their table. CREATE INDEX has no IF NOT EXISTS, so this relies on
        // removeAll having dropped DataCount, which drops its indexes too.
        db.execSQL(DATA_TABLE_CREATE_INDEX_SERIAL);
        db.execSQL(DATA_TABLE_CREATE_INDEX_TIMESTAMP);
        db.execSQL(MAINTENANCE_TABLE_CREATE);
    }

    /**
     * On upgrade if the database version increase
     * @param db - Database
     * @param oldVersion - old version
     * @param newVersion - new version
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
       // Below version 4 everything is rebuilt and all rows are lost. Only the statement files in
       // the upload and archive folders are re-registered.
       if(oldVersion<4) {
           //Suppression des tables et réinitialisation
           removeAll(db);
           // The tables must exist before the migration, which inserts counters and files into
           // them.
           onCreate(db);
           //Update the database
           migration2_1_xTO2_2_x(db);
           db.execSQL(MAINTENANCE_TABLE_DELETE);
           db.execSQL(MAINTENANCE_TABLE_CREATE);
        }else {
            // Steps add up. From 4: add gps_sync, rebuild Photo (its rows are lost), then rebuild
            // Maintenance. From 5 or 6: rebuild Maintenance only. From 7: nothing.
            if(oldVersion==4){
                //Version 4 -> 5
                db.execSQL(COUNTER_TABLE_ALTER_V4_TO_V5); //Add gps coordinate synchronization
                db.execSQL(PHOTO_TABLE_DELETE);  //Delete the PHOTO table
                db.execSQL(PHOTO_TABLE_CREATE); //Create the new PHOTO  table with the new structure
            }
            // Any step added for a future version must also be reached by older versions that fall
            // through here.
            if(oldVersion<=6){
                db.execSQL(MAINTENANCE_TABLE_DELETE);
                db.execSQL(MAINTENANCE_TABLE_CREATE);
            }
        }
    }

    /**
     * On downgrade if the database version reduced
     * @param db
     * @param oldVersion
     * @param newVersion
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // onCreate drops every table first, so a downgrade loses all rows, then re-imports the
        // statement files still in upload and archive.
        onCreate(db);
        //Update the database
        migration2_1_xTO2_2_x(db);
    }



    /**
     * Drop all the tables
     * @param db Database
     */
    public void removeAll(SQLiteDatabase db)
    {
        //On Supprime toutes les tables
        db.execSQL(COUNTER_TABLE_DELETE);
        // IF EXISTS lets this run on an empty or partly created schema.
        db.execSQL(PHOTO_TABLE_DELETE);
        db.execSQL(DATA_TABLE_DELETE);
        db.execSQL(FILE_TABLE_DELETE);
        db.execSQL(MAINTENANCE_TABLE_DELETE);
    }

    /**
     * Move the statement files of the old upload and archive folders into the files folder and register them in the database
     * @param db
     */
    private void migration2_1_xTO2_2_x(SQLiteDatabase db){
        Log.d("DBHandler", "update_db_for_old_ecolink_version");
        ArrayList<File> fileList = listFileMigration(this.mContext);

        for(File f : fileList){
            try{
                // After the prefixes and the $ and # marks are stripped, characters 0-10 must be
                // the 11-character serial and 12-25 the 14-character date. A shorter name throws,
                // and that file is skipped.
                String filename = f.getName().replace("#","").replace("$","").replace("DEBUGGSM_","").replace("all_","");
                String serialNumber = filename.substring(0,11);
                String date = filename.substring(12,26);
                GregorianCalendar calendar = new GregorianCalendar();
                // A date that does not parse throws here. The exception is caught below and the
                // file stays in its old folder.
                calendar.setTimeInMillis(Counter.sStatementFileNameDateFormat.parse(date).getTime());

                //On recherche le compteur
                CounterDAO counterDAO=new CounterDAO(this.mContext);
                // The DAOs use the database handed to onCreate/onUpgrade/onDowngrade. Calling
                // open() from inside these callbacks would make getWritableDatabase throw on
                // recursive access.
                counterDAO.setDB(db); //Utilise l'instance de la base de données passe en parametre
                Counter counter = counterDAO.getCounter(serialNumber);
                // An unknown serial gets a new counter named after itself, read back to learn its
                // generated id.
                if(counter==null){
                    counter = new Counter();
                    counter.setSerialNumber(serialNumber);
                    counter.setName(serialNumber);
                    counter.setComment("");
                    counterDAO.addCounter(counter);
                    counter = counterDAO.getCounter(serialNumber);
                }
                // A failed insert leaves no row, so no id is found and the file is skipped.
                if(counter!=null && counter.getId_DAO() != null && counter.getId_DAO() > 0) {
                    //Inserts the file in database
                    Long idCounter = counter.getId_DAO();

                    RetrieveFile retrieveFile = new RetrieveFile();
                    retrieveFile.setSerialNumber(serialNumber);//sans # ou $
                    // contains() checks the whole absolute path, not just the parent folder name.
                    if(f.getAbsolutePath().contains("archive")){
                        retrieveFile.setStatus(RetrieveFile.STATUS_TRANSFERRED);
                    }else {
                        retrieveFile.setStatus(RetrieveFile.STATUS_NONE);
                    }
                    retrieveFile.setFilename(f.getName());
                    retrieveFile.setNbData(null);
                    retrieveFile.setBegin(null);
                    retrieveFile.setEnd(null);
                    retrieveFile.setType(RetrieveFile.TYPE_RELEVE_OLD_ECOLINK_FILES);
                    retrieveFile.setRetrieveDate(calendar);
                    retrieveFile.setTransfertDate(null);

                    //On deplace le fichier dans le nouveau dossier
                    File dirPrivate = this.mContext.getExternalFilesDir(null);
                    if (dirPrivate == null) dirPrivate = this.mContext.getFilesDir();
                    File d = new File(dirPrivate,"files");
                    if (!d.exists()) {
                        d.mkdir();
                    }
                    File newFile = new File(d,f.getName());
                    // An existing file of the same name is removed first so renameTo does not meet
                    // it.
                    if(newFile.exists()) newFile.delete();
                    f.renameTo(newFile);//On deplace le fichier

                    FilesDAO filesDAO = new FilesDAO(this.mContext);
                    filesDAO.setDB(db); //Utilise l'instance de la base de données passe en parametre
                    filesDAO.addFile(retrieveFile, idCounter);
                }
            }catch(Exception e){
                // A failure only skips the current file. The loop goes on with the rest.
                e.printStackTrace();
            }
        }
        //On supprime les dossiers upload et archive s'ils sont vides
        File dirPrivate = this.mContext.getExternalFilesDir(null);
        if(dirPrivate != null){
            //Upload directory
            File f = new File(dirPrivate,"upload");
            // Only empty folders are deleted, so files that failed to migrate keep their folder.
            if(f.exists() && f.listFiles().length == 0){
                f.delete();
            }

            //Archive directory
            File f2 = new File(dirPrivate,"archive");
            if(f2.exists() && f2.listFiles().length == 0){
                f2.delete();
            }
        }
        Log.i("DBHandler", ""+fileList.size());
    }

    /**
     * Collects statement files from upload and archive under the external files folder. Returns an
     * empty list when storage is unavailable or neither folder exists.
     */
    private static ArrayList<File> listFileMigration(Context co){
        ArrayList<File> listFile = new ArrayList<File>();

        File dirPrivate = co.getExternalFilesDir(null);
        if(dirPrivate != null) {
            File dir = new File(dirPrivate, "upload");
            if(dir.exists()) {
                listFile = new ArrayList<>(Arrays.asList(dir.listFiles()));

                //We are keeping only the statement files.
                for (int i = 0; i < listFile.size(); i++) {
                    if (!isAStatementFile(listFile.get(i))) {
                        listFile.remove(i);
                        // After remove(i) the next element has moved into slot i, so i is stepped
                        // back to check it.
                        i--;
                    }
                }
            }

            File dirArchive = new File(dirPrivate, "archive");
            if(dirArchive.exists()) {
                ArrayList<File> listFileArchive = new ArrayList<>(Arrays.asList(dirArchive.listFiles()));

                //We are keeping only the statement files.
                for (int i = 0; i < listFileArchive.size(); i++) {
                    if (isAStatementFile(listFileArchive.get(i))) {
                        listFile.add(listFileArchive.get(i));
                    }
                }
            }

        }
        return listFile;
    }

    private static boolean isAStatementFile(File file) {
        // Accepts 1-16 letters, digits, $ or #, then _, then 12-14 digits and .txt. Any name
        // starting with DEBUGGSM_ or all_ is also accepted.
        return file.getName().matches("^[A-Za-z0-9\\$\\#]{1,16}_[0-9]{12,14}.txt$") || file.getName().startsWith("DEBUGGSM_") ||  file.getName().startsWith("all_");
    }
}
