/*
 * Holds what one machine row shows: an id, a styled title, an icon resource, two colors, three
 * text lines, and favorite and selected flags. MachineRecyclerAdapter reads these values when it
 * binds a row.
 */
package se.jalnobex.espressolog.android.ui.machine;

import android.text.Spannable;

@SuppressWarnings("unused")
public class MachineData {
	private Integer id;
	private Spannable title;
	private Integer imageRes;
	private Integer imageResColor;
	private Integer rowColor;
	private String detail;
	private String description;
	private String accessory;
	private boolean favorite;
	private boolean selected;

	public MachineData(Integer id, Integer imageRes, Integer imageResColor, Integer rowColor, Spannable title,
					   String detail, String description) {
		this.id = id;
		this.imageRes = imageRes;
		this.imageResColor = imageResColor;
		this.rowColor = rowColor;
		this.title = title;
		this.detail = detail;
		this.description = description;
		this.accessory = accessory;
	}

	/**
	 * This unboxes the Integer field, so a null id from the constructor or setId throws
	 * NullPointerException here.
	 */
	public int getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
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

	/**
	 * The adapter treats 0 as no icon. A null imageRes throws NullPointerException on unboxing.
	 */
	public int getRowImage() {
		return imageRes;
	}

	public int getRowImageColor() {
		return imageResColor;
	}

	public void setRowImageColor(int color) {
		this.imageResColor = color;
	}

	/**
	 * The adapter uses this value both to tint the row icon and to color the title; it never reads
	 * getRowImageColor.
	 */
	public int getRowColor() {
		return rowColor;
	}

	/**
	 * The adapter copies this flag into the view holder, so the swipe drawing can pick an icon
	 * without reaching back into the list.
	 */
	public boolean getFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	public boolean getSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

}
