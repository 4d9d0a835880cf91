package ru.oj.otjim.connection;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import ru.oj.otjim.Main_activity;

/**
 * Run as execute(folder, art_id, name): downloads SERVER_URL/uploads/folder/name into
 * images/art_id/name of the app's external folder (an empty art_id saves straight into images/).
 * onPostExecute gets the name, or "0" when nothing was saved.
 */
public class DownLoadImages extends AsyncTask<String, Integer, String> {
    Context mContext;

    public DownLoadImages(Context context) {
        mContext = context;
    }

    @Override
    protected String doInBackground(String... params) {
        String folder = params[0];
        String art_id = params[1];
        String name = params[2];
        File dir = new File(Environment.getExternalStorageDirectory().getAbsolutePath()
                + "/Android/data/" + mContext.getPackageName() + "/images/", art_id);
        File file = new File(dir, name);
        try {
            dir.mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(
                    Main_activity.SERVER_URL + "uploads/" + folder + "/" + name).openConnection();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            HttpConectionArticles.copy(in, out);
            out.close();
            in.close();
            connection.disconnect();
            return name;
        } catch (Exception e) {
            e.printStackTrace();
            // Недокачанный файл не должен считаться скачанным
            file.delete();
            return "0";
        }
    }

    @Override
    protected void onPostExecute(String img_name) {
    }
}
