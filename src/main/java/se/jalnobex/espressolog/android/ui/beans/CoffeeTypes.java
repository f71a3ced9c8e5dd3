/*
 * Holds the fixed option lists and numeric codes that the coffee screens use, as public static
 * arrays and int constants. Each named int constant is an index into its matching array. For
 * example, DRINK_ESPRESSO (1) selects DRINK_TYPES[1] and DRINK_TYPE_ICONS[1], and BREW_METHOD_V60
 * (8) selects BREW_METHODS[8]. The three COFFEE_TASTE_DESCRIPTORS arrays form a three-level wheel
 * addressed by the same leading indices. Lookups go by position, so reordering or inserting an
 * entry shifts the meaning of every stored index after it.
 */
package se.jalnobex.espressolog.android.ui.beans;

import se.jalnobex.espressolog.android.R;

public class CoffeeTypes {

    /**
     * Request codes for adding and editing a coffee; the two values differ so that a result
     * handler can tell which request finished.
     */
    public static final int  REQUEST_COFFEE_INSERT = 148;
    public static final int  REQUEST_COFFEE_UPDATE = 149;

    /**
     * Status indexes into COFFEE_STATUS_TYPES, so COFFEE_STATUS_GRINDER (2) shows as "Grinder".
     */
    public static final int COFFEE_STATUS_ARCHIVE = 0;
    public static final int COFFEE_STATUS_CELLAR  = 1;
    public static final int COFFEE_STATUS_GRINDER = 2;
    public static final String[] COFFEE_STATUS_TYPES = {
            "Archive",
            "Cellar",
            "Grinder"};

    /**
     * Drink indexes shared by DRINK_TYPES and DRINK_TYPE_ICONS; both arrays hold ten entries in
     * this order, so indexes 0 through 9 are valid in each.
     */
    public static final int DRINK_RISTRETTO    = 0;
    public static final int DRINK_ESPRESSO     = 1;
    public static final int DRINK_DOPPIO       = 2;
    public static final int DRINK_LUNGO        = 3;
    public static final int DRINK_AMERICANO    = 4;
    public static final int DRINK_MACCHIATO    = 5;
    public static final int DRINK_CAPPUCCINO   = 6;
    public static final int DRINK_CAFFE_LATTE  = 7;
    public static final int DRINK_AFFOGATO     = 8;
    public static final int DRINK_PLAIN_COFFEE = 9;

    /**
     * Icon resource ids in the same order as the DRINK_ constants; adding a drink needs an entry
     * here, an entry in DRINK_TYPES and a new constant, all at the same index.
     */
    public static final int[] DRINK_TYPE_ICONS = {
            R.drawable.ic_drink_ristretto_48dp,
            R.drawable.ic_drink_espresso_48dp,
            R.drawable.ic_drink_doppio_48dp,
            R.drawable.ic_drink_lungo_48dp,
            R.drawable.ic_drink_americano_glass_48dp,
            R.drawable.ic_drink_macchiato_48dp,
            R.drawable.ic_drink_cappuccino_48dp,
            R.drawable.ic_drink_caffe_latte_48dp,
            R.drawable.ic_drink_affogato_48dp,
            R.drawable.ic_drink_plain_coffee_48dp
    };


    /**
     * Country codes, index-aligned with ORIGINS.
     */
    public static final String[] ORIGINS_COUNTRY_CODE = {
            "Unknown",
            "br",
            "pa",
            "pe",
            "do",
            "id",
            "pr",
            "co",
            "gt",
            "cr",
            "cu",
            "jm",
            "ec",
            "ve",
            "ni",
            "cd",
            "rw",
            "ke",
            "ug",
            "zm",
            "tz",
            "cm",
            "bi",
            "ao",
            "zw",
            "mz",
            "et",
            "ye",
            "bo",
            "vn",
            "mx",
            "ci",
            "in",
            "id",
            "sv",
            "hn"
    };

