/*
 * Models one counting device as the app reads it: identity, software and hardware versions,
 * sensors, practices, histories, clock, GPS position, and modem and battery diagnostics.
 * setSerialNumber derives the counter type from the serial prefix. setQCC and setQTG split
 * slash-separated diagnostic strings into numeric fields, and setQCC scales them according to the
 * communication type and software version, so those two must be set first. toStatementFileStringC1
 * and toStatementFileStringC2 render the state as a sectioned text file. The Parcelable part
 * carries only a subset of the fields, in one fixed order shared by writeToParcel and the private
 * Parcel constructor.
 */
package com.sydatec.eco_link2.models;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

/**
 * Holds only state and text rendering, with no I/O of its own; every date it parses or formats
 * goes through the shared static SimpleDateFormat fields declared further down.
 */
public class Counter implements Parcelable {
    private static final String TAG = "Counter";

    private static final String COUNTER_DEFAULT_NAME = "Logger";

    /**
     * Codes for mCounterType. Of these, setSerialNumber only ever assigns COMBO1, COMBO2, CITIX
     * and BOITIER_ECO; the others can only come in through setmCounterType.
     */
    public final static int COUNTER_TYPE_COMBO1=1;
    public final static int COUNTER_TYPE_COMBO2=2;
    public final static int COUNTER_TYPE_BOITIER_ECO=3 ;
    public final static int COUNTER_TYPE_INSTANT_COUNTING=4;
    public final static int COUNTER_TYPE_CITIX=5;
    public final static int COUNTER_TYPE_ICOS=6;
    public static final int COUNTER_TYPE_QUANTIUM=7;
    public static final int COUNTER_TYPE_EURECAM=8;
    public static final int COUNTER_TYPE_COMETH=9;

    // constante en ms au dessus de laquelle on considèrera que l'horloge du compteur n'est pas synchronisé
    public static final int UNSYNC_CLOCKS_TIME_MS = 5*60*1000;

    public static final String VISIO_HEADER ="[visio]";

    /**
     * Integer division of a Long truncates toward zero, so a gap of -1500 ms gives -1 and 999 ms
     * gives 0.
     */
    public Long getDiffDateSmartphoneSeconde() {
        return DiffDateSmartphone/1000;
    }

    /**
     * Counter clock minus phone clock in milliseconds, recomputed on each setCurrentDate; a
     * positive value means the counter is ahead. It stays 0 until a current date is set.
     */
    private Long DiffDateSmartphone = 0L;

    private Long id_DAO;

    //region Champ propore aux GPS
    private Double mLatitude;
    /**
     * Filled together with the latitude by setmGPSCoordinateISO6709, or one at a time by the plain
     * setters; getmGPSCoordinateISO6709 returns null unless both are non-null.
     */
    private Double mLongitude;
    /**
     * Raw coordinate string, stored only when setmGPSCoordinateISO6709 accepts it; the statement
     * files print it as Counter_GPS only when it is non-null.
     */
    private String mGPSCoordinate;
    private boolean mSynchroGPS = false;
    //endregion

    //region datas de l'appareil (données présentes dans les page html du AP du compteur)
    private String mSerialNumber;
    private String mName;
    private String mComment;
    private String mSoftwareVersion;
    private String mHardwareVersion;
    private int mBaseTime;
    private int mNbSensors;
    private int mNbCounts;
    private Date mBuildDate;
    private int clefHeure;
    private Date mCurrentDate;
    private String mGsmNumber;
    private Practice[] mPractices;
    //mHistories = aucune page html ne les regroupent tous. aussi, il y aura mCurrentHistory et d'autres fichiers historiques
    private History[] mHistories;
    /**
     * Written as history number 0 in the statement files, ahead of mHistories, whose entries are
     * numbered from 1.
     */
    private History mCurrentHistory;
    private Sensor[] mSensors;
    private LogParam[] mLogParam;
    private Datex mDatex;
    /**
     * Date du paramètrage du compteur ou date à laquelle un seul capteur a été ajouté
     */
    private Date mSetupDate;
    private int mCounterTypeCommunication;
    /**
     * Set to true by either full constructor when the communication type is 1 and the software
     * version is below 57; otherwise it changes only through setmBoitierECO.
     */
    private boolean mBoitierECO = false;
    private int mVersionSoft;
    private int mSensorMask = 0;
    private String codeProduit;
    private String codeBatterie;
    private String CIB;

    /**
     * Raw diagnostic strings as received; the statement files print these unchanged, while the
     * split values live in the QCC_ and QTG_ fields.
     */
    private String QCC;
    private String QTG;
    private boolean citix;
    //end region
    /**
     * niveau de QCC_Temperature
     */
    private int QCC_Temperature;
    /**
     *niveau de QCC_TensionPile inscris dans le QCC
     */
    private  int QCC_TensionPile;
    /**
     * niveau de QCC_TensionCapteur inscris dans le QCC
     */
    private int QCC_TensionCapteur;
    /**
     * niveau de QCC_TensionGSM inscris dans le QCC
     */
    private int QCC_TensionGSM;
    /**
     * niveau de QCC_ResetCompteur inscris dans le QCC
     */
    private int QCC_ResetCompteur;


    /**
     * Consumption values, filled by setQCC only for communication type 2, or type 1 with a
     * software version of 65 or more; otherwise they keep their previous value, which starts at 0.
     */
    private int QCC_ConsoPile;
    private int QCC_ConsoCapteur;
    private int QCC_ConsoPileEnCharge;
    private int QCC_ConsoCapteurEnCharge;


    public int getQCC_ConsoPile() {
        return QCC_ConsoPile;
    }

    public void setQCC_ConsoPile(int QCC_ConsoPile) {
        this.QCC_ConsoPile = QCC_ConsoPile;
    }

    public int getQCC_ConsoCapteur() {
        return QCC_ConsoCapteur;
    }

    public void setQCC_ConsoCapteur(int QCC_ConsoCapteur) {
        this.QCC_ConsoCapteur = QCC_ConsoCapteur;
    }

    public int getQCC_ConsoPileEnCharge() {
        return QCC_ConsoPileEnCharge;
    }

    public void setQCC_ConsoPileEnCharge(int QCC_ConsoPileEnCharge) {
        this.QCC_ConsoPileEnCharge = QCC_ConsoPileEnCharge;
    }

    public int getQCC_ConsoCapteurEnCharge() {
        return QCC_ConsoCapteurEnCharge;
    }

    public void setQCC_ConsoCapteurEnCharge(int QCC_ConsoCapteurEnCharge) {
        this.QCC_ConsoCapteurEnCharge = QCC_ConsoCapteurEnCharge;
    }

    public int getQCC_ResetCompteur() {
        return QCC_ResetCompteur;
    }

    public void setQCC_ResetCompteur(int QCC_ResetCompteur) {
        this.QCC_ResetCompteur = QCC_ResetCompteur;
    }



    public int getQCC_Temperature() {
        return QCC_Temperature;
    }

    public void setQCC_Temperature(int QCC_Temperature) {
        this.QCC_Temperature = QCC_Temperature;
    }

