/*
 * Keeps a local SQLite news database in step with a server, in the background. It reads the
 * highest db_ver values and the highest article id stored locally, posts them to the server, and
 * applies the JSON changes it gets back. The reply is an array of four arrays handled by position:
 * articles, their materials, deleted article ids and categories. Inserts and updates are queued as
 * parallel SQL and argument lists and run together by multi_transaction, while full wipes and
 * deletions of removed articles are committed at once through transaction. The database field is
 * opened at the start of doInBackground, used by every helper, and closed before the result is
 * returned.
 */
package ru.oj.otjim.functions;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ru.oj.otjim.Main_activity;
import ru.oj.otjim.connection.DownLoadLogo;
import ru.oj.otjim.connection.ExternalDbOpenHelper;
import ru.oj.otjim.connection.HttpConectionArticles;

/**
 * Background sync that asks the server for changes since the local db_ver values and writes them
 * into the local SQLite copy. The result is "1" when at least one row was queued or deleted,
 * otherwise, or when the final batch fails, "".
 */
public class List_update_silent extends AsyncTask<String, Integer,  String> {
	 Context mContext;
     boolean error = false;
     /**
      * Set to "1" whenever a change is queued or applied, and reset to "" by multi_transaction
      * when the batch fails. doInBackground returns this value.
      */
     String result_="";
     public HttpConectionArticles httpconectionArticle = new HttpConectionArticles();
     private static final String  DB_NAME     = "news_db.sqlite3";
     /**
      * Opened in doInBackground and shared by transaction, multi_transaction and compile, so those
      * helpers must only run while it is open.
      */
     public SQLiteDatabase database;
     private static final int NOTIFY_ID = 101;
     private static final int NOTIFY_ID_BLOG = 102;
     public String update;
     boolean company_add;
     String request;
     /**
      * SQL text queued for the final batch. Entry i is paired with entry i of the argument list
      * built alongside it in doInBackground, so both are always appended together.
      */
     ArrayList<String> sql_queres;
     
