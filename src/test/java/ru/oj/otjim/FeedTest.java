/*
 * Robolectric tests for the feed and its adapter against the stub server. They cover the first
 * load and the images it fetches, the widening of a card picture below API 18, a later start that
 * shows the database first and then the server's changes, loading older articles on scroll, likes
 * on a card online and offline, the source button, and a like made on the article screen showing
 * on the card after return.
 */
package ru.oj.otjim;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Looper;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCloseGuard;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FeedTest extends App_case {

    /** The card on the screen, or one bound as the list binds it where it is out of sight. */
    static View card(Main_activity feed, int position) {
        RecyclerView.ViewHolder card = list(feed).findViewHolderForAdapterPosition(position);
        if (card == null) {
            // An off-screen position is bound into a new holder of view type 0 that is not
            // attached to the list, yet its clicks still run the adapter's listeners.
            card = list(feed).getAdapter().createViewHolder(list(feed), 0);
            list(feed).getAdapter().bindViewHolder(card, position);
        }
        return card.itemView;
    }

    static String text(View card, int id) {
        return ((TextView) card.findViewById(id)).getText().toString();
    }

    static int bitmap_width(View card, int id) {
        Drawable drawable = ((ImageView) card.findViewById(id)).getDrawable();
        // Gives 0 while no bitmap is set, so the width checks keep waiting.
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : 0;
    }

    @Test
    public void first_start_fills_the_database_and_shows_the_cards() throws Exception {
        Main_activity feed = start_feed().get();

        // The first sync stores 10 of the server's 14 articles; the scroll test reaches the other
        // four.
        assertEquals(10, list(feed).getAdapter().getItemCount());
        assertEquals("3", query("SELECT count(*) FROM category"));
        // Article 14 starts with 42 likes and both like flags at 0.
        assertEquals("14,Футбольный сезон завершился,Спорт,42,0,0",
                query("SELECT id, title, source_type, `like`, like_st, like_st_pl FROM articles WHERE id=14"));
        View card = card(feed, 0);
        assertEquals("Футбольный сезон завершился", text(card, R.id.name));
        assertEquals("Источник: Спорт", text(card, R.id.art_source_text));
        assertEquals("42", text(card, R.id.art_like_num));
        // the head picture (64 px wide, the placeholder is 48) and the source logo come from the server
        wait_for(() -> bitmap_width(card, R.id.art_pic_main) == 64 && bitmap_width(card, R.id.img_source) == 24);
        // The category logo is saved straight into images/, not under an article folder.
        wait_for(() -> app_file("images/sport.png").exists());
        // the sync closes every cursor and connection that it opened
        for (Throwable open : ShadowCloseGuard.getErrors()) {
            // Each error is an object that was released without being closed, and the test fails
            // only on those whose stack trace mentions List_load_data.
            assertFalse(Log.getStackTraceString(open), Log.getStackTraceString(open).contains("List_load_data"));
        }
    }

    @Test
    public void below_api_18_a_card_picture_is_widened_and_its_source_recycled() throws Exception {
        Main_activity feed = start_feed().get();
        RecyclerAdapter adapter = (RecyclerAdapter) list(feed).getAdapter();
        int screen = feed.getResources().getDisplayMetrics().widthPixels;
        // The source bitmap is one pixel narrower than the screen, so the transformation has to
        // widen it.
        Bitmap source = Bitmap.createBitmap(screen - 1, 100, Bitmap.Config.ARGB_8888);
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is changed by reflection, and the finally block puts it back so later tests see
        // the real value.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 17);
        try {
            Bitmap result = adapter.transformation.transform(source);
            assertEquals(screen, result.getWidth());
            // Picasso refuses a new bitmap whose source is left unrecycled
            assertTrue(source.isRecycled());
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void a_later_start_shows_the_database_and_then_the_changes() throws Exception {
        start_feed();
        JSONObject data = data();
        // The server gets a new article 15, a new title for entry 13 (article 14) and a deletion
        // of article 13, all at db_ver 2.
        data.getJSONArray("articles").put(new JSONObject("{id:15, title:'Новая статья', source_type:'Наука',"
                + "source_link:'https://example.com/news/15', status:1, data:'2026-12-15 09:00:00', like:0, db_ver:2}"));
        data.getJSONArray("articles").getJSONObject(13).put("title", "Исправленный заголовок").put("db_ver", 2);
        data.getJSONArray("deleted").put(new JSONObject("{id_art:13, db_ver:2}"));
        data(data);

        // the database is shown before the update has come
        ActivityController<Main_activity> later = Robolectric.buildActivity(Main_activity.class).create();
        // Only create() has run, so the cards come from the database and the old title of article
        // 14 is still first.
        assertEquals("Футбольный сезон завершился", text(card(later.get(), 0), R.id.name));

        Main_activity feed = later.start().resume().visible().get();

        // After the update the order is 15, 14, 12, 11 and so on down to 5, which is still 10
        // cards: card 2 is article 12 and article 13's materials are gone.
        wait_for(() -> text(card(feed, 0), R.id.name).equals("Новая статья"));
        assertEquals("Исправленный заголовок", text(card(feed, 1), R.id.name));
        assertEquals("Физики измерили массу частицы точнее", text(card(feed, 2), R.id.name));
        assertEquals(10, list(feed).getAdapter().getItemCount());
        assertEquals("", query("SELECT id FROM materials WHERE id_art=13"));
    }

    @Test
    public void scrolling_to_the_end_loads_older_articles() throws Exception {
        Main_activity feed = start_feed().get();
        // Scrolling far past the end brings the last card into view, which starts the "more" load
        // down to article 1.
        list(feed).scrollBy(0, 100000);
        wait_for(() -> list(feed).getAdapter().getItemCount() == 14);
        assertEquals("1", query("SELECT min(id) FROM articles"));
    }

    @Test
    public void like_and_dislike_on_a_card_reach_the_server_and_the_database() throws Exception {
        Main_activity feed = start_feed().get();
        View card = card(feed, 0);

        card.findViewById(R.id.art_like_plus).performClick();
        // The count goes from 42 to 43 on the card at once, and the database and the server catch
        // up later.
        assertEquals("43", text(card, R.id.art_like_num));
        assertEquals(View.GONE, card.findViewById(R.id.art_like_plus).getVisibility());
        wait_for(() -> query("SELECT `like`, like_st_pl FROM articles WHERE id=14").equals("43,1"));
        assertEquals(43, data().getJSONArray("articles").getJSONObject(13).getInt("like"));

        card.findViewById(R.id.art_like_minus).performClick();
        assertEquals("42", text(card, R.id.art_like_num));
        assertEquals(View.GONE, card.findViewById(R.id.art_like_minus).getVisibility());
        wait_for(() -> query("SELECT `like`, like_st FROM articles WHERE id=14").equals("42,1"));
        assertEquals(42, data().getJSONArray("articles").getJSONObject(13).getInt("like"));
    }

    @Test
    public void a_like_offline_shows_the_toast_and_changes_nothing() throws Exception {
        Main_activity feed = start_feed().get();
        View card = card(feed, 0);
        // Without an active network the like is refused with a toast, and the count and the button
        // stay as they were.
        shadowOf((ConnectivityManager) feed.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        card.findViewById(R.id.art_like_plus).performClick();
        assertEquals("Отсутствует подключение к сети", ShadowToast.getTextOfLatestToast());
        assertEquals("42", text(card, R.id.art_like_num));
        assertEquals(View.VISIBLE, card.findViewById(R.id.art_like_plus).getVisibility());
    }

    @Test
    public void the_source_link_flashes_and_opens_the_browser() throws Exception {
        Main_activity feed = start_feed().get();
        View card = card(feed, 0);
        CardView source_card = (CardView) card.findViewById(R.id.btn_source_card);

        card.findViewById(R.id.art_source_text).performClick();
        Intent browser = shadowOf(feed).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://example.com/news/14", browser.getDataString());
        // The button turns to source_push on the click and back to m_button_blue after 100 ms of
        // main looper time.
        assertEquals(feed.getResources().getColor(R.color.source_push), source_card.getCardBackgroundColor().getDefaultColor());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(feed.getResources().getColor(R.color.m_button_blue), source_card.getCardBackgroundColor().getDefaultColor());
    }

    @Test
    public void a_card_opens_its_article_and_the_changed_like_shows_on_return() throws Exception {
        ActivityController<Main_activity> feed = start_feed();
        // Card 1 is article 13, because the feed is ordered newest first.
        card(feed.get(), 1).performClick();
        Intent open = shadowOf(feed.get()).getNextStartedActivity();
        assertEquals(Article_content.class.getName(), open.getComponent().getClassName());
        assertEquals("13", open.getStringExtra("id"));

        // Pausing the feed lets resume() below run onResume, which re-reads the likes from the
        // database.
        feed.pause();
        Article_content article = Robolectric.buildActivity(Article_content.class, open).setup().get();
        article.findViewById(R.id.art_like_plus).performClick();
        wait_for(() -> query("SELECT like_st_pl FROM articles WHERE id=13").equals("1"));
        article.finish();
        feed.resume();

        View card = card(feed.get(), 1);
        // The card shows the count and the hidden plus button that the article screen wrote to the
        // database.
        assertEquals("40", text(card, R.id.art_like_num));
        assertEquals(View.GONE, card.findViewById(R.id.art_like_plus).getVisibility());
    }
}
