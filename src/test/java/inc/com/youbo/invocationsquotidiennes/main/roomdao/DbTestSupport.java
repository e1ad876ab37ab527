/*
 * Gives each DAO test a shared setup: forgetDatabase runs before and after every test, and app and
 * db are reopened in between through AppDatabase.getInstance. JUnit runs this @Before ahead of any
 * subclass @Before, so subclasses can use db in their own setup. run and awaitValue let a test
 * work off the main thread and wait on LiveData.
 */
package inc.com.youbo.invocationsquotidiennes.main.roomdao;

import android.app.Application;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import static inc.com.youbo.invocationsquotidiennes.main.TestSupport.*;

/** What the database tests share: a fresh database per test, work off the main thread, LiveData waits. */
abstract class DbTestSupport {
    Application app;
    AppDatabase db;

    @Before
    public void openFreshDatabase() throws Exception {
        forgetDatabase();
        app = RuntimeEnvironment.getApplication();
        db = AppDatabase.getInstance(app);
    }

    @After
    public void forgetTheDatabase() throws Exception {
        forgetDatabase();
    }

    static void run(Runnable work) {
        // onWorker takes work that returns a value, so the Runnable is wrapped and its null result
        // is thrown away.
        onWorker(() -> {
            work.run();
            return null;
        });
    }

    /** Observes until a value passes the check (Room computes on its own threads, then posts to main). */
    static <T> T awaitValue(LiveData<T> live, Predicate<T> check) throws InterruptedException {
        AtomicReference<T> seen = new AtomicReference<>();
        Observer<T> observer = seen::set;
        live.observeForever(observer);
        try {
            waitFor("LiveData's expected value", () -> seen.get() != null && check.test(seen.get()));
            return seen.get();
        } finally {
            // The finally block removes the observer even when the wait fails.
            live.removeObserver(observer);
        }
    }
}