    public int getQCC_TensionPile() {
        return QCC_TensionPile;
    }

    public void setQCC_TensionPile(int QCC_TensionPile) {
        this.QCC_TensionPile = QCC_TensionPile;
    }

    public int getQCC_TensionCapteur() {
        return QCC_TensionCapteur;
    }

    public void setQCC_TensionCapteur(int QCC_TensionCapteur) {
        this.QCC_TensionCapteur = QCC_TensionCapteur;
    }

    public int getQCC_TensionGSM() {
        return QCC_TensionGSM;
    }

    public void setQCC_TensionGSM(int QCC_TensionGSM) {
        this.QCC_TensionGSM = QCC_TensionGSM;
    }

    /**
     * The QTG_ getters and setters that follow only store values. setQTG fills them by position
     * from its slash-separated input.
     */
    public int getQTG_ResetModem() {
        return QTG_ResetModem;
    }

    public void setQTG_ResetModem(int QTG_ResetModem) {
        this.QTG_ResetModem = QTG_ResetModem;
    }

    public int getQTG_PbAlimModem() {
        return QTG_PbAlimModem;
    }

    public void setQTG_PbAlimModem(int QTG_PbAlimModem) {
        this.QTG_PbAlimModem = QTG_PbAlimModem;
    }

    public int getQTG_EchecCREG() {
        return QTG_EchecCREG;
    }

    public void setQTG_EchecCREG(int QTG_EchecCREG) {
        this.QTG_EchecCREG = QTG_EchecCREG;
    }

    public int getQTG_EchecCGREG() {
        return QTG_EchecCGREG;
    }

    public void setQTG_EchecCGREG(int QTG_EchecCGREG) {
        this.QTG_EchecCGREG = QTG_EchecCGREG;
    }

    public int getQTG_EchecNETIP() {
        return QTG_EchecNETIP;
    }

    public void setQTG_EchecNETIP(int QTG_EchecNETIP) {
        this.QTG_EchecNETIP = QTG_EchecNETIP;
    }

    public int getQTG_EchecFTPOPEN() {
        return QTG_EchecFTPOPEN;
    }

    public void setQTG_EchecFTPOPEN(int QTG_EchecFTPOPEN) {
        this.QTG_EchecFTPOPEN = QTG_EchecFTPOPEN;
    }

    public int getQTG_EchecFTPPUT() {
        return QTG_EchecFTPPUT;
    }

    public void setQTG_EchecFTPPUT(int QTG_EchecFTPPUT) {
        this.QTG_EchecFTPPUT = QTG_EchecFTPPUT;
    }

    public int getQTG_EchecCSQ() {
        return QTG_EchecCSQ;
    }

    public void setQTG_EchecCSQ(int QTG_EchecCSQ) {
        this.QTG_EchecCSQ = QTG_EchecCSQ;
    }


    /**
     * The modem and FAB_ accessors that follow only store and return values; nothing in this class
     * derives or checks them.
     */
    public boolean isModem_ChoixOperateurAuto() {
        return Modem_ChoixOperateurAuto;
    }

    public void setModem_ChoixOperateurAuto(boolean Modem_ChoixOperateurAuto) {
        this.Modem_ChoixOperateurAuto = Modem_ChoixOperateurAuto;
    }

    public String getModem_MCCMNC() {
        return Modem_MCCMNC;
    }

    public void setModem_MCCMNC(String Modem_MCCMNC) {
        this.Modem_MCCMNC = Modem_MCCMNC;
    }

    public String getModem_Forcage_2G_3G() {
        return Modem_Forcage_2G_3G;
    }

    public void setModem_Forcage_2G_3G(String Modem_Forcage_2G_3G) {
        this.Modem_Forcage_2G_3G = Modem_Forcage_2G_3G;
    }

    public int getFAB_Etatcg1() {
        return FAB_Etatcg1;
    }

    public void setFAB_Etatcg1(int FAB_Etatcg1) {
        this.FAB_Etatcg1 = FAB_Etatcg1;
    }

    public int getFAB_etatst1() {
        return FAB_etatst1;
    }

    public void setFAB_etatst1(int FAB_etatst1) {
        this.FAB_etatst1 = FAB_etatst1;
    }

    public int getFAB_Force_sync() {
        return FAB_Force_sync;
    }

    public void setFAB_Force_sync(int FAB_Force_sync) {
        this.FAB_Force_sync = FAB_Force_sync;
    }

    public int getFAB_Totem_sync() {
        return FAB_Totem_sync;
    }

    public void setFAB_Totem_sync(int FAB_Totem_sync) {
        this.FAB_Totem_sync = FAB_Totem_sync;
    }

    public String getFAB_NumMsgGPRS() {
        return FAB_NumMsgGPRS;
    }

    public void setFAB_NumMsgGPRS(String FAB_NumMsgGPRS) {
        this.FAB_NumMsgGPRS = FAB_NumMsgGPRS;
    }

    public String getFAB_NumJour() {
        return FAB_NumJour;
    }

    public void setFAB_NumJour(String FAB_NumJour) {
        this.FAB_NumJour = FAB_NumJour;
    }

    public String getFAB_CouvGsm() {
        return FAB_CouvGsm;
    }

    public void setFAB_CouvGsm(String FAB_CouvGsm) {
        this.FAB_CouvGsm = FAB_CouvGsm;
    }

    public String getFAB_Loginftp() {
        return FAB_Loginftp;
    }

    public void setFAB_Loginftp(String FAB_Loginftp) {
        this.FAB_Loginftp = FAB_Loginftp;
    }

    public String getFAB_AddrFtp() {
        return FAB_AddrFtp;
    }

    public void setFAB_AddrFtp(String FAB_AddrFtp) {
        this.FAB_AddrFtp = FAB_AddrFtp;
    }

    public String getFAB_PassFtp() {
        return FAB_PassFtp;
    }

    public void setFAB_PassFtp(String FAB_PassFtp) {
        this.FAB_PassFtp = FAB_PassFtp;
    }

    public String getFAB_NoModem() {
        return FAB_NoModem;
    }

    public void setFAB_NoModem(String FAB_NoModem) {
        this.FAB_NoModem = FAB_NoModem;
    }

    public String getFAB_RepFTP() {
        return FAB_RepFTP;
    }

    public void setFAB_RepFTP(String FAB_RepFTP) {
        this.FAB_RepFTP = FAB_RepFTP;
    }

    public int getFAB_Etatcreg() {
        return FAB_Etatcreg;
    }

    public void setFAB_Etatcreg(int FAB_Etatcreg) {
        this.FAB_Etatcreg = FAB_Etatcreg;
    }

    public int getFAB_EtatCgreg() {
        return FAB_EtatCgreg;
    }

    public void setFAB_EtatCgreg(int FAB_EtatCgreg) {
        this.FAB_EtatCgreg = FAB_EtatCgreg;
    }

    public String getFAB_Operateur() {
        return FAB_Operateur;
    }

    public void setFAB_Operateur(String FAB_Operateur) {
        this.FAB_Operateur = FAB_Operateur;
    }

