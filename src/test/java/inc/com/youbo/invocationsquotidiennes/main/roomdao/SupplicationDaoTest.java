/*
 * Exercises the supplication tables through the view models the screens use, checking both the
 * LiveData the lists observe and the raw rows read back with SQL. Each test starts from six seeded
 * rows, ids 0 to 2 under types 1 and 2, all with count 3 and a stale date, so the first reset
 * always counts as a new day. Writes are queued, so each check waits on a LiveData value that
 * shows the write landed. A later wait also proves that earlier queued calls, whose effect is not
 * visible, have run. The counter checks trace a tap down to one (id, type) row and a reset back up
 * to the reference count.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;
import static org.junit.Assert.assertEquals;


import androidx.lifecycle.LiveData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import app.database.entity.CustomSupplication;
import app.database.entity.DailyProgress;
import app.database.entity.SupplicationEntry;
import app.viewmodel.DayViewModel;
import app.viewmodel.ItemViewModel;
import app.viewmodel.ReminderViewModel;

/**
 * The supplication lists: counters and favourites as the list screens write them
 * through DayViewModel / ItemViewModel, on rows keyed by (id, type).
 */
@RunWith(RobolectricTestRunner.class)
public class SupplicationDaoTest extends DbTestSupport {

    @Before
    public void setUp() {
        // As the first start seeds them: ids 0..2 of types 1 and 2, reference count 3, dated 2000.
        run(() -> {
            // Both types reuse the same ids, so a row is identified only by the pair, which the
            // column checks below rely on.
            for (int type = 1; type <= 2; type++)
                for (int id = 0; id < 3; id++)
                    db.supplicationDao2().upsertSupplication(id, type, 3, "2000-01-01");
        });
    }

    /**
     * Reads one int column of the (id, type) row straight from the table, bypassing the view
     * models and their LiveData.
     */
    private int column(String column, int id, int type) throws Exception {
        return queryInt(db, "SELECT " + column + " FROM supplication WHERE id = ? AND type = ?", id, type);
    }

    /**
     * Linear search by supplicationId; gives null when no entry has that id.
     */
    private static SupplicationEntry find(List<SupplicationEntry> list, int id) {
        for (SupplicationEntry e : list) if (e.supplicationId == id) return e;
        return null;
    }

    @Test
    public void countsAndFavouritesWriteExactlyTheirRowAndShowInTheLists() throws Exception {
        DayViewModel model = new DayViewModel(app);
        // A new day: the daily screen resets the stale counts on resume.
        model.resetOutdatedCounts();
        LiveData<List<SupplicationEntry>> evening = model.getDaysForYear(2);
        // The seed date is 2000-01-01, so waiting until the first row's date differs shows the
        // reset has rewritten the type-2 rows.
        awaitValue(evening, l -> l.size() == 3 && !"2000-01-01".equals(l.get(0).lastUpdateDate));

        // The list adapter's tap: onDayChanged(number, id, type) -> updateDay.
        model.updateDay(0, 1, 2);
        // updateDay takes (number, id, type): this sets id 1 of type 2 to 0, and the wait ends
        // once the list shows that one row.
        List<SupplicationEntry> shown = awaitValue(evening, l -> find(l, 1).number == 0);
        // Its type-2 neighbours keep the seeded 3.
        assertEquals(3, find(shown, 0).number);
        assertEquals(3, find(shown, 2).number);
        // Id 1 and id 2 under type 1 still hold 3 in the table, so the write touched only (1, 2).
        assertEquals(3, column("number", 1, 1));
        assertEquals(3, column("number", 2, 1));

        // The heart: onDayStateChanged(entry, 1) -> setDayState.
        model.setDayState(find(shown, 2), 1);
        // getAllDays lists favourites only, so exactly one entry means only the tapped row was
        // marked.
        List<SupplicationEntry> favourites = awaitValue(model.getAllDays(), l -> l.size() == 1);
        assertEquals(2, favourites.get(0).supplicationId);
        assertEquals(2, favourites.get(0).type);
        // Counts every other favourite across both types; zero proves the flag landed on (2, 2)
        // alone.
        assertEquals(0, queryInt(db, "SELECT COUNT(*) FROM supplication WHERE favorite <> 0 AND NOT (id = 2 AND type = 2)"));

        // Leaving the daily screen records today's completed items as the evening progress (field 2).
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        model.insertDay(2, today);
        List<DailyProgress> days = awaitValue(new ReminderViewModel(app).getReminders(), l -> !l.isEmpty());
        assertEquals(today, days.get(0).date);
        // Expected 1: of the three type-2 rows only id 1 was brought to 0, and morning stays 0
        // because only type 2 was recorded.
        assertEquals(1, days.get(0).evening);
        assertEquals(0, days.get(0).morning);

        // Same day: the next resume keeps today's count (setDayState queued after it marks when it ran).
        model.resetOutdatedCounts();
        model.setDayState(find(shown, 0), 1);
        // Two favourites show the second setDayState ran, and with it the reset queued before it.
        awaitValue(model.getAllDays(), l -> l.size() == 2);
        // Id 1 of type 2 is still 0, so the same-day reset left today's count alone.
        assertEquals(0, column("number", 1, 2));
        // The reset menu restores the counts of its own type only.
        model.updateDay(1, 1, 1);
        // deleteDay(2) restores type 2 only: id 1 there goes from 0 back to 3, while the 1 just
        // written to (1, 1) survives.
        model.deleteDay(2);
        awaitValue(evening, l -> find(l, 1).number == 3);
        assertEquals(1, column("number", 1, 1));
    }

    @Test
    public void customSupplicationCountersResetOnANewDayOnly() throws Exception {
        ItemViewModel model = new ItemViewModel(app);
        // Reference count 5, current count 2 and a stale date, so the first clearCompleted counts
        // as a new day.
        CustomSupplication item = new CustomSupplication();
        item.text = "mine";
        item.refCounter = 5;
        item.counter = 2;
        item.lastUpdateDate = "2000-01-01";
        model.insertItem(item);
        LiveData<List<CustomSupplication>> items = model.getItems();
        // The item was inserted without an id, so the one the table assigned is read back from the
        // list.
        int id = awaitValue(items, l -> l.size() == 1).get(0).supplicationId;

        // Opening the screen on a new day resets; a tap stores today's count by id.
        model.clearCompleted();
        // The new-day reset puts counter back to refCounter: 2 becomes 5.
        awaitValue(items, l -> l.get(0).counter == 5);
        model.reorderItems(id, 1);
        awaitValue(items, l -> l.get(0).counter == 1);
        // Same day: kept (the insert queued after it marks when it ran); the reset menu restores it.
        model.clearCompleted();
        model.insertItem(new CustomSupplication());
        // The first row still has counter 1, not 5, so the same-day clearCompleted kept the tap.
        assertEquals(1, (int) awaitValue(items, l -> l.size() == 2).get(0).counter);
        model.resetCounters();
        // resetCounters restores refCounter even on the same day: 1 goes back to 5.
        awaitValue(items, l -> l.get(0).counter == 5);
    }
}
