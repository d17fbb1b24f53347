/*
 * Shows the personal chat between the own (or current) car and the partner car named by the
 * intent extras name, region and country. Messages live under messages/<chat id>, the chat id
 * coming from FormatTool.createChatChildId, and a FirebaseRecyclerAdapter streams them into a
 * RecyclerView with AreaChat's message rows. Sending a message pushes it, refreshes both cars'
 * overview entries under cars/chats/<car>/<chat id> and raises the partner's unread counter. On
 * destroy the own unread counter is cleared.
 */
package torrivia.chatmycar.Chat;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.Chat.AreaChat.AreaChat;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;
import torrivia.chatmycar.R;
import torrivia.chatmycar.Tool.FormatTool;

import java.util.Calendar;

public class PersonalChat extends AppCompatActivity {
    private static final String TAG = "PersonalChat";
    public static final String MESSAGES_CHILD = "messages";
    public static final String USER_CHATS_CHILD = "chats";
    private static final String PERSONAL_MESSAGE_SENT_EVENT = "personal_message_sent";
    private EditText mMessageEditText;
    private LinearLayout mSendButton;
    private RecyclerView mMessageRecyclerView;
    private LinearLayoutManager mLinearLayoutManager;
    private DatabaseReference mFirebaseDatabaseReference;
    private FirebaseRecyclerAdapter<Message, AreaChat.MessageViewHolder> mFirebaseAdapter;
    /**
     * Chat id from FormatTool.createChatChildId; both cars get the same id, so it keys the
     * messages and both overview entries.
     */
    public String CHAT_CHILD;
    private FirebaseAnalytics mFirebaseAnalytics;
    private Car mCar;
    private Car mPartner;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Any menu item, including the up arrow enabled in onCreate, closes the chat.
        finish();
        return true;
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Order matters: mCar and the partner are needed for the chat id, and the views must
        // exist before setUpFirebase sets the adapter.
        initMCar();
        if (mCar == null) {
            return;
        }
        setPartner();
        setChatChildId();
        findViewsById();
        setUpFirebase();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mFirebaseDatabaseReference != null) {
            // Resets this car's unread counter for the chat on leaving it; this is skipped if
            // setUpFirebase never ran.
            mFirebaseDatabaseReference.child("cars").child(USER_CHATS_CHILD)
                    .child(mCar.convertToString())
                    .child(CHAT_CHILD)
                    .child("newMessages")
                    .setValue(0);
            mFirebaseAdapter.cleanup();
        }
    }

    /**
     * Writes the overview entry of car for this chat child by child, so the newMessages counter
     * kept in the same entry stays. name is the other car's string, which new Car(String) turns
     * back into the car when the entry is tapped.
     */
    private void updateUserOverView(Car car, Car other, String text) {
        DatabaseReference userRef = mFirebaseDatabaseReference.child("cars").child(USER_CHATS_CHILD)
                .child(car.convertToString())
                .child(CHAT_CHILD);
        Calendar now = Calendar.getInstance();
        userRef.child("name").setValue(other.convertToString());
        userRef.child("text").setValue(text);
        // Stored negated, so ascending order of this value lists the newest chats first.
        userRef.child("timeInMillis").setValue(-now.getTimeInMillis());
        userRef.child("userId").setValue(mCar.convertToString());
    }

    private void initMCar() {
        // A signed-in user with a selected car chats as that car; otherwise the own car is used,
        // and with neither the activity finishes.
        if (FragmentPager.getAuth().getCurrentUser() != null && FragmentPager.getCurrentCar() != null) {
            this.mCar = FragmentPager.getCurrentCar();
        } else {
            if (FragmentPager.getOwnCar() == null) {
                Log.e(TAG, "Chat can't be started without an own or current car");
                finish();
            } else {
                this.mCar = FragmentPager.getOwnCar();
            }
        }
    }

    private void setPartner() {
        Bundle extras = getIntent().getExtras();
        // region is absent for countries whose plates have none, and then stays null.
        this.mPartner = new Car(extras.getString("country"), extras.getString("region"),
                extras.getString("name"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(mPartner.convertToString());
    }

    public void setChatChildId() {
        this.CHAT_CHILD = new FormatTool(this).createChatChildId(mCar, mPartner);
    }

    public void findViewsById() {
        setContentView(R.layout.activity_chat);
        this.mMessageEditText = (EditText) findViewById(R.id.messageEditText);
        this.mMessageRecyclerView = (RecyclerView) findViewById(R.id.personalChatRecyclerView);
        this.mSendButton = (LinearLayout) findViewById(R.id.sendButton);
        this.mSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Empty input or no signed-in user sends nothing.
                if (!mMessageEditText.getText().toString().equals("")
                        && FragmentPager.getAuth().getCurrentUser() != null) {
                    String text = mMessageEditText.getText().toString();
                    Message m = new Message(text, mCar.convertToString()
                            , FragmentPager.getAuth().getCurrentUser().getUid()
                            , FragmentPager.getAuth().getCurrentUser().getDisplayName()
                            , null);
                    // push creates a unique, time-ordered key, so messages list in send order.
                    mFirebaseDatabaseReference.child(MESSAGES_CHILD)
                            .child(PersonalChat.this.CHAT_CHILD)
                            .push()
                            .setValue(m);
                    mMessageEditText.setText("");
                    mFirebaseAnalytics.logEvent(PERSONAL_MESSAGE_SENT_EVENT, null);
                    // Both cars' entries are written before the partner's counter is raised.
                    updateUserOverView(mCar, mPartner, text);
                    updateUserOverView(mPartner, mCar, text);
                    AreaChat.incrementCounter(mFirebaseDatabaseReference.child("cars")
                            .child(USER_CHATS_CHILD)
                            .child(mPartner.convertToString())
                            .child(PersonalChat.this.CHAT_CHILD)
                            .child("newMessages"));
                }
            }
        });
    }

    public void setUpFirebase() {
        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
        this.mLinearLayoutManager = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages at the bottom.
        this.mLinearLayoutManager.setStackFromEnd(true);

        // Initialize Realtime Database
        this.mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();

        // Listens to this chat's messages and binds each one to a row as it arrives or changes.
        this.mFirebaseAdapter = new FirebaseRecyclerAdapter<Message, AreaChat.MessageViewHolder>(Message.class,
                R.layout.message_area_chat,
                AreaChat.MessageViewHolder.class,
                mFirebaseDatabaseReference.child(MESSAGES_CHILD).child(CHAT_CHILD)) {
            @Override
            protected void populateViewHolder(AreaChat.MessageViewHolder viewHolder,
                                              Message message,
                                              int position) {
                viewHolder.messageTextView.setText(message.getText());
                viewHolder.nameTextView.setText(message.getId());
                // Both cars are known, so no distance is shown.
                viewHolder.distanceTextView.setVisibility(View.GONE);
                if (message.getId() != null) {
                    // Rows are recycled, so both branches set background, visibility, layout
                    // params and gravity to undo the other branch's settings.
                    if (message.getId().equals(mCar.convertToString())) {
                        viewHolder.messageLayout.setBackground(getResources().getDrawable(R.drawable.chat_own_message));
                        viewHolder.bottomLayout.setVisibility(View.GONE);
                        viewHolder.messageTextView.setGravity(Gravity.END);
                        viewHolder.messageTextView.setPadding(0, 8, 0, 8);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.gravity = Gravity.END;
                        // Own messages sit at the end side with a 60 pixel margin on the left;
                        // the partner's messages mirror this with a right margin.
                        params.leftMargin = 60;
                        viewHolder.messageLayout.setLayoutParams(params);

                    } else {
                        viewHolder.bottomLayout.setVisibility(View.VISIBLE);
                        viewHolder.messageLayout.setBackground(getResources().getDrawable(R.drawable.chat_partner_message));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                LinearLayout.LayoutParams.WRAP_CONTENT);
                        params.rightMargin = 60;
                        viewHolder.messageLayout.setLayoutParams(params);
                        viewHolder.messageTextView.setGravity(Gravity.START);
                    }
                }
            }
        };

        mMessageRecyclerView.setLayoutManager(mLinearLayoutManager);
        mMessageRecyclerView.setAdapter(mFirebaseAdapter);
        mFirebaseAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                super.onItemRangeInserted(positionStart, itemCount);
                int friendlyMessageCount = mFirebaseAdapter.getItemCount();
                int lastVisiblePosition =
                        mLinearLayoutManager.findLastCompletelyVisibleItemPosition();
                // If the recycler view is initially being loaded or the
                // user is at the bottom of the list, scroll to the bottom
                // of the list to show the newly added message.
                if (lastVisiblePosition == -1 ||
                        (positionStart >= (friendlyMessageCount - 1) &&
                                lastVisiblePosition == (positionStart - 1))) {
                    mMessageRecyclerView.scrollToPosition(positionStart);
                }
            }
        });
    }
}
