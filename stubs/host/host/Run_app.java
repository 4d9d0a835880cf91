// Stand-in for the Android device that hosts the app: starts Main_activity under Robolectric, with
// the app's own setting for the news server, lets the feed's sync run to its end and prints the
// cards that the feed then shows. Run: mvn test -Dtest=Run_app (see README).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import ru.oj.otjim.Main_activity;
import ru.oj.otjim.R;

@RunWith(RobolectricTestRunner.class)
public class Run_app {

    @Test
    public void run() throws Exception {
        Main_activity feed = Robolectric.buildActivity(Main_activity.class).setup().get();
        RecyclerView list = (RecyclerView) feed.findViewById(R.id.news_list);
        RecyclerView.Adapter adapter = list.getAdapter();
        // The sync runs in the background; the feed is shown when it has ended
        long quiet_since = System.currentTimeMillis();
        int count = -1;
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            if (adapter.getItemCount() != count) {
                count = adapter.getItemCount();
                quiet_since = System.currentTimeMillis();
            } else if (count > 0 && System.currentTimeMillis() - quiet_since > 2000) {
                break;
            }
        }
        System.out.println("Feed from " + Main_activity.SERVER_URL + ": " + count + " cards");
        for (int i = 0; i < count; i++) {
            RecyclerView.ViewHolder card = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(card, i);
            System.out.println(String.format("%2d. %s | %s | likes %s", i + 1,
                    ((TextView) card.itemView.findViewById(R.id.name)).getText(),
                    ((TextView) card.itemView.findViewById(R.id.art_source_text)).getText(),
                    ((TextView) card.itemView.findViewById(R.id.art_like_num)).getText()));
        }
    }
}
