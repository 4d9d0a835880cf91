/*
 * Robolectric tests for the article screen against the stub server. Each test first starts the
 * feed so that the first sync fills the database, then builds Article_content with the article id
 * as the "id" extra. They check the header, the order and kinds of the content views, the fetching
 * of missing materials and images, the image overlay, gif playback, likes reaching the server and
 * the database, the source link, and closing by the back button and the back key.
 */
package ru.oj.otjim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.droidsonroids.gif.GifDrawable;

@RunWith(RobolectricTestRunner.class)
public class ArticleTest extends App_case {

    /** The article screen, opened from the feed with the article's id. */
    Article_content open(String id) throws Exception {
        // The article screen reads from the database, so the feed's first sync has to finish
        // before it is built.
        start_feed();
        return Robolectric.buildActivity(Article_content.class, new Intent().putExtra("id", id)).setup().get();
    }

    static ViewGroup content(Article_content article) {
        return (ViewGroup) article.findViewById(R.id.art_content_lay);
    }

    /** The content as the kinds of its views, dividers left out. */
    static String kinds(Article_content article) {
        StringBuilder kinds = new StringBuilder();
        for (int i = 0; i < content(article).getChildCount(); i++) {
            View view = content(article).getChildAt(i);
            // Views of any other class, such as dividers, add nothing, and trim removes the
            // trailing space, so web, divider, image give "web image".
            kinds.append(view instanceof WebView ? "web " : view instanceof ImageView ? "image " : view instanceof FrameLayout ? "gif " : "");
        }
        return kinds.toString().trim();
    }

    static String text(Article_content article, int id) {
        return ((TextView) article.findViewById(id)).getText().toString();
    }

