/*
 * Binds a news feed of article cards to a RecyclerView. Each card shows a title, a source, a like
 * count with plus and minus buttons, a header picture and a source logo. Data arrives as parallel
 * lists indexed by adapter position, and the like lists are shared with Main_activity. A like tap
 * updates the screen and Main_activity's lists at once, then a background thread sends the vote to
 * the server and writes it to the local articles table. Tapping a card opens Article_content, and
 * tapping the source label logs a Mixpanel event and opens the source link.
 */
package ru.oj.otjim;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;

import org.json.JSONObject;

import ru.oj.otjim.connection.HttpConectionArticles;
import ru.oj.otjim.functions.App_general_functions;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {


    private ArrayList<String> title_arr = new ArrayList<String>();
    private ArrayList<String> source_type_arr = new ArrayList<String>();
    private ArrayList<String> source_link_arr = new ArrayList<String>();
    private ArrayList<String> head_pic_arr = new ArrayList<String>();
    /**
     * Static so that the static ViewHolder's click listener can look up the article id by adapter
     * position; a newer adapter instance replaces it for all holders.
     */
    private static ArrayList<String> id_arr = new ArrayList<String>();
    /**
     * Like count per article. The two lists below hold the minus and plus state, where 0 means
     * that button is still shown and can be tapped.
     */
    private ArrayList<Integer> like_arr = new ArrayList<Integer>();
    private ArrayList<Integer> like_st_arr = new ArrayList<Integer>();
    private ArrayList<Integer> like_st_pl_arr = new ArrayList<Integer>();


    Context mContext;
    /**
     * Static for the same reason as id_arr: ViewHolder starts activities through it.
     */
    static Activity mActivity;


    App_general_functions general_functions = new App_general_functions(mContext);
    public HttpConectionArticles httpconectionArticle = new HttpConectionArticles();



    /**
     * All lists must have at least as many entries as title, since getItemCount is based on title
     * and each list is read at the same position. The like count and both like-state lists are
     * taken from Main_activity's static lists rather than from the matching arguments. So the
     * adapter and Main_activity hold the same list objects until swapItems is called.
     */
    public RecyclerAdapter(Context context, Activity activity, ArrayList<String> title, ArrayList<String> source_type, ArrayList<String> head_pic, ArrayList<Integer> like_num, ArrayList<String> id, ArrayList<Integer> like, ArrayList<String> source_link, ArrayList<Integer>like_st_pl){

        this.title_arr = title;
        this.source_type_arr = source_type;
        this.head_pic_arr = head_pic;

        mContext = context;
        this.like_arr = Main_activity.like_arr;
        this.like_st_arr = Main_activity.like_st_arr;
        this.id_arr = id;
        this.source_link_arr = source_link;
        mActivity = activity;
        this.like_st_pl_arr = Main_activity.like_st_pl_arr;

    }



    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {

        View v = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.card_item, viewGroup, false);
        ViewHolder holder = new ViewHolder(v);
        return holder;
    }





    /**
     * Expects exactly the order count, minus state, plus state at indexes 0, 1 and 2. It replaces
     * only the adapter's references and then redraws every card.
     */
    public void swapItems(ArrayList<ArrayList<Integer>> items_like_arr) {

        this.like_arr = items_like_arr.get(0);
        this.like_st_arr = items_like_arr.get(1);
        this.like_st_pl_arr = items_like_arr.get(2);
        notifyDataSetChanged();
    }



    @Override
    public void onBindViewHolder(final ViewHolder holder, final int position) {


        // Every view is set again on each bind because holders are recycled. A reused card must
        // not keep the previous article's text, buttons or listeners.
        holder.art_name_view.setText(title_arr.get(position));

        holder.art_name_view.setTextColor(mContext.getResources().getColor(R.color.black));

        holder.like_view.setText("" + like_arr.get(position));

        holder.art_source_text.setText("Источник: " + source_type_arr.get(position));

        // A minus state of 1 means this article was already voted down, so the button is hidden
        // for good. The plus button below follows the same rule with its own list.
        if(like_st_arr.get(position) == 0){

            holder.art_like_minus.setVisibility(View.VISIBLE);
        } else{

            holder.art_like_minus.setVisibility(View.GONE);
        }

        if(like_st_pl_arr.get(position) == 0){
            holder.art_like_plus.setVisibility(View.VISIBLE);
        } else{

            holder.art_like_plus.setVisibility(View.GONE);
        }


        try {

            // The first load reads only Picasso's cache (NetworkPolicy.OFFLINE). If the image is
            // not cached, onError runs and the same image is requested again with the network
            // allowed.
            Picasso.with(mContext)
                    .load(Main_activity.SERVER_URL + "uploads/images/" + head_pic_arr.get(position))
                    .transform(transformation)
                    .placeholder(R.drawable.loading)
                    .error(R.drawable.ic_not_found)
                    .networkPolicy(NetworkPolicy.OFFLINE)
                    .into(holder.art_pic_view, new Callback() {
                        @Override
                        public void onSuccess() {

                        }

                        @Override
                        public void onError() {

                            Picasso.with(mContext)
                                    .load(Main_activity.SERVER_URL + "uploads/images/" + head_pic_arr.get(position))
                                    .transform(transformation)
                                    .placeholder(R.drawable.loading)
                                    .error(R.drawable.ic_not_found)
                                    .into(holder.art_pic_view);
                        }
                    });


            // The logo file name is resolved from the source name by Main_activity.get_logo.
            Picasso.with(mContext)
                    .load(Main_activity.SERVER_URL + "uploads/logo/" + Main_activity.get_logo(source_type_arr.get(position)))
                    .into(holder.source_image_view);



        } catch(Exception ex){
            ex.printStackTrace();
        }

        // The listener captures this bind's position. Later taps act on that index until the card
        // is bound again.
        holder.art_like_minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean online_good_conn = general_functions.isOnline(mContext);



                if(online_good_conn){


                    // A second tap on the same card does nothing once the state has been set to 1.
                    if(like_st_arr.get(position) == 0){


                        // Example: a shown count of 5 becomes 4. Main_activity's list is set to 4
                        // and its minus state to 1, before any network result arrives.
                        holder.like_view.setText("" + (like_arr.get(position) - 1));
                        Main_activity.like_arr.set(position, like_arr.get(position) - 1);

                        holder.art_like_minus.setVisibility(View.GONE);
                        Main_activity.like_st_arr.set(position, 1);

                        //обратно в sql - можно сервер
                        new Thread(new Runnable(){
                            public void run() {

                                // Runs off the UI thread because it does network and database
                                // work. The server result is not checked, and the local row is
                                // updated in either case.
                                String url_send = "id=" + id_arr.get(position) + "&&action=minus";
                                String url = Main_activity.SERVER_URL + "mobile/like";
                                httpconectionArticle.getDataFromServer(url_send, url);


                                // The id is quoted through sqlEscapeString before it is put into
                                // the statement. The row's count changes by the same step as the
                                // in-memory list.
                                String query_artical = "UPDATE articles SET like_st=1, `like`=`like`-1 WHERE id=" + DatabaseUtils.sqlEscapeString(id_arr.get(position));
                                general_functions.transaction(query_artical, Main_activity.database);


                            }
                        }).start();
                    }
                } else {

                    general_functions.no_network(mContext);
                }

            }
        });

        holder.art_like_plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                boolean online_good_conn = general_functions.isOnline(mContext);


                if(online_good_conn) {


                    // Mirror of the minus handler. It uses the separate plus state, so one article
                    // can be voted both up and down once each.
                    if (like_st_pl_arr.get(position) == 0) {


                        // Example: a count of 5 is shown as 6, and Main_activity stores 6 with its
                        // plus state set to 1.
                        holder.like_view.setText("" + (like_arr.get(position) + 1));
                        Main_activity.like_arr.set(position, like_arr.get(position) + 1);

                        holder.art_like_plus.setVisibility(View.GONE);
                        Main_activity.like_st_pl_arr.set(position, 1);

                        //обратно в sql - можно сервер
                        new Thread(new Runnable() {
                            public void run() {

                                String url_send = "id=" + id_arr.get(position) + "&&action=plus";
                                String url = Main_activity.SERVER_URL + "mobile/like";
                                httpconectionArticle.getDataFromServer(url_send, url);


                                String query_artical = "UPDATE articles SET like_st_pl=1, `like`=`like`+1 WHERE id=" + DatabaseUtils.sqlEscapeString(id_arr.get(position));

                                general_functions.transaction(query_artical, Main_activity.database);


                            }
                        }).start();
                    }

                } else{

                    general_functions.no_network(mContext);
                }

            }
        });

        // Consumes taps on the like area, so they don't reach the card's listener that opens the
        // article.
        holder.like_lay.setOnClickListener(new View.OnClickListener(){

            @Override
            public void onClick(View v) {

            }
        });


        // Кнопка с источником;
        holder.art_source_text.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Gives brief press feedback. The card turns source_push at once and goes back to
                // m_button_blue 100 ms later through a Handler on the current thread.
                holder.btn_source_card.setCardBackgroundColor(mContext.getResources()
                        .getColor(R.color.source_push));

                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {

                        holder.btn_source_card.setCardBackgroundColor(mContext.getResources()
                                .getColor(R.color.m_button_blue));
                    }
                }, 100);



                try {
                  // Mixpanel
                  JSONObject props = new JSONObject();
                  props.put("Переход на Источник", source_link_arr.get(position));

                  // Fetches the Mixpanel instance for the project token and stores it in
                  // Main_activity before sending the event, which carries the source link. Any
                  // failure here is logged and does not stop the link from opening below.
                  Main_activity.mixpanel =
                            MixpanelAPI.getInstance(mContext, Main_activity.projectToken);

                  Main_activity.mixpanel.track("Окно - Лента новостей", props);
                }catch (Exception ex){
                    ex.printStackTrace();
                }




                try {
                    // Открываем ссылку источника.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("" + source_link_arr.get(position)));
                    mActivity.startActivity(browserIntent);

                } catch (Exception ex){

                    ex.printStackTrace();
                    try{

                        // Ссылка без схемы - пробуем с http://
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + source_link_arr.get(position)));
                        mActivity.startActivity(browserIntent);

                    } catch(Exception e){
                        e.printStackTrace();
                    }

                }
            }
        });

    }

    @Override
    public int getItemCount() {

        // The title list sets the number of cards.
        return title_arr.size();
    }

    /**
     * Resizes pictures only below API 18; on newer versions the source bitmap is passed through
     * unchanged.
     */
    Transformation transformation = new Transformation() {

        @Override
        public Bitmap transform(Bitmap source) {


            Bitmap result = null;


            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2){
                float kt = get_kt(source);

                // Example: on a 1080 px wide screen, a 540×300 image has kt = 2.0 and becomes
                // 1080×600. An image wider than the screen keeps kt = 1, and createScaledBitmap
                // may then return the same bitmap.
                result = Bitmap.createScaledBitmap(source, (int)(source.getWidth()*kt), (int)(source.getHeight()*kt), true);


                // Picasso requires the source to be recycled when a different bitmap is returned.
                if (result != source){
                    source.recycle();
                }


            }

            // result stays null on API 18 and above, so the original bitmap is returned.
            if(result != null){
                return result;
            } else {
                return source;
            }
        }

        // Picasso uses this key to cache transformed results. It is a fixed string, so it does not
        // depend on screen width.
        @Override
        public String key() {
            return "transformation" + " desiredWidth";
        }
    };




    /**
     * Gives the factor that stretches a bitmap to the default display's width. It only scales up:
     * if the bitmap is already at least as wide as the screen, it returns 1.
     */
    private float get_kt(Bitmap source){

        Display display = ((WindowManager) mContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        int width = display.getWidth();

        int b_width = source.getWidth();


        float kt = 1;
        if (width >= b_width){
            kt = (float) width/b_width;
            Log.i("PIC", "" + kt);
        }
        return kt;
    }


    /**
     * Decodes an image file from a path on a background thread, keeping both sides within 2048 px.
     * It puts the result into the given ImageView, applying the same older-API upscale as the
     * Picasso transformation.
     */
    public class DecodeTask extends AsyncTask<String, Void, Bitmap> {

        public ImageView v;
        private int MaxTextureSize = 2048;

        public DecodeTask(ImageView iv)
        {
            v = iv;
        }

        @Override
        protected Bitmap doInBackground(String... params)
        {
            BitmapFactory.Options opt = new BitmapFactory.Options();
            opt.inPurgeable = true;
            opt.inPreferQualityOverSpeed = false;
            opt.inSampleSize = 1;

            Bitmap result = null;

            // If the task was cancelled before it started, no decode happens and null is passed to
            // onPostExecute.
            if (!isCancelled())
            {
                // Bounds-only decodes read the image size without allocating pixels. Each loop
                // pass raises inSampleSize by one and reads the reported size again, for example
                // 3000 px wide becomes 1500 at a sample size of 2.
                opt.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(params[0], opt);
                while (opt.outHeight > MaxTextureSize || opt.outWidth > MaxTextureSize) {
                    ++opt.inSampleSize;
                    BitmapFactory.decodeFile(params[0], opt);
                }
                // Must be reset before the real decode, or the call would return only sizes and no
                // bitmap.
                opt.inJustDecodeBounds = false;

                result = BitmapFactory.decodeFile(params[0], opt);

            }

            return result;
        }

        @Override
        protected void onPostExecute(Bitmap result)
        {
            if(v != null)
            {
                Bitmap sresult = null;
                // A null result, from cancellation or a failed decode, skips scaling, and
                // setImageBitmap then gets null.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 && result != null){
                    float kt = get_kt(result);
                    sresult = Bitmap.createScaledBitmap(result, (int)(result.getWidth()*kt), (int)(result.getHeight()*kt), true);
                }

                if(sresult != null)
                    v.setImageBitmap(sresult);
                else
                    v.setImageBitmap(result);
            }

        }
    }




    public static class ViewHolder extends RecyclerView.ViewHolder {

        protected TextView art_name_view;
        protected TextView like_view;
        protected TextView art_source_text;

        protected ImageView art_pic_view;
        protected ImageView art_like_plus;
        protected ImageView art_like_minus;
        protected ImageView source_image_view;
        protected LinearLayout like_lay;
        protected CardView btn_source_card;


        public ViewHolder(View cardView) {
            super(cardView);
            art_name_view = (TextView) cardView.findViewById(R.id.name);
            like_view = (TextView) cardView.findViewById(R.id.art_like_num);

            source_image_view = (ImageView) cardView.findViewById(R.id.img_source);

            art_pic_view = (ImageView) cardView.findViewById(R.id.art_pic_main);
            like_lay = (LinearLayout) cardView.findViewById(R.id.like_lay);
            art_like_minus = (ImageView) cardView.findViewById(R.id.art_like_minus);

            art_like_plus = (ImageView) cardView.findViewById(R.id.art_like_plus);

            art_source_text = (TextView) cardView.findViewById(R.id.art_source_text);
            btn_source_card = (CardView) cardView.findViewById(R.id.btn_source_card);

            // Uses getAdapterPosition at tap time rather than a bound position. The id therefore
            // matches the card's current place in the list.
            cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    mActivity.startActivity(new Intent(mActivity, Article_content.class)
                            .putExtra("id", id_arr.get(getAdapterPosition())));

                }
            });

        }
    }

}
