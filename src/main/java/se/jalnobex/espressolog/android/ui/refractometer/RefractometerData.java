/*
 * Holds one displayed refractometer row: its timestamp, the spanned title, time text, temperature
 * description, icon resource, icon color and text color, plus the raw record it came from. The
 * activity builds it in a first pass and adjusts the description, icon and record in a second; the
 * getters and setters only store and return fields.
 */
package se.jalnobex.espressolog.android.ui.refractometer;

import android.text.Spannable;

public class RefractometerData {

    private Long timestamp;
    private Spannable title;
    private String detail;
    private String description;
    private String accessory;
    /**
     * Shared by the accessory and row image accessors, so setRowImage also changes what
     * getAccessoryImage returns.
     */
    private Integer imageRes;
    /**
     * Likewise shared by getAccessoryImageColor and the row image color accessors.
     */
    private Integer imageResColor;
    private Integer rowColor;

    /**
     * Raw record array; the activity replaces it with a TDS copy for Brix rows.
     */
    private Object[] record;

    /**
     * Integer arguments must be non-null, since the int getters unbox them and a null throws
     * NullPointerException.
     */
    public RefractometerData(Long timestamp,
                             Integer accessoryImageRes,
                             Integer accessoryImageResColor,
                             Integer rowColor,
                             Spannable title,
                             String detail,
                             String description,
                             Object[] record) {

        this.timestamp = timestamp;
        this.imageRes = accessoryImageRes;
        this.imageResColor = accessoryImageResColor;
        this.rowColor = rowColor;
        this.title = title;
        this.detail = detail;
        this.description = description;
        this.record = record;
    }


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

    public int getAccessoryImage() {
        return imageRes;
    }

    public int getAccessoryImageColor() {
        return imageResColor;
    }

    public void setRowImage(int imageRes) {
        this.imageRes = imageRes;
    }

    public int getRowImage() {
        return imageRes;
    }

    public void setRowImageColor(int color) {
        this.imageResColor = color;
    }

    public int getRowImageColor() {
        return imageResColor;
    }

    public void setRowColor(int rowColor) {
        this.rowColor = rowColor;
    }

    public int getRowColor() {
        return rowColor;
    }

    public void setRecord(Object[] record) {
        this.record = record;
    }

    public Object[] getRecord() {
        return record;
    }
}
