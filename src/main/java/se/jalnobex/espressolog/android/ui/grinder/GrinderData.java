package se.jalnobex.espressolog.android.ui.grinder;

import android.text.Spannable;

/**
 * Row model for the grinder list, shaped as MachineData. The int getters unbox Integer fields, so
 * id, imageRes and rowColor must be non-null before they are read. The image colour is not used
 * (no caller reads it) and the accessory text is never set, so it reads as null.
 */
public class GrinderData {
	private Integer id;
	private Spannable title;
	private Integer imageRes;
	private Integer rowColor;
	private String detail;
	private String description;
	private String accessory;
	private boolean favorite;
	private boolean selected;

	public GrinderData(Integer id, Integer imageRes, Integer imageResColor, Integer rowColor, Spannable title,
					   String detail, String description) {
		this.id = id;
		this.imageRes = imageRes;
		this.rowColor = rowColor;
		this.title = title;
		this.detail = detail;
		this.description = description;
	}

	public int getId() {
		return id;
	}

	public Spannable getTitle() {
		return title;
	}

	public String getDetail() {
		return detail;
	}

	public String getDescription() {
		return description;
	}

	public String getAccessory() {
		return accessory;
	}

	/**
	 * The adapter treats 0 as "no icon" and then clears the title's compound drawable.
	 */
	public int getRowImage() {
		return imageRes;
	}

	public int getRowColor() {
		return rowColor;
	}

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
