/*
 * Holds the last reported state of a device and fills it from text frames passed one at a time to
 * decodeTrame. decodeTrame trims trailing line endings and an " OK" suffix, matches the frame's
 * prefix and hands the value to a setter. It returns false for null, empty, unknown or unparsable
 * frames. Several setters keep derived fields in step: the A and B setters of each period refresh
 * its total, setString_time rebuilds the calendar from the stored date and time, and the software
 * version setter keeps a numeric copy. Per-channel entries for ids 0 to 7 are kept in a list that
 * isShow searches by data type.
 */
package com.sydatec.eco_link2.totem.models;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;

public class Totem {

    private String serial;
    private String mSoftwareVersion;
    /**
     * Starts at 0, so getmVersionSoft returns 0 rather than null until a parsable version arrives.
     */
    private Integer mVersionSoft = 0;
    private String mHardwareVersion;
    private String string_date;
    private String string_time;
    private GregorianCalendar datetime;
    /**
     * Counters are boxed and stay null until a frame sets them, so callers must expect null.
     */
    private Integer count_since_install;

    /**
     * Each plain total (count_annual, count_month, count_day) is derived as A plus B, and only
     * once both halves are non-null; count_annual has no setter of its own.
     */
    private Integer count_annual_A, count_annual_B, count_annual;
    private Integer count_month_A, count_month_B, count_month;
    private Integer count_day_A, count_day_B, count_day;
    private String voltage;
    private String current;
    private String power;

    public String getSerial() {
        return serial;
    }

    public void setSerial(String serial) {
        this.serial = serial;
    }

    public String getmSoftwareVersion() {
        return mSoftwareVersion;
    }

    public void setmSoftwareVersion(String mSoftwareVersion) {
        this.mSoftwareVersion = mSoftwareVersion;
        try{
            // Stores the version times 100, rounded so "1.15" becomes 115 and not 114. If the text
            // does not parse, the previous value stays (0 at start).
            this.mVersionSoft=(int)Math.round(Double.parseDouble(mSoftwareVersion)*100);
        }catch (Exception e){}
    }

    public Integer getmVersionSoft() {
        return mVersionSoft;
    }

    public String getmHardwareVersion() {
        return mHardwareVersion;
    }

    public void setmHardwareVersion(String mHardwareVersion) {
        this.mHardwareVersion = mHardwareVersion;
    }

    public String getString_date() {
        return string_date;
    }

    public void setString_date(String string_date) {
        this.string_date = string_date;
    }

    public String getString_time() {
        return string_time;
    }

    public void setString_time(String string_time) {
        this.string_time = string_time;
        try{
            // The date must already be stored: a time that arrives first is kept but builds no
            // calendar, and setString_date does not rebuild it later.
            if(string_date==null||string_time==null)return;
            GregorianCalendar c=new GregorianCalendar();
            // Date and time are joined with a space to match the pattern dd/MM/yyyy HH:mm:ss; a
            // parse failure is swallowed and the previous datetime is kept.
            c.setTimeInMillis(sBuildDateFormatTotem.parse(string_date+" "+this.string_time).getTime());
            setDatetime(c);
        }catch (Exception e){}
    }

    public GregorianCalendar getDatetime() {
        return datetime;
    }

    public void setDatetime(GregorianCalendar datetime) {
        this.datetime = datetime;
    }

    public Integer getCount_since_install() {
        return count_since_install;
    }

    public void setCount_since_install(Integer count_since_install) {
        this.count_since_install = count_since_install;
    }

    public Integer getCount_annual_A() {
        return count_annual_A;
    }

    public void setCount_annual_A(Integer count_annual_A) {
        this.count_annual_A = count_annual_A;
        // For example, A=120 after B=30 gives a total of 150; until B arrives the total keeps its
        // old value (null at start). The sum is plain int addition and can overflow.
        if(count_annual_A!=null&&count_annual_B!=null)count_annual=count_annual_A+count_annual_B;
    }

    public Integer getCount_annual_B() {
        return count_annual_B;
    }

    public void setCount_annual_B(Integer count_annual_B) {
        this.count_annual_B = count_annual_B;
        if(count_annual_A!=null&&count_annual_B!=null)count_annual=count_annual_A+count_annual_B;
    }

