/*
 * Shared constants: the distributor login and password, and three integer codes for the connected,
 * disconnected and distributor modes.
 */
package com.sydatec.eco_link2.models;

public class ConnectionMode {

    static public final String DISTRIB_LOGIN = "distrib" ;
    static public final String DISTRIB_PASSWORD = "<DISTRIB_PASSWORD>" ;
    static public final int CONNECTED = 1;
    static public final int DISCONNECTED = 2;
    static public final int DISTRIBUTOR = 3 ;

}
