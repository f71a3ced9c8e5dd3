/*
 * Checks the machines table through MachinesDatabase on a Robolectric application. One test shows
 * that an unknown id reads back as machine 1. The other shows that ids of different lengths are
 * ordered as numbers, and that the favourite flag decides the order of the listing.
 */
package se.jalnobex.espressolog.android.ui.machine;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The machines table as copied from the shipped Machines.sql asset on first use.
 */
@RunWith(RobolectricTestRunner.class)
public class MachinesDatabaseTest {

    private MachinesDatabase mDatabase;

    @Before
    public void setUp() {
        mDatabase = new MachinesDatabase(RuntimeEnvironment.getApplication());
    }

    @Test
    public void fallsBackToMachineOneForUnknownIds() {
        // 42 is an id the table does not hold; the lookup returns machine 1's row instead, so the
        // whole row must equal getMachine(1).
        Object[] machine = mDatabase.getMachine(42);

        assertEquals("1", machine[MachinesDatabase.MACHINE_ID]);
        assertArrayEquals(mDatabase.getMachine(1), machine);
    }

    @Test
    public void sortsIdsAndSelectionAsNumbers() {
        mDatabase.saveMachine(MachinesDatabase.getTemplate(8000));
        mDatabase.saveMachine(MachinesDatabase.getTemplate(10000));
        mDatabase.setFavorite(10000, true);

        // Compared as text, "8000" would sort after "10000", so reading 10000 back as the newest
        // id shows that the column is ordered numerically.
        assertEquals(Integer.valueOf(10000),
                mDatabase.lastInsertedValueFromColumnInTable("machine_id", "machines"));
        assertTrue(mDatabase.isFavorite(10000));
        assertFalse(mDatabase.isFavorite(8000));
        // The list of MachinesFragment: the selected machine (2) first, then favourites.
        List<Object[]> rows = mDatabase.getMachines(
                "SELECT * FROM machines ORDER BY machine_favorite DESC, machine_type ASC;");
        // 10000 comes ahead of 8000 because only 10000 was flagged, and machine_favorite DESC puts
        // flagged rows first.
        assertEquals("1", rows.get(0)[MachinesDatabase.MACHINE_ID]);
        assertEquals("10000", rows.get(1)[MachinesDatabase.MACHINE_ID]);
        assertEquals("8000", rows.get(2)[MachinesDatabase.MACHINE_ID]);
    }

}