    public Integer getCount_annual() {
        return count_annual;
    }

    public Integer getCount_month_A() {
        return count_month_A;
    }

    public void setCount_month_A(Integer count_month_A) {
        this.count_month_A = count_month_A;
        if(count_month_A!=null&&count_month_B!=null)count_month=count_month_A+count_month_B;
    }

    public Integer getCount_month_B() {
        return count_month_B;
    }

    public void setCount_month_B(Integer count_month_B) {
        this.count_month_B = count_month_B;
        if(count_month_A!=null&&count_month_B!=null)count_month=count_month_A+count_month_B;
    }

    public Integer getCount_month() {
        return count_month;
    }

    /**
     * Overwrites the derived sum directly; the next A or B setter call with both halves present
     * replaces it with A+B again.
     */
    public void setCount_month(Integer count_month) {
        this.count_month = count_month;
    }

    public Integer getCount_day_A() {
        return count_day_A;
    }

    public void setCount_day_A(Integer count_day_A) {
        this.count_day_A = count_day_A;
        if(count_day_A!=null&&count_day_B!=null)count_day=count_day_A+count_day_B;
    }

    public Integer getCount_day_B() {
        return count_day_B;
    }

    public void setCount_day_B(Integer count_day_B) {
        this.count_day_B = count_day_B;
        if(count_day_A!=null&&count_day_B!=null)count_day=count_day_A+count_day_B;
    }

    public Integer getCount_day() {
        return count_day;
    }

    public void setCount_day(Integer count_day) {
        this.count_day = count_day;
    }

    public String getVoltage() {
        return voltage;
    }

    public void setVoltage(String voltage) {
        this.voltage = voltage;
    }

    public String getCurrent() {
        return current;
    }

    public void setCurrent(String current) {
        this.current = current;
    }

    public String getPower() {
        return power;
    }

    public void setPower(String power) {
        this.power = power;
    }

    private Integer brightness_1;
    private Integer brightness_2;

    public Integer getBrightness_1() {
        return brightness_1;
    }

    public void setBrightness_1(Integer brightness_1) {
        this.brightness_1 = brightness_1;
    }

    public Integer getBrightness_2() {
        return brightness_2;
    }

    public void setBrightness_2(Integer brightness_2) {
        this.brightness_2 = brightness_2;
    }

    private String heure_reset_journalier;

    public String getHeure_reset_journalier() {
        return heure_reset_journalier;
    }

    public void setHeure_reset_journalier(String heure_reset_journalier) {
        try{
            // Accepts only five characters with a colon at index 2, such as "07:45"; anything else
            // clears the field, and null ends up in the catch below, which also clears it.
            if(heure_reset_journalier.length()!=5||!heure_reset_journalier.substring(2,3).equals(":")){
                this.heure_reset_journalier=null;
                return;
            }
            // Both halves are parsed only so that non-digits throw; the numbers are not
            // range-checked, so "99:99" is kept.
            Integer heure=Integer.parseInt(heure_reset_journalier.substring(0,2));
            Integer minute=Integer.parseInt(heure_reset_journalier.substring(3,5));
            this.heure_reset_journalier = heure_reset_journalier;
        }catch (Exception e){
            this.heure_reset_journalier=null;
            return;
        }

    }

    private String date_reset_annuel;

    public String getDate_reset_annuel() {
        return date_reset_annuel;
    }

    public void setDate_reset_annuel(String date_reset_annuel) {
        try{
            // Same check as the daily reset, with a slash and day before month, such as "14/07"; a
            // failing parse clears the field.
            if(date_reset_annuel.length()!=5||!date_reset_annuel.substring(2,3).equals("/")){
                this.date_reset_annuel=null;
                return;
            }
            Integer jour=Integer.parseInt(date_reset_annuel.substring(0,2));
            Integer mois=Integer.parseInt(date_reset_annuel.substring(3,5));
            this.date_reset_annuel = date_reset_annuel;

        }catch (Exception e){
            this.date_reset_annuel=null;
            return;
        }

    }

    private static final String sStatementTotemDate = "dd/MM/yyyy HH:mm:ss";

    /**
     * Static and shared by every instance; SimpleDateFormat is lenient by default, so out-of-range
     * fields roll over instead of failing.
     */
    public static final SimpleDateFormat sBuildDateFormatTotem = new SimpleDateFormat(sStatementTotemDate);