    public String getFAB_IMEI() {
        return FAB_IMEI;
    }

    public void setFAB_IMEI(String FAB_IMEI) {
        this.FAB_IMEI = FAB_IMEI;
    }

    public int getFAB_FTPPassiveMode() {
        return FAB_FTPPassiveMode;
    }

    public void setFAB_FTPPassiveMode(int FAB_FTPPassiveMode) {
        this.FAB_FTPPassiveMode = FAB_FTPPassiveMode;
    }

    public int getFAB_FTPTO() {
        return FAB_FTPTO;
    }

    public void setFAB_FTPTO(int FAB_FTPTO) {
        this.FAB_FTPTO = FAB_FTPTO;
    }

    public String getFAB_NomFichier() {
        return FAB_NomFichier;
    }

    public void setFAB_NomFichier(String FAB_NomFichier) {
        this.FAB_NomFichier = FAB_NomFichier;
    }

    public String getFAB_Ping() {
        return FAB_Ping;
    }

    public void setFAB_Ping(String FAB_Ping) {
        this.FAB_Ping = FAB_Ping;
    }

    public String getFAB_Tcp_Adr() {
        return FAB_Tcp_Adr;
    }

    public void setFAB_Tcp_Adr(String FAB_Tcp_Adr) {
        this.FAB_Tcp_Adr = FAB_Tcp_Adr;
    }

    public String getFAB_Tcp_conf() {
        return FAB_Tcp_conf;
    }

    public void setFAB_Tcp_conf(String FAB_Tcp_conf) {
        this.FAB_Tcp_conf = FAB_Tcp_conf;
    }

    public String getFAB_Pwr_dbm() {

        return FAB_Pwr_dbm;
    }

    public void setFAB_Pwr_dbm(String FAB_Pwr_dbm) {
        this.FAB_Pwr_dbm = FAB_Pwr_dbm;
    }

    public String getFAB_Ip_locale() {
        return FAB_Ip_locale;
    }

    public void setFAB_Ip_locale(String FAB_Ip_locale) {
        this.FAB_Ip_locale = FAB_Ip_locale;
    }

    public int getFAB_Sms_center_active() {
        return FAB_Sms_center_active;
    }

    public void setFAB_Sms_center_active(int FAB_Sms_center_active) {
        this.FAB_Sms_center_active = FAB_Sms_center_active;
    }

    public String getFAB_SMS_center() {
        return FAB_SMS_center;
    }

    public void setFAB_SMS_center(String FAB_SMS_center) {
        this.FAB_SMS_center = FAB_SMS_center;
    }

    public int getFAB_PinActive() {
        return FAB_PinActive;
    }

    public void setFAB_PinActive(int FAB_PinActive) {
        this.FAB_PinActive = FAB_PinActive;
    }

    public String getFAB_Pin_adr() {
        return FAB_Pin_adr;
    }

    public void setFAB_Pin_adr(String FAB_Pin_adr) {
        this.FAB_Pin_adr = FAB_Pin_adr;
    }

    //region EcoLink_Visio
    private int mCounterType;



    /**
     * When non-null, both statement formats add an INFO_RELEVE section built from its pointers and
     * data count.
     */
    private InfoReleve mInfoReleve;

    public String getLast_GSM_Transmission() {
        return last_GSM_Transmission;
    }

    public void setLast_GSM_Transmission(String last_GSM_Transmission) {
        this.last_GSM_Transmission = last_GSM_Transmission;
    }

    private String last_GSM_Transmission=null;

    /**
     * Plain storage exposed through getPhotos and setPhotos; it is not parceled and does not
     * appear in the statement files.
     */
    private String[] mPhotos;
    //endregion



