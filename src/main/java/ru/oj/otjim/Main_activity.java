/*
 * Opens the local news database, keeps the server address, makes the image and config folders, and
 * binds a RecyclerView to a RecyclerAdapter that is handed this activity's parallel article lists.
 * When the articles table is empty, a List_load_data "first" task fills it and then shows the
 * feed. Otherwise the stored feed shows at once, and a List_update_silent task runs and re-reads
 * the feed when it reports "1". Scrolling down to the last card starts a List_load_data "more"
 * task. read_feed refills every list from the database, show_feed then tells the adapter, and
 * onResume passes the refilled like lists to swapItems.
 */
package ru.oj.otjim;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;

import ru.oj.otjim.connection.ExternalDbOpenHelper;
import ru.oj.otjim.functions.List_load_data;
import ru.oj.otjim.functions.List_update_silent;

/**
 * The feed: news cards from the local database, which the sync tasks keep in step with the
 * server.
 */
public class Main_activity extends Activity {
    private static final String DB_NAME = "news_db.sqlite3";

    /**
     * Static, so a value assigned before onCreate, as App_case does, is kept; only a null value is
     * replaced with the address from the resources.
     */
    public static String SERVER_URL;
    public static String projectToken = "otjim";
    public static MixpanelAPI mixpanel;
    /**
     * Static and first opened in onCreate; get_logo, the tests' query helper and other screens
     * read it through this field, so they all need a feed to have been created first.
     */
    public static SQLiteDatabase database;

    // Лайки ленты; RecyclerAdapter читает и меняет эти же списки
    public static ArrayList<Integer> like_arr = new ArrayList<Integer>();
    public static ArrayList<Integer> like_st_arr = new ArrayList<Integer>();
    public static ArrayList<Integer> like_st_pl_arr = new ArrayList<Integer>();

    // id статей, материалы которых запрашивает List_load_data "load_materials"
    public static JSONArray mJSONArray = new JSONArray();

    /**
     * Parallel lists: entry i of each of these five and of the three like lists belongs to the
     * same article, because read_feed fills them all in a single pass over one cursor.
     */
    ArrayList<String> title_arr = new ArrayList<String>();
    ArrayList<String> source_type_arr = new ArrayList<String>();
    ArrayList<String> head_pic_arr = new ArrayList<String>();
    ArrayList<String> id_arr = new ArrayList<String>();
    ArrayList<String> source_link_arr = new ArrayList<String>();

    RecyclerAdapter adapter;
    LinearLayoutManager layoutManager;
    /**
     * Stops a second "more" load from starting while one is still running; the task's
     * onPostExecute clears it again.
     */
    boolean load_more = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Адрес сервера из настроек, если его не указали раньше
        if (SERVER_URL == null) {
            SERVER_URL = getString(R.string.server_url);
        }

        ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(this, DB_NAME);
        // The helper creates the three tables the first time the file is opened, so the count
        // query below works even on a fresh install.
        database = dbOpenHelper.openDataBase();

        // Папки для изображений и журнала ошибок
        String PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/" + getPackageName() + "/";
        // mkdirs is harmless when the folders already exist, and its result is not checked.
        new File(PATH + "images").mkdirs();
        new File(PATH + "config").mkdirs();

        mixpanel = MixpanelAPI.getInstance(this, projectToken);

        RecyclerView news_list = (RecyclerView) findViewById(R.id.news_list);
        layoutManager = new LinearLayoutManager(this);
        news_list.setLayoutManager(layoutManager);
        // The adapter holds these same list objects, which is why read_feed clears and refills
        // them instead of making new lists.
        adapter = new RecyclerAdapter(this, this, title_arr, source_type_arr, head_pic_arr, like_arr, id_arr, like_st_arr, source_link_arr, like_st_pl_arr);
        news_list.setAdapter(adapter);

        // Долистали до конца - подгружаем более старые статьи
        news_list.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // A load starts only when scrolling down, none is running, and the last visible
                // position is the last item; with 10 cards it starts when position 9 comes into
                // view.
                if (dy > 0 && !load_more && layoutManager.findLastVisibleItemPosition() == adapter.getItemCount() - 1) {
                    load_more = true;
                    new List_load_data(Main_activity.this, "more") {
                        @Override
                        protected void onPostExecute(String result) {
                            // The task's rows are re-read before load_more is cleared, so a
                            // further scroll measures the longer list.
                            show_feed();
                            load_more = false;
                        }
                    }.execute();
                }
            }
        });

        // The row count alone chooses between the first full load and the silent update.
        Cursor get_count = database.rawQuery("SELECT id FROM articles", null);
        int count = get_count.getCount();
        get_count.close();
        if (count == 0) {
            // Первый запуск: заполняем базу
            new List_load_data(this, "first") {
                @Override
                protected void onPostExecute(String result) {
                    show_feed();
                }
            }.execute();
        } else {
            // The stored feed is shown before the network is asked, so cards appear straight away
            // on later starts.
            show_feed();
            new List_update_silent(this) {
                @Override
                protected void onPostExecute(String result) {
                    // Only the result "1" re-reads the feed; any other string leaves the cards as
                    // they are.
                    if (result.equals("1")) {
                        show_feed();
                    }
                }
            }.execute();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Лайки могли измениться на экране статьи
        read_feed();
        // The order here is like, like_st, like_st_pl, which is the order in which swapItems
        // receives the three lists.
        ArrayList<ArrayList<Integer>> items_like_arr = new ArrayList<ArrayList<Integer>>();
        items_like_arr.add(like_arr);
        items_like_arr.add(like_st_arr);
        items_like_arr.add(like_st_pl_arr);
        adapter.swapItems(items_like_arr);
    }

    /**
     * Called from the sync tasks' onPostExecute on the main thread, after they have written to the
     * database.
     */
    public void show_feed() {
        read_feed();
        adapter.notifyDataSetChanged();
    }

    // Статьи из базы, от новых к старым
    void read_feed() {
        title_arr.clear();
        source_type_arr.clear();
        head_pic_arr.clear();
        id_arr.clear();
        source_link_arr.clear();
        like_arr.clear();
        like_st_arr.clear();
        like_st_pl_arr.clear();

        // Column 7 is a subquery that takes the value of the article's 'art_pic_main' material,
        // and it is NULL when the article has none. With ids 5 to 14 stored, position 0 of every
        // list is article 14.
        Cursor get_articles = database.rawQuery("SELECT id, title, source_type, source_link, `like`, like_st, like_st_pl, "
                + "(SELECT value FROM materials WHERE id_art=articles.id AND type='art_pic_main') "
                + "FROM articles ORDER BY id DESC", null);
        while (get_articles.moveToNext()) {
            id_arr.add(get_articles.getString(0));
            title_arr.add(get_articles.getString(1));
            source_type_arr.add(get_articles.getString(2));
            source_link_arr.add(get_articles.getString(3));
            like_arr.add(get_articles.getInt(4));
            like_st_arr.add(get_articles.getInt(5));
            like_st_pl_arr.add(get_articles.getInt(6));
            head_pic_arr.add(get_articles.getString(7));
        }
        get_articles.close();
    }

    // Файл логотипа категории с этим именем
    public static String get_logo(String source_type) {
        // Stays empty when no category row has this name, so callers get "" rather than null in
        // that case.
        String logo = "";
        Cursor get_category = database.rawQuery("SELECT logo FROM category WHERE name=?", new String[]{source_type});
        if (get_category.moveToFirst()) {
            logo = get_category.getString(0);
        }
        get_category.close();
        return logo;
    }
}