    /**
     * Non sorted origins.
     */
    public static final String[] ORIGINS = {
            "Unknown",
            "Brazil",
            "Panama",
            "Peru",
            "Dominican Republic",
            "Sumatra",
            "Puerto Rico",
            "Columbia",
            "Guatemala",
            "Costa Rica",
            "Cuba",
            "Jamaica",
            "Ecuador",
            "Venezuela",
            "Nicaragua",
            "Congo (DCR)",
            "Rwanda",
            "Kenya",
            "Uganda",
            "Zambia",
            "Tanzania",
            "Cameroon",
            "Burundi",
            "Angola",
            "Zimbabwe",
            "Mozambique",
            "Ethiopia",
            "Yemen",
            "Bolivia",
            "Vietnam",
            "Mexico",
            "Cote d\u2019Ivore",
            "India",
            "Indonesia",
            "El Salvador",
            "Honduras"
    };

    /**
     * Bean varieties, with "Unknown" at index 0 as in ORIGINS; the other lists place "Unknown"
     * elsewhere, so the default index differs per list.
     */
    public static final String[] VARIETIES = {
            "Unknown",
            "Heirloom",
            "Harrar",
            "H3",
            "Java",
            "Typica",
            "Bourbon",
            "SL28",
            "SL34",
            "Batian",
            "Catuai",
            "Caturra",
            "Catimor",
            "Casiopea",
            "Geisha",
            "Maragogype",
            "Mibirizi",
            "Mundo Novo",
            "Pacamara",
            "Pacas",
            "Tekisic",
            "Villa Sarchi",
            "Maracaturra",
            "Castillo",
            "Kent",
            "Pache",
            "Yirgacheffe"
    };

    /**
     * Roast names with "Unknown" last, at index 19, so index 0 means "Light" rather than unknown.
     */
    public static final String[] ROAST_TYPES = {
            "Light",
            "Light City",
            "Half City",
            "Cinnamon",
            "New England",
            "Medium",
            "American",
            "City",
            "Medium Dark",
            "Full City",
            "After Dinner",
            "Vienna",
            "Dark",
            "French",
            "Italian",
            "Espresso",
            "Continental",
            "New Orleans",
            "Spanish",
            "Unknown"
    };

    /**
     * Processing methods; here "Unknown" is index 7, the last of eight entries.
     */
    public static final String[] PROCESS_TYPES = {
            "Natural",
            "Semi-Washed",
            "Washed",
            "White Honey",
            "Yellow Honey",
            "Red Honey",
            "Black Honey",
            "Unknown"
    };

    /**
     * Brew method indexes into BREW_METHODS, which lists the ten names in the same order;
     * BREW_METHOD_ESPRESSO (3) maps to "Espresso".
     */
    public static final int BREW_METHOD_AEROPRESS   = 0;
    public static final int BREW_METHOD_CHEMEX       = 1;
    public static final int BREW_METHOD_DRIP         = 2;
    public static final int BREW_METHOD_ESPRESSO     = 3;
    public static final int BREW_METHOD_FRENCH_PRESS = 4;
    public static final int BREW_METHOD_MOCKA_POT    = 5;
    public static final int BREW_METHOD_VACUUM_POT   = 6;
    public static final int BREW_METHOD_NESPRESSO    = 7;
    public static final int BREW_METHOD_V60          = 8;
    public static final int BREW_METHOD_POUR_OVER    = 9;
    public static final String[] BREW_METHODS = {
            "Aeropress",
            "Chemex",
            "Drip",
            "Espresso",
            "French Press",
            "Mocka Pot",
            "Vacuum Pot",
            "Nespresso",
            "V60",
            "Pour Over"
    };

    public static final String[] DRINK_TYPES = {
            "Ristretto",
            "Espresso",
            "Doppio",
            "Lungo",
            "Americano",
            "Macchiato",
            "Cappuccino",
            "Caff\u00e8 Latte",
            "Affogato",
            "Plain Coffee"
    };

