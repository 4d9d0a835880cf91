/*
 * Shows one article whose id arrives in the intent extra "id". init reads the article row and its
 * material rows, ordered by position, from a local SQLite database into art_data_arr.
 * load_data_screen then turns each material into views in art_content_lay through the
 * view-building methods of art_obj: images and gifs come from files on external storage and are
 * downloaded when missing, text goes into a WebView, and video or coub links become iframe
 * WebViews. When no materials are stored, List_load_materials fetches them from the server,
 * rewrites the rows and runs init, load_data_screen and load_listener again in the same order. The
 * like and dislike buttons change the shown count at once, then report to the server and update
 * the database on a background thread.
 */
package ru.oj.otjim;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifDrawable;

import ru.oj.otjim.connection.DownLoadImages;
import ru.oj.otjim.connection.ExternalDbOpenHelper;
import ru.oj.otjim.connection.HttpConectionArticles;
import ru.oj.otjim.functions.App_general_functions;

import uk.co.senab.photoview.PhotoViewAttacher;

public class Article_content extends YouTubeBaseActivity implements YouTubePlayer.OnInitializedListener
{
    /**
     * File name handed to ExternalDbOpenHelper each time onCreate opens the database.
     */
    private static final String DB_NAME = "news_db.sqlite3";

    public static final String API_KEY = "";
    public static final String VIDEO_ID = "dO2rM-l-vdQ";


    /**
     * Shared by every gif on the screen: the play button in setGif stores the gif now running
     * here, so the next play press or a tap on a running gif can stop it and show its play overlay
     * again; gif_start says whether these fields hold a running gif.
     */
    GifDrawable current_drawable;
    ImageView current_gif;
    LinearLayout current_lay;
    String current_img_name;


    App_general_functions general_functions=new App_general_functions(this);
    public HttpConectionArticles httpconectionArticle=new HttpConectionArticles();
    ArrayList<String> gif_name_arr;

    TextView header_name;

    protected TextView like_view;
    /**
     * like is the count on screen; like_st and like_st_pl come from columns 8 and 9 of the article
     * row, and 0 in them means the dislike or the like has not been given yet.
     */
    int like;
    int like_st;
    int like_st_pl;
    String source_link;

    protected ImageView art_like_plus;
    protected ImageView art_like_minus;

    protected LinearLayout like_lay;
    protected TextView art_source_text;
    protected TextView data_view;

    protected CardView btn_source_card;


    String title, source_type, data;

    /**
     * Used as the query argument for both tables, as the server parameter for materials and likes,
     * and as the name of the image folder.
     */
    String art_id="";

    boolean gif_start=false;

    /**
     * One entry per material row in position order, rebuilt from scratch by each init call and
     * read by load_data_screen.
     */
    public ArrayList<Article_data>art_data_arr;

    /**
     * Static and shared, and reopened on every onCreate after the previous handle is closed.
     */
    public static SQLiteDatabase database;

    LinearLayout art_content_lay;
    /**
     * Holds every WebView made by add_coub, so the back handlers can reset them all; text WebViews
     * are not added here.
     */
    ArrayList<WebView> webArray;
    WebView webView;

    public ImageView expanded_image;
    public FrameLayout expanded_image_lay;
    public PhotoViewAttacher mAttacher;

    /**
     * Used only for its view-building methods; its own type, position and value keep their
     * defaults.
     */
    public Article_data art_obj;

