package com.sydatec.eco_link2.models;

import com.sydatec.eco_link2.utilities.UtilsFile;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Describes one counter statement file. get_demo_retrieve_files also provides four sample entries
 * built from the current time.
 */
public class RetrieveFile {
    public static final int TYPE_RELEVE_AUTO = 1;
    public static final int TYPE_RELEVE_HISTO = 2;
    public static final int TYPE_RELEVE_DATE = 3;
    public static final int TYPE_RELEVE_TOUT = 4;
    public static final int TYPE_RELEVE_DMP = 5;
    public static final int TYPE_RELEVE_GSM = 6;
    public static final int TYPE_RELEVE_DIAGNOSTIC = 7;
    public static final int TYPE_RELEVE_OLD_ECOLINK_FILES = 8;

    public static final int STATUS_NONE = 0;
    public static final int STATUS_TRANSFERRED = 1;
    public static final int STATUS_ARCHIVED = 2;
    public static final int STATUS_DELETE = 3;

    /**
     * The sample entries are created on the first call and then shared. Every later call returns
     * these same objects, so any change made to them persists.
     */
    private static RetrieveFile f_demo1 = null;
    private static RetrieveFile f_demo2 = null;
    private static RetrieveFile f_demo3 = null;
    private static RetrieveFile f_demo4 = null;

    // File RELEVE (AUTO,HISTORIQUE,ETC.) PROPERTIES

    private Integer id;                         // id du fichier de releve.
    private String filename;                    // filename du fichier de releve.
    private File file;                          // File du fichier de releve.
    private Integer status;                     // {none:0, transfered:1, archived=2, deleted=3}.
    private Integer type;                       //{Auto:1, Histo=2, ...} (voir constantes TYPE_RELEVE_...)
    private String serialNumber;                // numéro de série du compteur dans lequel le releve a été effectué
    private GregorianCalendar begin = null;     // date de début du releve.
    private GregorianCalendar end = null;       // date de fin du releve.
    private GregorianCalendar retrieveDate = null; // date de récupération du relevé
    private GregorianCalendar transfertDate = null; // date de transfert du relevé
    private String counter_name;                // nom du compteur associé à ce relevé.
    private Integer nbData;                     // nombre de données de relevé dans le fichier.