     public List_update_silent(Context context){
    	 mContext=context;
     }
	@Override
    protected void onPreExecute() {

    }
	@Override
	protected String doInBackground(String... param) {
		
		  try{
			  /*
			   * получаем сведенья о последней версии базы
			   */
			  
			  ExternalDbOpenHelper dbOpenHelper = new ExternalDbOpenHelper(mContext, DB_NAME); 
              database = dbOpenHelper.openDataBase();
			  
			  // MAX always yields exactly one row, so the count check passes. On an empty category
			  // table the value is null and becomes "0".
			  Cursor get_db_cat_count = database.rawQuery("SELECT MAX(db_ver) as `db_ver` FROM category", null);
			  get_db_cat_count.moveToFirst();
			  String db_cat = "0"; 
			  int count = get_db_cat_count.getCount();
			  if(count>0){
				   db_cat = get_db_cat_count.getString(0);
				  if (db_cat==null){db_cat = "0";}
			  }
			  get_db_cat_count.close();
			/* конец получения сведенья о последней версии базы*/
     	     Cursor get_db_count = database.rawQuery("SELECT db_ver FROM articles", null);
		     get_db_count.moveToFirst();
             // With local articles, the request carries the category version, the newest article
             // db_ver and the highest article id. With none, only version 0 and the category
             // version are sent.
             if(get_db_count.getCount()!=0){
                  Cursor get_db_ver = database.rawQuery("SELECT MAX(db_ver), MAX(id) FROM articles", null);
                  get_db_ver.moveToFirst();
             	  request = "db_cat="+db_cat+"&db_ver="+get_db_ver.getString(0)+"&max_id="+get_db_ver.getString(1)+"&app=103";
	              get_db_ver.close();
	              }
              else{ 
            	  request = "db_ver=0&&db_cat="+db_cat;
              }
              get_db_count.close(); 
              
              String url = Main_activity.SERVER_URL + "mobile";                
              update = httpconectionArticle.getDataFromServer(request, 
            		  url);
			  
		  }
		  catch(Exception e)
                {
			      // A failure while opening the database or reaching the server leaves update
			      // null, and the next check turns that into an early return.
			      appendLog("doInBackground  -  " + e.toString());
                }
		  // если ответа от сервера нет, выходим
		  try{
			  // Serves only as a null check. Calling equals on a null reply throws, which closes
			  // the database if it was opened and returns the current result.
			  if(!update.equals("База актуальна")){
		    	
			      }
			  }
	      catch (NullPointerException e) { e.printStackTrace(); if (database != null) database.close(); return result_;}
		  
         // That fixed reply means there is nothing to apply, so the database is just closed and ""
         // returned.
         if(!update.equals("База актуальна"))
         {
            try
            {
            	String pack =mContext.getPackageName();
      
                //получить все новости, и вложенные в них материалы
                  JSONArray jArray = new JSONArray(update);
           	      sql_queres = new ArrayList<String>();
           	      ArrayList<Object[]> sql_args = new ArrayList<Object[]>();
                  // перебираем массивы: статьи, материалы, удалённые статьи, категории
                for (int i=0;i<jArray.length();++i) {
                  JSONArray jArray_data = jArray.getJSONArray(i);
                  // The position in the outer array decides the kind of data. Positions past 3
                  // match no case and are passed over.
                  switch (i){ 
                  case 0:
                	  
                	    // если пришло ровно 10 статей, очищаем БД и папку с изображениями
                	  if(jArray_data.length()==10){
                		  try {
                			  String sql = "DELETE FROM materials ";
                              transaction(sql);
                			  sql = "DELETE FROM articles ";
                              transaction(sql);  
	           			      File dir_img = new File(Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+pack+"/images/");
	           		          deleteDirectory(dir_img);
                			  }
                		  catch (Exception e) {e.printStackTrace();}
                		  }
                	  // вытаскиваем по одной новости
                	  for (int j=0;j<jArray_data.length();++j) {

                        // This loop has no per-item try, so one article missing a key aborts the
                        // whole parse and the batch is never run.
                        JSONObject jsonobject = jArray_data.getJSONObject(j);
                        String title = jsonobject.getString("title");
                        String source_type = jsonobject.getString("source_type");
                        String source_link = jsonobject.getString("source_link");
                        String status = jsonobject.getString("status");
                        String data = jsonobject.getString("data");
                        String id_art = jsonobject.getString("id");
                        
                        String like = jsonobject.getString("like");
                        String db_ver_art = jsonobject.getString("db_ver");
                        // sqlValue keeps JSON numbers as numbers and JSON null as SQL NULL, while
                        // getString would turn null into the text "null".
                        Object id_art_val = sqlValue(jsonobject, "id");
                        Object status_val = sqlValue(jsonobject, "status");
                        Object like_val = sqlValue(jsonobject, "like");
                        Object db_ver_art_val = sqlValue(jsonobject, "db_ver");
                        // The lookup sees only committed rows, not statements queued earlier in
                        // this run.
                        Cursor get_id = database.rawQuery("SELECT id FROM articles WHERE id=?", new String[]{id_art});
	           		    int get_id_c=get_id.getCount();
	           		    get_id.close();
	           		    if(get_id_c==0)
	           		    {
		           		        String sql = "INSERT INTO articles (id, title, source_type, source_link, status, data,"+
		                         " `like`, db_ver, local_data) " +
		                         "VALUES (?, ?, ?, ?, ?, ?, ?, ?, date())";
		           		  sql_queres.add(sql);
		           		  sql_args.add(new Object[]{id_art_val, title, source_type, source_link, status_val, data, like_val, db_ver_art_val});
		                  result_="1";
		                }
		                else{ 
		                    String sql = "UPDATE articles SET " +
		                                "id = ?, " +
		                                "title = ?, " +
		                                "source_type = ?, " +
		                                "source_link = ?, " +
		                                "status = ?, " +
		                                "data = ?, " +
		                                "`like` = ?, " +
		                                "db_ver = ?, "+
		                                "local_data=date() WHERE id=?";
		                   sql_queres.add(sql);
		                   // The id is bound twice: once as the new value and once in the WHERE
		                   // clause.
		                   sql_args.add(new Object[]{id_art_val, title, source_type, source_link, status_val, data, like_val, db_ver_art_val, id_art_val});
		                result_="1";
		           		}
	           	     }
	           	     break;
                   case 1:
	           	     
                	   // Old materials are cleared once per run of rows with the same parent. Each
                	   // delete is queued in the batch just before the inserts of its run.
                	   String check_id = "";
	           		
	           	     // вытаскиваем по одному втернутому материалу
                	 for (int j=0;j<jArray_data.length();++j) {
	           	     
	           		    // Unlike articles, a material with a missing key is skipped on its own and
	           		    // the loop goes on.
	           		    try{
	           		        
	           		        JSONObject jsonobject = jArray_data.getJSONObject(j);
	           		        
	           		        String mat_id = jsonobject.getString("id");
	           		        String parent_id = jsonobject.getString("id_art");
	           		        String mat_type = jsonobject.getString("type");
	           		        String pos = jsonobject.getString("position");
	           		        String val = jsonobject.getString("value");
	           		        String mat_db_ver = jsonobject.getString("db_ver");
	           		        
	           		        // создаём папку для изображений
	           		        if(mat_type.equals("art_pic_main") || mat_type.equals("art_pic") || mat_type.equals("comment") || mat_type.equals("gif"))
	           		        {
	           		        	// mkdirs also makes images/ again after the wipe above. Its result
	           		        	// is ignored, and a failure does not stop the insert.
	           		        	String PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+pack+"/images/"+parent_id+"/";
	           		        	File file_dir = new File(PATH);
		                        if(!file_dir.exists()){ file_dir.mkdirs();}
	           		        }
	           		        
	           		        
	           		        // For parents 5, 5, 7 the batch becomes DELETE 5, INSERT, INSERT,
	           		        // DELETE 7, INSERT. A parent that came back after another would queue
	           		        // a second delete, which would remove the inserts of its first run.
	           		        if(!check_id.equals(parent_id)){
	           		        	//чистим БД от устарешвих записей
	           		        	
	           		        	check_id = parent_id;
	           		        	
	           		        	
	           		        	 try{
	           		        		String sql = "DELETE FROM materials WHERE id_art=?";
	           		        		sql_queres.add(sql);
	           		        		sql_args.add(new Object[]{sqlValue(jsonobject, "id_art")});
		           		        	 }
	           		        	 catch (Exception e) {

	                                     e.printStackTrace();
	                                     }
	                                 }
	           		        
	           		        
	           		        String sql = "INSERT INTO materials (id, id_art, type, position, value, db_ver) "+
	                            "VALUES (?, ?, ?, ?, ?, ?)";
	                        sql_queres.add(sql);
	                        sql_args.add(new Object[]{sqlValue(jsonobject, "id"), sqlValue(jsonobject, "id_art"), mat_type,
	                            sqlValue(jsonobject, "position"), val, sqlValue(jsonobject, "db_ver")});
	                        result_="1";
	           		       }

	           		    catch (Exception e) {e.printStackTrace();}
	           	     
	           		    }
	                    break;
                     
                   case 2:

	           	     //вытаскиваем удалённые статьи
                	 for (int j=0;j<jArray_data.length();++j) {
	           	     
	           		    try{
	           		        
	           		    JSONObject jsonobject = jArray_data.getJSONObject(j);
	           		        
	           		        String id_art = jsonobject.getString("id_art");
	           		        
	           		        Object id_art_val = sqlValue(jsonobject, "id_art");
	           		        // Deleted ids that are not stored locally are skipped and do not set
	           		        // the result.
	           		        Cursor get_id = database.rawQuery("SELECT id FROM articles WHERE id=?", new String[]{id_art});
	           		      	get_id.moveToFirst();
	           		        int get_id_c_ = get_id.getCount();
	           		        get_id.close();
	           		        if(get_id_c_!=0)
	           		        {
	           		        	// Both deletes commit immediately in separate transactions, so
	           		        	// they persist even if the final batch rolls back.
	           		        	String sql = "DELETE FROM articles WHERE id=?";
                                transaction(sql, new Object[]{id_art_val});
                                sql = "DELETE FROM materials WHERE id_art=?";
                                transaction(sql, new Object[]{id_art_val});
	           		            result_ = "1";
	           		        }     
	           		        }
	           		    catch (Exception e) {e.printStackTrace();}
	           	     }
	                    break;
                   case 3:

	           	     // добавляем или обновляем категории
                	 for (int j=0;j<jArray_data.length();++j) {
	           	     
	           		    try{
	           		        
	           		    JSONObject jsonobject = jArray_data.getJSONObject(j);
	           		        
	           		        String id_cat = jsonobject.getString("id");
	           		     	String name = jsonobject.getString("name");
	           		     	String logo = jsonobject.getString("logo");
	           		     	String cat_db_ver = jsonobject.getString("db_ver");
	           		     	String cat_status = jsonobject.getString("status");
	           		     	
	           		     	String PATH = Environment.getExternalStorageDirectory().getAbsolutePath()+"/Android/data/"+pack+"/images/";
	           		     	// The logo file name from the server is looked up under images/. A
	           		     	// missing file starts a separate DownLoadLogo task that runs apart
	           		     	// from this sync.
	           		     	File original = new File(PATH+logo);
	           		     	if (original.exists() == false){
	           		     		new DownLoadLogo(mContext).execute(
	                                    "logo", "",
	                                    logo
	                                    );
	           		     	}
	           		     	
	           		        
	           		        Object id_cat_val = sqlValue(jsonobject, "id");
	           		        Object cat_db_ver_val = sqlValue(jsonobject, "db_ver");
	           		        Object cat_status_val = sqlValue(jsonobject, "status");
	           		        Cursor get_category = database.rawQuery("SELECT id FROM category WHERE id=?", new String[]{id_cat});
	           		        get_category.moveToFirst();
	           		         int get_category_c = get_category.getCount();
	           		         get_category.close();
	           		        // As with articles, an existing id means the row is updated. Otherwise
	           		        // it is inserted.
	           		        if(get_category_c>0)
	           		        {
	           		            String sql = "UPDATE category SET" +
	           		                         " id=?, " +
	           		                         "name=?, " +
	           		                         "logo=?, " +
	           		                         "db_ver=?, " +
	           		                         "status=? WHERE id=?";
	           		            sql_queres.add(sql);
	           		            sql_args.add(new Object[]{id_cat_val, name, logo, cat_db_ver_val, cat_status_val, id_cat_val});
	           		        }
	           		        else 
	           		        {
	           		            String sql = "INSERT INTO category (id, name, logo, db_ver, status) VALUES (?, ?, ?, ?, ?)";
	           		            sql_queres.add(sql);
	           		            sql_args.add(new Object[]{id_cat_val, name, logo, cat_db_ver_val, cat_status_val});
		           		    }
	           		          result_ = "1";
	           		         }
	           		    catch (Exception e) {e.printStackTrace();}
	           	     }
	                    break;
                   }
                }
        
                // Runs every queued statement in one transaction. On any failure none of them are
                // kept and result_ is cleared.
                multi_transaction(sql_queres, sql_args); 
            }
           catch (Exception e) {e.printStackTrace();}  
        }
        database.close();
        return result_;
		
	}

	
	@Override
    protected void onPostExecute(String result) {

        try
        {
        	    // The branch body is empty, so onPostExecute does nothing with result.
        	    if(company_add==true){
            	
            	
            	 }
        
        }
        catch(Exception e){ 
        	appendLog("onPostEx  - "+e.toString());
        	e.printStackTrace();
        	}
        
        
    }
	

	
	  /**
	   * Removes files depth-first, then the folder itself, and returns whether that last delete
	   * succeeded. A missing path returns false. A directory whose listing fails returns true
	   * without deleting anything. Failures of inner deletes are not reported.
	   */
	  public static boolean deleteDirectory(File path) {
		    if( path.exists() ) {
		      File[] files = path.listFiles();
		      if (files == null) {
		          return true;
		      }
		      for(int i=0; i<files.length; i++) {
		         if(files[i].isDirectory()) {
		           deleteDirectory(files[i]);
		         }
		         else {
		           files[i].delete();
		         }
		      }
		    }
		    return( path.delete() );
		  }	

