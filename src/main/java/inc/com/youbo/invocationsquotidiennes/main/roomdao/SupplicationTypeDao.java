/*
 * Declares one insert for supplication_type rows, where a conflicting row is ignored rather than
 * raising an error.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;

import app.database.entity.SupplicationType;

@Dao
public interface SupplicationTypeDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    void insertSupplicationType(SupplicationType type);
}
