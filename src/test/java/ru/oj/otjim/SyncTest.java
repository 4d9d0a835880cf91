/*
 * Runs the app's sync tasks against the server held by App_case and checks their String results
 * and the rows they leave in Main_activity.database. A test first edits the server's JSON through
 * data(), often after start_feed(). It then runs a task through run() and compares query() output,
 * where columns are joined by commas and rows by semicolons. The last test stops the server to
 * check that a failed sync writes nothing.
 */
package ru.oj.otjim;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.oj.otjim.connection.DownLoadImages;
import ru.oj.otjim.connection.DownLoadLogo;
import ru.oj.otjim.connection.ExternalDbOpenHelper;
import ru.oj.otjim.connection.HttpConectionArticles;
import ru.oj.otjim.functions.List_load_data;
import ru.oj.otjim.functions.List_update_silent;

@RunWith(RobolectricTestRunner.class)
public class SyncTest extends App_case {
    Context context = RuntimeEnvironment.getApplication();

    static String run(AsyncTask<String, Integer, String> task, String... params) throws Exception {
        // This blocks the test thread until the task's result arrives. A task that runs longer
        // than 10 seconds ends the test with a timeout.
        return task.execute(params).get(10, TimeUnit.SECONDS);
    }

    /**
     * Both bounds are included, so add_articles(15, 24) adds ten articles. Each one has status 1,
     * 0 likes and db_ver 2. The whole document is written back only once, after the loop.
     */
    void add_articles(int from, int to) throws Exception {
        JSONObject data = data();
        for (int id = from; id <= to; id++) {
            data.getJSONArray("articles").put(new JSONObject().put("id", id).put("title", "Статья " + id).put("source_type", "Наука")
                    .put("source_link", "https://example.com/news/" + id).put("status", 1).put("data", "2026-12-16 08:00:00")
                    .put("like", 0).put("db_ver", 2));
        }
        data(data);
    }

    @Test
    public void check_update_returns_the_servers_answer() throws Exception {
        start_feed();
        // With no new articles the server's "up to date" text is passed through unchanged. After
        // two are added, the reply is their count, "2".
        assertEquals("База актуальна", run(new List_load_data(context, "check_update")));
        add_articles(15, 16);
        assertEquals("2", run(new List_load_data(context, "check_update")));
    }

    @Test
    public void load_materials_brings_the_materials_of_the_listed_articles() throws Exception {
        start_feed();
        // The local materials of articles 6 and 7 are removed, and their ids are put in
        // Main_activity.mJSONArray, which load_materials reads.
        Main_activity.database.execSQL("DELETE FROM materials WHERE id_art IN (6, 7)");
        Main_activity.mJSONArray = new JSONArray("[6, 7]");
        assertEquals("1", run(new List_load_data(context, "load_materials")));
        // The rows come back in id order: five for article 6 and three for article 7.
        assertEquals("6,art_pic_main;6,text;6,art_pic;6,comment;6,video;7,art_pic_main;7,text;7,video",
                query("SELECT id_art, type FROM materials WHERE id_art IN (6, 7) ORDER BY id"));
    }

    @Test
    public void ten_new_articles_replace_the_old_ones_and_their_images() throws Exception {
        start_feed();
        // The file stands for an image of the old article 14, whose folder must be removed along
        // with the article.
        File old_image = app_file("images/14/pic_blue.png");
        old_image.getParentFile().mkdirs();
        old_image.createNewFile();
        add_articles(15, 24);

        assertEquals("1", run(new List_update_silent(context)));
        // Ten new articles leave exactly ids 15 to 24, and every old material row is gone.
        assertEquals("10,15,24", query("SELECT count(*), min(id), max(id) FROM articles"));
        assertEquals("0", query("SELECT count(*) FROM materials"));
        assertFalse(old_image.exists());
    }

    @Test
    public void downloads_save_the_file_under_its_article_or_report_0() throws Exception {
        // DownLoadImages returns the file name and saves the server's uploads/images copy under
        // images/<article id>/, byte for byte.
        assertEquals("pic_blue.png", run(new DownLoadImages(context), "images", "7", "pic_blue.png"));
        assertArrayEquals(Files.readAllBytes(new File(server.data_file().getParentFile(), "uploads/images/pic_blue.png").toPath()),
                Files.readAllBytes(app_file("images/7/pic_blue.png").toPath()));
        // DownLoadLogo is given an empty article id and saves the logo straight into images/.
        assertEquals("news.png", run(new DownLoadLogo(context), "logo", "", "news.png"));
        assertEquals(88, app_file("images/news.png").length());

        // A file the server lacks gives "0", and nothing is written locally.
        assertEquals("0", run(new DownLoadImages(context), "images", "7", "none.png"));
        assertFalse(app_file("images/7/none.png").exists());
    }

    @Test
    public void without_a_server_the_requests_give_null_and_the_sync_writes_nothing() throws Exception {
        server.stop();
        // With the server stopped, the plain request gives null, and both tasks below give an
        // empty string.
        assertNull(new HttpConectionArticles().getDataFromServer("", Main_activity.SERVER_URL + "mobile/first_start"));
        assertEquals("", run(new List_load_data(context, "first")));
        assertEquals("", run(new List_update_silent(context)));
        // The database is opened again before counting, and all three tables must still be empty.
        Main_activity.database = new ExternalDbOpenHelper(context, "news_db.sqlite3").openDataBase();
        assertEquals("0,0,0", query("SELECT (SELECT count(*) FROM articles), (SELECT count(*) FROM materials), (SELECT count(*) FROM category)"));
    }
}
