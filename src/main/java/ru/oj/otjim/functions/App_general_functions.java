/*
 * Shared helpers that work with an Android Context: a connectivity check and its "no network"
 * toast, running one SQLite statement, appending timestamped lines to an error log on external
 * storage, spacing amount strings, applying asset fonts, reading a stored flag and computing a
 * bitmap scale factor. The constructor stores the context in a static field that get_kt reads. An
 * instance must therefore be constructed before get_kt is called, and the most recently
 * constructed instance's context is the one every instance uses.
 */
package ru.oj.otjim.functions;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.view.Display;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

public class App_general_functions {
    static Context context;
    /**
     * Name of the SharedPreferences file read by is_delete_art.
     */
    String tools = "tools";
    public App_general_functions(Context context) {
        this.context = context;
    }

    /**
     * True only when there is an active network that is connected or connecting; with no active
     * network getActiveNetworkInfo returns null and the result is false.
     */
    public static boolean isOnline(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo != null && netInfo.isConnectedOrConnecting()) {
            return true;
        }
        return false;
    }

    public static void no_network (Context context){
        //Создаем окно
        Toast toast = Toast.makeText(context,
                "Отсутствует подключение к сети", Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Runs one SQL statement in its own transaction; any exception propagates, and because
     * setTransactionSuccessful is then skipped, endTransaction rolls the change back.
     */
    public void transaction(String sql_qr, SQLiteDatabase database) {
        database.beginTransaction();
        try
        {
            SQLiteStatement stmt = database.compileStatement(sql_qr);
            stmt.executeInsert();
            stmt.close();
            database.setTransactionSuccessful();
        }
        finally
        {
            database.endTransaction();
        }
    }
    /**
     * Appends "date - text" as one line to error_log.txt under Android/data/<package>/config on
     * external storage; only the file is created here, not the config folder, and IO failures are
     * only printed.
     */
    public void appendLog(String text, Context context)
    {
        String packageName = context.getPackageName();
        String dt = DateFormat.getDateTimeInstance().format(new Date());
        File logFile = new File(Environment.getExternalStorageDirectory().getPath()+File.separator+"Android"+File.separator+"data"+File.separator+packageName+File.separator+"config"+File.separator+"error_log.txt");

        if(!logFile.exists())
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
            buf.append(dt + " - " + text);
            buf.newLine();
            buf.flush();
            buf.close();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Adds or removes a separating space for four- and five-character amounts: "1500" becomes "1
     * 500", "12500" becomes "12 500", and "12 34", with its space at index 2, becomes "1234".
     * Other lengths come back unchanged, and any exception returns the input as given.
     */
    public String seporate_summa (String sourse_summa){
        String summa;
        try {
            summa=sourse_summa;
            int summa_count = summa.length();
            if (summa_count == 4) {
                StringBuilder result_summa = new StringBuilder(summa);
                result_summa.insert(1, " ");
                summa = result_summa.toString();
            } else if (summa_count == 5) {
                int index = summa.indexOf(" ");
                if (index == 2) {
                    StringBuilder result_summa = new StringBuilder(summa);
                    result_summa.delete(2, 3);
                    summa = result_summa.toString();
                } else {
                    StringBuilder result_summa = new StringBuilder(summa);
                    result_summa.insert(2, " ");
                    summa = result_summa.toString();
                }
            }
        }catch (Exception e){
            summa=sourse_summa;
        }
        return summa;

    }

    /**
     * Types 1 to 4 select Light, Thin, Regular or Bold Roboto from the app assets.
     */
    public void  custom_type(TextView tv, Context context, int type){
        String typeface ="";
        switch (type){
            case 1:
                typeface = "Roboto-Light.ttf";
                break;
            case 2:
                typeface = "Roboto-Thin.ttf";
                break;
            case 3:
                typeface = "Roboto-Regular.ttf";
                break;
            case 4:
                typeface = "Roboto-Bold.ttf";
                break;
        }
        Typeface face=Typeface.createFromAsset(context.getAssets(), typeface);
        tv.setTypeface(face);
    }
    public boolean is_delete_art(Context context){
        SharedPreferences get_delete_art =  context.getSharedPreferences(tools, Context.MODE_PRIVATE);
        // Defaults to false when the "delete_art" key has never been stored.
        boolean is_delete= get_delete_art.getBoolean("delete_art", false);
        return is_delete;
    }
    /**
     * Returns the factor that stretches the bitmap to the display width without ever shrinking it:
     * a 1080-pixel display and a 540-pixel bitmap give 2.0, while a bitmap wider than the display
     * gives 1.
     */
    public float get_kt (Bitmap bitmap){
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();
        int b_width= bitmap.getWidth();
        float kt;
        if (width<b_width) {
            kt = 1;
        }else{
            kt=(float) width/b_width;
        }
        return kt;
    }
}