    //region constructeur
    public Counter(String pSerialNumber, String pName, String pComment,
                  String pSoftwareVersion, String pHardwareVersion, int pBaseTime,
                  int pNbSensors, int pNbCounts, String pBuildDate, String pGsmNumber,
                  int cntTypeComm, int versionSoft, String pSetupDate) {
        // Goes through setSerialNumber rather than a direct assignment so that mCounterType is
        // derived from the serial prefix.
        setSerialNumber(pSerialNumber);
        this.mName = pName;
        this.mComment = pComment;
        this.mSoftwareVersion = pSoftwareVersion;
        this.mHardwareVersion = pHardwareVersion;
        this.mBaseTime = pBaseTime;
        this.mNbSensors = pNbSensors;
        this.mNbCounts = pNbCounts;
        // A build date that fails to parse as yyyyMMdd only prints a stack trace and leaves
        // mBuildDate null, which the statement files and writeToParcel later format.
        try {
            this.mBuildDate = sBuildDateFormat.parse(pBuildDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        // The setup date is optional: a null string leaves mSetupDate null, and an unparsable one
        // also leaves it null after printing the stack trace.
        if (pSetupDate != null) {
            try {
                this.mSetupDate = sBuildDateFormat.parse(pSetupDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        this.mGsmNumber = pGsmNumber;
        this.mCounterTypeCommunication = cntTypeComm;
        this.mVersionSoft = versionSoft;
        // For example, communication type 1 with version 56 marks the device as an ECO box, while
        // version 57, or communication type 2, leaves the flag false.
        if(cntTypeComm==1 && versionSoft < 57) mBoitierECO=true;

    }

    /**
     * Same as the string constructor, but takes the dates as they are, with no parsing, so a null
     * date is stored as null.
     */
    public Counter(String pSerialNumber, String pName, String pComment,
                  String pSoftwareVersion, String pHardwareVersion, int pBaseTime,
                  int pNbSensors, int pNbCounts, Date pBuildDate, String pGsmNumber,
                  int cntTypeComm, int versionSoft, Date pSetupDate) {
        setSerialNumber(pSerialNumber);
        this.mName = pName;
        this.mComment = pComment;
        this.mSoftwareVersion = pSoftwareVersion;
        this.mHardwareVersion = pHardwareVersion;
        this.mBaseTime = pBaseTime;
        this.mNbSensors = pNbSensors;
        this.mNbCounts = pNbCounts;
        this.mBuildDate = pBuildDate;
        this.mSetupDate = pSetupDate;
        this.mGsmNumber = pGsmNumber;
        this.mCounterTypeCommunication = cntTypeComm;
        this.mVersionSoft = versionSoft;
        if(cntTypeComm==1 && versionSoft < 57) mBoitierECO=true;

    }

    /**
     * Leaves every field at its default, so mCounterType is 0 and matches none of the type
     * constants until setSerialNumber or setmCounterType runs.
     */
    public Counter() {

    }

    //endregion

    //Getter et Setter
    public int getClefHeure() {
        return clefHeure;
    }

    public void setClefHeure(int clefHeure) {
        this.clefHeure = clefHeure;
    }

    public String getCodeProduit() {
        return codeProduit;
    }

    public void setCodeProduit(String codeProduit) {
        this.codeProduit = codeProduit;
    }

    public String getCodeBatterie() {
        return codeBatterie;
    }

    public void setCodeBatterie(String codeBatterie) {
        this.codeBatterie = codeBatterie;
    }

    public String getSerialNumber() {
        return mSerialNumber;
    }

    public void setSerialNumber(String serialNumber) {

        // Stores the serial and then overwrites mCounterType from its prefix. A null serial is
        // stored but leaves the previous type in place.
        this.mSerialNumber = serialNumber;
        if(serialNumber!= null) {
            // Worked cases: "XC12" and "YC12" give CITIX, other X or Y serials give COMBO2,
            // "ECO12" gives BOITIER_ECO, and any other prefix gives COMBO1. The more specific
            // check runs second so it can override the broader one.
            if (serialNumber.startsWith("X") || serialNumber.startsWith("Y")) {
                setmCounterType(COUNTER_TYPE_COMBO2);
                //si c'est parti de ces lettres alors le compot est un citix (soit XC ou YC)
                if (serialNumber.startsWith("XC") || serialNumber.startsWith("YC"))
                    setmCounterType(COUNTER_TYPE_CITIX);
            } else {
                setmCounterType(COUNTER_TYPE_COMBO1);
                // Only reached for serials that start with neither X nor Y, so BOITIER_ECO and the
                // X/Y types never overlap.
                if (serialNumber.startsWith("ECO"))
                    setmCounterType(COUNTER_TYPE_BOITIER_ECO);
            }
        }
    }

    public boolean isMultiMobile(){
        // Needs a non-null serial. XM and YM serials are also typed COMBO2 by setSerialNumber,
        // because they start with X or Y.
        return (mSerialNumber.startsWith("XM") || mSerialNumber.startsWith("YM"));
    }


    public boolean isCitix(){
        // Depends entirely on mCounterType, so it follows the last setSerialNumber or
        // setmCounterType call.
        return (getmCounterType() == COUNTER_TYPE_CITIX);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        this.mName = name;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        this.mComment = comment;
    }

    public String getSoftwareVersion() {
        return mSoftwareVersion;
    }

    public void setSoftwareVersion(String softwareVersion) {
        this.mSoftwareVersion = softwareVersion;
    }

    public String getHardwareVersion() {
        return mHardwareVersion;
    }

    public void setHardwareVersion(String hardwareVersion) {
        this.mHardwareVersion = hardwareVersion;
    }

    public int getBaseTime() {
        return mBaseTime;
    }

    public void setBaseTime(int baseTime) {
        this.mBaseTime = baseTime;
    }

    public int getNbSensors() {
        return mNbSensors;
    }

    public void setNbSensors(int nbSensors) {
        this.mNbSensors = nbSensors;
    }

    public int getNbCounts() {
        return mNbCounts;
    }

    public void setNbCounts(int nbCounts) {
        this.mNbCounts = nbCounts;
    }

    public Date getBuildDate() {
        return mBuildDate;
    }

    public void setBuildDate(Date buildDate) {
        this.mBuildDate = buildDate;
    }

    public void setBuildDate(String buildDate) {
        try {
            // Uses the yyyyMMdd pattern, so any time of day is lost; on a parse failure the
            // previous mBuildDate is kept.
            this.mBuildDate = sBuildDateFormat.parse(buildDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public Date getCurrentDate() {
        return mCurrentDate;
    }

    public void setCurrentDate(Date currentDate) {

        this.mCurrentDate = currentDate;
        // The difference is taken against the phone clock at the moment of the call. A null date
        // makes getTime throw, the empty catch swallows it, and the previous difference is kept
        // while mCurrentDate becomes null.
        try {
            DiffDateSmartphone = currentDate.getTime()-(new Date()).getTime();

        }
        catch (Exception e)
        {};
    }

    public String getGsmNumber() {
        return mGsmNumber;
    }

    public void setGsmNumber(String gsmNumber) {
        this.mGsmNumber = gsmNumber;
    }

    public Practice[] getPractices() {
        return mPractices;
    }

    public void setPractices(Practice[] practices) {
        this.mPractices = practices;
    }

    public History[] getHistories() {
        return mHistories;
    }

    public void setHistories(History[] histories) {
        this.mHistories = histories;
    }

    public History getCurrentHistory() {
        return mCurrentHistory;
    }

    public void setCurrentHistory(History currentHistory) {
        this.mCurrentHistory = currentHistory;
    }

    public Sensor[] getSensors() {
        return mSensors;
    }

    // Recupère un capteur avec son idx
    public Sensor getSensorwithIDX(int IDX)
    {
        // Linear scan that returns the first sensor whose index equals IDX, or null when there are
        // no sensors or none matches; the index is the sensor's own value, not its array position.
        if (mSensors==null) return null;
        for(Sensor value:mSensors)
        {
            if (value.getIndex()==IDX)return value;
        }
        return null;
    }


    public void setSensors(Sensor[] sensors) {
        this.mSensors = sensors;
    }

    public Datex getDatex() {
        return mDatex;
    }

    public void setDatex(Datex datex) {
        this.mDatex = datex;
    }

    public boolean defaultNameIsSet()
    {
        // Case-insensitive, so "logger" also counts as the default name; expects mName to be
        // non-null.
        return  mName.equalsIgnoreCase(COUNTER_DEFAULT_NAME);
    }

    @Override
    public String toString() {
        // Each of the three arrays is printed as a bracketed list with one element per line; a
        // null array prints as empty brackets.
        String practices = "";
        String histories = "";
        String sensors = "";
        practices += "[\n";
        if (mPractices != null)
            for (Practice practice : mPractices)
                practices += practice.toString() + "\n";
        practices += "]";
        histories += "[\n";
        if (mHistories != null)
            for (History history : mHistories)
                histories += history.toString() + "\n";
        histories += "]";
        sensors += "[\n";
        if (mSensors != null)
            for (Sensor sensor : mSensors)
                sensors += sensor.toString() + "\n";
        sensors += "]";
        return "Counter(\n" +
                "\tserialNumber: " + mSerialNumber + "\n" +
                "\tname: " + mName + "\n" +
                "\tcomment: " + mComment + "\n" +
                "\tsoftwareVersion: " + mSoftwareVersion + "\n" +
                "\thardwareVersion: " + mHardwareVersion + "\n" +
                "\tbaseTime: " + mBaseTime + "\n" +
                "\tnbSensors: " + mNbSensors + "\n" +
                "\tnbCounts: " + mNbCounts + "\n" +
                "\tbuildDate: " + mBuildDate + "\n" +
                "\tcurrentDate: " + mCurrentDate + "\n" +
                "\tgsmNumber: " + mGsmNumber + "\n" +
                "\tpractices: " + practices + "\n" +
                "\thistories: " + histories + "\n" +
                "\tcurrentHistory: " + mCurrentHistory + "\n" +
                "\tsensors: " + sensors + "\n" +
                "\tdatex: " + mDatex + "\n" +
                ")";
    }


    /**
     * Builds the type-2 statement file in a fixed section order: station info, sensors, optional
     * LOG_PARAM, counts, histories, clock, optional Datex, optional INFO_RELEVE. It expects
     * mHardwareVersion, mBuildDate, mCurrentDate, mCurrentHistory and mHistories to be non-null,
     * and the sensor and practice arrays to hold at least mNbSensors and mNbCounts entries.
     */
    public String toStatementFileStringC2() {
        //ON ENVOIE LES ENTETE
        //NOM DE L APPAREIL
        //NOMBRE DE CAPTEUR
        //DATE DE FABRICATION

        //NUMERO DE SERIE
        //Les DONNEE d activations capteurs
        //LES CAPTEURS
        //LA DATE
        //Stat fichier

        String string = "[Info station]\n" +
                "\tserial= " + mSerialNumber + "\n" +
                "\tnom= " + mName + "\n" +
                "\tcommentaire= " + mComment + "\n" +
                "\tversionLog= " + mSoftwareVersion + "\n" +
                "\tversionMat= " + mHardwareVersion.replaceAll("\n", "") + "\n" +
                "\tbdt= " + mBaseTime + "\n" +
                "\tnb_capteur= " + mNbSensors + "\n" +
                "\tnb_comptage= " + mNbCounts + "\n" +
                "\tdate_fab= " + sBuildDateFormat.format(mBuildDate) + "\n" +
                (mGPSCoordinate!= null? "\tCounter_GPS= "+mGPSCoordinate +"\n":"") +
                "\tQCC= " + QCC + "\n" +
                "\tQTG= " + QTG + "\n" +
                "\n";
        // Sensors are numbered from 1 in the file, while array positions start at 0.
        string += "[Sensors]\n";
        for (int i = 0; i < mNbSensors; i++)
            string += mSensors[i].toStatementFileStringC2(i + 1);

        // The LOG_PARAM block is written only from software version 6011 upward; below that, only
        // the blank line follows the sensors.
        if (mVersionSoft >= 6011){
            string += "\n\t[LOG_PARAM]\n";
            string += LogParam.toString(mLogParam)+ "\n";

        }
            string += "\n";
        string += "[Comptages]\n";
        // Loops over the declared count mNbCounts, not mPractices.length.
        for (int i = 0; i < mNbCounts; i++)
            string += mPractices[i].toStatementFileString(i + 1);
        string += "\n";
        string += "[Historiques]\n";
        // The current history is written first with number 0, then each stored history with its
        // position plus 1.
        string += mCurrentHistory.toStatementFileStringC2(0);
        for (int i = 0; i < mHistories.length; i++)
            string += mHistories[i].toStatementFileStringC2(i + 1);
        string += "\n";
        // The clock is split into two lines from the same mCurrentDate: an hour line such as "14h
        // :05m :09s" and a day/month/year line.
        string += "[horloge]\n" +
                "\tHeure= " + sCurrentDateHourFormat.format(mCurrentDate) + "\n" +
                "\tDate= " + sCurrentDateDateFormat.format(mCurrentDate) + "\n";
        if (mDatex != null)
            string += mDatex.toStatementFileString();
        // Also reads User.currentUser, which must be set whenever mInfoReleve is non-null.
        if (mInfoReleve != null) {
            string += "\n[INFO_RELEVE]\n"+
                    "\tRetrieveUserId= "+ User.currentUser.getId()+"\n"+
                    "\tPTR_DEBUT= "+ mInfoReleve.getmPtr_start() +"\n" +
                    "\tPTR_FIN= "+ mInfoReleve.getmPtr_stop() +"\n" +
                    "\tNB_DATA= "+ mInfoReleve.getmNb_data() +"\n";
            // Only CITIX counters state UTC as their time zone; the other types write no TIMEZONE
            // line.
            if(this.isCitix())
                string += "\tTIMEZONE= UTC" +"\n";
        }
        return string;
    }

    /**
     * Type-1 variant of the statement file: no versionMat line, no LOG_PARAM block and no TIMEZONE
     * line, and sensors and histories use their C1 renderers. It needs the same non-null fields
     * and array sizes as the C2 variant.
     */
    public String toStatementFileStringC1() {
        //ON ENVOIE LES ENTETE
        //NOM DE L APPAREIL
        //NOMBRE DE CAPTEUR
        //DATE DE FABRICATION

        //NUMERO DE SERIE
        //Les DONNEE d activations capteurs
        //LES CAPTEURS
        //LA DATE
        //Stat fichier

        String string = "[Info station]\n" +
                "\tserial= " + mSerialNumber + "\n" +
                "\tnom= " + mName + "\n" +
                "\tcommentaire= " + mComment + "\n" +
                "\tversionLog= " + mSoftwareVersion + "\n" +
                "\tbdt= " + mBaseTime + "\n" +
                "\tnb_capteur= " + mNbSensors + "\n" +
                "\tnb_comptage= " + mNbCounts + "\n" +
                "\tdate_fab= " + sBuildDateFormat.format(mBuildDate) + "\n" +
                 (mGPSCoordinate!= null? "\tCounter_GPS= "+mGPSCoordinate +"\n":"") +
                "\tQCC= " + QCC + "\n" +
                "\tQTG= " + QTG + "\n" +
                "\n";
        string += "[Sensors]\n";
        // Uses the C1 sensor renderer, with numbering from 1 as in C2.
        for (int i = 0; i < mNbSensors; i++)
            string += mSensors[i].toStatementFileStringC1(i + 1);
        string += "\n";
        string += "[Comptages]\n";
        for (int i = 0; i < mNbCounts; i++)
            string += mPractices[i].toStatementFileString(i + 1);
        string += "\n";

        string += "[Historiques]\n";
        // Same numbering as in C2: the current history is 0 and the stored ones start at 1.
        string += mCurrentHistory.toStatementFileStringC1(0);
        for (int i = 0; i < mHistories.length; i++)
            string += mHistories[i].toStatementFileStringC1(i + 1);
        string += "\n";

        string += "[horloge]\n" +
                "\tHeure= " + sCurrentDateHourFormat.format(mCurrentDate) + "\n" +
                "\tDate= " + sCurrentDateDateFormat.format(mCurrentDate) + "\n";
        if (mDatex != null)
            string += mDatex.toStatementFileString();

        // Unlike C2, the INFO_RELEVE section never adds a time zone line, whatever the counter
        // type.
        if (mInfoReleve != null)
            string += "\n[INFO_RELEVE]\n"+
                    "\tRetrieveUserId= "+ User.currentUser.getId()+"\n"+
                    "\tPTR_DEBUT= "+ mInfoReleve.getmPtr_start() +"\n" +
                    "\tPTR_FIN= "+ mInfoReleve.getmPtr_stop() +"\n" +
                    "\tNB_DATA= "+ mInfoReleve.getmNb_data() +"\n";
        return string;
    }

    //region parcelable
    private Counter(Parcel in) {
        // Reads fields in exactly the order writeToParcel wrote them; any change to one side must
        // be mirrored on the other. The serial goes through setSerialNumber, so mCounterType is
        // re-derived instead of carried.
        setSerialNumber(in.readString());
        mName = in.readString();
        mComment = in.readString();
        mSoftwareVersion = in.readString();
        mHardwareVersion = in.readString();
        mBaseTime = in.readInt();
        mNbSensors = in.readInt();
        mNbCounts = in.readInt();
        try {
            // The build date travels as yyyyMMdd text, so only the day survives a round trip.
            mBuildDate = sBuildDateFormat.parse(in.readString());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        try {
            // A null string means no current date was set. The difference is read inside the same
            // try, so a parse failure also skips reading it and leaves it at 0.
            String currentDate = in.readString();
            mCurrentDate = currentDate == null ? null : sCurrentDateFormat.parse(currentDate);
            DiffDateSmartphone = in.readLong();
        } catch (ParseException e) {
            Log.e(TAG, "Current date parse exception");
            e.printStackTrace();
        }
        mGsmNumber = in.readString();
        // readArray returns an Object[], so each is copied into a typed array. The app's class
        // loader is the one that can load these classes.
        Object[] items = in.readArray(Practice.class.getClassLoader());
        mPractices = items == null ? null : Arrays.copyOf(items, items.length, Practice[].class);
        items = in.readArray(History.class.getClassLoader());
        mHistories = items == null ? null : Arrays.copyOf(items, items.length, History[].class);
        // Single parcelables are read with their own class loader, matching the writeParcelable
        // calls on the writing side.
        mCurrentHistory = in.readParcelable(History.class.getClassLoader());
        items = in.readArray(Sensor.class.getClassLoader());
        mSensors = items == null ? null : Arrays.copyOf(items, items.length, Sensor[].class);
        mDatex = in.readParcelable(Datex.class.getClassLoader());
    }


    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Writes only the identity, counts, dates, GSM number, practices, histories, sensors and
        // Datex. GPS, QCC/QTG, versions, communication type, setup date, InfoReleve, photos and
        // the modem fields are not parceled, so a rebuilt Counter has them at their defaults.
        dest.writeString(mSerialNumber);
        dest.writeString(mName);
        dest.writeString(mComment);
        dest.writeString(mSoftwareVersion);
        dest.writeString(mHardwareVersion);
        dest.writeInt(mBaseTime);
        dest.writeInt(mNbSensors);
        dest.writeInt(mNbCounts);
        // Requires mBuildDate to be non-null, because the formatter is called on it directly.
        dest.writeString(sBuildDateFormat.format(mBuildDate));
        // The current date travels as ddMMyyyyHHmmss text, so milliseconds are dropped; null is
        // written as a null string, which the reader maps back to null.
        dest.writeString((mCurrentDate != null) ? sCurrentDateFormat.format(mCurrentDate) : null);
        dest.writeLong((DiffDateSmartphone != null) ? DiffDateSmartphone : null);
        dest.writeString(mGsmNumber);
        dest.writeArray(mPractices);
        dest.writeArray(mHistories);
        dest.writeParcelable(mCurrentHistory, 0);
        dest.writeArray(mSensors);
        dest.writeParcelable(mDatex, 0);
    }

    @Override
    public int describeContents() {
        // Returns 0 because no file descriptors are written into the parcel.
        return 0;
    }

    /**
     * Android uses this factory to rebuild Counter objects and arrays from parcels; it delegates
     * to the private Parcel constructor.
     */
    public static final Creator<Counter> CREATOR = new Creator<Counter>() {
        @Override
        public Counter createFromParcel(Parcel in) {
            return new Counter(in);
        }

        @Override
        public Counter[] newArray(int size) {
            return new Counter[size];
        }
    };

    /**
     * Patterns for the shared formatters below. They are built without an explicit Locale, so they
     * use the device's default locale and time zone.
     */
    private static final String sBuildDatePattern = "yyyyMMdd";
    private static final String sCurrentDatePattern = "ddMMyyyyHHmmss";
    private static final String sCurrentDateDatePattern = "dd'/'MM'/'yyyy";
    /**
     * Quoted literals produce output such as "14h :05m :09s" for 14:05:09.
     */
    private static final String sCurrentDateHourPattern = "HH'h :'mm'm :'ss's'";
    /**
     * Statement file name stamps: 14 digits with seconds, or 12 digits without seconds in the
     * History variant; this class does not use them itself.
     */
    private static final String sStatementFileNameDatePattern = "yyyyMMddHHmmss";
    private static final String sStatementFileNameDatePatternHistory = "yyyyMMddHHmm";
    private static final String sStatementFileDatePattern = "yyyy-MM-dd'T'HH:mm:ssZZZZZ";
    /**
     * One instance per pattern, shared by all Counter objects and exposed as public for other
     * classes.
     */
    public static final SimpleDateFormat sBuildDateFormat = new SimpleDateFormat(sBuildDatePattern);
    public static final SimpleDateFormat sCurrentDateFormat = new SimpleDateFormat(sCurrentDatePattern);
    public static final SimpleDateFormat sCurrentDateDateFormat = new SimpleDateFormat(sCurrentDateDatePattern);
    public static final SimpleDateFormat sCurrentDateHourFormat = new SimpleDateFormat(sCurrentDateHourPattern);
    public static final SimpleDateFormat sStatementFileNameDateFormat = new SimpleDateFormat(sStatementFileNameDatePattern);
    public static final SimpleDateFormat sStatementFileNameDateFormatHistory = new SimpleDateFormat(sStatementFileNameDatePatternHistory);
    public static final SimpleDateFormat sStatementFileDateFormat = new SimpleDateFormat(sStatementFileDatePattern);

    //endregion

    //region getter setter

    public String[] getPhotos() {
        return mPhotos;
    }

    public void setPhotos(String[] mPhotos) {
        this.mPhotos = mPhotos;
    }

    //endregion


    public int getmVersionSoft() {
        return mVersionSoft;
    }

    public void setmVersionSoft(int mVersionSoft) {
        this.mVersionSoft = mVersionSoft;
    }

    public int getmCounterTypeCommunication() {
        return mCounterTypeCommunication;
    }

    public void setmCounterTypeCommunication(int mCounterTypeCommunication) {
        this.mCounterTypeCommunication = mCounterTypeCommunication;
    }

    public boolean ismBoitierECO() {
        return mBoitierECO;
    }

    public void setmBoitierECO(boolean mBoitierECO) {
        this.mBoitierECO = mBoitierECO;
    }

    public int getmSensorMask() {
        return mSensorMask;
    }

    public void setmSensorMask(int mSensorMask) {
        this.mSensorMask = mSensorMask;
    }

    public Date getmSetupDate() {
        return mSetupDate;
    }

    public void setmSetupDate(Date pSetupDate) {
        this.mSetupDate = pSetupDate;
    }


    public InfoReleve getmInfoReleve() {
        return mInfoReleve;
    }

    public void setmInfoReleve(InfoReleve mInfoReleve) {
        this.mInfoReleve = mInfoReleve;
    }

    public String getCIB() {
        return CIB;
    }

    public void setCIB(String etat) {
        this.CIB = etat;
    }

    public int getQTG_EchecGPRS() {
        return QTG_EchecGPRS;
    }

    public void setQTG_EchecGPRS(int echec) {
        this.QTG_EchecGPRS = echec;
    }

    public String getAPN() {
        return APN;
    }

    public void setAPN(String APN) {
        this.APN = APN;
    }

    public int getAPN_user_active() {
        return APN_user_active;
    }

    public void setAPN_user_active(int APN_user_active) {
        this.APN_user_active = APN_user_active;
    }

    public String getAPN_user() {
        return APN_user;
    }

    public void setAPN_user(String APN_user) {
        this.APN_user = APN_user;
    }

    public String getAPN_pass() {
        return APN_pass;
    }

    public void setAPN_pass(String APN_pass) {
        this.APN_pass = APN_pass;
    }

    public String getICCID() {
        return ICCID;
    }

    public void setICCID(String ICCID) {
        this.ICCID = ICCID;
    }

    //On envoie la position Gps en un String content longi and lati (par exemple ) en ISO6709
    public String getmGPSCoordinateISO6709() {
        // Latitude then longitude, each with 5 decimals and an explicit sign, ending in "/". For
        // example, 45.5 and -1.25 give "+45.50000-1.25000/": the minus comes from the format, and
        // the plus is added only for values of zero or more.
        if(mLatitude!= null && mLongitude!=null)
        return (mLatitude>= 0 ? "+":"")+
                String.format(Locale.US,"%4.5f",mLatitude)+
                (mLongitude>= 0 ? "+":"")+
                String.format(Locale.US,"%4.5f",mLongitude)+
                "/";
        else
            return null;
    }

    /**
     * Accepts a string whose part before the first "/" holds a latitude in [-90, 90] and a
     * longitude in [-180, 180], with an optional sign and optional whitespace between them.
     * Anything rejected leaves the latitude, longitude and raw string unchanged.
     */
    public void setmGPSCoordinateISO6709(String mGPSCoordinate) {
        // Regex pour isoloer la coordonnée GPS à partir de la String (strict)
        // Conformité ISO6709
        // valeur LATITUDE de 0 à 90° au nord ou au sud
        // valeur LONGITUDE de 0 à 180° à l'est ou à l'ouest
        final  String REGEX_GPS = "^[-+]?([1-8]?\\d(\\.\\d+)?|90(\\.0+)?)\\s*[-+]?(180(\\.0+)?|((1[0-7]\\d)|([1-9]?\\d))(\\.\\d+)?)$";

        String [] retour;
        // The string must contain "/", because the coordinate is only the text before the first
        // "/"; the rest is kept in mGPSCoordinate and read by getStringDateGpsUpdated.
        if (mGPSCoordinate!=null &&
                mGPSCoordinate.contains("/") &&
                mGPSCoordinate.split("/")[0].matches(REGEX_GPS)) {
            if(mGPSCoordinate != null ) {
                // Inserts "/" before each sign, drops a leading "/" and splits. Example:
                // "+45.5-1.25" becomes "/+45.5/-1.25", then "+45.5/-1.25", then ["+45.5",
                // "-1.25"]; an unsigned "45.5-1.25" keeps its first digit.
                retour = mGPSCoordinate.split("/")[0].replaceAll("[+]", "/+").replaceAll("[-]", "/-").replaceFirst("^/", "").split("/");
                // Without a sign on the longitude, for example "45.5 1.25", nothing splits the
                // pair, so a single element results and the value is dropped. Whitespace left in
                // "45.5 /-1.25" is trimmed by Double.parseDouble.
                if (retour.length == 2) { //2 éléments
                    this.mLatitude = Double.parseDouble(retour[0]);
                    this.mLongitude = Double.parseDouble(retour[1]);
                    this.mGPSCoordinate = mGPSCoordinate;
                }
            }
        }
    }

    public String getStringDateGpsUpdated()
    {
        String DateGPS = null;
        // Returns the second "/"-separated segment of the raw coordinate only when it is exactly
        // 10 characters long; otherwise it returns null.
        if((mGPSCoordinate != null)&&(mGPSCoordinate.contains("/")) && mGPSCoordinate.split("/").length > 1
                && mGPSCoordinate.split("/")[1].length()==10) {
            //Format date = 2019/12/05
            DateGPS = mGPSCoordinate.split("/")[1];
        }
        return  DateGPS;
    }

    public boolean ismSynchroGPS() { return mSynchroGPS; }

    public void setmSynchroGPS(boolean mSynchroGPS) { this.mSynchroGPS = mSynchroGPS; }

    public String getmGPSCoordinate() { return mGPSCoordinate;  }

    public Double getLongitude() {
        return mLongitude;
    }

    public void setLongitude(Double mLongitude) {
        this.mLongitude = mLongitude;
    }

    public Double getLatitude() {
        return mLatitude;
    }

    public void setLatitude(Double mLatitude) {
        this.mLatitude = mLatitude;
    }

    /**
     * Derived from the serial prefix in setSerialNumber, and compared with the COUNTER_TYPE_
     * constants by isCitix.
     */
    public int getmCounterType() { return mCounterType; }

    public void setmCounterType(int mCounterType) { this.mCounterType = mCounterType; }

    public Long getId_DAO() {
        return id_DAO;
    }

    public void setId_DAO(Long id_DAO) {
        this.id_DAO = id_DAO;
    }

    public LogParam[] getmLogParam() {
        return mLogParam;
    }

    public void setmLogParam(LogParam[] mLogParam) {
        this.mLogParam = mLogParam;
    }

    public Integer getLogParamIndex() {
        return LogParamIndex;
    }

    public void setLogParamIndex(Integer logParamIndex) {
        LogParamIndex = logParamIndex;
    }


    /**
     * Boxed, so it stays null until setLogParamIndex is called; nothing in this class reads it.
     */
    private Integer LogParamIndex;



    /**
     * @return si le modem est disponible pour l'appareil en cours
     */
    public boolean testModemAvailable() {
        // True for communication type 2 from software version 2105, or type 1 above version 59;
        // for example, type 1 at version 60 is true and at 59 is false. Other communication types
        // always give false.
        return ((getmVersionSoft() >= 2105 && getmCounterTypeCommunication() == 2) ||
                (getmVersionSoft() > 59 && getmCounterTypeCommunication() == 1)) ? true:false;
    }

    public boolean testModemCommandGsmAvailable() {
        // Same shape as testModemAvailable with higher thresholds: type 2 needs version 2706 or
        // more, type 1 needs 62 or more.
        return ((getmVersionSoft() >= 2706 && getmCounterTypeCommunication() == 2) ||
                (getmVersionSoft() >= 62 && getmCounterTypeCommunication() == 1)) ? true:false;
    }


    public String getQCC() {
        return QCC;
    }

    /**
     * Découpe le QCC (valeurs séparées par "/") : température, tension pile, conso pile,
     * tension capteur, conso capteur, tension GSM, reset compteur, conso pile en charge,
     * conso capteur en charge. Les valeurs invalides sont ignorées.
     */
    public void setQCC(String QCC) {
        this.QCC = QCC;
        // Type-1 counters below version 65 report voltages in units ten times coarser, so battery,
        // sensor and GSM voltages are multiplied by 10; for example, "36" becomes 360 at version
        // 60 and stays 36 at version 65.
        int facteurQCCversion=1;
        if(mCounterTypeCommunication==1 && mVersionSoft < 65) facteurQCCversion=10;
        // A null QCC throws here, after the raw value has been stored. Fields are mapped by
        // position, trailing empty fields are dropped by split, positions beyond 8 are ignored,
        // and a missing or unparsable field keeps its previous value.
        String[] compil = QCC.split("/");
        for (int i = 0; i < compil.length; i++) {
            switch (i) {
                case 0 :
                    try{
                        // Type 1 drops the first character before parsing, so "025" gives 25. Type
                        // 2 divides by 10 with truncation, so "254" gives 25. Other communication
                        // types leave the temperature untouched.
                        if(mCounterTypeCommunication==1) setQCC_Temperature(Integer.parseInt(compil[i].substring(1)));
                        if(mCounterTypeCommunication==2) setQCC_Temperature(Integer.parseInt(compil[i])/10);

                    }
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;
                case 1 :
                    // The voltage fields are the only ones that use the version factor; counts and
                    // consumptions are stored as received.
                    try{  setQCC_TensionPile(Integer.parseInt(compil[i])*facteurQCCversion);}
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;
                case 2 :
                    try{
                        // Consumption values appear only on type 2 counters, or on type 1 from
                        // version 65; an older type-1 counter leaves this field at its previous
                        // value.
                        if(mCounterTypeCommunication==1 && mVersionSoft >= 65) setQCC_ConsoPile(Integer.parseInt(compil[i]));
                        if(mCounterTypeCommunication==2) setQCC_ConsoPile(Integer.parseInt(compil[i]));
                    }
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;

                case 3 :
                    try{  setQCC_TensionCapteur(Integer.parseInt(compil[i])*facteurQCCversion);}
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;
                case 4 :
                    try{
                        if(mCounterTypeCommunication==1 && mVersionSoft >= 65) setQCC_ConsoCapteur(Integer.parseInt(compil[i]));
                        if(mCounterTypeCommunication==2) setQCC_ConsoCapteur(Integer.parseInt(compil[i]));
                    }
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;


                case 5 :
                    try{  setQCC_TensionGSM(Integer.parseInt(compil[i])*facteurQCCversion);}
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;


                case 6 :
                    // The reset count is stored for every communication type and software version.
                    try{  setQCC_ResetCompteur(Integer.parseInt(compil[i]));}
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;
                case 7 :
                    try{
                        if(mCounterTypeCommunication==1 && mVersionSoft >= 65) setQCC_ConsoPileEnCharge(Integer.parseInt(compil[i]));
                        if(mCounterTypeCommunication==2) setQCC_ConsoPileEnCharge(Integer.parseInt(compil[i]));
                    }
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;
                case 8 :
                    try{
                        if(mCounterTypeCommunication==1 && mVersionSoft >= 65) setQCC_ConsoCapteurEnCharge(Integer.parseInt(compil[i]));
                        if(mCounterTypeCommunication==2) setQCC_ConsoCapteurEnCharge(Integer.parseInt(compil[i]));
                    }
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;
            }
        }

    }

    public String getQTG() {
        return QTG;
    }

    /**
     * Découpe le QTG (valeurs séparées par "/") : reset modem, pb alim modem, échec CREG,
     * échec CGREG, échec IP, échec FTP open, échec FTP put, échec CSQ, échec GPRS.
     * Les valeurs invalides sont ignorées.
     */
    public void setQTG(String QTG) {
        // Stores the raw string, then maps up to nine slash-separated integers by position. A null
        // input throws at split after it is stored, extra fields are ignored, and bad or missing
        // fields keep their previous value.
        this.QTG = QTG;
        // Unlike setQCC, there is no scaling and no dependence on the communication type or
        // software version.
        String[] compil = QTG.split("/");
        for (int i = 0; i < compil.length; i++) {
            switch (i) {
                case 0 :
                    try{  setQTG_ResetModem(Integer.parseInt(compil[i]));}
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;
                case 1 :
                    try{  setQTG_PbAlimModem(Integer.parseInt(compil[i]));}
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;
                case 2 :
                    try{  setQTG_EchecCREG(Integer.parseInt(compil[i]));}
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;
                case 3 :
                    try{  setQTG_EchecCGREG(Integer.parseInt(compil[i]));}
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;
                case 4 :
                    try{  setQTG_EchecNETIP(Integer.parseInt(compil[i]));}
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;
                case 5 :
                    try{  setQTG_EchecFTPOPEN(Integer.parseInt(compil[i]));}
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;
                case 6 :
                    try{  setQTG_EchecFTPPUT(Integer.parseInt(compil[i]));}
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;
                case 7 :
                    try{  setQTG_EchecCSQ(Integer.parseInt(compil[i]));}
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;
                case 8 :
                    try{  setQTG_EchecGPRS(Integer.parseInt(compil[i]));}
                    catch (NumberFormatException | IndexOutOfBoundsException  e){}
                    break;
            }
        }
    }

    /**
     * Modem access settings and SIM identifier, stored as given through plain getters and setters.
     */
    private String APN;
    private String APN_pass;
    private String APN_user;
    private int APN_user_active;
    private String ICCID;

    private int QTG_ResetModem;


    private int QTG_PbAlimModem;
    private int QTG_EchecCREG;
    private int QTG_EchecCGREG;
    private int QTG_EchecNETIP;
    private int QTG_EchecCSQ;
    private int QTG_EchecFTPPUT;
    private int QTG_EchecFTPOPEN;
    private int QTG_EchecGPRS;
    /**
     * The only modem field with a non-default starting value: automatic operator choice starts as
     * true, including after the no-argument constructor and after unparceling.
     */
    private boolean Modem_ChoixOperateurAuto  = true;
    private String Modem_MCCMNC;
    private String Modem_Forcage_2G_3G;
    /**
     * Plain values behind the FAB_ accessors; this class never parses or checks them, and they are
     * neither parceled nor written to the statement files.
     */
    private int FAB_Etatcg1;
    private int FAB_etatst1;
    private int FAB_Force_sync;
    private int FAB_Totem_sync;
    private String FAB_NumMsgGPRS;
    private String FAB_NumJour;
    private String FAB_CouvGsm;
    private String FAB_Loginftp;
    private String FAB_AddrFtp;
    private String FAB_PassFtp;
    private String FAB_NoModem;
    private String FAB_RepFTP;
    private int FAB_Etatcreg;
    private int FAB_EtatCgreg;
    private String FAB_Operateur;
    private String FAB_IMEI;
    private int FAB_FTPPassiveMode;
    private int FAB_FTPTO;
    private String FAB_NomFichier;
    private String FAB_Ping;
    private String FAB_Tcp_conf;
    private String FAB_Pwr_dbm;
    private String FAB_Ip_locale;
    private String FAB_Tcp_Adr;
    private int FAB_PinActive;
    private String FAB_Pin_adr;
    private int FAB_Sms_center_active;
    private String FAB_SMS_center;

}
