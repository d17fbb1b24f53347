/*
 * Lists the current car's chats from the Firebase Realtime Database under cars/chats/<car string>,
 * ordered by timeInMillis. Tapping a row opens an area chat when the entry has a postId, and a
 * personal chat otherwise. onCreateView inflates the layout and looks up the views. Each onStart
 * then builds a fresh FirebaseRecyclerAdapter on the recycler view, and onStop cleans it up, so
 * the views must exist before onStart runs. A one-time information banner is hidden for good once
 * it is dismissed, through a flag in the activity's private preferences.
 */
package torrivia.chatmycar.MainActivity.ChatOverView;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.Chat.AreaChat.AreaChat;
import torrivia.chatmycar.Chat.PersonalChat;
import torrivia.chatmycar.GeneralActivity.SettingsActivity;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;
import torrivia.chatmycar.R;
import torrivia.chatmycar.Tool.FormatTool;

public class OverViewFragment extends Fragment {
    String TAG = "Main Activity";
    /**
     * Static and reassigned on every findViewsbyId, so it points at the view from the most
     * recently inflated layout.
     */
    public static LinearLayout startChatLayout;

    private LinearLayoutManager mLinearLayoutManager;
    private FirebaseAnalytics mFirebaseAnalytics;

    private View view;
    private DatabaseReference mFirebaseDatabaseReference;
    private RecyclerView mOverViewRecyclerView;
    private FirebaseRecyclerAdapter<OverViewItem, OverViewHolder>
            mFirebaseAdapter;
    private Button informationText;
    /**
     * The database path segment, taken from convertToString of the current car, or of the own car
     * when there is no current car.
     */
    private String USER_CHILD;
    private LinearLayout informationLayout;
    /**
     * Key in the activity's private preferences; it is set to true once the banner is dismissed.
     */
    private static final String informationAcceptedKey = "informationAcceptedKey";



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    public static OverViewFragment newInstance(int page) {

        OverViewFragment overViewFragment = new OverViewFragment();

        return overViewFragment;

    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is rebuilt each time the fragment starts and depends on
        // mOverViewRecyclerView from onCreateView.
        setUpFirebase();
    }

    @Override
    public void onStop() {
        super.onStop();
        // the next onStart builds a new adapter
        if (mFirebaseAdapter != null)
            mFirebaseAdapter.cleanup();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        view = inflater.inflate(R.layout.fragment_chat_overview,
                container, false);

        findViewsbyId();

        return view;
    }

