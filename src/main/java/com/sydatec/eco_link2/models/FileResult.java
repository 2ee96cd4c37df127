/*
 * Mutable holder of one file's result: an error number, a file name, four date fields kept as
 * plain strings and three integer counters. Nothing here parses the dates or checks that the
 * counters agree with one another.
 */
package com.sydatec.eco_link2.models;

public class FileResult {

    /**
     * Starts at -1 from the constructor and keeps that value until setNumError is called.
     */
    private int numError;
    private String filename;
    private String dateChevauchementDebut;
    private String dateChevauchementFin;
    private int nbDataChevauche;
    private int nbDataSave;
    private int nbData;
    private String dateDebut;
    private String dateFin;


    public FileResult(){
        // Every string starts empty rather than null and every counter at zero, so getters return
        // null only after a setter stores null.
        this.numError = -1;
        this.filename = "";
        this.dateChevauchementDebut = "";
        this.dateChevauchementFin = "";
        this.nbDataChevauche = 0;
        this.nbDataSave = 0;
        this.nbData = 0;
        this.dateDebut = "";
        this.dateFin = "";

    }

    public int getNumError() {
        return numError;
    }

    public void setNumError(int numError) {
        this.numError = numError;
    }

    public String getFilename() {
        return filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getDateChevauchementDebut() {
        return dateChevauchementDebut;
    }

    public void setDateChevauchementDebut(String dateChevauchementDebut) {
        this.dateChevauchementDebut = dateChevauchementDebut;
    }

    public String getDateChevauchementFin() {
        return dateChevauchementFin;
    }

    public void setDateChevauchementFin(String dateChevauchementFin) {
        this.dateChevauchementFin = dateChevauchementFin;
    }

    public int getNbDataChevauche() {
        return nbDataChevauche;
    }

    public void setNbDataChevauche(int nbDataChevauche) {
        this.nbDataChevauche = nbDataChevauche;
    }

    public int getNbDataSave() {
        return nbDataSave;
    }

    public void setNbDataSave(int nbDataSave) {
        this.nbDataSave = nbDataSave;
    }

    public int getNbData() {
        return nbData;
    }

    public void setNbData(int nbData) {
        this.nbData = nbData;
    }

    public String getDateDebut() {
        return dateDebut;
    }

    public void setDateDebut(String dateDebut) {
        this.dateDebut = dateDebut;
    }

    public String getDateFin() {
        return dateFin;
    }

    public void setDateFin(String dateFin) {
        this.dateFin = dateFin;
    }
}
