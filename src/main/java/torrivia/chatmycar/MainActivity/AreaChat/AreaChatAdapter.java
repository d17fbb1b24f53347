/*
 * Turns the shared list of area posts into list rows, showing each post's author, text, age,
 * distance and reply count, and placing a native ad wherever a list entry has the user id "ad".
 * Each row is built once per position and kept in a map, so later calls for that position return
 * the same view and convertView is not used. Tapping a post row checks the stored GPS setting and
 * then the pager's last known position before it opens the area chat for that post. Either failure
 * is reported with a snackbar on the pager's main layout.
 */
package torrivia.chatmycar.MainActivity.AreaChat;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.root.myapplication.backend.carTalkApi.model.Post;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;

import torrivia.chatmycar.Chat.AreaChat.AreaChat;
import torrivia.chatmycar.GeneralActivity.SettingsActivity;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;
import torrivia.chatmycar.R;
import torrivia.chatmycar.Tool.FormatTool;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AreaChatAdapter extends ArrayAdapter<Post> {
    // rows are built once per position and reused afterwards
    private Map<Integer,View> myViews =new HashMap<Integer,View>();
    String TAG ="AreaChatAdapter";
    Context mContext;
    int mLayoutResourceId;
    List<Post>mPosts;
    /**
     * The list goes to ArrayAdapter, which uses it for the row count and getItem, while getView
     * reads each post through AreaChatFragment.getPosts(), the static list the fragment passes in
     * here.
     */
    public AreaChatAdapter(Context context, int resource, List<Post> posts) {
        super(context, resource,posts);
        this.mContext = context;
        this.mLayoutResourceId = resource;
        this.mPosts =posts;
    }

    @Override
    @Nullable
    public Post getItem(int position) {
        return super.getItem(position);
    }

    @Override
    @NonNull
    public View getView(int position, View convertView, ViewGroup parent) {
        // The cached row for a position is returned as it is, so its content is fixed by the first
        // build until loadListView installs a new adapter with an empty cache.
        View row = myViews.get(position);
        if (row == null) {

            LayoutInflater inflater = LayoutInflater.from(mContext);
            final Post post =AreaChatFragment.getPosts().get(position);
            // Ad slots inserted by AreaChatFragment.loadListView carry only the user id "ad", so
            // they get an ad view and none of the post fields.
            if (post.getUserId().equals("ad")) {
                View mAdRow = inflater.inflate(R.layout.item_post_ad, parent, false);
                RelativeLayout adFrame=(RelativeLayout) mAdRow.findViewById(R.id.adMobView);
                NativeExpressAdView adView = new NativeExpressAdView(mContext);
                // FULL_WIDTH takes the width of the parent, and the height is 140 dp.
                adView.setAdSize(new AdSize(AdSize.FULL_WIDTH, 140));
                adView.setAdUnitId(mContext.getString(R.string.post_ad_unit_id));
                adFrame.addView(adView);
                AdRequest adRequest = new AdRequest.Builder().build();
                // The ad loads in the background, but the row is cached straight away, so each ad
                // slot sends one request per adapter.
                adView.loadAd(adRequest);
                row=adFrame;
            } else {


                TextView usernameView;
                TextView postTextView;
                TextView timeView;
                TextView disView;
                TextView countText;

                row = inflater.inflate(mLayoutResourceId, parent, false);
                usernameView = (TextView) row.findViewById(R.id.postItemNameView);
                postTextView = (TextView) row.findViewById(R.id.postItemTextView);
                timeView = (TextView) row.findViewById(R.id.postItemTime);
                disView = (TextView) row.findViewById(R.id.postItemDistance);
                countText = (TextView) row.findViewById(R.id.postItemMessageCount);
                LinearLayout postItemLayout = (LinearLayout) row.findViewById(R.id.postItemLayout);
                // A null or zero count leaves the count view as inflated. A count of 1 picks the
                // singular string and anything higher picks the plural, so 3 gives "3", a space
                // and that word.
                if (post.getMessageCount() != null && post.getMessageCount() > 0) {
                    String messageS;
                    if (post.getMessageCount() == 1) {
                        messageS = mContext.getString(R.string.message);
                    } else {
                        messageS = mContext.getString(R.string.messages);
                    }
                    countText.setText(post.getMessageCount() + " " + messageS);

                }

                // Posts whose user id equals the signed-in user's uid get a grey background, and
                // with nobody signed in every row keeps the default.
                if (FragmentPager.getAuth().getCurrentUser() != null && FragmentPager.getAuth().getCurrentUser().getUid().equals(post.getUserId())) {
                    row.setBackgroundColor(ContextCompat.getColor(mContext, R.color.grey200));
                }
                usernameView.setText(post.getUserName());
                postTextView.setText(post.getContent());
                FormatTool formatTool = new FormatTool(getContext());
                // FormatTool turns the raw date value into the age text and derives the distance
                // text from the whole post.
                timeView.setText(formatTool.formatTime(post.getDate().getValue()));
                disView.setText(formatTool.formatDistance(post));
                // touch-listener to start areaChat
                postItemLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        long postId = post.getKey().getId();
                        // A key id of zero or below opens nothing.
                        if (postId > 0) {
                            startAreaChat(String.valueOf(postId), post.getContent());
                        }
                    }
                });
            }
            myViews.put(position,row);


        }
        return row;
    }
    private void startAreaChat(String postId, String postContext) {
        // The preference file and the key inside it share the same name, and a missing value
        // counts as enabled.
        SharedPreferences gpsPrefs =mContext.getSharedPreferences(SettingsActivity.gpsEnabledKey,Context.MODE_PRIVATE);

        boolean gpsEnabled = gpsPrefs.getBoolean(SettingsActivity.gpsEnabledKey, true);
        if(!gpsEnabled){
            showSnackbar(mContext.getString(R.string.gps_not_enabled));
        }else {
            // The area chat needs a known position, so without one the user only sees a snackbar.
            if (FragmentPager.getLastPosition() == null) {
                showSnackbar(mContext.getString(R.string.AREA_GPS_FAIL));
            } else {
                Intent areaChat = new Intent(mContext, AreaChat.class);
                // The id is passed as a decimal string, so a key id of 42 becomes "42".
                areaChat.putExtra("postId", postId);
                areaChat.putExtra("postText", postContext);
                mContext.startActivity(areaChat);
            }
        }

    }
    private void showSnackbar(String string) {
        // The snackbar is anchored to FragmentPager.mainLayout, a static view that has to exist
        // whenever a row is tapped.
        Snackbar snackbar = Snackbar.make(FragmentPager.mainLayout, string, Snackbar.LENGTH_LONG);
        snackbar.show();
    }
}
