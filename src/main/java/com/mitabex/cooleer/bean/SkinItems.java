/*
 * Holds one skin-test record as a LitePal model: an identifying number string, a date kept as
 * plain text, and five integer scores (a total plus oil, sensitivity, blackhead and stain points).
 * Extending LitePalSupport lets LitePal save and query instances, and Serializable lets a record
 * travel in an Intent or Bundle.
 */
package com.mitabex.cooleer.bean;

import java.io.Serializable;

import org.litepal.crud.LitePalSupport;

public class SkinItems extends LitePalSupport implements Serializable {

    private String number;
    /**
     * Stored as a String, so any ordering or parsing by date is left to whoever reads it.
     */
    private String date;
    private int pointTotal;
    private int pointOil;
    private int pointSensitive;
    private int pointBlackhead;
    private int pointStains;

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public int getPointTotal() {
        return pointTotal;
    }

    public void setPointTotal(int pointTotal) {
        this.pointTotal = pointTotal;
    }

    public int getPointOil() {
        return pointOil;
    }

    public void setPointOil(int pointOil) {
        this.pointOil = pointOil;
    }

    public int getPointSensitive() {
        return pointSensitive;
    }

    public void setPointSensitive(int pointSensitive) {
        this.pointSensitive = pointSensitive;
    }

    public int getPointBlackhead() {
        return pointBlackhead;
    }

    public void setPointBlackhead(int pointBlackhead) {
        this.pointBlackhead = pointBlackhead;
    }

    public int getPointStains() {
        return pointStains;
    }

    public void setPointStains(int pointStains) {
        this.pointStains = pointStains;
    }
}
