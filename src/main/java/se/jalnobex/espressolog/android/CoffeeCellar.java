package se.jalnobex.espressolog.android;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import se.jalnobex.espressolog.android.ui.beans.CoffeeDatabase;

/**
 * 
 * <h1>CoffeeCellar</h1>
 * <p>
 * This class contains pairs of Coffee bean IDs and their names and are
 * structured as :
 * <ul>
 * <li><b>Key</b>: Integer,</li>
 * <li>Value: String</li>
 * </ul>
 * Use this class to provide dropdown lists in the GUI with Coffees from the SQL
 * database.
 * </p>
 * <p style="color: red;">
 * <b>Note: get every piece of information about an ID from CoffeeDatabase.java
 * and its schema, this Class is just meant as a "middle man" between ID and GUI
 * names and the naming scheme of coffees in the database. If it's not the ID of
 * a coffee bean, the values are inaccurate and could result in errors further
 * down the line.</b>
 * </p>
 * 
 */

public class CoffeeCellar {

	// Pointer to database
	CoffeeDatabase coffeeDatabase;

	/**
	 * The active coffee rows read from the database.
	 */
	List<Object[]> coffees;

	/**
	 * Maps ID of a coffee row in the db to coffee name.
	 */
	LinkedHashMap<Integer, String> cellar;

	public CoffeeCellar(Context context) {
		coffeeDatabase = new CoffeeDatabase(context);
		String getStatement = "SELECT * FROM coffee WHERE coffee_active > 0 ORDER BY coffee_name ASC;";
		coffees = coffeeDatabase.getCoffees(getStatement);
		// Insertion order keeps the ORDER BY name order, so map positions, spinner positions and
		// getNames() all line up.
		LinkedHashMap<Integer, String> temp = new LinkedHashMap<Integer, String>();
		for(int i = 0; i < coffees.size(); i++) {
			Object[] g = coffees.get(i);
			Log.v("CoffeeCellar", "[" + i + "] = "
					+ Arrays.toString(g));
			// A repeated ID overwrites the name but keeps its first position. A non-numeric first
			// column throws NumberFormatException.
			temp.put(Integer.parseInt(g[0].toString()), (g[1].toString().equals("-") ? "Unknown beans" : g[1]
					.toString()));
		}
		this.cellar = temp;
	}

	
	/**
	 * @param id
	 *            of the coffee
	 * @return its corresponding notes.
	 */
	public String getNotesForId(int id) {
		// Queries the database on each call instead of using the rows loaded in the constructor.
		return coffeeDatabase.getCoffee(id)[11].toString();
	}

	public String getLinkForId(int id) {
		return coffeeDatabase.getCoffee(id)[12].toString();
	}

	public String getRoastDateForId(int id) {
		return coffeeDatabase.getCoffee(id)[10].toString();
	}
	/**
	 * @param id
	 *            of the coffee
	 * @return its corresponding name.
	 */
	public String getNameForId(int id) {
		// Stays null for any ID not among the active rows loaded in the constructor.
		String ret = null;
		for (Map.Entry<Integer, String> e : cellar.entrySet()) {
			String currentName = e.getValue();
			// The key is unboxed because id is an int, so this compares values, not Integer
			// identity.
			if (e.getKey() == id) {
				ret = currentName;
				break;
			}
		}
		return ret;
	}
	
	/**
	 * Pass in a coffee's ID from the database and get its POSITION in the
	 * corresponding map (to match the spinner numbering scheme, since we can't
	 * have "holes" in drop down lists).
	 * 
	 * @return the position in the list/spinner that the same bean would take,
	 *         or -1 if it is not in the map
	 */
	public int getIndexForId(int id) {
		// Counts entries before the match. With IDs 7, 3, 9 in that order, ID 3 gives 1.
		int ret = 0;
		for (Map.Entry<Integer, String> e : cellar.entrySet()) {
			if (e.getKey() == id) {
				return ret;
			}
			ret++;
		}
		return -1;
	}

	/**
	 * Pass in a position in the map and get the relative ID for that value.
	 */
	public int getIdForIndex(int position) {
		// Stays -1 when the position is negative or not less than getSize().
		int ret = -1;
		int counter = 0;
		// iterate
		for (Map.Entry<Integer, String> e : cellar.entrySet()) {
			Integer currentId = e.getKey();
			if (counter == position) {
				ret = currentId;
				break;
			}
			counter++;
		}
		return ret;
	}

	/**
	 * Returns the bean names in each ID. Use for generating the ArrayAdapter
	 * for displaying your beans in all activities.
	 * 
	 * @return an array of Strings with all the beans in the map.
	 */
	public String[] getNames() {
		ArrayList<String> values = new ArrayList<String>(cellar.values());
		String[] tempReturn = new String[values.size()];
		// Get the values
		tempReturn = values.toArray(tempReturn);
		return tempReturn;
	}

	public int getSize() {
		return cellar.size();
	}
}
