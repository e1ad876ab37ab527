package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

/** What the database tests share: a fresh AppDatabase per test, work off the main thread, LiveData waits. */
final class DbTestSupport {

    private DbTestSupport() {
    }

    /** AppDatabase keeps its instance in a static field, which outlives Robolectric's per-test files. */
    static void forgetDatabase() throws Exception {
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        AppDatabase db = (AppDatabase) instance.get(null);
        if (db != null) db.close();
        instance.set(null, null);
        Field resources = AppDatabase.class.getDeclaredField("resources");
        resources.setAccessible(true);
        resources.set(null, null);
    }

    /** Room refuses queries on the main thread, which is the test thread under Robolectric. */
    static <T> T onWorker(Callable<T> work) throws Exception {
        AtomicReference<T> result = new AtomicReference<>();
        AtomicReference<Exception> failure = new AtomicReference<>();
        Thread thread = new Thread(() -> {
            try {
                result.set(work.call());
            } catch (Exception e) {
                failure.set(e);
            }
        });
        thread.start();
        thread.join(30_000);
        if (thread.isAlive()) throw new AssertionError("database work did not finish");
        if (failure.get() != null) throw failure.get();
        return result.get();
    }

    static void run(Runnable work) throws Exception {
        onWorker(() -> {
            work.run();
            return null;
        });
    }

    /** One integer read with plain SQL, e.g. a COUNT(*). */
    static int queryInt(AppDatabase db, String sql, Object... args) throws Exception {
        return onWorker(() -> {
            try (Cursor c = db.getOpenHelper().getReadableDatabase().query(sql, args)) {
                return c.moveToFirst() ? c.getInt(0) : -1;
            }
        });
    }

    /** Observes until a value passes the check (Room computes on its own threads, then posts to main). */
    static <T> T awaitValue(LiveData<T> live, Predicate<T> check) throws InterruptedException {
        AtomicReference<T> seen = new AtomicReference<>();
        Observer<T> observer = seen::set;
        live.observeForever(observer);
        try {
            for (int i = 0; i < 750; i++) {
                ShadowLooper.idleMainLooper();
                T value = seen.get();
                if (value != null && check.test(value)) return value;
                Thread.sleep(20);
            }
            throw new AssertionError("LiveData never gave the expected value; last: " + seen.get());
        } finally {
            live.removeObserver(observer);
        }
    }
}
