/*
 * Shows one area chat thread. Messages live under areaChats/messages/<post id> and a
 * FirebaseRecyclerAdapter streams them into a RecyclerView. Members are listed under
 * areaChats/members/<post id>, and each member's overview entry and unread counter sit under
 * cars/chats/<member>/<post id>. Sending a message pushes it with the last known position,
 * refreshes every member's overview and raises the unread counter of every member but the sender.
 * Location comes from a fused last-known fix on connect and from GPS updates between onStart and
 * onStop, kept in a static field. On destroy the own unread counter is cleared, the member list is
 * cached in preferences and, if something was sent, a count goes to the backend through
 * IncAsyncTask.
 */
package torrivia.chatmycar.Chat.AreaChat;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.Gson;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.Chat.Message;
import torrivia.chatmycar.Chat.PersonalChat;
import torrivia.chatmycar.Listener.MyLocationListener;
import torrivia.chatmycar.MainActivity.ChatOverView.OverViewItem;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;
import torrivia.chatmycar.R;
import torrivia.chatmycar.Tool.FormatTool;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

public class AreaChat extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	LocationManager lm;
	private static final String TAG = "AreaChat";
	public static final String MESSAGES_CHILD = "messages";
	public static final String AREA_CHAT_CHILD = "areaChats";
	public static final String MEMBERS_CHILD = "members";
	public static final String USERS_CHILD = "users";
	public static final String USER_CHATS_CHILD = "chats";
	private static final String AREA_MESSAGE_SENT_EVENT = "area_message_sent";
	public static final String messageCountKey = "messageCountKey";
	/**
	 * Set to the number of messages in the thread each time the adapter binds a row; it is sent
	 * to the backend on destroy only if messageWritten is set.
	 */
	private int messageCount = 0;
	/**
	 * Set on the first send; it gates the backend count update in onDestroy.
	 */
	private boolean messageWritten = false;
	private EditText mMessageEditText;
	private LinearLayout mSendButton;
	private RecyclerView mMessageRecyclerView;
	private LinearLayoutManager mLinearLayoutManager;
	private String mPhotoUrl;
	private String mName;
	private DatabaseReference mFirebaseDatabaseReference;
	private FirebaseRecyclerAdapter<Message, MessageViewHolder> mFirebaseAdapter;
	/**
	 * Post id read from the intent extra postId; it keys the messages, members and per-car chat
	 * nodes.
	 */
	public String CHAT_CHILD;
	private FirebaseAnalytics mFirebaseAnalytics;
	public String USER_CHILD;
	private Car mCar;
	private String mPartnerName;
	/**
	 * Car ids of the chat members; it can be null until the cached JSON or the members listener
	 * fills it.
	 */
	List<String> users;
	private ValueEventListener membersListener;
	private String postText;

	/**
	 * Passed to the adapter as a class, which creates instances from it with an inflated
	 * message_area_chat row.
	 */
	public static class MessageViewHolder extends RecyclerView.ViewHolder {
		public TextView messageTextView;
		public TextView nameTextView;
		public TextView distanceTextView;
		public LinearLayout messageLayout;
		public LinearLayout bottomLayout;

		public MessageViewHolder(View v) {
			super(v);
			messageTextView = (TextView) itemView.findViewById(R.id.AreaMessageTextView);
			nameTextView = (TextView) itemView.findViewById(R.id.AreaMessageName);
			distanceTextView = (TextView) itemView.findViewById(R.id.AreaMessageDistance);
			messageLayout = (LinearLayout) itemView.findViewById(R.id.areaMessageLayout);
			bottomLayout = (LinearLayout) itemView.findViewById(R.id.AreaMessageBottomLayout);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Any menu item, including the up arrow enabled in onCreate, closes the chat.
		finish();
		return true;
	}


	@Override
	protected void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Order matters: mCar is needed by everything after it, CHAT_CHILD must be read before the
		// members listener is attached, the views must exist before setUpFirebase sets the
		// adapter, nameColor must exist before rows are bound, and saveUserToFB uses the reference
		// created in setUpFirebase.
		initMCar();
		// with no car to chat as, initMCar has finished the activity
		if (mCar == null) {
			return;
		}
		initializeApiClient();
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		setChatChildId();
		updateUsersFromFB();
		findViewsById();
		nameColor = new HashMap<>();
		setUpFirebase();
		saveUserToFB();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mFirebaseDatabaseReference != null) {
			// Resets this car's unread counter for the thread on leaving it and stops listening to
			// the messages and members; this is skipped if setUpFirebase never ran.
			mFirebaseDatabaseReference.child("cars").child(USER_CHATS_CHILD)
					.child(mCar.convertToString())
					.child(this.CHAT_CHILD)
					.child("newMessages")
					.setValue(0);
			mFirebaseAdapter.cleanup();
			mFirebaseDatabaseReference.child(AREA_CHAT_CHILD).child(MEMBERS_CHILD).child(CHAT_CHILD)
					.removeEventListener(membersListener);
		}

		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = sharedPref.edit();
		Gson gson = new Gson();
		// Caches the member list as JSON so the next open has members before the listener answers;
		// a null list is written as the JSON null.
		String json = gson.toJson(this.users);
		prefsEditor.putString("users", json);
		prefsEditor.commit();
		// Runs last so the final messageCount is the one sent.
		updateDatastoreMessageCount();

	}

	@Override
	protected void onStart() {
		super.onStart();
		// Connects the client each time the activity becomes visible, then starts GPS
		// updates.
		this.mGoogleApiClient.connect();
		locationListener();
	}

	@Override
	protected void onStop() {
		super.onStop();
		mGoogleApiClient.disconnect();
		if (lm != null) {
			// Updates are removed only when a location permission is held, matching the permission
			// guard under which they were requested.
			if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
					ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)

			{
				lm.removeUpdates(locationListener);
			}
		}

	}

	/**
	 * Overwrites the whole overview entry of member id for this thread, with the post text as name
	 * and "carId: message" as text.
	 */
	private void updateUserOverView(String id, String title) {
		DatabaseReference userRef = mFirebaseDatabaseReference.child("cars").child(AreaChat.USER_CHATS_CHILD).
				child(id)
				.child(AreaChat.this.CHAT_CHILD);
		OverViewItem oitem = new OverViewItem();
		oitem.setName(postText);
		oitem.setText(mCar.convertToString() + ": " + title);
		Calendar now = Calendar.getInstance();
		// Stored negated, so ascending order of this value lists the newest chats first; for
		// example, a time of 1000 becomes -1000 and sorts ahead of an older -900.
		oitem.setTimeInMillis(-now.getTimeInMillis());
		oitem.setPostId(this.CHAT_CHILD);
		oitem.setUserId(this.mCar.convertToString());
		userRef.setValue(oitem);
	}

	private void saveUserToFB() {
		// Keyed and valued by the car id, so re-entering the chat rewrites the same entry instead
		// of adding a duplicate.
		mFirebaseDatabaseReference.child(AreaChat.AREA_CHAT_CHILD).child(AreaChat.MEMBERS_CHILD)
				.child(AreaChat.this.CHAT_CHILD)
				.child(this.mCar.convertToString())
				.setValue(this.mCar.convertToString());
	}


	private void updateUsersFromFB() {
		SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
		Gson gson = new Gson();
		// With no cached entry the default is parsed, which can leave users null until the
		// listener fires.
		String json = sharedPref.getString("users", "");
		// Gson yields a raw ArrayList; its elements are strings because only a list of strings is
		// ever saved here.
		users = gson.fromJson(json, ArrayList.class);


		membersListener = FirebaseDatabase.getInstance().getReference().child(AreaChat.AREA_CHAT_CHILD).child(AreaChat.MEMBERS_CHILD).child(AreaChat.this.CHAT_CHILD).addValueEventListener(new ValueEventListener() {
			@Override
			public void onDataChange(DataSnapshot dataSnapshot) {
				// Each change replaces the list wholesale with the current member ids, so removed
				// members drop out too.
				AreaChat.this.users = new ArrayList<String>();
				for (DataSnapshot userSnapshot : dataSnapshot.getChildren()) {
					String user = userSnapshot.getValue(String.class);
					users.add(user);
				}
			}

			@Override
			public void onCancelled(DatabaseError databaseError) {

			}
		});

	}


	private void updateDatastoreMessageCount() {
		if (messageWritten) {
			// The task receives the post id and the count as strings and parses the count back to
			// an int.
			String[] params = {CHAT_CHILD, String.valueOf(messageCount)};
			new IncAsyncTask().execute(params);
		}
	}

	private void initMCar() {
		// A signed-in user with a selected car chats as that car; otherwise the own car is used,
		// and with neither the activity finishes.
		if (FragmentPager.getAuth().getCurrentUser() != null && FragmentPager.getCurrentCar() != null) {
			this.mCar = FragmentPager.getCurrentCar();
		} else {
			if (FragmentPager.getOwnCar() == null) {
				Log.e(TAG, " Chat can be startet if user or currentCar is null");
				finish();
			} else {
				this.mCar = FragmentPager.getOwnCar();
			}
		}
	}

	public void setChatChildId() {
		Bundle extras = getIntent().getExtras();
		// The starting intent must carry extras, or getExtras returns null and this throws.
		this.CHAT_CHILD = (String) extras.get("postId");
		this.postText = (String) extras.get("postText");
	}

	public void findViewsById() {
		setContentView(R.layout.activity_chat);
		this.mMessageEditText = (EditText) findViewById(R.id.messageEditText);
		this.mMessageRecyclerView = (RecyclerView) findViewById(R.id.personalChatRecyclerView);
		this.mSendButton = (LinearLayout) findViewById(R.id.sendButton);
		this.mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Empty input, a missing database reference or no signed-in user sends nothing.
				if (!mMessageEditText.getText().toString().equals("") && mFirebaseDatabaseReference != null
						&& FragmentPager.getAuth().getCurrentUser() != null) {
					messageWritten = true;
					String text = mMessageEditText.getText().toString();
					Message m = new Message(text, mCar.convertToString()
							, FragmentPager.getAuth().getCurrentUser().getUid()
							, FragmentPager.getAuth().getCurrentUser().getDisplayName()
							, mPhotoUrl);
					// The position is optional; without a fix the message is pushed without
					// coordinates set.
					if (AreaChat.this.getLastPosition() != null) {
						m.setLatitude(AreaChat.this.getLastPosition().getLatitude());
						m.setLongitude(AreaChat.this.getLastPosition().getLongitude());
					}
					// push creates a unique, time-ordered key, so messages list in send order.
					mFirebaseDatabaseReference.child(AREA_CHAT_CHILD)
							.child(MESSAGES_CHILD)
							.child(AreaChat.this.CHAT_CHILD)
							.push()
							.setValue(m);
					mMessageEditText.setText("");
					mFirebaseAnalytics.logEvent(AREA_MESSAGE_SENT_EVENT, null);
					// The member list may not be loaded yet
					if (users != null) {
						// Every member, the sender included, gets the overview refreshed; only the
						// other members get their unread counter raised.
						for (String uid : users) {
							updateUserOverView(uid, text);
							if (!uid.equals(mCar.convertToString())) {
								incrementCounter(mFirebaseDatabaseReference.child("cars")
										.child(USER_CHATS_CHILD)
										.child(uid)
										.child(AreaChat.this.CHAT_CHILD)
										.child("newMessages"));
							}

						}
					}
				}
			}
		});
	}


	public static void incrementCounter(DatabaseReference postRef) {
		postRef.runTransaction(new Transaction.Handler() {
			@Override
			public Transaction.Result doTransaction(MutableData mutableData) {
				// A missing counter starts at 1; otherwise the stored Long is raised by one.
				// Firebase may rerun this with fresh data when another client wrote first, so the
				// result is derived only from mutableData.
				if (mutableData.getValue() == null) {
					mutableData.setValue(1);
				} else {
					mutableData.setValue((Long) mutableData.getValue() + 1);
				}

				return Transaction.success(mutableData);
			}

			@Override
			public void onComplete(DatabaseError databaseError, boolean b,
			                       DataSnapshot dataSnapshot) {
				// Transaction completed
				Log.d(TAG, "postTransaction:onComplete:" + databaseError);
			}
		});
	}


	public void setUpFirebase() {
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);
		this.mLinearLayoutManager = new LinearLayoutManager(this);
		// Stacking from the end keeps the newest messages at the bottom.
		this.mLinearLayoutManager.setStackFromEnd(true);

		// Reads the extras again if the id is still unset, because the adapter query below needs
		// it.
		if (CHAT_CHILD == null) {
			setChatChildId();
		}
		// Initialize Realtime Database
		this.mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference();

		// Listens to this thread's messages and binds each one to a row as it arrives or changes.
		this.mFirebaseAdapter = new FirebaseRecyclerAdapter<Message, MessageViewHolder>(Message.class,
				R.layout.message_area_chat,
				MessageViewHolder.class,
				mFirebaseDatabaseReference.child(AREA_CHAT_CHILD).child(MESSAGES_CHILD).child(CHAT_CHILD)) {
			@Override
			protected void populateViewHolder(MessageViewHolder viewHolder,
			                                  final Message message,
			                                  int position) {
				viewHolder.messageTextView.setText(message.getText());
				viewHolder.nameTextView.setText(message.getId());
				Location messageLocation = new Location("GPS_PROVIDER");
				// A message sent without a position shows no distance.
				if (message.getLatitude() == null) {
					viewHolder.distanceTextView.setText("");
				} else {
					messageLocation.setLatitude(message.getLatitude());
					messageLocation.setLongitude(message.getLongitude());

					// Distance in metres from the last position held by FragmentPager to the sender's
					// stored coordinates, formatted for the distance label.
					float distance = FragmentPager.getLastPosition().distanceTo(messageLocation);
					FormatTool formatTool = new FormatTool(getApplicationContext());
					viewHolder.distanceTextView.setText(formatTool.formatDistance(distance));
				}
				messageCount = getItemCount();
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
						// partners' messages mirror this with a right margin.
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
						int color = getColorFromCarId(message.getId());
						viewHolder.nameTextView.setTextColor(color);
						viewHolder.distanceTextView.setTextColor(color);
						viewHolder.nameTextView.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Tapping a partner's name opens a personal chat with the car
								// rebuilt from the message id.
								startPersonalChat(new Car(message.getId()));
							}
						});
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
				// For example, with 10 rows visible up to position 9, an insert at 10 makes the
				// count 11; 10 >= 10 and 9 == 9, so the list scrolls.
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

	/**
	 * Number of distinct car ids seen so far; the next new id receives this count plus one.
	 */
	private int nameColorCount;
	private HashMap<String, Integer> nameColor;

	/**
	 * Gives each car id a colour that stays stable for the life of the activity. Ids get numbers
	 * 1, 2, 3 in order of first appearance, numbers 1 to 11 pick fixed colours, and every later
	 * id, such as the twelfth, shares the default.
	 */
	private int getColorFromCarId(String carName) {
		int color;
		if (!nameColor.containsKey(carName)) {
			nameColorCount = nameColorCount + 1;
			nameColor.put(carName, nameColorCount);
			color = nameColor.get(carName);
		} else {
			color = nameColor.get(carName);
		}
		switch (color) {
			case 1:
				return -12409355;
			case 2:
				return -10044566;
			case 3:
				return -1360897;
			case 4:
				return -1294214;
			case 5:
				return -5552196;
			case 6:
				return -7508381;
			case 7:
				return -1739917;
			case 8:
				return -16728876;
			case 9:
				return -14244198;
			case 10:
				return -3285959;
			case 11:
				return -3528449;
			default:
				return -10395295;
		}
	}

	/**
	 * Static, so every AreaChat shares it; it is set in onConnected and read when sending.
	 */
	static Location lastPosition;

	public static Location getLastPosition() {
		return lastPosition;
	}

	public static void setLastPosition(Location lastPosition) {
		AreaChat.lastPosition = lastPosition;
	}

	public void startPersonalChat(Car c) {
		Intent intent = new Intent(this, PersonalChat.class);
		intent.putExtra("name", c.getName());
		intent.putExtra("region", c.getRegion());
		intent.putExtra("country", c.getCountry());
		startActivity(intent);
	}

	/**
	 * Receives GPS updates between onStart and onStop.
	 */
	MyLocationListener locationListener;
	/**
	 * Built for each instance with its own callbacks; connected in onCreate and onStart,
	 * disconnected in onStop.
	 */
	public GoogleApiClient mGoogleApiClient;

	public void initializeApiClient() {
		locationListener = new MyLocationListener(2);


		if (mGoogleApiClient == null) {
			mGoogleApiClient = new GoogleApiClient.Builder(this)
					.addConnectionCallbacks(this)
					.addOnConnectionFailedListener(this)
					.addApi(LocationServices.API)
					.build();
		}
		mGoogleApiClient.connect();
	}

	private void locationListener() {

		lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.e("GPS ERROR", "No GPS Permission");
			// Asks for fine location with request code 4; updates begin on a later onStart once
			// permission is granted.
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);
		} else {
			// Requests GPS updates at most every 3500 ms and only after 10 m of movement.
			lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3500, 10, locationListener);
		}

	}

	@Override
	public void onConnected(@Nullable Bundle bundle) {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED &&
				ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
			Log.e(TAG, "No GPS Permission");
			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);
		} else {
			// The fused provider's cached fix can be null when no fix exists yet; in that case the
			// previous lastPosition stays.
			Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
					mGoogleApiClient);
			if (mLastLocation != null) {
				lastPosition = mLastLocation;
			}

		}
	}

	@Override
	public void onConnectionSuspended(int i) {

	}

	@Override
	public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
		Log.e("API Connection Failed", connectionResult.toString());
	}
}
