/*
 * Base class for the Robolectric tests. Before each test it copies stubs/server/data into a
 * temporary folder, starts News_server on that copy and points Main_activity.SERVER_URL at it, and
 * it stops the server afterwards. Tests use its helpers to read and rewrite the server's data
 * file, to drive the main looper until a condition holds, to find files in the app's external
 * folder, to start the feed and wait for its cards, and to flatten an SQL result into a string.
 */
package ru.oj.otjim;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import news_server.News_server;

/** Each test gets the stub news server on a free port, with its own copy of the data. */
public abstract class App_case {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    protected News_server server;

    @Before
    public void start_server() throws Exception {
        Path from = Paths.get("stubs/server/data");
        Path to = tmp.newFolder("server").toPath();
        try (Stream<Path> files = Files.walk(from)) {
            for (Path file : files.collect(Collectors.toList())) {
                // Files.walk lists every directory before its contents, so each folder is created
                // before the files inside it. The first path is the root itself, and
                // REPLACE_EXISTING lets it land on the empty folder that newFolder already made.
                Files.copy(file, to.resolve(from.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        server = new News_server(0, to.toFile()).start();
        // Assigned before any activity is built, so Main_activity's null check keeps this address.
        Main_activity.SERVER_URL = server.url();
    }

    @After
    public void stop_server() {
        server.stop();
    }

    /**
     * Reads the server's data file, which tests use to check what the app sent.
     */
    protected JSONObject data() throws Exception {
        return new JSONObject(new String(Files.readAllBytes(server.data_file().toPath()), UTF_8));
    }

    /**
     * Overwrites the data file, so the server's later replies come from the changed data.
     */
    protected void data(JSONObject data) throws Exception {
        Files.write(server.data_file().toPath(), data.toString().getBytes(UTF_8));
    }

    /**
     * Runs the main looper, and its clock with it, while the background tasks go on, until the
     * condition holds.
     */
    protected static void wait_for(Callable<Boolean> condition) throws Exception {
        // The condition is checked first, so one that already holds returns at once. Otherwise
        // each round idles the main looper for 20 ms and sleeps 20 ms of real time, and the test
        // fails after 10 s.
        for (long end = System.currentTimeMillis() + 10000; !condition.call(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    protected static File app_file(String path) {
        // The package folder is written out here, while Main_activity builds the same path from
        // getPackageName().
        return new File(Environment.getExternalStorageDirectory(), "Android/data/ru.oj.otjim/" + path);
    }

    /** Starts the feed as the launcher does and waits for its first sync to show the cards. */
    protected static ActivityController<Main_activity> start_feed() throws Exception {
        // setup() takes the activity through create, start, resume and visible.
        ActivityController<Main_activity> feed = Robolectric.buildActivity(Main_activity.class).setup();
        // The adapter has no items until the first load's onPostExecute calls show_feed.
        wait_for(() -> list(feed.get()).getAdapter().getItemCount() > 0);
        return feed;
    }

    protected static RecyclerView list(Main_activity feed) {
        return (RecyclerView) feed.findViewById(R.id.news_list);
    }

    protected static String query(String sql, String... args) {
        Cursor cursor = Main_activity.database.rawQuery(sql, args);
        StringBuilder rows = new StringBuilder();
        while (cursor.moveToNext()) {
            for (int i = 0; i < cursor.getColumnCount(); i++) {
                // Columns are joined with commas and rows with ";", and a NULL column is appended
                // as "null". Two rows (1,a) and (2,null) give "1,a;2,null", and no rows give "".
                rows.append(i == 0 ? "" : ",").append(cursor.getString(i));
            }
            rows.append(cursor.isLast() ? "" : ";");
        }
        cursor.close();
        return rows.toString();
    }
}
