/*
 * Inserts supplication_type rows by binding the two nullable Integer fields of a SupplicationType
 * into a prepared INSERT and running it in a transaction. Two insert adapters are built with
 * different conflict handling, OR ABORT and OR IGNORE; insertSupplicationType uses the IGNORE one,
 * matching the interface's declared strategy.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.database.entity.SupplicationType;

import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SupplicationTypeDaoImpl implements SupplicationTypeDao {
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<SupplicationType> __insertionAdapterOfSupplicationType;

    private final EntityInsertionAdapter<SupplicationType> __insertionAdapterOfSupplicationType_1;

    public SupplicationTypeDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // OR ABORT makes a conflicting insert fail the statement and throw.
        this.__insertionAdapterOfSupplicationType = new EntityInsertionAdapter<SupplicationType>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR ABORT INTO `supplication_type` (`id`,`default_supplication`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SupplicationType value) {
                // Boxed Integer fields allow null, which is bound as SQL NULL instead of unboxing,
                // where a null Integer would throw.
                Integer typeId = value.typeId;
                if (typeId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, typeId.intValue());
                }
                Integer defaultSupplication = value.defaultSupplication;
                if (defaultSupplication == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, defaultSupplication.intValue());
                }
            }
        };
        // OR IGNORE skips a row that conflicts with one already stored, so inserting the same type
        // twice leaves the first row unchanged.
        this.__insertionAdapterOfSupplicationType_1 = new EntityInsertionAdapter<SupplicationType>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR IGNORE INTO `supplication_type` (`id`,`default_supplication`) VALUES (?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, SupplicationType value) {
                Integer typeId = value.typeId;
                if (typeId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindLong(1, typeId.intValue());
                }
                Integer defaultSupplication = value.defaultSupplication;
                if (defaultSupplication == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindLong(2, defaultSupplication.intValue());
                }
            }
        };
    }

    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void insertSupplicationType(SupplicationType type) {
        // Rejects a blocking call made while a suspending Room transaction is active.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Runs in its own transaction; endTransaction in finally rolls back if insert throws.
            __insertionAdapterOfSupplicationType_1.insert(type);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}