    static boolean shown(ImageView image) {
        // A null drawable, or any drawable that is not a BitmapDrawable, counts as not shown yet,
        // which keeps wait_for polling.
        return image.getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void the_header_and_the_materials_in_position_order() throws Exception {
        Article_content article = open("12");
        // These expected strings are article 12's fields in the stub server data.
        assertEquals("Физики измерили массу частицы точнее", text(article, R.id.header_name));
        assertEquals("12.12.2026", text(article, R.id.data));
        assertEquals("Источник: Наука", text(article, R.id.art_source_text));
        assertEquals("36", text(article, R.id.art_like_num));

        // the images keep their places while they are fetched; the gif comes when its file has
        wait_for(() -> kinds(article).equals("image web image image web gif"));
        // The child indexes used from here assume one divider after every view, so view k sits at
        // child 2k: 0 and 6 are images, 2 is the text web view and 8 is the video web view.
        wait_for(() -> shown((ImageView) content(article).getChildAt(0)) && shown((ImageView) content(article).getChildAt(6)));
        assertTrue(shadowOf((WebView) content(article).getChildAt(2)).getLastLoadDataWithBaseURL().data
                .contains("Текст новости 12.<br/>Второй абзац."));
        // The video web view is checked by the base URL it was loaded with.
        assertEquals("https://video.example.com/embed/12", shadowOf((WebView) content(article).getChildAt(8)).getLastLoadDataWithBaseURL().baseUrl);
    }

    @Test
    public void youtube_links_are_left_out() throws Exception {
        Article_content article = open("7");
        // Article 7's data has a YouTube link, and the screen shows only the image and the text.
        wait_for(() -> kinds(article).equals("image web"));
    }

    @Test
    public void an_article_without_local_materials_fetches_them() throws Exception {
        start_feed();
        // With article 5's materials deleted, the screen has to request them from the server.
        Main_activity.database.execSQL("DELETE FROM materials WHERE id_art=5");
        Article_content article = Robolectric.buildActivity(Article_content.class, new Intent().putExtra("id", "5")).setup().get();
        wait_for(() -> kinds(article).equals("image web web"));
        // Joining rows with ";" and then replacing it gives the types in position order as one
        // comma list.
        assertEquals("art_pic_main,text,coub", query("SELECT type FROM materials WHERE id_art=5 ORDER BY position").replace(";", ","));
    }

    @Test
    public void a_missing_image_is_downloaded_and_opens_in_the_overlay() throws Exception {
        Article_content article = open("10");
        ImageView image = (ImageView) content(article).getChildAt(0);
        wait_for(() -> shown(image));
        // The downloaded file is saved under images, then the article id, then the file name.
        assertTrue(app_file("images/10/pic_green.png").exists());

        image.performClick();
        View overlay = article.findViewById(R.id.expanded_image_lay);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The overlay shows the same drawable object as the clicked image.
        assertEquals(image.getDrawable(), ((ImageView) article.findViewById(R.id.expanded_image)).getDrawable());
        ((ViewGroup) overlay).getChildAt(1).performClick();
        // Child 1 of the overlay, clicked just above, hides the overlay again.
        assertEquals(View.GONE, overlay.getVisibility());
    }

    @Test
    public void a_gif_plays_from_its_button_and_stops_on_a_tap() throws Exception {
        Article_content article = open("8");
        wait_for(() -> kinds(article).endsWith("gif"));
        // The last child is a divider, so the gif view is the one before it.
        View gif = content(article).getChildAt(content(article).getChildCount() - 2);
        ImageView frame = (ImageView) gif.findViewById(R.id.gifView);
        // Before playing, the frame shows a 32-pixel-wide still bitmap.
        assertEquals(32, ((BitmapDrawable) frame.getDrawable()).getBitmap().getWidth());

        gif.findViewById(R.id.play_gif).performClick();
        assertEquals(View.GONE, gif.findViewById(R.id.play_lay).getVisibility());
        GifDrawable playing = (GifDrawable) frame.getDrawable();
        assertTrue(playing.isRunning());

        frame.performClick();
        assertFalse(playing.isRunning());
        assertEquals(View.VISIBLE, gif.findViewById(R.id.play_lay).getVisibility());
    }

    @Test
    public void like_and_dislike_reach_the_server_and_the_database() throws Exception {
        Article_content article = open("9");
        article.findViewById(R.id.art_like_plus).performClick();
        // The count goes from 27 to 28 on the screen at once and the plus button is hidden, and
        // the database gets like 28 with like_st_pl 1 only after the request.
        assertEquals("28", text(article, R.id.art_like_num));
        assertEquals(View.GONE, article.findViewById(R.id.art_like_plus).getVisibility());
        wait_for(() -> query("SELECT `like`, like_st_pl FROM articles WHERE id=9").equals("28,1"));

        article.findViewById(R.id.art_like_minus).performClick();
        assertEquals("27", text(article, R.id.art_like_num));
        assertEquals(View.GONE, article.findViewById(R.id.art_like_minus).getVisibility());
        wait_for(() -> query("SELECT `like`, like_st FROM articles WHERE id=9").equals("27,1"));
        // Entry 8 of the server's articles array is taken to be article 9.
        assertEquals(27, data().getJSONArray("articles").getJSONObject(8).getInt("like"));
    }

    @Test
    public void the_source_link_opens_the_browser() throws Exception {
        Article_content article = open("9");
        article.findViewById(R.id.art_source_text).performClick();
        Intent browser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news/9", browser.getDataString());
    }

    @Test
    public void back_by_button_and_by_key_closes_the_article() throws Exception {
        Article_content article = open("9");
        // The back button is found by position: the first child of the first child of the screen's
        // root view.
        ViewGroup screen = (ViewGroup) ((ViewGroup) article.findViewById(android.R.id.content)).getChildAt(0);
        ((ViewGroup) screen.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(article.isFinishing());

        // A second instance tests the back key on its own, because the first one is already
        // finishing.
        Article_content by_key = Robolectric.buildActivity(Article_content.class, new Intent().putExtra("id", "9")).setup().get();
        by_key.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(by_key.isFinishing());
    }
}
