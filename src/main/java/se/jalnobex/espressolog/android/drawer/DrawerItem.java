/*
 * Holds the data for one navigation drawer row: a type code plus an icon, a name, a badge flag or
 * a progress pair, depending on the constructor used. Nothing can change after construction.
 * DrawerItemAdapter picks the layout and styling from the type.
 */
package se.jalnobex.espressolog.android.drawer;

public class DrawerItem
{

    public static final int TYPE_HEADER         = 0;
    public static final int TYPE_SECTION_HEADER = 1;
    public static final int TYPE_BUTTON         = 2;
    public static final int TYPE_SPACER         = 3;
    public static final int TYPE_DIVIDER        = 4;
    public static final int TYPE_PROGRESS       = 5;

    private int type;

    private int progressMax;
    private int progress;
    private int icon;
    private String name;
    /**
     * Only the constructor that takes a boolean sets this; the others leave it false.
     */
    private boolean badge       = false;

    public DrawerItem(int type)
    {
        this.type               = type;
    }

    public DrawerItem(int type, int icon, String name)
    {
        this.type               = type;
        this.icon               = icon;
        this.name               = name;
    }

    public DrawerItem(int type, int icon, boolean badge, String name)
    {
        this.type               = type;
        this.icon               = icon;
        this.badge              = badge;
        this.name               = name;
    }

    /**
     * Used for TYPE_PROGRESS rows; icon stays 0 and badge stays false.
     */
    public DrawerItem(int type, int progressMax, int progress, String name)
    {
        this.type               = type;
        this.progressMax        = progressMax;
        this.progress           = progress;
        this.name               = name;
    }

    public int getType()
    {
        return this.type;
    }

    public int getIcon()
    {
        return this.icon;
    }

    public boolean hasBadge()
    {
        return this.badge;
    }

    public String getName()
    {
        return this.name;
    }

    public int getProgressMax()
    {
        return this.progressMax;
    }

    public int getProgress()
    {
        return this.progress;
    }
}