	  /**
	   * Runs a single statement in its own transaction. Errors are logged and swallowed, so
	   * callers cannot tell whether it took effect.
	   */
	  public void transaction(String sql_qr){
		  transaction(sql_qr, null);
	  }

	  private void transaction(String sql_qr, Object[] args){
		  database.beginTransaction();  
    	    try {  
    	        SQLiteStatement insert = compile(sql_qr, args);
    	        insert.executeInsert();
    	        insert.close();
    	          database.setTransactionSuccessful(); 
    	     } catch (Exception e) {appendLog(e.toString());e.getStackTrace(); } 
    	     finally { database.endTransaction(); }  
	  }
	  
	    public void multi_transaction(ArrayList<String> sql_queres){
	        multi_transaction(sql_queres, null);
	    }

	    private void multi_transaction(ArrayList<String> sql_queres, ArrayList<Object[]> sql_args){
	        database.beginTransaction();  
  	    try {  
  	        // Statement i is bound with argument array i when one exists, otherwise it runs
  	        // unbound. executeInsert also executes the UPDATE and DELETE statements in the queue.
  	        for (int i = 0; i < sql_queres.size(); i++) { 	    	
	            SQLiteStatement insert = compile(sql_queres.get(i),
	                    sql_args != null && i < sql_args.size() ? sql_args.get(i) : null);
	            insert.executeInsert();
	            insert.close();
	            
  	        }
  	            database.setTransactionSuccessful();
  	        } 
  	    catch (Exception e) {appendLog(e.toString());e.getStackTrace();result_="";}
  	    finally {database.endTransaction();}  
	    }
	    
