/*
 * An AsyncTask that brings the local SQLite news database in line with the server. doInBackground
 * opens the database, builds a request according to the mode given to the constructor and posts it
 * through HttpConectionArticles. Unless the reply is the "База актуальна" marker, it parses the
 * reply as a JSON array of arrays into INSERT, UPDATE and DELETE statements, which
 * multi_transaction runs in one transaction. The result is "1" when at least one statement was
 * queued and the batch committed, and "" otherwise; in "check_update" mode it is the raw server
 * reply or "error". The database field is opened and closed within one doInBackground run, so
 * transaction and multi_transaction only work during it.
 */
package ru.oj.otjim.functions;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.oj.otjim.Main_activity;
import ru.oj.otjim.connection.DownLoadLogo;
import ru.oj.otjim.connection.ExternalDbOpenHelper;
import ru.oj.otjim.connection.HttpConectionArticles;

public class List_load_data extends AsyncTask<String, Integer, String> {

        private static final String DB_NAME = "news_db.sqlite3";
        Context mContext;
        public SQLiteDatabase database;
        private static final int NOTIFY_ID = 101;
        private static final int NOTIFY_ID_BLOG = 102;

        boolean company_add;
        boolean error =false;
        /**
         * Statements gathered while parsing, executed by multi_transaction in the order they were
         * added.
         */
        ArrayList<String> sql_queres;
        /**
         * Set to "1" once any statement is queued and reset to "" by multi_transaction on failure;
         * it is returned as the task result.
         */
        String result_="";
        /**
         * nanoTime marks for the two duration logs; startTime is set again before parsing, so the
         * second log covers only parsing and writing.
         */
        long startTime;
        long endTime;
        public HttpConectionArticles httpconectionArticle = new HttpConectionArticles();
        /**
         * Expected to be "first", "more", "check_update" or "load_materials"; with any other value
         * no request is sent, update stays null and doInBackground returns "".
         */
        String type_query="";
        String sql = "";
        /**
         * Raw server reply; it stays null if no request was made or the request threw.
         */
        public String update;
        String request;