    /**
     * Eleven cupping score categories, with "Overall" at index 0.
     */
    public static final String[] CUPPING_CATEGORIES = {
            "Overall",
            "Aroma",
            "Flavour",
            "Aftertaste",
            "Acidity",
            "Body",
            "Balance",
            "Sweetness",
            "Uniformity",
            "Clean Cup",
            "Defects"
    };

    /**
     * Innermost ring of the taste wheel: nine categories, where index i selects row i of both
     * COFFEE_TASTE_DESCRIPTORS_MIDDLE and COFFEE_TASTE_DESCRIPTORS_OUTER.
     */
    public static final String[] COFFEE_TASTE_DESCRIPTORS_INNER = {
            "Sweet",
            "Floral",
            "Fruity",
            "Sour/Fermented",
            "Green/Vegetative",
            "Other",
            "Roasted",
            "Spices",
            "Nutty/Cocoa"
    };

    /**
     * Middle ring: row i lists the subcategories of INNER[i], and entry j of that row owns the
     * outer terms at OUTER[i][j].
     */
    public static final String[][] COFFEE_TASTE_DESCRIPTORS_MIDDLE = {
            {"Brown Sugar", "Vanilla", "Vanillin", "Overall Sweet", "Sweet Aromatics"},
            {"Black Tea", "Floral"},
            {"Berry", "Dried Fruit", "Other Fruit", "Citrus Fruit"},
            {"Sour", "Alcohol/Fermented"},
            {"Olive Oil", "Raw", "Green/Vegetative", "Beany"},
            {"Papery/Musty", "Chemical"},
            {"Pipe Tobacco", "Tobacco", "Burnt", "Cereal"},
            {"Pungent", "Pepper", "Brown Spice"},
            {"Nutty", "Cocoa"}
    };

    /**
     * Outer ring: OUTER[i][j] holds the most specific terms under MIDDLE[i][j], and each row has
     * as many sub-arrays as its MIDDLE row, so both can be walked with the same j. An empty
     * sub-array means that middle term has no finer terms. Example: i = 2 is "Fruity",
     * MIDDLE[2][1] is "Dried Fruit", and OUTER[2][1] is {"Raisin", "Prune"}.
     */
    public static final String[][][] COFFEE_TASTE_DESCRIPTORS_OUTER = {
            {{"Molasses", "Maple Syrup", "Caramelized", "Honey"},{},{},{},{}},
            {{},{"Chamomile", "Rose", "Jasmine"}},
            {{"Blackberry", "Raspberry", "Blueberry", "Strawberry"},{"Raisin", "Prune"},
                    {"Coconut", "Cherry", "Pomegranate", "Pineapple", "Grape", "Apple", "Peach", "Pear"},
                    {"Grapefruit", "Orange", "Lemon", "Lime"}},
            {{"Sour Aromatics", "Acetic Acid", "Butyric Acid", "Isovaleric Acid", "Citric Acid", "Malic Acid"},{"Winey", "Whiskey", "Fermented", "Over-Ripe"}},
            {{},{},{"Under-Ripe", "Peapod", "Fresh", "Dark Green", "Vegetative", "Hay-Like", "Herb-Like"},{}},
            {{"Stale", "Cardboard", "Papery", "Woody", "Moldy/Damp", "Musty/Dusty", "Musty/Earthy", "Animalic", "Meaty Brothy", "Phenolic"},
                    {"Bitter", "Salty", "Medicinal", "Petroleum", "Skunky", "Rubber"}},
            {{},{},{"Acrid", "Ashy", "Smoky", "Brown, Roast"},{"Grain", "Malt"}},
            {{},{},{"Anise", "Nutmeg", "Cinnamon", "Clove"}},
            {{"Peanuts", "Hazelnut", "Almond"},{"Chocolate", "Dark Chocolate"}}
    };
}
