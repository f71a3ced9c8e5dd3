/*
 * Holds the values of one log row for display: timestamp, year and week, row image and its color,
 * a styled title, detail and description texts, two radar data lists, a sensor-data flag, a coffee
 * id, a recipe flag and a drink type. The constructor sets every field except accessory, which
 * stays null until setAccessory is called; only some fields have setters.
 */
package se.jalnobex.espressolog.android.ui.history;

import android.text.Spannable;

import java.util.ArrayList;

import se.jalnobex.espressolog.android.radarchart.RadarHolder;

public class LogData {
    /**
     * Boxed, so the constructor accepts nulls, but the getters below return primitives, so reading
     * a field holding null throws NullPointerException.
     */
    private Long timestamp;
    private Integer year, week;
    private String accessory, detail, description;
    private Integer imageRes;
    private Integer imageResColor;
    private Spannable title;
    private ArrayList<RadarHolder> radarData;
    /**
     * Second radar list kept beside radarData; it has a getter but no setter.
     */
    private ArrayList<RadarHolder> refRadarData;

    private boolean hasSensorData;

    private Integer coffeeId;
    private boolean isRecipe;
    private Integer drinkType;

    public LogData(Long timestamp, Integer year, Integer week, Integer imageRes, Integer imageResColor, Spannable title, String detail, String description, ArrayList<RadarHolder> radarData, ArrayList<RadarHolder> refRadarData, boolean hasSensorData, Integer coffeeId, boolean isRecipe, Integer drinkType) {
        this.timestamp = timestamp;
        this.year = year;
        this.week = week;
        this.imageRes = imageRes;
        this.imageResColor = imageResColor;
        this.title = title;
        this.detail = detail;
        this.description = description;
        // The lists are stored as the given references, so later changes the caller makes to them
        // show through here.
        this.radarData = radarData;
        this.refRadarData = refRadarData;
        this.hasSensorData = hasSensorData;
        this.coffeeId = coffeeId;
        this.isRecipe = isRecipe;
        this.drinkType = drinkType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Long timestamp) {
        this.timestamp = timestamp;
    }

    public int getYear() {
        return year;
    }

    public void setYear(Integer year) {
        this.year = year;
    }

    public int getWeek() {
        return week;
    }

    public void setWeek(Integer week) {
        this.week = week;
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

    public ArrayList<RadarHolder> getRadarData() {
        return radarData;
    }

    public ArrayList<RadarHolder> getRefRadarData() {
        return refRadarData;
    }

    public void setRadarData(ArrayList<RadarHolder> radarData) {
        this.radarData = radarData;
    }

    /**
     * Unboxes imageRes, which has no setter, so only the constructor fixes it.
     */
    public int getRowImage() {
        return imageRes;
    }

    public int getRowImageColor() {
        return imageResColor;
    }

    public void setRowImageColor(int color) {
        imageResColor = color;
    }

    public boolean hasSensorData() {
        return hasSensorData;
    }

    public int getCoffeeId() {
        return coffeeId;
    }

    public boolean isRecipe() {
        return isRecipe;
    }

    public int getDrinkType() {
        return drinkType;
    }
}