    /**
     * Needs an intent extra "id"; the database handle must be open before init runs, because init
     * queries it directly.
     */
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article_content);

        // Получаем данные о id статьи
        art_id = getIntent().getExtras().getString("id");

        // Загружаем базу данных
        ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(getApplication(), DB_NAME);
        // The handle is static, so one left from an earlier instance is closed before it is
        // replaced.
        if (database != null) database.close();
        database = dbOpenHelper.openDataBase();

        // Being offline only triggers no_network; the article is still built from what is stored
        // locally.
        if (!general_functions.isOnline(getApplication())) {
            general_functions.no_network(getApplication());
        }

        art_content_lay = (LinearLayout) findViewById(R.id.art_content_lay);

        header_name = (TextView)findViewById(R.id.header_name);
        like_lay = (LinearLayout)findViewById(R.id.like_lay);

        art_like_minus = (ImageView)findViewById(R.id.art_like_minus);
        art_like_plus = (ImageView)findViewById(R.id.art_like_plus);

        art_source_text = (TextView)findViewById(R.id.art_source_text);
        btn_source_card = (CardView) findViewById(R.id.btn_source_card);

        like_view = (TextView)findViewById(R.id.art_like_num);
        expanded_image = (ImageView) findViewById(R.id.expanded_image);
        expanded_image_lay = (FrameLayout)findViewById(R.id.expanded_image_lay);
        data_view = (TextView) findViewById(R.id.data);

        // One try covers the whole build: an exception in init or load_data_screen skips every
        // later step, including the listeners and the header texts.
        try{
            init();
            load_data_screen();
            load_listener();

            // These values come from init; if no article row matched, title and source_type are
            // still null at this point.
            header_name.setText(title);
            like_view.setText(like+"");
            art_source_text.setText("Источник: "+source_type);

            try{
                //*************** Дата **********************/
                // Stored dates use "yyyy-MM-dd HH:mm:ss" and are shown as "dd.MM.yyyy". If parsing
                // fails, the date view keeps its layout text.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                Date date = sdf.parse(data);
                SimpleDateFormat new_date_sdf = new SimpleDateFormat("dd.MM.yyyy");

                String format_date = new_date_sdf.format(date);
                data_view.setText(format_date);

            }
            catch (Exception ex){
                ex.printStackTrace();
            }



            //////////
            /// Лайки
            //////////
            if (like_st==0){
                // Each vote arrow stays visible only while its flag is 0; any other value hides it
                // for good, so a vote can be cast once per article.
                art_like_minus.setVisibility(View.VISIBLE);
            }
            else{
                art_like_minus.setVisibility(View.GONE);
            }

            if (like_st_pl==0){
                art_like_plus.setVisibility(View.VISIBLE);
            }
            else{
                art_like_plus.setVisibility(View.GONE);
            }


            //**********************Mixpanel ************************//
            try{
                JSONObject props = new JSONObject();
                props.put("Статья", title);
                // The tracker is stored in Main_activity.mixpanel because the source-link listener
                // later tracks through the same field.
                Main_activity.mixpanel = MixpanelAPI.getInstance(this, Main_activity.projectToken);
                Main_activity.mixpanel.track("Окно - Контент новости", props);

            }catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        catch(Exception ex){
            ex.printStackTrace();
        }

    }

    // Иницилизация данных
    public void init(){

        // Иницилизация списков
        art_data_arr=new ArrayList<Article_data>();
        // New lists on every call, so a rerun after a download replaces the earlier materials
        // instead of appending to them.
        webArray=new ArrayList<WebView>();
        gif_name_arr=new ArrayList<String>();

        // A fresh builder each run; it keeps no state between runs.
        art_obj=new Article_data();
        Article_data art_data_obj;

        // The column indexes read below depend on the table's column order: 1 title, 2 source
        // type, 3 link, 5 date, 6 like count, 8 dislike flag, 9 like flag.
        Cursor get_art_data=database.rawQuery("SELECT * FROM articles WHERE id=?",new String[]{art_id});
        get_art_data.moveToFirst();
        if (get_art_data.getCount()>0){

            // With no matching row nothing is assigned, and the fields keep their previous values
            // (null on the first run).
            if (get_art_data.isAfterLast() == false){
                do {
                    // Основные данные
                    title=get_art_data.getString(1);
                    source_type=get_art_data.getString(2);
                    source_link=get_art_data.getString(3);
                    data=get_art_data.getString(5);

                    like=get_art_data.getInt(6);
                    like_st=get_art_data.getInt(8);
                    like_st_pl=get_art_data.getInt(9);

                    // Rows are sorted by position; in them, column 2 is the type, 3 the position
                    // and 4 the value.
                    Cursor get_art_materials=database.rawQuery("SELECT * FROM materials WHERE id_art=? ORDER BY position", new String[]{art_id});
                    get_art_materials.moveToFirst();

                    // Вытаскиваем данные
                    if (get_art_materials.getCount()>0){
                        if (get_art_materials.isAfterLast() == false){
                            String type = "";
                            String value = "";
                            int position = 0;
                            do {
                                art_data_obj = new Article_data();
                                type  = get_art_materials.getString(2);
                                position   = get_art_materials.getInt(3);
                                value  = get_art_materials.getString(4);
                                art_data_obj.type=type;
                                art_data_obj.position=position;
                                art_data_obj.value=value;
                                art_data_arr.add(art_data_obj);
                            }while (get_art_materials.moveToNext());
                        }
                    }
                    // Если в бд для статьи вообще нет данных
                    // Получаем данные с сервера
                    else{
                        // The download runs asynchronously, so this pass leaves art_data_arr
                        // empty; the screen is filled when the task's onPostExecute calls init
                        // again and finds the new rows.
                        new List_load_materials().execute(art_id, "0");
                    }
                    // Closed on every pass of the outer loop, after its rows are copied.
                    get_art_materials.close();
                }while (get_art_data.moveToNext());
            }
        }
        get_art_data.close();

    }


    /**
     * params[0] is the article id and params[1] the count sent to the server. The task returns "1"
     * once at least one row is inserted, "0" when the server answers "all_data", and "" when it
     * fails before any insert.
     */
    public class List_load_materials extends AsyncTask<String, Integer, String> {
        String update = "";
        String result_ ="";

        @Override
        protected String doInBackground(String... params) {
            try{
                //***************** Получить обновление *****************/
                String URL=Main_activity.SERVER_URL+"mobile/materials";
                // The request body joins both values, for example id 42 and count 0 give
                // "id_art=42&&count=0".
                String data=("id_art="+params[0]+"&&count="+params[1]);
                update=httpconectionArticle.getDataFromServer(data,URL);

                // Парсим данные
                JSONObject jsonObject;
                String id, id_art, type, position, value, db_ver;
                String check_id="";
                // Any reply other than "all_data" is parsed as a JSON array whose first element is
                // the array of material objects, each with string fields id, id_art, type,
                // position, value and db_ver.
                if(!update.equals("all_data")){
                    JSONArray jArray=new JSONArray(update);

                    JSONArray jArray_data=jArray.getJSONArray(0);
                    for(int j=0;j<jArray_data.length();j++){
                        // Each object has its own try, so one bad object is skipped and the others
                        // are still stored.
                        try{
                            jsonObject = jArray_data.getJSONObject(j);

                            // Вытаскиваем данные
                            id=jsonObject.getString("id");
                            id_art = jsonObject.getString("id_art");

                            type=jsonObject.getString("type");
                            position=jsonObject.getString("position");
                            value=jsonObject.getString("value");
                            db_ver=jsonObject.getString("db_ver");

                            // Удаляем старые данные
                            if (!check_id.equals(id_art)) {
                                check_id = id_art;
                                try{
                                    String insert_data_sql  =   "DELETE FROM materials" + " WHERE id_art=?";
                                    database.execSQL(insert_data_sql, new Object[]{id_art});
                                }catch(Exception ex){
                                    ex.printStackTrace();
                                }
                            }

                            // Добавление данных (значения передаются параметрами)
                            String insert_data_sql  =   "INSERT INTO materials (id, id_art, type, position, value, db_ver) " +
                                                        "VALUES (?, ?, ?, ?, ?, ?)";
                            database.execSQL(insert_data_sql, new Object[]{id, id_art, type, position, value, db_ver});
                            // Set after any successful insert, even if later objects fail.
                            result_ = "1";

                        }
                        catch (Exception ex){
                            ex.printStackTrace();
                        }
                    }
                }
                else{
                    result_ = "0";
                }

            }
            catch (Exception ex){
                ex.printStackTrace();
            }

            // result_ starts as "", so an exception before the first insert returns "" and
            // onPostExecute does nothing.
            return result_;
        }

        // Действие после выполнениях
        @Override
        protected void onPostExecute(String result_) {
            // Runs on the UI thread. The rerun of init now finds the stored rows, so it does not
            // start another download, and load_listener replaces the earlier click listeners.
            if (result_.equals("1")) {
                init();
                load_data_screen();
                load_listener();
            }

        }
    }


    // Подгрузка данных
    public void load_data_screen(){
        // Clears the layout first, so a second build replaces the first instead of adding to it.
        art_content_lay.removeAllViews();

        for (int i = 0; i < art_data_arr.size(); i++){
            // art_pic_main, art_pic and comment are all shown as images; any type not listed here
            // is ignored.
            switch(art_data_arr.get(i).type){
                ///////////////////
                // Картинка хедер
                case "art_pic_main":
                    art_obj.add_image(art_data_arr.get(i).value);
                    break;
                // Картинка
                case "art_pic":
                    art_obj.add_image(art_data_arr.get(i).value);
                    break;

                // Комментарий
                case "comment":
                    art_obj.add_image(art_data_arr.get(i).value);
                    break;

                // Гиф
                case "gif":
                    art_obj.add_gif(art_data_arr.get(i).value);
                    break;


                // Видео (ссылки на YouTube пропускаются)
                case "video":
                    // Values containing the YouTube address are left out entirely; any other video
                    // is embedded the same way as a coub.
                    boolean ok = art_data_arr.get(i).value.contains("https://www.youtube.com");
                    if (!ok){
                        // When offline, embedded items are dropped with no placeholder.
                        if (general_functions.isOnline(getApplication())) {
                            art_obj.add_coub(art_data_arr.get(i).value);
                            art_obj.add_divider();
                        }

                    }

                    break;


                // Коуб
                case "coub":
                    if (general_functions.isOnline(getApplication())) {
                        art_obj.add_coub(art_data_arr.get(i).value);
                        art_obj.add_divider();
                    }
                    break;





                ///////////////////
                // Текст
                case "text":
                    // Every text block is followed by a divider.
                    art_obj.add_text(art_data_arr.get(i).value);
                    art_obj.add_divider();
                    break;


                default:
                    break;
            }
        }

    }


    /**
     * Doubles as the record for one material row and, through art_obj, as the builder that appends
     * views to art_content_lay. Because views are appended, the order of calls sets the order on
     * screen, except that add_gif adds a downloaded gif only after its download finishes.
     */
    public class Article_data{
        public String type = "";
        public int position = 0;
        public String value = "";

        // Добавить изображение
        public void add_image(String img_name){

            // Inflated without a parent; it is placed only when added to art_content_lay below.
            final ImageView imageView = (ImageView)getLayoutInflater().inflate(R.layout.add_image,null);

            // Получаем путь к изображению
            String packageName=getApplication().getPackageName();

            // Images are stored under <external storage>/Android/data/<package>/images/<art_id>/;
            // add_gif, setGif, the gif play button and the download callbacks read the same
            // folder.
            String PATH = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() +  "/Android/data/" + packageName + "/images/" + art_id +"/";

            // Читаем изображение
            BitmapFactory.Options options = new BitmapFactory.Options();
            // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
            // so the bitmap is decoded before the existence check without risk of an exception.
            Bitmap bitmap = BitmapFactory.decodeFile(PATH+img_name,options);
            File file = new File(PATH+img_name);
            if (file.exists()) {
                Bitmap resized = null;

                // Below API 18 the bitmap is scaled to the screen width by get_kt; for example, a
                // display 1080 px wide and a 540 px image give kt 2.0 and a 1080 px wide copy with
                // doubled height.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && bitmap != null) {
                    float kt = get_kt(bitmap);
                    resized = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * kt), (int) (bitmap.getHeight() * kt), true);
                }



                // If the file exists but cannot be decoded, the method returns before adding
                // anything, so that image is left out of the article.
                if (resized == null){
                    if (bitmap == null){
                        return;
                    }
                    else{
                        imageView.setImageBitmap(bitmap);
                    }
                }
                else{
                    imageView.setImageBitmap(resized);
                }

                // Добавляем картинку
                art_content_lay.addView(imageView);
                // Every shown image is followed by a divider.
                art_obj.add_divider();

                // A tap copies the image's current drawable into the full-screen overlay and makes
                // a new PhotoViewAttacher, replacing mAttacher; close_click hides the overlay.
                imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        expanded_image_lay.setVisibility(View.VISIBLE);
                        expanded_image.setImageDrawable(imageView.getDrawable());
                        mAttacher = new PhotoViewAttacher(expanded_image);
                    }
                });





            } else{
                try{
                    // The empty ImageView and its divider are added now to hold the image's place
                    // in the article order; the download callback fills it in later.
                    art_content_lay.addView(imageView);
                    art_obj.add_divider();

                    // Подгрузка изображения
                    new DownLoadImages(getApplicationContext()) {
                        @Override
                        protected void onPostExecute(String img_name) {
                            super.onPostExecute(img_name);

                            // Any result other than "0" is taken as the name of the file now on
                            // disk; on "0" the placeholder stays empty.
                            if (!img_name.equals("0")) {

                                // Получаем путь к изображению
                                String packageName=getApplication().getPackageName();

                                String PATH = Environment.getExternalStorageDirectory()
                                        .getAbsolutePath() +  "/Android/data/" + packageName + "/images/" + art_id +"/";


                                // Читаем изображение
                                Bitmap bitmap = BitmapFactory.decodeFile(PATH+img_name);


                                Bitmap resized = null;

                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && bitmap != null) {
                                    float kt = get_kt(bitmap);
                                    resized = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * kt), (int) (bitmap.getHeight() * kt), true);
                                }


                                if (resized == null){
                                    // A downloaded file that cannot be decoded leaves the
                                    // placeholder empty but still in the layout.
                                    if (bitmap == null){
                                        return;
                                    }
                                    else{
                                        // Добавляем картинку, если она есть
                                        imageView.setImageBitmap(bitmap);
                                    }
                                }
                                else{
                                    // Добавляем картинку, если она есть
                                    imageView.setImageBitmap(resized);
                                }

                                imageView.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        expanded_image_lay.setVisibility(View.VISIBLE);
                                        expanded_image.setImageDrawable(imageView.getDrawable());
                                        mAttacher = new PhotoViewAttacher(expanded_image);
                                    }
                                });
                            }
                        }
                    }.execute("images", art_id, img_name);
                }
                catch(Exception ex) {
                }
            }

        }

        // Добавить разделитель
        public void add_divider(){
            // A thin separator view, inflated from the divider layout and appended after most
            // items.
            TextView textView = (TextView)getLayoutInflater().inflate(R.layout.add_divider,null);
            art_content_lay.addView(textView);
        }

        // Добавить текст
        public void add_text(String text){


            // The base URL passed below is empty, so the page has no base for relative links.
            String url = "";

            String head = "<style type='text/css'>html, body {width:100%;height: 100%;margin: 0px}</style> ";


            String s = text;
            // Turns each line break into <br/> (a "\r\n" pair counts as one), so "a\nb" becomes
            // "a<br/>b"; any other markup in the text is rendered as HTML.
            s=s.replaceAll("(\r\n|\n)", "<br/>");

            final WebView tv = (WebView) getLayoutInflater().inflate(R.layout.add_text,null);


            tv.setBackgroundColor(getResources().getColor(R.color.content_bg));
            // The text is shown as one justified paragraph with 4 px padding on each side, on the
            // content background colour.
            tv.loadDataWithBaseURL(url, "<html>"+head+"<body><p style='padding-left: 4px; padding-right: 4px;' align='justify'>"
                    + s + "</p></body></html>", "text/html", "utf-8", null);

            // Not added to webArray, so the back handlers leave text views alone.
            art_content_lay.addView(tv);



        }

        /**
         * Unlike add_image, nothing is added until setGif runs, so a gif that has to be downloaded
         * is appended wherever the layout ends when the download finishes.
         */
        public void add_gif(String img_name){
            final FrameLayout frameView = (FrameLayout)getLayoutInflater().inflate(R.layout.add_gif,null);
            final ImageView imageView=(ImageView) frameView.findViewById(R.id.gifView);
            final ImageView playView=(ImageView) frameView.findViewById(R.id.play_gif);
            final LinearLayout playLay=(LinearLayout) frameView.findViewById(R.id.play_lay);

            // Получаем путь к изображению
            String packageName=getApplication().getPackageName();

            String PATH = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() +  "/Android/data/" + packageName + "/images/" + art_id +"/";

            File file = new File(PATH+img_name);
            if (file.exists()) {
                setGif(imageView, frameView, playView, playLay, img_name);


            } else{
                try{
                    // Подгрузка изображения
                    new DownLoadImages(getApplicationContext()) {
                        @Override
                        protected void onPostExecute(String img_name) {
                            super.onPostExecute(img_name);

                            if (!img_name.equals("0")) {
                                setGif(imageView, frameView, playView, playLay, img_name);
                            }
                        }
                    }.execute("images", art_id, img_name);
                }
                catch(Exception ex) {
                }
            }
        }

        /**
         * Shows the gif as a still bitmap decoded from the file, adds it and a divider, then wires
         * two listeners: play starts the animation, and a tap stops whatever gif is running.
         */
        public void setGif(final ImageView imageView, final FrameLayout frameView, final ImageView playView, final LinearLayout playLay, final String img_name){
            // Получаем путь к изображению
            String packageName=getApplication().getPackageName();

            String PATH = Environment.getExternalStorageDirectory()
                    .getAbsolutePath() +  "/Android/data/" + packageName + "/images/" + art_id +"/";

            // Читаем изображение
            Bitmap bitmap = BitmapFactory.decodeFile(PATH+img_name);


            Bitmap resized = null;

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && bitmap != null) {
                float kt = get_kt(bitmap);
                resized = Bitmap.createScaledBitmap(bitmap, (int) (bitmap.getWidth() * kt), (int) (bitmap.getHeight() * kt), true);
            }


            // A file that cannot be decoded returns here before frameView is added, so that gif is
            // left out.
            if (resized == null){
                if (bitmap == null){
                    return;
                }
                else{
                    imageView.setImageBitmap(bitmap);
                }
            }
            else{
                imageView.setImageBitmap(resized);
            }

            // Добавляем картинку

            art_content_lay.addView(frameView);
            art_obj.add_divider();



            // Stops the gif stored in current_drawable, which may belong to a different frame than
            // the one tapped, and shows that gif's play overlay again.
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (gif_start){

                        current_drawable.stop();
                        current_lay.setVisibility(View.VISIBLE);

                        gif_start = !gif_start;



                    }
                }
            });



            // Stops any running gif first, then hides this gif's overlay, swaps the still image
            // for an animated GifDrawable, starts it and records it as the current gif.
            playView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {



                    try{
                        if (gif_start) {// Если есть другой гиф

                            current_drawable.stop();
                            current_lay.setVisibility(View.VISIBLE);

                            gif_start = !gif_start;
                        }

                        // Разворот гифки

                        playLay.setVisibility(View.GONE);


                        String packageName = getApplication().getPackageName();

                        String PATH = Environment.getExternalStorageDirectory()
                                .getAbsolutePath() + "/Android/data/" + packageName + "/images/" + art_id + "/";

                        // Читаем изображение
                        Bitmap bitmap = BitmapFactory.decodeFile(PATH + img_name);
                        // If the file cannot be decoded, bitmap is null and this throws into the
                        // catch below after the overlay is already hidden.
                        int height = bitmap.getHeight();

                        GifDrawable gifFromFile = null;

                        File file = new File(PATH+img_name);

                        float kt = get_kt(bitmap);
                        // The animated view's height is scaled the same way as the still image;
                        // for example, a display 720 px wide and a 360 x 200 gif give kt 2.0 and a
                        // new height of 400.
                        int new_height = (int)(height*kt);

                        if (file.exists()) {
                            try {
                                gifFromFile = new GifDrawable(file);

                                // Below API 18 the view is stretched to full width at the scaled
                                // height, matching the still image that setGif scaled.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                                    imageView.setScaleType(ImageView.ScaleType.FIT_XY);

                                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, new_height);
                                    imageView.setLayoutParams(params);
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                        imageView.setImageDrawable(gifFromFile);
                        gifFromFile.start();


                        // Recording the gif and its overlay lets the next play press or tap stop
                        // it; gif_start flips from false to true here.
                        current_drawable = gifFromFile;

                        current_lay = playLay;
                        current_gif = imageView;
                        gif_start = !gif_start;
                        current_img_name = img_name;

                    }
                    catch(Exception ex){
                        ex.printStackTrace();
                    }



                }
            });

        }




        public void add_youtube(String url){
        }


        /**
         * Each call replaces the webView field, so only webArray keeps all the embedded views. The
         * view is a full-width iframe of the given URL, one third of the display high (see
         * getHeight).
         */
        public void add_coub(String url){
            webView = (WebView) getLayoutInflater().inflate(R.layout.add_video,null);

            WebSettings webSettings = webView.getSettings();
            // The same fixed user-agent string is sent for every page this view loads.
            String ua = "Mozilla/5.0 (Linux; Android 4.1.1; HTC One X Build/JRO03C) AppleWebKit/537.31 (KHTML, like Gecko) Chrome/26.0.1410.58 Mobile Safari/537.31";
            webSettings.setUserAgentString(ua);
            webSettings.setBuiltInZoomControls(false);

            webSettings.setDefaultZoom(WebSettings.ZoomDensity.FAR);
            webSettings.setDisplayZoomControls(false);

            webView.setWebChromeClient(new WebChromeClient());

            // The second call overrides the first, so ON_DEMAND is the plugin state in effect.
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
            webView.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
            webView.setWebViewClient(new WebViewClient());
            webView.getSettings().setJavaScriptEnabled(true);
            webView.getSettings().setLoadWithOverviewMode(true);
            webView.setBackgroundColor(0);
            webView.setClickable(false);
            webView.setBackgroundColor(0x00000000);

            webView.setPadding(0, 0, 0, 0);
            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getHeight());
            webView.setLayoutParams(params);


            String htmltext = "<style type=\"text/css\">\nhtml, body {\nwidth:100%;\nheight: 100%;\nmargin: 0px;\npadding: 0px;\n}\n</style> <iframe width='100%' height='100%'  type='text/html' frameborder='0' src='" + url + "' webkitallowfullscreen mozallowfullscreen allowfullscreen></iframe>";
            // The URL serves both as the page's base URL and as the iframe source.
            webView.loadDataWithBaseURL(url, htmltext, "text/html", "UTF-8", null);

            art_content_lay.addView(webView);
            webArray.add(webView);
        }
    }



    // *************************************************** //
    //          YOUTUBE PLAYER
    // *************************************************** //


    private YouTubePlayer.PlaybackEventListener playbackEventListener = new YouTubePlayer.PlaybackEventListener() {
        @Override
        public void onBuffering(boolean b) {
        }

        @Override
        public void onPaused() {
        }

        @Override
        public void onPlaying() {
        }

        @Override
        public void onSeekTo(int i) {
        }

        @Override
        public void onStopped() {
        }
    };

    private YouTubePlayer.PlayerStateChangeListener playerStateChangeListener
            = new YouTubePlayer.PlayerStateChangeListener() {
        @Override
        public void onAdStarted() {

        }

        @Override
        public void onError(YouTubePlayer.ErrorReason errorReason) {

        }

        @Override
        public void onLoaded(String s) {

        }

        @Override
        public void onLoading() {

        }

        @Override
        public void onVideoEnded() {

        }

        @Override
        public void onVideoStarted() {

        }
    };

    /**
     * Only attaches the two listeners above, whose methods are empty.
     */
    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer youTubePlayer, boolean b) {
        youTubePlayer.setPlayerStateChangeListener(playerStateChangeListener);
        youTubePlayer.setPlaybackEventListener(playbackEventListener);
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult youTubeInitializationResult) {

    }

    // *************************************************** //
    //          EVENTS
    // *************************************************** //

    public void back_click(View view){


        // For each embedded WebView: load an empty URL, stop loading, then reload, and finish
        // afterwards. An exception ends the loop early, but finish still runs.
        try{
            for (int i=0;i<webArray.size();i++){
                WebView current = webArray.get(i);
                current.loadUrl("");
                current.stopLoading();
                current.reload();

            }
        }
        catch(Exception ex){
            ex.printStackTrace();
        }

        finish();
    }


    /**
     * Called after each build, so the listeners set on the last call are the ones in effect.
     */
    public  void load_listener(){
        art_like_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Если ранее не был поставлен дизлайк
                if (like_st==0){
                    // The count and the arrow change at once; the server request and the database
                    // update follow on a background thread, and the server's reply is ignored.
                    like_view.setText((like-1)+"");
                    like = like-1;
                    art_like_minus.setVisibility(View.GONE);



                    new Thread(new Runnable() {
                        @Override
                        public void run() {



                            // Отсылаем данные на сервер
                            String data=("id="+art_id+"&&action=minus");
                            String URL=Main_activity.SERVER_URL+"mobile/like";
                            httpconectionArticle.getDataFromServer(data,URL);

                            // Writes through Main_activity.database, not the handle opened in
                            // onCreate. For example, a stored count of 10 becomes 9 and like_st
                            // becomes 1, so the next visit starts with the minus arrow hidden.
                            String sql_transaction_for_articles =    "UPDATE articles " +
                                                                    "SET like_st=1, `like`=`like`-1 " +
                                                                    "WHERE id=?";
                            Main_activity.database.execSQL(sql_transaction_for_articles, new Object[]{art_id});

                            // Set only after the request and the update have finished, on the
                            // background thread.
                            like_st=1;
                        }
                    }).start();
                }
            }
        });

        art_like_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Если ранее не был поставлен лайк
                if (like_st_pl==0 ){
                    // Works like the dislike button, but raises the count and sets like_st_pl.
                    like_view.setText((like+1)+"");
                    like = like+1;
                    art_like_plus.setVisibility(View.GONE);



                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            // Отсылаем данные на сервер
                            String data=("id="+art_id+"&&action=plus");
                            String URL=Main_activity.SERVER_URL+"mobile/like";
                            httpconectionArticle.getDataFromServer(data,URL);

                            String sql_transaction_for_articles =    "UPDATE articles " +
                                                                    "SET like_st_pl=1, `like`=`like`+1 " +
                                                                    "WHERE id=?";
                            // A stored count of 10 becomes 11, and like_st_pl 1 hides the plus
                            // arrow on the next visit.
                            Main_activity.database.execSQL(sql_transaction_for_articles, new Object[]{art_id});

                            like_st_pl=1;
                        }
                    }).start();
                }
            }
        });

        like_lay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });

        // Tracks the click, flashes the card colour for 100 ms, then opens the source link with
        // ACTION_VIEW.
        art_source_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                //**********************Mixpanel ************************//
                try{
                    JSONObject props = new JSONObject();
                    props.put("Переход на Источник", source_link);
                    // Relies on Main_activity.mixpanel having been set in onCreate; a failure here
                    // is caught and the link still opens.
                    Main_activity.mixpanel.track("Окно - Контент новости", props);

                }catch (Exception ex){
                    ex.printStackTrace();
                }

                btn_source_card.setCardBackgroundColor(getApplication().getResources().getColor(R.color.source_push));


                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        btn_source_card.setCardBackgroundColor(getApplication().getResources().getColor(R.color.m_button_blue));
                    }
                }, 100);




                // The empty-string concatenation turns a null link into the text "null" rather
                // than passing null to Uri.parse.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(""+source_link));
                startActivity(browserIntent);
            }
        });







    }


    /**
     * One third of the display height in pixels; for example, 1920 gives 640. add_coub uses it as
     * each embedded view's height.
     */
    private int getHeight() {
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int height = display.getHeight();

        return height/3;
    }

    private int getWidth() {
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int width = display.getWidth();


        return width;
    }

    /**
     * Returns the display width divided by the bitmap width when the display is at least as wide,
     * otherwise 1, so images are scaled up to fill the width but never scaled down. For example,
     * 1080 / 400 gives 2.7, and a display 1080 px wide with an image 1440 px wide gives 1.
     */
    private float get_kt(Bitmap bitmap) {
        Display display = ((WindowManager)this.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        int width_display = display.getWidth();
        int old_bitmap_width = bitmap.getWidth();

        float kt = 1;

        if (width_display>=old_bitmap_width) {
            return width_display / (float) old_bitmap_width;
        }

        return kt;
    }

    /**
     * Hides the full-screen image overlay opened by an image tap; mAttacher is left as it is.
     */
    public void close_click(View view)
    {
        expanded_image_lay.setVisibility(View.GONE);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The hardware back key runs the same WebView reset as back_click, then finishes the
        // activity; the event is still passed to super afterwards.
        if (keyCode == KeyEvent.KEYCODE_BACK)
        {

            try{
                for (int i=0;i<webArray.size();i++){
                    WebView current = webArray.get(i);
                    current.loadUrl("");
                    current.stopLoading();
                    current.reload();

                }
            }
            catch(Exception ex){
                ex.printStackTrace();
            }

            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    // ****************************************************************************** //

}
