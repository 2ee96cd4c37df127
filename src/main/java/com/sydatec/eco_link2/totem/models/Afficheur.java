/*
 * Plain data record for a display. It holds boxed id, i2c, face and typeData values that stay null
 * until their setters run. It also defines integer type codes 1 to 10: yearly, monthly and daily
 * figures, each with A and B variants, and a since-install figure.
 */
package com.sydatec.eco_link2.totem.models;

public class Afficheur {

    public static  final int TYPE_YEARLY = 1;
    public static  final int TYPE_YEARLYA = 2;
    public static  final int TYPE_YEARLYB = 3;
    public static  final int TYPE_MONTHLY = 4;
    public static  final int TYPE_MONTHLYA = 5;
    public static  final int TYPE_MONTHLYB = 6;
    public static  final int TYPE_DAILY = 7;
    public static  final int TYPE_DAILYA = 8;
    public static  final int TYPE_DAILYB = 9;
    public static  final int TYPE_SINCE_INSTALL = 10;
    private Integer id;
    private Integer i2c, face, typeData;


    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getI2c() {
        return i2c;
    }

    public void setI2c(Integer i2c) {
        this.i2c = i2c;
    }

    public Integer getFace() {
        return face;
    }

    public void setFace(Integer face) {
        this.face = face;
    }

    public Integer getTypeData() {
        return typeData;
    }

    public void setTypeData(Integer typeData) {
        this.typeData = typeData;
    }

}