	    /**
	     * Binds args[k] to placeholder k+1, since SQLite parameters are 1-based. DatabaseUtils
	     * binds null as NULL, whole numbers as integers, decimals as reals, and other objects as
	     * text.
	     */
	    private SQLiteStatement compile(String sql, Object[] args) {
	        SQLiteStatement statement = database.compileStatement(sql);
	        if (args != null) {
	            for (int k = 0; k < args.length; k++) {
	                DatabaseUtils.bindObjectToProgram(statement, k + 1, args[k]);
	            }
	        }
	        return statement;
	    }

	    /**
	     * isNull is true both for a JSON null and for a missing key, so either one yields null.
	     */
	    private static Object sqlValue(JSONObject object, String key) throws JSONException {
	        return object.isNull(key) ? null : object.get(key);
	    }

	    /**
	     * Returns true only when an active network exists and is connected or connecting.
	     */
	    public boolean isOnline() {
		    ConnectivityManager cm =
		        (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo netInfo = cm.getActiveNetworkInfo();
		    if (netInfo != null && netInfo.isConnectedOrConnecting()) {
		        return true;
		    }
		    return false;
		}
	  
	    @SuppressWarnings("resource")
	    public void appendLog(String text) {
	    	String packageName = mContext.getPackageName();
	    	String dt = DateFormat.getDateTimeInstance().format(new Date());  
    	    
    	    
	    	// Lines go to config/error_log.txt under the app's external data folder. Each line
	    	// starts with the local date and time.
	    	File logFile = new File(
		      Environment.getExternalStorageDirectory().getPath()+ File.separator+
		      		  "Android"+ File.separator+
		      		  "data"+ File.separator+
		      		  packageName+ File.separator+
		      		  "config"+ File.separator+
		      		  "error_log.txt");
	    	
	    	// createNewFile does not create the config folder. If that folder is missing, the
	    	// IOException is printed and the FileWriter below fails too.
	    	if (!logFile.exists())
		   
		    {
		      try
		      {
		    	  logFile.createNewFile();
		      } 
		      catch (IOException e)
		      {
		    	  e.printStackTrace();
		      }
		    }
		    try
		    {
		      //BufferedWriter for performance, true to set append to file flag
		      BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true)); 
		      buf.append(dt + " - " +text);
		      buf.newLine();
		      buf.flush();
		      buf.close();
		    }
		    catch (IOException e) {
		      e.printStackTrace();
		    }
	}
	  
	
}