        public List_load_data(Context context, final String type_qr) {
            this.mContext = context;
            type_query = type_qr;
        }
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected String doInBackground(String... params) {
            try{
                startTime = System.nanoTime();
                // Открываем базу данных Sqlite

                ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(
                        mContext, DB_NAME);
                database = dbOpenHelper.openDataBase();

                switch(type_query){
                    case "first":
                        // First start sends an empty request body.
                        String url_new = Main_activity.SERVER_URL+"mobile/first_start";
                        request = "";
                        update = httpconectionArticle.getDataFromServer(request, url_new);
                        break;
                    case "more":
                        // MAX over an empty category table yields one row holding null, which is
                        // replaced by "0"; the getCount check covers a cursor with no rows.
                        Cursor get_db_cat_count = database.rawQuery(
                                "SELECT MAX(db_ver) as `db_ver` FROM category", null);
                        get_db_cat_count.moveToFirst();
                        String db_cat = "0";
                        if (get_db_cat_count.getCount() > 0) {
                            db_cat = get_db_cat_count.getString(0);
                            if (db_cat==null) db_cat="0";
                        }
                        get_db_cat_count.close();
                        Cursor get_db_count = database.rawQuery(
                                "SELECT db_ver FROM articles", null);
                        get_db_count.moveToFirst();
                        // With stored articles the request carries the oldest version and id held
                        // locally, for example db_cat 5, minimum db_ver 3 and minimum id 40 give
                        // "db_cat=5&&db_ver=3&min_id=40&app=103"; with no articles it becomes
                        // "db_ver=0&&db_cat=5".
                        if(get_db_count.getCount()!=0) {
                            Cursor get_db_ver = database.rawQuery(
                                    "SELECT MIN(db_ver), MIN(id) FROM articles", null);
                            get_db_ver.moveToFirst();
                            request = "db_cat=" + db_cat + "&&"+"db_ver="+get_db_ver.getString(0)+"&min_id="+get_db_ver.getString(1)+"&app=103";
                            get_db_ver.close();
                        }else{
                            request = "db_ver=0"+ "&&"+"db_cat=" +db_cat;
                        }
                        get_db_count.close();
                        String url_more = Main_activity.SERVER_URL+"mobile/get_more";
                        update = httpconectionArticle.getDataFromServer(request, url_more);


                        break;
                    case "check_update":
                        // Sends the newest article version and id; with an empty table both are
                        // null and are concatenated as the text "null". The reply is returned as
                        // is after the database is closed, so none of the parsing below runs, and
                        // any failure returns "error".
                        try {
                            String url_check = Main_activity.SERVER_URL + "mobile/check";
                            Cursor get_db_ver = database.rawQuery(
                                    "SELECT MAX(db_ver), MAX(id) FROM articles", null);
                            get_db_ver.moveToFirst();
                            request = "db_ver=" + get_db_ver.getString(0)+"&max_id="+ get_db_ver.getString(1)+"&app=103";
                            get_db_ver.close();
                            update = httpconectionArticle.getDataFromServer(request, url_check);
                            database.close();
                            return update;
                        } catch (Exception e) {
                            e.printStackTrace();
                            database.close();
                            return "error";
                        }
                    case "load_materials":
                        // Sends the string form of Main_activity.mJSONArray as the ids value; the
                        // reply is parsed below like the other modes, and a failure returns
                        // "error".
                        try {
                            // Стучимся в сервис через HTTP и получаем json
                            String url_materials = Main_activity.SERVER_URL+"mobile/materials";
                            request = "ids=" + Main_activity.mJSONArray+"&app=103";
                            update = httpconectionArticle.getDataFromServer(request, url_materials);

                        } catch (Exception e) {
                            e.printStackTrace();
                            database.close();
                            return "error";
                        }

                }


            } catch (Exception e) {
                // Failures while opening the database or requesting are only logged; update then
                // stays null and the check below ends the task.
                appendLog("doInBackground  -  " + e.toString());
            }
            try {
                endTime = System.nanoTime();
                long duration = (endTime - startTime);  //divide by 1000000 to get milliseconds.
                long back_m = (duration / 1000000);
                Log.d("DURATION NETWORK", "" + back_m);

// Нет ответа от сервера - выходим
                update.equals("База актуальна");
            } catch (NullPointerException e) {
                e.printStackTrace();
                if (database != null) database.close();
                return result_;
            }
// Если база не актуальна, разбираем ответ
            if (!update.equals("База актуальна")){
                try {
                    sql_queres = new ArrayList<String>();
                    startTime = System.nanoTime();
                    // Element 0 of the reply holds articles, 1 materials and 2 categories; further
                    // elements are read but ignored, and statements are queued in this index
                    // order.
                    JSONArray jArray = new JSONArray(update);

                    for (int i = 0; i < jArray.length(); i++) {
                        JSONArray jArray_data = jArray
                                .getJSONArray(i);

                        switch(i){
//Data category
                            case 2:
                                for (int ii=0; ii<jArray_data.length(); ii++) {
                                    // Each category has its own try, so one bad entry, such as an
                                    // id rejected by sqlNumber, is skipped while the rest are
                                    // still queued.
                                    try{
                                        JSONObject jsonobject = jArray_data.getJSONObject(ii);
                                        String id = sqlNumber(jsonobject.getString("id"));
                                        String name = jsonobject.getString("name");
                                        String logo = jsonobject.getString("logo");
                                        String db_ver = sqlNumber(jsonobject.getString("db_ver"));
                                        String status = sqlNumber(jsonobject.getString("status"));
// проверяем что есть лого, еслни нет - скачиваем
                                        String packageName = mContext.getPackageName();
                                        String PATH_DIR_IMAGE = Environment.
                                                getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"+packageName+"/images/";
                                        File f = new File(PATH_DIR_IMAGE+logo);
                                        // A missing logo file starts a separate DownLoadLogo task,
                                        // which is not awaited.
                                        if(!f.exists()) {
                                            new DownLoadLogo(mContext).execute("logo", "", logo);
                                        }

                                        // The choice between UPDATE and INSERT is read from the
                                        // stored table, not from statements already queued in this
                                        // batch.
                                        Cursor get_category = database.rawQuery(
                                                "SELECT id FROM category WHERE id="+id, null);
                                        get_category.moveToFirst();
                                        int get_category_c = get_category.getCount();
                                        get_category.close();
                                        if (get_category_c > 0) {
                                            // Text values have single quotes doubled to fit inside
                                            // SQL string literals; numeric values are inserted as
                                            // returned by sqlNumber.
                                            sql = "UPDATE category SET id="+id+
                                                    ", name='"+name.replace("'", "''")+"', logo='"+logo.replace("'", "''")+
                                                    "', db_ver="+db_ver+
                                                    ", status="+status+" WHERE id="+id;
                                            sql_queres.add(sql);
                                        } else {
                                            sql = "INSERT INTO category (id, name, logo, db_ver, status) VALUES ("
                                                    + id + ", '" + name.replace("'", "''") + "', '" + logo.replace("'", "''") +
                                                    "', " + db_ver +", "+status+ ")";
                                            sql_queres.add(sql);
                                        }

                                        result_ = "1";
                                    }catch (Exception e) {
                                        e.printStackTrace();
                                    }

                                }
                                break;
//Data articles
                            case 0:
                                // Articles have no per-entry try: a missing key or a value
                                // rejected by sqlNumber throws to the outer catch,
                                // multi_transaction is then skipped and nothing from this reply is
                                // written.
                                for (int ii=0; ii<jArray_data.length(); ii++) {
                                    JSONObject jsonobject = jArray_data.getJSONObject(ii);
                                    String id = sqlNumber(jsonobject.getString("id"));
                                    String title = jsonobject.getString("title");
                                    String source_type = jsonobject.getString("source_type");
                                    String source_link = jsonobject.getString("source_link");
                                    String status = sqlNumber(jsonobject.getString("status"));
                                    String data = jsonobject.getString("data");
                                    String like = sqlNumber(jsonobject.getString("like"));
                                    String db_ver = sqlNumber(jsonobject.getString("db_ver"));

                                    Cursor get_article = database.rawQuery(
                                            "SELECT id FROM articles WHERE id=" + id,
                                            null);
                                    int get_article_c = get_article.getCount();
                                    get_article.close();
                                    if (get_article_c == 0) {

                                        // local_data is filled by SQLite's date(), the current
                                        // date when the statement runs.
                                        sql = "INSERT INTO articles (id, title, source_type, source_link, status, data, `like`, db_ver, local_data) VALUES ("
                                                + id + ", '" + title.replace("'", "''") + "', '" + source_type.replace("'", "''") +
                                                "', '" + source_link.replace("'", "''") + "', " + status + ", '" + data.replace("'", "''") + "', " + like + ", " + db_ver + ", date())";
                                        sql_queres.add(sql);
                                        result_ = "1";

                                    } else {
                                        sql = "UPDATE articles SET id = " + id
                                                + ", title = '" + title.replace("'", "''") + "', source_type = '" + source_type.replace("'", "''") +
                                                "', source_link = '" + source_link.replace("'", "''") + "', " + "status = " +
                                                status + ", data = '" + data.replace("'", "''") + "', like = "
                                                + like + ", db_ver = " + db_ver + ", local_data=date() WHERE id=" + id;

                                        sql_queres.add(sql);
                                        result_ = "1";

                                    }

                                }
                                break;
                            //Data materials
                            case 1:
                                // Holds the id_art of the previous material so that an article's
                                // old materials are deleted once, just before its first new row.
                                String check_id="";
                                for (int ii=0; ii<jArray_data.length(); ii++) {
                                    try{
                                        JSONObject jsonobject = jArray_data.getJSONObject(ii);
                                    String id = sqlNumber(jsonobject.getString("id"));
                                    String id_art = sqlNumber(jsonobject.getString("id_art"));
                                    String type = jsonobject.getString("type");
                                    String position = sqlNumber(jsonobject.getString("position"));
                                    String value = jsonobject.getString("value");
                                    String db_ver = sqlNumber(jsonobject.getString("db_ver"));
                                        // These types get a per-article folder images/<id_art>/ on
                                        // external storage, created here if it is absent.
                                        if(type.equals("art_pic_main") || type.equals("art_pic") || type.equals("comment") || type.equals("gif")){
                                            String packageName = mContext.getPackageName();
                                            String PATH = Environment.
                                                    getExternalStorageDirectory().getAbsolutePath() + "/Android/data/"+packageName+"/images/"+id_art+"/";
                                            File file_dir = new File(PATH);
                                            if (!file_dir.exists()) {

                                                file_dir.mkdirs();
                                            }

                                        }
                                        // Rows of one article are expected to be adjacent: if an
                                        // id_art comes back after a different one, another DELETE
                                        // is queued, which removes the rows queued for it earlier.
                                        if(!check_id.equals(id_art)) {
                                            check_id = id_art;
                                            try {
                                                String sql_del = "DELETE FROM materials WHERE id_art=" + id_art;
                                                sql_queres.add(sql_del);
                                            }catch (Exception e){
                                                e.printStackTrace();
                                            }
                                        }
                                    String sql = "INSERT INTO materials (id, id_art, type, position, value, db_ver) VALUES ("
                                            + id + ", " + id_art + ", '" + type.replace("'", "''") +
                                            "', " + position + ", '" + value.replace("'", "''") + "', " + db_ver + ")";
                                    sql_queres.add(sql);
                                    result_="1";
                                    }catch(Exception e){
                                        e.printStackTrace();
                                    }
                                    }

                                break;
                        }
                    }
                    // Reached only if the whole parse loop finished without an exception escaping
                    // it.
                    multi_transaction(sql_queres);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            endTime = System.nanoTime();
            long duration = (endTime - startTime);  //divide by 1000000 to get milliseconds.
            long back_m= (duration/1000000);
            Log.d("DURATION JSON", ""+back_m);
            // Closed on this normal path; the early returns above close it themselves.
            database.close();
            return result_;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                if (company_add==true){
                }

            }catch (Exception e){
                appendLog("onPostEx  - " + e.toString());
                e.printStackTrace();
            }

        }


        /**
         * Passes integers and decimals such as "42", "-3" or "1.5" through unchanged for direct
         * use in SQL, turns the JSON text "null" into NULL, and throws IllegalArgumentException
         * for anything else, including null.
         */
        private static String sqlNumber(String value) {
            if ("null".equals(value)) {
                return "NULL";
            }
            if (value == null || !value.matches("-?\\d+(\\.\\d+)?")) {
                throw new IllegalArgumentException("Not a number: " + value);
            }
            return value;
        }

        //Обработка sql запросов
        public void transaction(String sql_qr) {

            database.beginTransaction();
            try {
                SQLiteStatement stmt = database.compileStatement(sql_qr);
                stmt.executeInsert();
                stmt.close();
                database.setTransactionSuccessful();
            } catch (Exception e) {
                appendLog(e.toString());
                e.getStackTrace();
            } finally {
                database.endTransaction();
            }
        }
        /**
         * All queued statements share one transaction: the first failure is logged and resets
         * result_ to "", and since setTransactionSuccessful is not reached, endTransaction rolls
         * back every statement in the batch.
         */
        public void multi_transaction(ArrayList<String> sql_queres) {
            database.beginTransaction();
            try {
                for (int i = 0; i < sql_queres.size(); i++) {
                    SQLiteStatement stmt = database.compileStatement(sql_queres.get(i));

                    stmt.executeInsert();
                    stmt.close();

                }
                database.setTransactionSuccessful();
            } catch (Exception e) {
                appendLog(e.toString());
                e.getStackTrace();
                result_ = "";
            } finally {
                database.endTransaction();

            }
        }
        /**
         * Same test as App_general_functions.isOnline, using this task's context.
         */
        public boolean isOnline() {
            ConnectivityManager cm = (ConnectivityManager) mContext
                    .getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo netInfo = cm.getActiveNetworkInfo();
            if (netInfo != null && netInfo.isConnectedOrConnecting()) {
                return true;
            }
            return false;
        }

        /**
         * Appends "date - text" to Android/data/<package>/config/error_log.txt on external
         * storage; the config folder is not created here, and write failures are only printed.
         */
        public void appendLog(String text) {
            String packageName = mContext.getPackageName();
            String dt = DateFormat.getDateTimeInstance().format(new Date());
            File logFile = new File(
                    Environment.getExternalStorageDirectory().getPath() + File.separator + "Android" + File.separator + "data" + File.separator + packageName +
                            File.separator + "config"+File.separator+"error_log.txt");
            if (!logFile.exists()) {
                try {
                    logFile.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }

            }
            try {
                // BufferedWriter for performance, true to set append to file
                // flag
                BufferedWriter buf = new BufferedWriter(new FileWriter(logFile,
                        true));
                buf.append(dt + " - " + text);
                buf.newLine();
                buf.flush();
                buf.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