    /**
     * Must run after view has been inflated, because every lookup goes through it.
     */
    public void findViewsbyId() {

        informationLayout = (LinearLayout) view.findViewById(R.id.overViewInformationLayout);
        informationText = (Button) view.findViewById(R.id.overViewInformationButton);

        informationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // commit writes the flag synchronously, so setInformationVisibility hides the
                // banner on later creations.
                SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor prefsEditor = sharedPref.edit();
                prefsEditor.putBoolean(informationAcceptedKey, true);
                prefsEditor.commit();
                informationLayout.setVisibility(View.GONE);
            }
        });

        setInformationVisibility();

        mOverViewRecyclerView = (RecyclerView) view.findViewById(R.id.chatOverviewRecyclerView);
        startChatLayout = (LinearLayout) view.findViewById(R.id.startChatLayout);
    }

    /**
     * The banner keeps the visibility the layout gave it unless the flag is stored as true.
     */
    private void setInformationVisibility() {

        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        boolean accepted = sharedPref.getBoolean(informationAcceptedKey, false);
        if(accepted)
            informationLayout.setVisibility(View.GONE);

    }

    /**
     * The region extra is added only when it is non-null; the name and country are always added.
     */
    public void startPersonalChat(Car chatPartner) {

        Intent i = new Intent(getActivity(), PersonalChat.class);
        i.putExtra("name", chatPartner.getName());

        if (chatPartner.getRegion() != null)
            i.putExtra("region", chatPartner.getRegion());

        i.putExtra("country", chatPartner.getCountry());
        startActivity(i);
    }

    public void setUpFirebase() {

        // If neither car is known, this returns before building an adapter, so the recycler view
        // keeps whatever adapter it already had.
        if (FragmentPager.getCurrentCar() != null)
            USER_CHILD = FragmentPager.getCurrentCar().convertToString();

        else if(FragmentPager.getOwnCar() != null)
            USER_CHILD = FragmentPager.getOwnCar().convertToString();

        else
            return;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        mLinearLayoutManager = new LinearLayoutManager(getActivity());
        mLinearLayoutManager.setStackFromEnd(false);

        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference()
                .child("cars")
                .child("chats")
                .child(USER_CHILD);

        // The query sorts entries by timeInMillis in ascending order, and each entry is mapped to
        // an OverViewItem and bound to an OverViewHolder.
        mFirebaseAdapter = new FirebaseRecyclerAdapter<OverViewItem,
                OverViewHolder> (
                OverViewItem.class,
                R.layout.view_chat_overview_item,
                OverViewHolder.class,
                mFirebaseDatabaseReference.orderByChild("timeInMillis")) {


            @Override
            protected void populateViewHolder(OverViewHolder viewHolder,
                                              final OverViewItem listItem, int position) {

                // A row shows only when timeInMillis is negative and both name and text are
                // non-empty; any other entry collapses to GONE. For example, time -5 with name "A"
                // and text "hi" is shown, while time 0 is hidden.
                if(listItem.getTimeInMillis() < 0 && !listItem.getName().isEmpty() && !listItem.getText().isEmpty()) {

                    viewHolder.messageLayout.setVisibility(View.VISIBLE);
                    viewHolder.nameTextView.setText(listItem.getName());
                    viewHolder.messageTextView.setText(listItem.getText());

                    FormatTool formatTool = new FormatTool(getActivity());
                    viewHolder.timeTextView.setText(formatTool.formatTime(listItem.getTimeInMillis()));

                    // The badge becomes INVISIBLE, keeping its space, for counts of zero or less;
                    // a count of 3 shows "3".
                    if (listItem.getNewMessages() <= 0) {
                        viewHolder.newMessagesTextView.setVisibility(View.INVISIBLE);

                    } else {
                        viewHolder.newMessagesTextView.setVisibility(View.VISIBLE);
                        viewHolder.newMessagesTextView.setText(String.valueOf(listItem.getNewMessages()));
                    }

                    // The listener is set again on every bind because holders are recycled between
                    // entries.
                    viewHolder.messageLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {

                            if (listItem.getPostId() != null)
                                startAreaChat(listItem.getPostId(), listItem.getName());
                            else {
                                // The personal chat partner is built from the entry name only.
                                Car chatPartner = new Car(listItem.getName());
                                startPersonalChat(chatPartner);
                            }
                        }
                    });
                }

                else
                    viewHolder.messageLayout.setVisibility(View.GONE);

            }
        };

        mOverViewRecyclerView.setLayoutManager(mLinearLayoutManager);
        mOverViewRecyclerView.setAdapter(mFirebaseAdapter);

        mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int messageCount = mFirebaseAdapter.getItemCount();
                int lastVisiblePosition = mLinearLayoutManager.
                        findLastCompletelyVisibleItemPosition();
                // Scroll to an inserted row when no row is fully visible (-1), or when the row was
                // added at the end while the previous last row was fully visible. With 5 items
                // after an insert at 4 and the last visible row at 3, the list scrolls to 4; if
                // the user scrolled up so the last visible row is 1, it does not scroll.
                if (lastVisiblePosition == -1 ||
                        (positionStart >= (messageCount - 1) &&
                                lastVisiblePosition == (positionStart - 1))) {
                    mOverViewRecyclerView.scrollToPosition(positionStart);
                }
            }
        });
    }

    public void startAreaChat(String postId, String postText) {

        // Reads a private preferences file named after gpsEnabledKey, and GPS counts as enabled
        // when nothing is stored. A snackbar is shown instead of opening the chat when GPS is off
        // or no position is known yet.
        SharedPreferences sharedPref = getActivity().getSharedPreferences(SettingsActivity.gpsEnabledKey, Context.MODE_PRIVATE);
        boolean gpsEnabled = sharedPref.getBoolean(SettingsActivity.gpsEnabledKey, true);

        if(!gpsEnabled)
            showSnackbar(getActivity().getString(R.string.gps_not_enabled));

        else if (FragmentPager.getLastPosition() == null)
            showSnackbar(getActivity().getString(R.string.AREA_GPS_FAIL));

        else {
            Intent i = new Intent(getActivity(), AreaChat.class);
            i.putExtra("postId", postId);
            i.putExtra("postText", postText);
            getActivity().startActivity(i);
        }
    }

    private void showSnackbar(String string) {
        // The snackbar is anchored to the static FragmentPager.mainLayout, not to this fragment's
        // view.
        Snackbar snackbar = Snackbar.make(FragmentPager.mainLayout, string, Snackbar.LENGTH_LONG);
        snackbar.show();
    }
}
