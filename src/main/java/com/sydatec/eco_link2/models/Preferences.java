package com.sydatec.eco_link2.models;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;

// class JSON qui stocke les préférences de l'application.
public class Preferences {

    /**
     * Shared instance used by the whole application. initializeCurrent_Preferences replaces it, so
     * code that kept the old reference will not see values loaded afterwards.
     */
    public static Preferences current_Preferences = new Preferences();
    public static final String PREFS_FILE_NAME = "com.sydatec.eco_link2";

    // modes de sauvegarde de la database locale
    public static final int COMPLETE = 0;
    public static final int OVERWRITE = 1;

    // modes d'uploads
    public static final int MANUEL = 0;
    public static final int AUTOMATIC_WIFI_ONLY = 1;
    public static final int AUTOMATIC = 2;

    // valeurs par défaut, remplacées par les préférences sauvegardées lors du chargement.
    private Integer database_save_Mode =COMPLETE;
    private Integer Nb_save_day =30;
    private Integer Upload_Mode =AUTOMATIC;
    private Integer Default_Display_Mode = 1;


    // accesseurs
    public Integer getDatabase_save_Mode() {
        return database_save_Mode;
    }
    public void setDatabase_save_Mode(Integer database_save_Mode) {
        this.database_save_Mode = database_save_Mode;
    }


    public Integer getNb_save_day() {
        return Nb_save_day;
    }
    public void setNb_save_day(Integer nb_save_day) {
        this.Nb_save_day = nb_save_day;
    }


    public Integer getUpload_Mode() {
        return Upload_Mode;
    }
    public void setUpload_Mode(Integer upload_Mode) {
        this.Upload_Mode = upload_Mode;
    }


    public Integer getDefault_Display_Mode() {
        return Default_Display_Mode;
    }
    public void setDefault_Display_Mode(Integer default_Display_Mode) {
        this.Default_Display_Mode = default_Display_Mode;
    }

    // remplit les préférences à partir des préférences sauvegardées.
    public final static void initializeCurrent_Preferences(Context ctx) {
        Gson g = new Gson();
        SharedPreferences app_prefs = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);

        // récupérer le JSON à décoder
        String user_preferences_json = app_prefs.getString("com.sydatec.ecolink.user.preferences", null);
        if (user_preferences_json == null) {
            // Déclarer l'instance de préférences avec les valeurs par défaut.
            current_Preferences = new Preferences();
        } // fin déclaration prefs avec valeurs par défaut.
        else {
            current_Preferences = g.fromJson(user_preferences_json, Preferences.class);
        }   //fin déclaration prefs avec chargement des valeurs sauvegardées.
    }

    /**
     * apply() writes in the background. A read of the stored JSON straight after this call still
     * sees the new value, because it is already in memory.
     */
    public final static void saveCurrent_Preferences(Context ctx) {
        if (current_Preferences != null) {
            Gson g = new Gson();
            SharedPreferences app_prefs = ctx.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);

            String new_prefs = g.toJson(current_Preferences);

            app_prefs.edit().putString("com.sydatec.ecolink.user.preferences", new_prefs).apply();
        }
    }


    /* ********************* Permissions ************************* */
    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime){
        SharedPreferences sharedPreference = context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE);
        sharedPreference.edit().putBoolean(permission, isFirstTime).apply();
    }

    /**
     * Returns true until the flag has been stored for that permission.
     */
    public static boolean isFirstTimeAskingPermission(Context context, String permission){
        return context.getSharedPreferences(PREFS_FILE_NAME, Context.MODE_PRIVATE).getBoolean(permission, true);
    }

}
