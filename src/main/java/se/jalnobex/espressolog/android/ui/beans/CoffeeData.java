/*
 * Holds the display data for one bean row: id, icon and colours, title, two text lines, optional
 * radar values for the cupping chart, and a status. The Integer fields are boxed and the int
 * getters unbox them, so they need non-null values. An untyped extra array carries values outside
 * the fixed fields.
 */
package se.jalnobex.espressolog.android.ui.beans;

import android.text.Spannable;

import java.util.ArrayList;

import se.jalnobex.espressolog.android.radarchart.RadarHolder;

public class CoffeeData {

    private Integer
            id,
            imageRes,
            imageResColor,
            rowColor;
    private Spannable
            title;

    // Status values:
    // 0 = Inactive, show in bean archive list
    // 1 = Active, show in bean cellar list
    // 2 = Selected, the active bean in use
    private Integer status;

    /**
     * accessory is not set by the constructor, so it stays null until setAccessory is called.
     */
    private String
            detail,
            description,
            accessory;

    /**
     * May be null; BeanCellarFragment passes null when a bean's cupping string has no comma.
     */
    private ArrayList<RadarHolder> radarData;

    /**
     * BeanCellarFragment stores the capacity in extra[0] and reads it back when a row is swiped
     * left.
     */
    private Object[] extra;

    public CoffeeData(Integer id, Integer imageRes, Integer imageResColor, Integer rowColor, Spannable title, String detail, String description, ArrayList<RadarHolder> radarData, Integer status) {
        this.id = id;
        this.imageRes = imageRes;
        this.imageResColor = imageResColor;
        this.rowColor = rowColor;
        this.title = title;
        this.detail = detail;
        this.description = description;
        this.radarData = radarData;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public void setId(Integer id) { this.id = id; }

    public Spannable getTitle() {
        return title;
    }

    public void setTitle(Spannable title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail)  { this.detail = detail; }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getAccessory() {
        return accessory;
    }

    public void setAccessory(String accessory) {
        this.accessory = accessory;
    }

    public ArrayList<RadarHolder> getRadarData() {
        return radarData;
    }

    public void setRadarData(ArrayList<RadarHolder> data) {
        this.radarData = data;
    }

    public int getRowImage() {
        return imageRes;
    }

    public int getRowImageColor() {
        return imageResColor;
    }

    public void setRowImageColor(int color) {
        this.imageResColor = color;
    }

    public int getRowColor() {
        return rowColor;
    }

    public int getStatus() {
        return status;
    }

    public void setExtra(Object[] extra) { this.extra = extra; }

    public Object[] getExtra() { return extra; }
}
