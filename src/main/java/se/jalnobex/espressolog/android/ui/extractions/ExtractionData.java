/*
 * Holds the values that one extraction row shows: a timestamp key, title and text, icon and color
 * resources, two radar data lists and a drink type index. The constructor fills every field except
 * accessory, which stays null until setAccessory is called. Only some fields have setters.
 */
package se.jalnobex.espressolog.android.ui.extractions;

import android.text.Spannable;

import java.util.ArrayList;

import se.jalnobex.espressolog.android.radarchart.RadarHolder;

public class ExtractionData {

    private Long timestamp;
    private Spannable title;
    private String detail;
    private String description;
    private String accessory;
    /**
     * A value of 0 here means no icon, and the adapter checks for that before loading a drawable.
     */
    private Integer titleImageRes;
    private Integer descImageRes;
    private Integer imageResColor;
    private Integer rowColor;
    /**
     * The extraction's own radar values and a reference set drawn with them. Both lists are kept
     * as given, with no copy.
     */
    private ArrayList<RadarHolder> radarData;
    private ArrayList<RadarHolder> refRadarData;
    private boolean hasSensorData;
    /**
     * The adapter uses this both as an index into the drink icon table and as a help paragraph
     * number, so it must stay within that table's range.
     */
    private Integer drinkType;


    public ExtractionData(Long timestamp, Integer titleImageRes, Integer descImageRes, Integer imageResColor,
                          Integer rowColor,
                          Spannable title, String detail,
                          String description,
                          ArrayList<RadarHolder> radarData,
                          ArrayList<RadarHolder> refRadarData,
                          boolean hasSensorData,
                          Integer drinkType) {
        this.timestamp = timestamp;
        this.titleImageRes = titleImageRes;
        this.descImageRes = descImageRes;
        this.imageResColor = imageResColor;
        this.rowColor = rowColor;
        this.title = title;
        this.detail = detail;
        this.description = description;
        this.radarData = radarData;
        this.refRadarData = refRadarData;
        this.hasSensorData = hasSensorData;
        this.drinkType =  drinkType;
    }

    /**
     * Unboxing the Long means a null timestamp throws NullPointerException here. The same holds
     * for the int getters below and their Integer fields.
     */
    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public Spannable getTitle() {
        return title;
    }

    public void setTitle(Spannable title) {
        this.title = title;
    }

    public String getDetail() {
        return detail;
    }

    public void setDetail(String detail) {
        this.detail = detail;
    }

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

    public int getRowTitleImage() {
        return titleImageRes;
    }

    public int getRowDescImage() { return descImageRes; }

    public int getRowImageColor() {
        return imageResColor;
    }

    /**
     * Changes the tint value only; the row color used for the title text is a separate field with
     * no setter.
     */
    public void setRowImageColor(int color) {
        imageResColor = color;
    }

    public int getRowColor() {
        return rowColor;
    }

    public ArrayList<RadarHolder> getRefRadarData() {
        return refRadarData;
    }

    public ArrayList<RadarHolder> getRadarData() {
        return radarData;
    }

    public void setRadarData(ArrayList<RadarHolder> data) {
        radarData = data;
    }

    public boolean hasSensorData() {
        return hasSensorData;
    }

    public int getDrinkType() {
        return drinkType;
    }
}