    /**
     * Any exception thrown while decoding, such as a bad number or a missing part after "=", is
     * caught and reported as false; fields set before the throw keep their new values.
     */
    public boolean decodeTrame(String trame){
        try{
        if(trame==null)return false;
        if(trame.length()==0)return false;
        Log.d("TOTEM TRAME",trame);

        if(trame.startsWith("Serial number")){
            // The identity frame is split on "\n\r" into "label: value" lines, and each value is
            // the part after the first colon. Every V becomes 0, so "V1.15" is stored as "01.15",
            // which setmSoftwareVersion turns into 115. A single line falls through to the checks
            // below.
            String[] elts=trame.split("\n\r");
            if(elts.length>1){
                setSerial(elts[0].split(":")[1].trim());
                setmHardwareVersion(elts[1].split(":")[1].trim().replace("V","0"));
                setmSoftwareVersion(elts[2].split(":")[1].trim().replace("V","0"));
                return true;
            }
        }

        // The order matters: first one trailing "\n\r" is removed, then one "\r\n", then " OK".
        // For example, "DCAI=42 OK\r\n" becomes "DCAI=42 OK" and then "DCAI=42".
        if(trame.endsWith("\n\r")){
            trame = trame.substring(0,trame.length()-2);
        }
        if(trame.endsWith("\r\n")){
            trame= trame.substring(0,trame.length()-2);
        }
        if(trame.endsWith(" OK")){
            trame= trame.substring(0,trame.length()-3);
        }

        if(trame.startsWith("DCAI=")){
            setCount_annual_A(Integer.parseInt(trame.split("=")[1]));
            return true;
        }
        if(trame.startsWith("DCAO=")){
            setCount_annual_B(Integer.parseInt(trame.split("=")[1]));
            return true;
        }
        if(trame.startsWith("DCJI=")){
            setCount_day_A(Integer.parseInt(trame.split("=")[1]));
            return true;
        }
        if(trame.startsWith("DCJO=")){
            setCount_day_B(Integer.parseInt(trame.split("=")[1]));
            return true;
        }
        if(trame.startsWith("DCMI=")){
            setCount_month_A(Integer.parseInt(trame.split("=")[1]));
            return true;
        }
        if(trame.startsWith("DCMO=")){
            setCount_month_B(Integer.parseInt(trame.split("=")[1]));
            return true;
        }
        if(trame.startsWith("DCCU=")){
            setCount_since_install(Integer.parseInt(trame.split("=")[1]));
            return true;
        }

        if(trame.startsWith("SD=")) {
            // A trial parse with a noon time makes a malformed date throw before it is stored.
            sBuildDateFormatTotem.parse(trame.split("=")[1]+" 12:00:00");
            setString_date(trame.split("=")[1]);
            return true;
        }
        if(trame.startsWith("SH=")){
            // The fixed date only lets the time be trial-parsed. Once the time is stored,
            // setString_time builds datetime if a date is already present.
            sBuildDateFormatTotem.parse("01/01/2016 "+trame.split("=")[1]);
            setString_time(trame.split("=")[1]);
            return true;
        }

        if(trame.startsWith("DRJ=")){
            // The reset setters clear their field instead of throwing on bad text, so DRJ and DRA
            // frames return true even when the value is rejected.
            setHeure_reset_journalier(trame.split("=")[1]);
            return true;
        }
        if(trame.startsWith("DRA=")){
            setDate_reset_annuel(trame.split("=")[1]);
            return true;
        }

            //V=230.45\n\rA=0.01\n\rP=1.70\n\r

        //V=234.84\n\rA=0.38\n\rP=74.04\n\r
        if(trame.startsWith("V=")&&trame.contains("A=")&&trame.contains("P=")){
            // Only the trailing separator was stripped, so "V=230.45\n\rA=0.01\n\rP=1.70" still
            // splits into three parts; fewer than three parts throws and yields false.
            String[] elts=trame.split("\n\r");
            // The fields are replaced only when the parts come in V, A, P order, and they are
            // stored as raw text. Otherwise the old values stay, but true is still returned.
            if(elts[0].startsWith("V=")&&elts[1].startsWith("A=")&&elts[2].startsWith("P=")){
                this.voltage = elts[0].split("=")[1];
                this.current = elts[1].split("=")[1];
                this.power = elts[2].split("=")[1];
            }

            return true;
        }

        if(trame.startsWith("L0O=")){
            // Brightness values must be integers; a decimal value throws and the frame yields
            // false.
            setBrightness_1(Integer.parseInt(trame.split("=")[1]));
            return true;
        }
        if(trame.startsWith("L1O=")){
            setBrightness_2(Integer.parseInt(trame.split("=")[1]));
            return true;
        }

        // Channel frames have the form "C<i>A=", "C<i>F=" or "C<i>D=" with i from 0 to 7, for
        // example "C3A=5".
        for(int i=0;i<8;i++){
            if(trame.startsWith("C"+i+"A=")){
                Integer i2c = Integer.parseInt(trame.split("=")[1]);
                // A zero value is refused with false and creates no entry.
                if(i2c==0)return false;
                // An existing entry with the same id is updated; otherwise a new one is appended,
                // so the list holds at most one entry per channel id.
                for(Afficheur afficheur : list_afficheur){
                    if(afficheur.getId()==i){
                        afficheur.setI2c(i2c);
                        return true;
                    }
                }
                Afficheur afficheur = new Afficheur();
                afficheur.setId(i);
                afficheur.setI2c(i2c);
                list_afficheur.add(afficheur);
                return true;
            }
            // Face and data-type frames need an entry created by an earlier "C<i>A=" frame;
            // without one the loop runs on and the method ends with false.
            if(trame.startsWith("C"+i+"F=")){
                for(Afficheur afficheur : list_afficheur){
                    if(afficheur.getId()==i){
                        afficheur.setFace(Integer.parseInt(trame.split("=")[1]));
                        return true;
                    }
                }
            }
            if(trame.startsWith("C"+i+"D=")){
                for(Afficheur afficheur : list_afficheur){
                    if(afficheur.getId()==i){
                        // Each two-letter code selects one Afficheur type constant; an unknown
                        // code leaves the entry unchanged and the method ends with false.
                        if(trame.split("=")[1].equals("JI")){
                            afficheur.setTypeData(Afficheur.TYPE_DAILYA);
                            return true;
                        }
                        if(trame.split("=")[1].equals("JO")){
                            afficheur.setTypeData(Afficheur.TYPE_DAILYB);
                            return true;
                        }
                        if(trame.split("=")[1].equals("JC")){
                            afficheur.setTypeData(Afficheur.TYPE_DAILY);
                            return true;
                        }
                        if(trame.split("=")[1].equals("AI")){
                            afficheur.setTypeData(Afficheur.TYPE_YEARLYA);
                            return true;
                        }
                        if(trame.split("=")[1].equals("AO")){
                            afficheur.setTypeData(Afficheur.TYPE_YEARLYB);
                            return true;
                        }
                        if(trame.split("=")[1].equals("AC")){
                            afficheur.setTypeData(Afficheur.TYPE_YEARLY);
                            return true;
                        }
                        if(trame.split("=")[1].equals("MI")){
                            afficheur.setTypeData(Afficheur.TYPE_MONTHLYA);
                            return true;
                        }
                        if(trame.split("=")[1].equals("MO")){
                            afficheur.setTypeData(Afficheur.TYPE_MONTHLYB);
                            return true;
                        }
                        if(trame.split("=")[1].equals("MC")){
                            afficheur.setTypeData(Afficheur.TYPE_MONTHLY);
                            return true;
                        }
                    }
                }
            }

        }



        }catch (Exception e){
            return false;
        }

        return false;
    }

    /**
     * Entries are only ever added, never removed, so a channel keeps its settings until the object
     * is discarded.
     */
    private final ArrayList<Afficheur> list_afficheur=new ArrayList<>();

    /**
     * Returns true when any entry's data type equals typeData, comparing the unboxed value.
     * Entries with no type set are skipped, and an empty list gives false.
     */
    public boolean isShow(int typeData){
        for(Afficheur afficheur : list_afficheur){
            if(afficheur.getTypeData()!=null){
                if(afficheur.getTypeData()==typeData)return true;
            }
        }
        return false;
    }



}