    public static ArrayList<RetrieveFile> get_demo_retrieve_files(Integer searched_status, String searched_serial_number) {
        ArrayList<RetrieveFile> ret_ar = new ArrayList<RetrieveFile>();

        // In every sample, nbData equals the span divided by the data step. Demo 1: 20190 min / 15
        // = 1346. Demo 2: 4350 / 15 = 290. Demo 3: 8760 / 60 = 146. Demo 4: 10080 / 60 = 168.
        if (f_demo1 == null) {              // la premiere fois on initialise le fake.

            f_demo1 = new RetrieveFile();
            // Every sample entry has id -1.
            f_demo1.setId(-1);
            f_demo1.setFilename("Y2G13104466_DEMO1.txt");
            f_demo1.setStatus(STATUS_NONE);

            // Ajuster end date à la date du jour arrondie au quart d'heure inférieur
            GregorianCalendar end_demo1 = new GregorianCalendar();
            end_demo1.set(Calendar.MILLISECOND, 0);                       // enlever les ms
            end_demo1.set(Calendar.SECOND, 0);                            // enlever les secondes
            // Example: 10:37:42.500 becomes 10:37:00.000, 37 % 15 = 7, and the result is 10:30.
            int Nb_min_deductible2 = end_demo1.get(Calendar.MINUTE) % 15;        // minutes au-delà du dernier quart d'heure
            end_demo1.add(Calendar.MINUTE, - Nb_min_deductible2);           // retirer ces minutes de la date courante
            // A clone is stored because end_demo1 keeps being moved below. Without it, end and
            // begin would be the same object and would both end up at the earliest date.
            f_demo1.setEnd((GregorianCalendar) end_demo1.clone());

            //j'enleve deux semaines et 30 minutes
            end_demo1.add(Calendar.MINUTE, - (60 * 24 * 14) - 30);
            f_demo1.setBegin((GregorianCalendar) end_demo1.clone());
            f_demo1.setType(TYPE_RELEVE_AUTO);
            f_demo1.setNbData(1346);
            f_demo1.setSerialNumber("Y2G13104466");
            f_demo1.setCounter_name("Counter DEMO");



            f_demo2 = new RetrieveFile();
            f_demo2.setId(-1);
            f_demo2.setFilename("Y2G13104466_DEMO2.txt");
            f_demo2.setStatus(STATUS_TRANSFERRED);
            // la fin du relevé 2 reprend le début du relevé 1, arrondi au quart d'heure inférieur
            end_demo1.set(Calendar.MILLISECOND, 0);                       // enlever les ms
            end_demo1.set(Calendar.SECOND, 0);                            // enlever les secondes
            int Nb_min_deductible3 = end_demo1.get(Calendar.MINUTE) % 15;        // minutes au-delà du dernier quart d'heure
            end_demo1.add(Calendar.MINUTE, - Nb_min_deductible3);           // retirer ces minutes
            f_demo2.setEnd((GregorianCalendar) end_demo1.clone());

            //j'enleve trois jours et 30 minutes
            end_demo1.add(Calendar.MINUTE, - (60 * 24 * 3) - 30);
            f_demo2.setBegin((GregorianCalendar) end_demo1.clone());
            f_demo2.setType(TYPE_RELEVE_AUTO);
            f_demo2.setNbData(290);
            f_demo2.setSerialNumber("Y2G13104466");
            f_demo2.setCounter_name("Counter DEMO");

            f_demo3 = new RetrieveFile();
            f_demo3.setId(-1);
            f_demo3.setFilename("MCPG0050191_DEMO3.txt");
            f_demo3.setStatus(STATUS_NONE);

            // Ajuster end date à la date du jour arrondie au quart d'heure inférieur
            GregorianCalendar end_demo3 = new GregorianCalendar();
            end_demo3.set(Calendar.MILLISECOND, 0);                       // enlever les ms
            end_demo3.set(Calendar.SECOND, 0);                            // enlever les secondes
            int Nb_min_deductible = end_demo3.get(Calendar.MINUTE) % 15;        // minutes au-delà du dernier quart d'heure
            end_demo3.add(Calendar.MINUTE, - Nb_min_deductible);           // retirer ces minutes de la date courante
            f_demo3.setEnd((GregorianCalendar) end_demo3.clone());

            // 24 * 365 = 8760 minutes, which is 6 days and 2 hours.
            end_demo3.add(Calendar.MINUTE, - (24 * 365));
            f_demo3.setBegin((GregorianCalendar) end_demo3.clone());
            f_demo3.setType(TYPE_RELEVE_DATE);
            f_demo3.setNbData(146);     // nombre de dates
            f_demo3.setSerialNumber("MCPG0050191");
            f_demo3.setCounter_name("Counter DEMO C1");


            f_demo4 = new RetrieveFile();
            f_demo4.setId(-1);
            f_demo4.setFilename("MCPG0050191_DEMO4.txt");
            f_demo4.setStatus(STATUS_TRANSFERRED);

            // la fin du relevé 4 reprend le début du relevé 3, arrondi au quart d'heure inférieur
            end_demo3.set(Calendar.MILLISECOND, 0);                       // enlever les ms
            end_demo3.set(Calendar.SECOND, 0);                            // enlever les secondes
            int Nb_min_deductible_2 = end_demo3.get(Calendar.MINUTE) % 15;        // minutes au-delà du dernier quart d'heure
            end_demo3.add(Calendar.MINUTE, - Nb_min_deductible_2);           // retirer ces minutes
            f_demo4.setEnd((GregorianCalendar) end_demo3.clone());

            //j'enleve 7 JJ
            end_demo3.add(Calendar.MINUTE, - (60 * 24 * 7));
            f_demo4.setBegin((GregorianCalendar) end_demo3.clone());
            f_demo4.setType(TYPE_RELEVE_HISTO);
            f_demo4.setNbData(168);     // nombre de data bloc
            f_demo4.setSerialNumber("MCPG0050191");
            f_demo4.setCounter_name("Counter DEMO C1");

        }


        // A null argument means no filter on that criterion. Entries come back in the fixed order
        // 1, 2, 3, 4.
        if((searched_serial_number == null || searched_serial_number.equals(f_demo1.getSerialNumber()))
                && (searched_status == null || searched_status == f_demo1.getStatus())) {
            ret_ar.add(f_demo1);
        }
        if((searched_serial_number == null || searched_serial_number.equals(f_demo2.getSerialNumber()))
                && (searched_status == null || searched_status == f_demo2.getStatus())) {
            ret_ar.add(f_demo2);
        }
        if((searched_serial_number == null || searched_serial_number.equals(f_demo3.getSerialNumber()))
                && (searched_status == null || searched_status == f_demo3.getStatus())) {
            ret_ar.add(f_demo3);
        }
        if((searched_serial_number == null || searched_serial_number.equals(f_demo4.getSerialNumber()))
                && (searched_status == null || searched_status == f_demo4.getStatus())) {
            ret_ar.add(f_demo4);
        }
        return ret_ar;

    }

    // accesseurs


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * The file is placed in the upload directory. Setting a null filename leaves the previous file
     * unchanged.
     */
    public void setFilename(String filename) {
        this.filename = filename;
        if (this.filename != null) {
            this.file = new File(UtilsFile.UPLOAD_PATH_DIRECTORY, this.filename);
        }
    }

    public Integer getStatus() {
        return status;
    }

    public void setStatus(Integer status) {
        this.status = status;
    }

    public GregorianCalendar getBegin() {
        return begin;
    }

    public void setBegin(GregorianCalendar begin) {
        this.begin = begin;
    }

    public GregorianCalendar getEnd() {
        return end;
    }

    public void setEnd(GregorianCalendar end) {
        this.end = end;
    }

    public Integer getType() {
        return type;
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public Integer getNbData() {
        return nbData;
    }

    public void setNbData(Integer nbData) {
        this.nbData = nbData;
    }

    public String getCounter_name() {
        return counter_name;
    }

    public void setCounter_name(String counter_name) {
        this.counter_name = counter_name;
    }

    public File getFile() {
        return file;
    }

    public GregorianCalendar getRetrieveDate() {
        return retrieveDate;
    }

    public void setRetrieveDate(GregorianCalendar retrieveDate) {
        this.retrieveDate = retrieveDate;
    }

    public GregorianCalendar getTransfertDate() {
        return transfertDate;
    }

    public void setTransfertDate(GregorianCalendar transfertDate) {
        this.transfertDate = transfertDate;
    }
}
