/*
 * Tests App_general_functions helpers, RecyclerAdapter's DecodeTask and
 * List_update_silent.deleteDirectory under Robolectric. All of them use the application context as
 * a plain Android context. The file tests use real files: the app folder from App_case.app_file,
 * or a temporary PNG. The image test runs a background task, waits for it, then drains the main
 * looper before reading the result.
 */
package ru.oj.otjim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.oj.otjim.functions.App_general_functions;
import ru.oj.otjim.functions.List_update_silent;

@RunWith(RobolectricTestRunner.class)
public class FunctionsTest {
    /**
     * JUnit builds a new FunctionsTest for every test method, so both fields are set up again for
     * each test.
     */
    Context context = RuntimeEnvironment.getApplication();
    App_general_functions functions = new App_general_functions(context);

    @Test
    public void custom_type_sets_the_font_of_each_type() {
        // Array index type - 1 maps types 1 to 4 onto these files, so type 3 must give a typeface
        // whose family name ends in Roboto-Regular.ttf.
        String[] fonts = {"Roboto-Light.ttf", "Roboto-Thin.ttf", "Roboto-Regular.ttf", "Roboto-Bold.ttf"};
        for (int type = 1; type <= 4; type++) {
            TextView view = new TextView(context);
            functions.custom_type(view, context, type);
            assertTrue(shadowOf(view.getTypeface()).getFontDescription().getFamilyName().endsWith(fonts[type - 1]));
        }
    }

    @Test
    public void seporate_summa_groups_the_thousands() {
        // Groups of three digits are counted from the right: "12345" becomes "12 345", and "123"
        // has no group to split off.
        assertEquals("1 234", functions.seporate_summa("1234"));
        assertEquals("12 345", functions.seporate_summa("12345"));
        // Input that already holds a space comes back as "1234" with the space removed and no
        // grouping, unlike plain "1234".
        assertEquals("1234", functions.seporate_summa("12 34"));
        assertEquals("123", functions.seporate_summa("123"));
    }

    @Test
    public void is_delete_art_reads_the_tools_setting() {
        // With no delete_art key in the "tools" preferences the result is false. commit() writes
        // at once, so the next read sees true.
        assertFalse(functions.is_delete_art(context));
        context.getSharedPreferences("tools", Context.MODE_PRIVATE).edit().putBoolean("delete_art", true).commit();
        assertTrue(functions.is_delete_art(context));
    }

    @Test
    public void get_kt_only_enlarges_to_the_screen_width() {
        int width = context.getResources().getDisplayMetrics().widthPixels;
        // A bitmap half the screen width needs a factor of 2. The 0.01 tolerance covers rounding
        // when the width is odd.
        assertEquals(2f, functions.get_kt(Bitmap.createBitmap(width / 2, 10, Bitmap.Config.ARGB_8888)), 0.01f);
        // A bitmap twice the screen width gets exactly 1, so the factor only enlarges and never
        // shrinks.
        assertEquals(1f, functions.get_kt(Bitmap.createBitmap(width * 2, 10, Bitmap.Config.ARGB_8888)), 0f);
    }

    @Test
    public void append_log_adds_a_line_to_the_error_log() throws Exception {
        // The config folder must exist before appendLog writes config/error_log.txt.
        App_case.app_file("config").mkdirs();
        functions.appendLog("first", context);
        functions.appendLog("second", context);
        java.util.List<String> lines = Files.readAllLines(App_case.app_file("config/error_log.txt").toPath());
        assertEquals(2, lines.size());
        // Only the " - message" ending of each line is checked, so whatever comes before it can
        // change freely.
        assertTrue(lines.get(0).endsWith(" - first") && lines.get(1).endsWith(" - second"));
    }

    @Test
    public void decode_task_samples_a_large_image_down_to_2048() throws Exception {
        File file = File.createTempFile("large", ".png");
        // A 5000-pixel-wide image is well over the 2048 limit, so DecodeTask must subsample it.
        ImageIO.write(new BufferedImage(5000, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Only the view matters here, so the adapter gets empty lists and nulls.
        RecyclerAdapter adapter = new RecyclerAdapter(activity, activity, new ArrayList<String>(), new ArrayList<String>(),
                new ArrayList<String>(), null, new ArrayList<String>(), null, new ArrayList<String>(), null);
        ImageView view = new ImageView(activity);

        // get waits up to 10 seconds for the background decode. Idling the main looper then runs
        // the step that puts the bitmap in the view.
        adapter.new DecodeTask(view).execute(file.getPath()).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        int decoded = ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
        assertTrue(decoded + " px", decoded > 0 && decoded <= 2048);
    }

    @Test
    public void delete_directory_removes_the_whole_tree() throws Exception {
        File images = App_case.app_file("images");
        new File(images, "5").mkdirs();
        new File(images, "5/pic.png").createNewFile();
        new File(images, "logo.png").createNewFile();
        assertTrue(List_update_silent.deleteDirectory(images));
        assertFalse(images.exists());
        // A second call on the folder, which no longer exists, returns false.
        assertFalse(List_update_silent.deleteDirectory(images));
    }
}
