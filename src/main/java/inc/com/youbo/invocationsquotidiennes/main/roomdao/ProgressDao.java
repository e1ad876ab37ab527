/*
 * Keeps one DailyProgress record per day, keyed by a yyyy-MM-dd date string, and exposes all
 * records as LiveData ordered by date. Each public method changes one field in memory, creates the
 * day's record when none is passed or found, then writes the whole record back through the
 * replacing insert.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import app.database.entity.DailyProgress;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

@Dao
public abstract class ProgressDao {
    @Query("SELECT * FROM progress ORDER BY date")
    public abstract LiveData<List<DailyProgress>> observeAll();

    @Query("SELECT * FROM progress WHERE date = :date LIMIT 1")
    abstract DailyProgress getByDate(String date);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    abstract void insert(DailyProgress dailyProgress);

    /**
     * fasted moves between 0, 1 and 2: choosing the stored value again resets it to 0, and
     * choosing the other value switches it. For example, fasted 1 with fasted=true gives 0, and
     * with fasted=false gives 2.
     */
    public DailyProgress toggleStatus(boolean fasted, Date date, DailyProgress dailyProgress) {
        if (dailyProgress == null) {
            dailyProgress = new DailyProgress();
            // A fixed Locale keeps the date string independent of the device language.
            SimpleDateFormat sdf= new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dailyProgress.date = sdf.format(date);
            dailyProgress.fasted = fasted ? 1 : 2;
        } else {
            if (dailyProgress.fasted == 0) {
                dailyProgress.fasted = fasted ? 1 : 2;
            } else if (dailyProgress.fasted == 1 && fasted || dailyProgress.fasted == 2 && !fasted) {
                dailyProgress.fasted = 0;
            } else {
                dailyProgress.fasted = dailyProgress.fasted == 1 ? 2 : 1;
            }
        }

        insert(dailyProgress);

        return dailyProgress;
    }

    /**
     * field values 0 to 3 pick fajr, duhr, asr and maghrib, and any other value, negative
     * included, toggles isha; 0 becomes 1 and any non-zero value becomes 0.
     */
    public DailyProgress toggleCounter(int field, Date date, DailyProgress dailyProgress) {
        if (dailyProgress == null) {
            dailyProgress = new DailyProgress();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
            dailyProgress.date = sdf.format(date);
        }

        if (field == 0) {
            dailyProgress.fajr = dailyProgress.fajr == 0 ? 1 : 0;
        } else if (field == 1) {
            dailyProgress.duhr = dailyProgress.duhr == 0 ? 1 : 0;
        } else if (field == 2) {
            dailyProgress.asr = dailyProgress.asr == 0 ? 1 : 0;
        } else if (field == 3) {
            dailyProgress.maghrib = dailyProgress.maghrib == 0 ? 1 : 0;
        } else {
            dailyProgress.isha = dailyProgress.isha == 0 ? 1 : 0;
        }

        insert(dailyProgress);

        return dailyProgress;
    }

    public void updateValue(int value, int field, String date) {
        // Unlike the toggles, this reads the stored row itself, so date must match the format the
        // rows were saved with.
        DailyProgress dailyProgress = getByDate(date);
        if (dailyProgress == null) {
            dailyProgress = new DailyProgress();
            dailyProgress.date = date;
        }
        // A field other than 1, 2 or 3 changes nothing but still writes the row, which creates an
        // empty record for a new date.
        if (field == 1) dailyProgress.morning = value;
        else if (field == 2) dailyProgress.evening = value;
        else if (field == 3) dailyProgress.night = value;

        insert(dailyProgress);
    }
}
