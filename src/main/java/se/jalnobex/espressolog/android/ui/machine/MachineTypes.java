/*
 * Holds request codes for MachineActivity results and integer codes for machine attributes. For
 * most attributes, each code equals the index of its label in the matching array; for example,
 * MATERIAL_COPPER = 2 selects MATERIAL_TYPES[2], "Copper". Reordering an array therefore changes
 * what the stored codes mean.
 */
package se.jalnobex.espressolog.android.ui.machine;

@SuppressWarnings("WeakerAccess")
public class MachineTypes {

	/**
	 * Request codes let onActivityResult tell results apart. The adapter starts MachineActivity
	 * with REQUEST_MACHINE_UPDATE.
	 */
	public static final int REQUEST_MACHINE_INSERT = 170;
	public static final int REQUEST_MACHINE_UPDATE = 171;
	public static final int REQUEST_MACHINE_ID = 172;
	
	public static final int MACHINE_TYPE_CONSUMER = 0;
	public static final int MACHINE_TYPE_PROSUMER = 1;
	public static final int MACHINE_TYPE_COMMERCIAL = 2;
	/**
	 * Indexed by the MACHINE_TYPE codes above, so the order must stay Consumer, Prosumer,
	 * Commercial.
	 */
	public static final String[] MACHINE_TYPES = new String[] {
			"Consumer",
			"Prosumer",
			"Commercial"
	};

	/**
	 * Power units have no label array here.
	 */
	public static final int MACHINE_POWER_AMPS = 0;
	public static final int MACHINE_POWER_WATTS= 1;

	public static final int HEATING_SYSTEM_BOILER = 0;
	public static final int HEATING_SYSTEM_THERMOBLOCK = 1;
	public static final int HEATING_SYSTEM_THERMOCOIL = 2;
	public static final String[] HEATING_SYSTEMS = new String[] {
			"Boiler",
			"Thermoblock",
			"Thermocoil"
	};

	public static final int BOILER_CONFIG_SINGLE_BOILER = 0;
	public static final int BOILER_CONFIG_DUAL_BOILER = 1;
	public static final int BOILER_CONFIG_HEAT_EXCHANGER = 2;
	public static final String[] BOILER_CONFIGURATIONS = new String[] {
			"Single Boiler",
			"Dual Boiler",
			"Heat Exchanger"
	};

	/**
	 * Connectivity codes have no label array here.
	 */
	public static final int CONNECTIVITY_NONE = 0;
	public static final int CONNECTIVITY_WIFI = 1;
	public static final int CONNECTIVITY_BTLE = 2;
	public static final int CONNECTIVITY_SERIAL = 3;
	public static final int CONNECTIVITY_OTHER = 4;

	public static final int MATERIAL_NONE = 0;
	public static final int MATERIAL_STAINLESS_STEEL = 1;
	public static final int MATERIAL_COPPER = 2;
	public static final int MATERIAL_BRASS = 3;
	public static final int MATERIAL_CHROME_PLATED_BRASS = 4;
	public static final int MATERIAL_ALUMINIUM = 5;
	/**
	 * Code 0, MATERIAL_NONE, maps to the "Not Available" label.
	 */
	public static final String[] MATERIAL_TYPES = new String[] {
		"Not Available", // No Material
		"Stainless Steel",
		"Copper",
		"Brass",
		"Chrome Plated Brass",
		"Aluminium"
	};

	public static final int PUMP_TYPE_ROTARY = 0;
	public static final int PUMP_TYPE_VIBRATORY = 1;
	public static final String[] PUMP_TYPES = new String[] {
			"Rotary",
			"Vibratory"
	};

	public static final int BREW_GROUP_OTHER = 0;
	public static final int BREW_GROUP_E61 = 1;
	public static final int BREW_GROUP_PADDLE = 2;
	public static final String[] BREW_GROUP_TYPES = new String[] {
			"Other",
			"E61",
			"Paddle"
	};

	public static final int SIZE_WIDTH = 0;
	public static final int SIZE_DEPTH = 1;
	public static final int SIZE_HEIGHT = 2;
	public static final int SIZE_WEIGHT = 3;
	/**
	 * Indexed by the SIZE codes, including SIZE_WEIGHT at 3, so the array has four labels.
	 */
	public static final String[] SIZE_DESCRIPTIONS = new String[] {
		"Width",
		"Depth",
		"Height",
		"Weight"
	};
}
