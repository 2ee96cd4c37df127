/*
 * Holds one user's account data (id, username, domain name, password, a role code and a list of
 * totem strings) plus two boolean flags, all behind plain getters and setters that do no checking.
 */
package com.sydatec.eco_link2.models;

import java.util.ArrayList;

@Deprecated
public class User_deprecated {
    public static String newVersion="0";
    /**
     * Role codes stored in Role; setRole accepts any Integer, so values other than these five
     * constants are not rejected.
     */
    public static final int ROLE_VIEWER = 2;
    public static final int ROLE_ADMIN = 5;
    public static final int ROLE_MASTER = 7;
    public static final int ROLE_PARTENAIRE = 8;
    public static final int ROLE_ICS = 9;
    private boolean eco_user=false;
    private boolean distri=false;
    /**
     * Starts at 2, the same value as ROLE_VIEWER, so a new instance has the viewer role until
     * setRole is called.
     */
    private Integer Role=2;
    private Integer id;
    private String username;
    private String domain_name;
    private String pass;
    /**
     * Null until setListTotem is called; the getter and setter hand over the same list reference,
     * so a caller's changes show up here.
     */
    private ArrayList<String> listTotem;
    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }


    public String getDomain_name() {
        return domain_name;
    }

    public void setDomain_name(String domain_name) {
        this.domain_name = domain_name;
    }

    public String getPass() {
        return pass;
    }

    public void setPass(String pass) {
        this.pass = pass;
    }

    public boolean isEco_user() {
        return eco_user;
    }

    public void setEco_user(boolean eco_user) {
        this.eco_user = eco_user;
    }

    public boolean isDistri() {
        return distri;
    }

    public void setDistri(boolean distri) {
        this.distri = distri;
    }

    public Integer getRole() {
        return Role;
    }

    public void setRole(Integer role) {
        Role = role;
    }

    public ArrayList<String> getListTotem() {
        return listTotem;
    }

    public void setListTotem(ArrayList<String> listTotem) {
        this.listTotem = listTotem;
    }
}
