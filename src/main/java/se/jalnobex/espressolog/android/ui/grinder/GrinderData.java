package se.jalnobex.espressolog.android.ui.grinder;

import android.text.Spannable;

import se.jalnobex.espressolog.android.ui.machine.MachineData;

/**
 * Row model for the grinder list: the machine list's row model under the grinder list's name.
 */
public class GrinderData extends MachineData {

	public GrinderData(Integer id, Integer imageRes, Integer imageResColor, Integer rowColor, Spannable title,
					   String detail, String description) {
		super(id, imageRes, imageResColor, rowColor, title, detail, description);
	}
}
