/*
 * Holds the signed-in account: id, username, pass, domain, the totem references it may see, a set
 * of right codes and an account type. One static currentUser serves the whole app, and the static
 * checks rights and rightsTotem return false until initializeCurrent_User has loaded it. The user
 * is stored in SharedPreferences as Gson JSON under one key and written back by saveCurrent_User.
 * Older stored JSON, recognised by a "domain_name" field, is converted on load through
 * User_deprecated.
 */
package com.sydatec.eco_link2.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashSet;

public class User {
    // region Roles
    public static final int RIGHT_EDIT_NAME_COMMENT_GPS = 1;
    public static final int RIGHT_RETRIEVE = 2;
    public static final int RIGHT_UPLOAD_FILE = 3;
    public static final int RIGHT_TOOLS = 4;
    public static final int RIGHT_CONTACT_API = 5;
    public static final int RIGHT_VIEW_ALL_TOTEM = 6;
    public static final int RIGHT_TAKE_PHOTO = 7;
    public static final int RIGHT_INSTALLER_MODE = 8;
    public static final int RIGHT_DEMO_MODE = 9;
    public static final int RIGHT_SITES_MAPS = 10;

    public static final String ACCOUNT_TYPE_NONE = "NONE";
    public static final String ACCOUNT_TYPE_VIEWER = "VIEWER";
    public static final String ACCOUNT_TYPE_DISTRIBUTOR = "DISTRIBUTOR";
    public static final String ACCOUNT_TYPE_ADMIN = "ADMIN";
    public static final String ACCOUNT_TYPE_ECOCOUNTER_ADMIN = "ECOCOUNTER";
    public static final String ACCOUNT_TYPE_MASTER = "MASTER";
    /**
     * null means no user is loaded; every static check then returns false. Gson leaves static
     * fields out, so this and newVersion are never part of the stored JSON.
     */
    public static User currentUser;
    public static String newVersion = "0";
    // endregion

    // region Properties
    private Integer id;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    private String username;

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    private String pass;

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    private String domainName;

    public String getDomainName() {
        return domainName;
    }

    public void setDomainName(String domain_name) {
        this.domainName = domain_name;
    }

    private ArrayList<String> listTotem;

    public ArrayList<String> getListTotem() {
        return listTotem;
    }

    public void setListTotem(ArrayList<String> list_totem) {
        this.listTotem = list_totem;
    }

    /**
     * No accessor; filled only by Gson from stored JSON or by the conversion in
     * initializeCurrent_User.
     */
    private HashSet<Integer> listRights;

    private Integer domainId;

    public Integer getDomainId() {
        return domainId;
    }

    public void setDomainId(Integer domain_id) {
        this.domainId = domain_id;
    }

    private String accountType;

    public String getAccountType() {
        return accountType;
    }

    public void setAccountType(String account_type) {
        this.accountType = account_type;
    }

    // endregion

    // region Custom Methods
    public static boolean rights(int aRight) {
        if (currentUser == null)
            return false;

        if (currentUser.listRights != null && currentUser.listRights.contains(aRight))
            return true;
        else
            return false;
    }

    /**
     * Matches on the last nine characters, ignoring case, so "ABC-123456789" and "xyz-123456789"
     * match. The reference must have at least 11 characters; stored entries shorter than 11 are
     * skipped rather than rejected.
     */
    public static boolean rightsTotem(String totem_ref){
        if (currentUser == null || totem_ref == null || totem_ref.isEmpty()  || currentUser.getListTotem() == null || totem_ref.length() < 11)
            return false;

        for(String currentTotem:currentUser.getListTotem()){
            if(currentTotem.length() < 11)
                continue;
            String currentTotemID = currentTotem.toLowerCase().substring(currentTotem.length()-9, currentTotem.length());
            Log.d("TOTEM RIGHTS", currentTotemID + " == " + totem_ref.toLowerCase().substring(totem_ref.length()-9, totem_ref.length()));
            if(currentTotemID.equals(totem_ref.toLowerCase().substring(totem_ref.length()-9, totem_ref.length()))){
                return true;
            }
        }

        return false;
    }

    /**
     * A missing key or JSON that fails to parse leaves currentUser null, so no rights are granted.
     */
    final static public void initializeCurrent_User(Context context) {
        Gson gson = new Gson();

        SharedPreferences prefs = context.getSharedPreferences("com.sydatec.eco_link2", Context.MODE_PRIVATE);

        String objectStringSaved = prefs.getString("com.sydatec.ecolink.currentuser", null);
        if (objectStringSaved == null)
            User.currentUser = null;
        else {
            try {
                currentUser = gson.fromJson(objectStringSaved, User.class);

                // retro compatibility
                if (objectStringSaved.contains("domain_name") && (currentUser.getAccountType() == null || ACCOUNT_TYPE_NONE.equals(currentUser.getAccountType()))) {
                    User_deprecated userDeprecated = gson.fromJson(objectStringSaved, User_deprecated.class);
                    currentUser.setDomainName(userDeprecated.getDomain_name());
                    if (userDeprecated.getRole() != null) {

                        currentUser.listRights = new HashSet<>();
                        switch (userDeprecated.getRole()) {
                            case 5:
                                // ADMIN
                                currentUser.setAccountType(ACCOUNT_TYPE_ADMIN);
                                currentUser.listRights.add(RIGHT_CONTACT_API);
                                currentUser.listRights.add(RIGHT_EDIT_NAME_COMMENT_GPS);
                                currentUser.listRights.add(RIGHT_RETRIEVE);
                                currentUser.listRights.add(RIGHT_TAKE_PHOTO);
                                currentUser.listRights.add(RIGHT_TOOLS);
                                currentUser.listRights.add(RIGHT_UPLOAD_FILE);
                                break;
                            case 7:
                                currentUser.setAccountType(ACCOUNT_TYPE_MASTER);
                                currentUser.listRights.add(RIGHT_CONTACT_API);
                                currentUser.listRights.add(RIGHT_EDIT_NAME_COMMENT_GPS);
                                currentUser.listRights.add(RIGHT_RETRIEVE);
                                currentUser.listRights.add(RIGHT_TAKE_PHOTO);
                                currentUser.listRights.add(RIGHT_TOOLS);
                                currentUser.listRights.add(RIGHT_UPLOAD_FILE);
                                break;
                        }
                    }
                }
                // end retro compatibility

            } catch (Exception e) {
                User.currentUser = null;
            }
        }
    }

    /**
     * A null user removes the key, so the next initializeCurrent_User yields null. apply() returns
     * before the data is written to disk.
     */
    final static public void saveCurrent_User(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.sydatec.eco_link2", Context.MODE_PRIVATE);

        if (User.currentUser != null) {
            Gson gson = new Gson();
            String currentUserString = gson.toJson(User.currentUser);

            prefs.edit().putString("com.sydatec.ecolink.currentuser", currentUserString).apply();
        } else {
            prefs.edit().remove("com.sydatec.ecolink.currentuser").apply();
        }
    }

    // endregion
}
