/*
 * Runs the app's main screen: a two-page ViewPager with tabs, a floating menu for starting a chat
 * or opening an area-code search panel, and a co-driver banner. It also keeps app-wide state in
 * static fields (sign-in, own car, current co-driver car, last location, nickname) that other
 * classes read through the static getters. onCreate enables database persistence once per process,
 * ensures sign-in, and loads the own car from preferences or launches car creation; results come
 * back in onActivityResult. onStart starts location updates, listens to the user's carMember node
 * to set the current car and banner, loads the nickname and stores the messaging token under the
 * own car's name.
 */
package torrivia.chatmycar.MainActivity.FragmentPager;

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
import android.support.design.widget.Snackbar;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ui.ResultCodes;
import com.getbase.floatingactionbutton.FloatingActionButton;
import com.getbase.floatingactionbutton.FloatingActionsMenu;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessaging;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.Car.CarCreation;
import torrivia.chatmycar.Car.CarMenu;
import torrivia.chatmycar.Chat.PersonalChat;
import torrivia.chatmycar.Dialog.StartChatDialogFragment;
import torrivia.chatmycar.GeneralActivity.AboutActivity;
import torrivia.chatmycar.GeneralActivity.SettingsActivity;
import torrivia.chatmycar.Listener.MyLocationListener;
import torrivia.chatmycar.MainActivity.ChatOverView.OverViewFragment;
import torrivia.chatmycar.R;
import torrivia.chatmycar.Tool.GermanAreaCodes;

import java.util.Arrays;
import java.util.Calendar;

/**
 * Implements the GoogleApiClient callbacks so that onConnected can read the fused last location
 * once the client built in initializeApiClient connects.
 */
public class FragmentPager extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks,
                                                        GoogleApiClient.OnConnectionFailedListener {

    /**
     * Path segments for the users/information/<uid>/car and users/information/<uid>/carMember
     * database nodes.
     */
    public static final String USERS_CHILD = "users";
    public static final String INFORMATION_CHILD = "information";
    public static final String CAR_CHILD = "car";
    public static final String CAR_MEMBER_CHILD = "carMember";
    /**
     * Request code for CarCreation; handled in onActivityResult.
     */
    public static final int CAR_CREATE_REQUEST = 1;
    private static final int RC_SIGN_IN = 2;
    /**
     * Path segment for cars/token/<own car string>, written by sendRegistrationToServer.
     */
    private static final String TOKEN_CHILD = "token";

    /**
     * Stays null until onConnected or setLastPosition stores a fix.
     */
    static Location lastPosition;
    /**
     * Holds the nickname from preferences, or "-1" when none is set; it is null until onStart
     * runs, so getDisplayName must not be called earlier.
     */
    private static String displayName;
    /**
     * Filled from preferences in firstStart or from the CarCreation result; null until one of
     * these happens.
     */
    private static Car ownCar;
    /**
     * The car the user currently rides in as co-driver, or null; mirrored in preferences under
     * currentCarKey, where "-1" means none.
     */
    private static Car currentCar;


    // OUTER FIELDS, SPECIFIED IN LAYOUT FILE
    ViewPager vpPager;
    MyPagerAdapter adapterViewPager;
    LinearLayout coDriverBannerLayout;
    TextView coDriverBannerName;

    /**
     * Built for each instance with its own callbacks; connected in onStart and disconnected in
     * onStop.
     */
    public GoogleApiClient mGoogleApiClient;

    FloatingActionsMenu floatMenu;
    FloatingActionButton addChat;
    FloatingActionButton searchKFZ;
    private LinearLayout searchAreaMenuLayout;

    private Button searchAreaBtn;
    private EditText searchAreaEditText;
    private TextView searchAreaTextView;
    static final String TAG = "FragmentPager";

    private static FirebaseAuth auth;
    private DatabaseReference mFirebaseDatabaseReference;
    /**
     * The carMember node and its listener, added in onStart and removed in onStop.
     */
    private DatabaseReference currentCarReference;
    private ValueEventListener currentCarListener;

    /**
     * Static guard because setPersistenceEnabled must run before any other use of the database
     * instance and fails if called again later; restartActivity runs onCreate again in the same
     * process.
     */
    static boolean calledAlready = false;
    /**
     * Static so that showSnackbar and other classes (through getMainLayout) can use the current
     * screen's root layout as an anchor.
     */
    public static LinearLayout mainLayout;

    /**
     * Assigned only in locationListener(), so it stays null when GPS is disabled in the settings;
     * onStop relies on this.
     */
    LocationManager lm;
    MyLocationListener locationListener;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (!calledAlready) {
            FirebaseDatabase.getInstance().setPersistenceEnabled(true);
            calledAlready = true;
        }

        // auth is static, so this runs only for the first instance in a process; loginFirebase
        // assigns it and opens the sign-in screen when no user exists.
        if(auth == null){
            loginFirebase();
        }

        // Created here rather than in onStart so that onStop always removes the same listener
        // object it registered.
        locationListener = new MyLocationListener(1);
        // May launch CarCreation; until its result arrives, ownCar stays null.
        firstStart();

        FirebaseMessaging.getInstance().subscribeToTopic("news");

        // Must run before onStart, which calls connect on the client.
        initializeApiClient();

        setContentView(R.layout.activity_view_pager);

        // GET OUR PAGER WITH THE NEW CONTENT
        vpPager = (ViewPager) findViewById(R.id.vpPager);

        // SET THE ADAPTER TO FRAGMENT LAYOUT
        adapterViewPager = new MyPagerAdapter(getSupportFragmentManager());

        // ADAPTER NEEDS A CONTEXT TO LOAD THE PAGE TITLES
        adapterViewPager.setContext(this);

        vpPager.setAdapter(adapterViewPager);

        coDriverBannerLayout = (LinearLayout) findViewById(R.id.coDriverBannerLayout);
        coDriverBannerName = (TextView) findViewById(R.id.coDriverBannerName);
        mainLayout = (LinearLayout) findViewById(R.id.MainCoordLayout);

        // TABSTRIP BETWEEN VIEWPAGERS
        TabLayout tabStrip = (TabLayout) findViewById(R.id.sliding_tabs);
        // Tab titles come from the adapter's getPageTitle, which is why the adapter got its
        // context first.
        tabStrip.setupWithViewPager(vpPager);

        // GET OUR BUTTONS FROM FLOAT MENU
        floatMenu = (FloatingActionsMenu) findViewById(R.id.floatinggActionsMenu);
        addChat = (FloatingActionButton) findViewById(R.id.addChatFloatBtn);
        searchKFZ = (FloatingActionButton) findViewById(R.id.searchKFZFloatBtn);
        searchAreaMenuLayout = (LinearLayout) findViewById(R.id.searchAreaMenu);
        searchAreaEditText = (EditText) findViewById(R.id.searchAreaEditText);
        searchAreaTextView = (TextView) findViewById(R.id.searchAreaTextView);
        searchAreaBtn = (Button) findViewById(R.id.searchAreaBtn);

        // The area name is already shown live by the text watcher below, so the button only closes
        // the panel.
        searchAreaBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAreaMenuLayout.setVisibility(LinearLayout.GONE);
            }
        });



        // SET THE LISTENER TO START CHAT DIALOG
        addChat.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                floatMenu.collapse();
                showDialog();
            }
        });

        // The panel starts hidden; the searchKFZ button toggles it.
        searchAreaMenuLayout.setVisibility(LinearLayout.GONE);
        searchKFZ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                floatMenu.collapse();
                toggleSearchVisibility();
            }
        });

        vpPager.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchAreaMenuLayout.setVisibility(LinearLayout.GONE);
            }
        });

        // ADD LISTENER TO UPDATE TEXTVIEW TO GIVEN AREA NAME ACCORDING TO AREA CODE
        searchAreaEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // A result of "-1" shows the "..." placeholder instead of an area name, e.g. while
                // the code is still being typed.
                String areaName = GermanAreaCodes.getAreaName(s.toString());
                if(areaName.equals("-1")){
                    searchAreaTextView.setText("...");
                }else
                    searchAreaTextView.setText(areaName);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });



    }

    @Override
    protected void onStart() {
        super.onStart();


        // Repeats the onCreate check in case the static auth was never set.
        if(auth == null){
            loginFirebase();
        }

        // The preference file and the key share one name; GPS counts as enabled when the value was
        // never stored.
        SharedPreferences gpsPref = getSharedPreferences(SettingsActivity.gpsEnabledKey, MODE_PRIVATE);
        boolean gpsEnabled = gpsPref.getBoolean(SettingsActivity.gpsEnabledKey, true);

        if(gpsEnabled){
            // Connecting is asynchronous; the last known location is read later in onConnected.
            mGoogleApiClient.connect();
            locationListener();
        }

        searchAreaMenuLayout.setVisibility(LinearLayout.GONE);
        // Attaches a listener to the carMember node on every start, removed again in onStop; its
        // callbacks update currentCar and the banner, and may restart the activity.
        getCurrentCarFromFirebase();

        SharedPreferences prefs = getSharedPreferences(SettingsActivity.nickNameKey, MODE_PRIVATE);
        // Stores "-1" when no nickname exists; getDisplayName then falls back to the account's
        // name or email.
        displayName = prefs.getString(SettingsActivity.nickNameKey, "-1");

        String refreshedToken = FirebaseInstanceId.getInstance().getToken();

        // Skipped when no own car exists, because the token is keyed by the own car's string.
        sendRegistrationToServer(refreshedToken);

    }

    @Override
    protected void onStop() {
        super.onStop();
        mGoogleApiClient.disconnect();
        if (currentCarListener != null)
            currentCarReference.removeEventListener(currentCarListener);

        // Removes updates only when they could have been requested: lm is set and one of the
        // location permissions is granted.
        if (lm != null && (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            lm.removeUpdates(locationListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // CHECK IF AUTHENTIFICATION RETURN AND CREATION OF NEW CAR WAS SUCCESSFULL
        switch (requestCode) {
            // On success, builds ownCar from the name, country and region extras and stores it in
            // preferences, so the next firstStart finds it and skips car creation, and in the
            // database.
            case CAR_CREATE_REQUEST:
                if (resultCode == RESULT_OK) {
                    SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean(alreadyStartetKey, true);
                    editor.commit();
                    String name = data.getStringExtra("name");
                    String country = data.getStringExtra("country");
                    String region = data.getStringExtra("region");

                    ownCar = new Car();

                    ownCar.setCountry(country);
                    ownCar.setRegion(region);
                    ownCar.setName(name);
                    editor.putString(ownCarKey, ownCar.convertToString());
                    editor.commit();
                    saveOwnCarToFirebase();

                }
                break;

            // With RESULT_OK the new user is already held by the static auth instance, so nothing
            // else is needed.
            case RC_SIGN_IN:

                if (resultCode == RESULT_OK) {
                    // SIGNED IN, NOTHING TO DO
                } else if (resultCode == RESULT_CANCELED) {

                    // After cancelling, the app continues with no signed-in user until the next
                    // loginFirebase call.
                    showSnackbar(getString(R.string.sign_in_cancelled));
                } else if (resultCode == ResultCodes.RESULT_NO_NETWORK) {
                    // SIGN IN FAILED BECAUSE THERE IS NO NETWORK
                    showSnackbar(getString(R.string.no_internet_connection));
                    // Leaves without retrying, so the user is not sent straight back to a sign-in
                    // screen that cannot reach the network.
                    return;
                } else {
                    // Any other failure code opens the sign-in screen again.
                    loginFirebase();
                }
                break;
        }
    }

    /**
     * Needs mainLayout, which is set in onCreate.
     */
    private void showSnackbar(String message) {
        Snackbar snackbar = Snackbar.make(mainLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }


    // INFLATE AND DETECT CLICK FROM MENU ITEMS
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true; other items are passed to the superclass and its answer is
        // returned.
        boolean retVal = true;
        switch (item.getItemId()) {
            case R.id.carMenu:
                Intent carMenuIntent = new Intent(this, CarMenu.class);
                startActivity(carMenuIntent);
                break;

            case R.id.settings:
                Intent i = new Intent(this, SettingsActivity.class);
                startActivity(i);
                break;

            case R.id.about:

                Intent aboutIntent = new Intent(this, AboutActivity.class);
                startActivity(aboutIntent);
                break;

            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    /**
     * Always assigns the static auth, even when sign-in is still pending; the result arrives in
     * onActivityResult under RC_SIGN_IN and offers email/password or Google.
     */
    private void loginFirebase() {
        auth = FirebaseAuth.getInstance();

        if (auth.getCurrentUser() == null) {
            // Not signed in, launch the Sign In activity
            startActivityForResult(
                    AuthUI.getInstance().createSignInIntentBuilder().setProviders(Arrays.asList(
                                    new AuthUI.IdpConfig.Builder(AuthUI.PASSWORD_PROVIDER).build(),
                                    new AuthUI.IdpConfig.Builder(AuthUI.GOOGLE_PROVIDER).build()
                            )
                    ).build(),
                    RC_SIGN_IN);

        }
    }

    // METHOD FOR TOGGLE OF START CHAT BUTTON FROM OVERVIEW FRAGMENT
    public void toggleStartChatVisibility() {
        // Reads the static layout of OverViewFragment, so that fragment's view must exist. The
        // layout is collapsed by height instead of visibility: a layout 120 px high goes to height
        // 0, and a layout of height 0 goes to wrap_content.
        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) OverViewFragment.startChatLayout.getLayoutParams();
        if (OverViewFragment.startChatLayout.getHeight() > 0)
            p.height = 0;
        else p.height = LinearLayout.LayoutParams.WRAP_CONTENT;

        OverViewFragment.startChatLayout.setLayoutParams(p);
    }

    public void toggleSearchVisibility(){

        // Any state other than VISIBLE, including INVISIBLE, counts as hidden and becomes VISIBLE.
        if(searchAreaMenuLayout.getVisibility() == LinearLayout.VISIBLE){
            searchAreaMenuLayout.setVisibility(LinearLayout.GONE);
        }else{
            searchAreaMenuLayout.setVisibility(LinearLayout.VISIBLE);
        }

    }

    // SHARED PREFERENCES KEYS FOR CHECKING IF APP IS FIRST TIME STARTED AND STORE CAR DATA TEMPORALY
    String alreadyStartetKey = "alreadyStartetKey";
    /**
     * Keys in this activity's own preferences file; both hold Car.convertToString output, and
     * currentCarKey holds "-1" when there is no current car.
     */
    String ownCarKey = "ownCarKey";
    String currentCarKey = "currentCarKey";

    private void firstStart() {

        // The default "-1" means no own car was ever stored, which counts as the app's first
        // start.
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        String defaultValue = "-1";
        String carString = sharedPref.getString(ownCarKey, defaultValue);

        if (carString.equals(defaultValue)) {

            Intent i = new Intent(this, CarCreation.class);
            startActivityForResult(i, CAR_CREATE_REQUEST);
        } else {
            // Keeps an ownCar already set in this process, so a restart does not replace it with
            // the stored copy.
            if(ownCar == null)
            ownCar = new Car(carString);
        }

        // currentCar is rebuilt from preferences on every onCreate; the database listener later
        // corrects it.
        String currentCarString = sharedPref.getString(currentCarKey, defaultValue);

        if(currentCarString.equals(defaultValue)){
            currentCar = null;
        }else{

            currentCar = new Car(currentCarString);

        }
    }

    /**
     * Shape of the carMember node: the public no-argument constructor and getters/setters let the
     * database's getValue fill it. id is the car string passed to new Car(String), and time is in
     * epoch milliseconds, compared with the current time.
     */
    public static class CurrentCarContainer {

        public String id;
        public long time;

        public CurrentCarContainer() {

        }

        public CurrentCarContainer(String id, long time) {
            this.id = id;
            this.time = time;
        }

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public long getTime() {
            return time;
        }

        public void setTime(long time) {
            this.time = time;
        }
    }

    // CHECK FIREBASE IF OWN USER IS A CO_DRIVER AND IDENTIFY THIS CAR
    private void getCurrentCarFromFirebase() {

        // Requires a non-null auth; with no signed-in user, no listener is attached and the banner
        // keeps its layout state.
        if (auth.getCurrentUser() != null) {
            currentCarListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {

                    // A missing carMember node reads as null and leads to the else branch, which
                    // clears the co-driver state.
                    if (dataSnapshot.getValue() != null) {
                        CurrentCarContainer currentCarContainer = dataSnapshot.getValue(CurrentCarContainer.class);

                        // ONLY USE THE CAR IF IT WAS SET WITHIN THE LAST 24 HOURS
                        Calendar calendar = Calendar.getInstance();

                        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();

                        // 86400000 ms is 24 hours. An entry set 23 hours ago is used; one set 25
                        // hours ago is ignored, and currentCar, preferences and the banner are
                        // left as they were.
                        if (calendar.getTimeInMillis() - currentCarContainer.getTime() < 86400000L) {

                            // Restarts only on the change from no car to a car, so the pages are
                            // rebuilt with co-driver state; a change from one car to another only
                            // updates the banner.
                            boolean restart = false;

                            if (currentCar == null) {
                                restart = true;
                            }
                            currentCar = new Car(currentCarContainer.getId());

                            editor.putString(currentCarKey, currentCar.convertToString());
                            editor.commit();

                            // The banner is shown by giving it wrap_content height and hidden by
                            // height 0 in the else branch.
                            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) coDriverBannerLayout.getLayoutParams();
                            p.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                            coDriverBannerLayout.setLayoutParams(p);

                            coDriverBannerName.setText(currentCar.convertToString());

                            if (restart) {
                                restartActivity();
                            }
                        }

                    } else {
                        boolean restart = false;

                        // Restarts only when a car was previously set, so a start with no car and
                        // no node does not loop through restarts.
                        if (currentCar != null) {

                            restart = true;
                        }
                        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();

                        currentCar = null;

                        // "-1" matches the default that firstStart treats as "no current car".
                        editor.putString(currentCarKey, "-1");
                        editor.commit();


                        LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) coDriverBannerLayout.getLayoutParams();
                        p.height = 0;
                        coDriverBannerLayout.setLayoutParams(p);

                        if (restart)
                            restartActivity();
                    }
                }

                // Read errors are ignored, so the last loaded currentCar and banner state remain.
                @Override
                public void onCancelled(DatabaseError databaseError) {


                }
            };

            mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference().child(USERS_CHILD).child(INFORMATION_CHILD)
                    .child(auth.getCurrentUser().getUid()).child(CAR_MEMBER_CHILD);
            currentCarReference = mFirebaseDatabaseReference;
            // addValueEventListener fires once with the current value and again on every change,
            // so the banner follows changes made elsewhere.
            mFirebaseDatabaseReference.addValueEventListener(currentCarListener);

        }
    }

    // SAVE THE OWN CAR ID OF THE SIGNED IN USER TO FIREBASE
    private void saveOwnCarToFirebase() {

        if (auth.getCurrentUser() != null) {

            mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference().child(USERS_CHILD).child(INFORMATION_CHILD)
                    .child(auth.getCurrentUser().getUid()).child(CAR_CHILD);

            mFirebaseDatabaseReference.setValue(ownCar.convertToString());
        }
    }

    public void initializeApiClient() {

        // Builds the client once for this instance.
        if (mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }
    }

    // GETTER AND SETTER FUNCTIONS
    public static LinearLayout getMainLayout() {
        return mainLayout;
    }

    public static Location getLastPosition() {
        return lastPosition;
    }

    public static void setLastPosition(Location lastPosition) {
        FragmentPager.lastPosition = lastPosition;
    }

    /**
     * Takes a View visibility constant; hiding also collapses the menu, so it does not reappear
     * expanded.
     */
    public void setFloatMenuVisible(int visible) {

        floatMenu.setVisibility(visible);
        if (visible == View.GONE)
            floatMenu.collapse();
    }

    private void locationListener() {
        // Only called when GPS is enabled; assigning lm here is what allows onStop to remove the
        // updates.
        lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e("GPS ERROR", "No GPS Permission");
            // Asks only for fine location with request code 4; no updates are started in this
            // call, even if the user grants the permission.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);

        } else {
            // GPS updates at most every 3500 ms and only after a move of at least 10 m.
            lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 3500, 10, locationListener);
        }

    }

    @Override
    public void onConnected(@Nullable Bundle bundle) {

        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            Log.e(TAG, "No GPS Permission");
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 4);

        } else {
            // ACCESS LAST KNOWN LOCATION, CHECK IF SUCCESSFULL

            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);

            // A null last location, e.g. when no fix exists yet, keeps any position stored
            // earlier.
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

        // Log for error only
        Log.e("API Connection Failed", connectionResult.toString());

    }

    /**
     * Order of fallback: the nickname unless it is "-1", then "" when signed out, then the account
     * display name if it is not empty, otherwise the email. Requires onStart to have set
     * displayName and auth to be set.
     */
    public static String getDisplayName() {
        if(!displayName.equals("-1")){
            return displayName;
        }
        if(auth.getCurrentUser() == null){
            return "";
        }
        if(auth.getCurrentUser().getDisplayName() != null && !auth.getCurrentUser().getDisplayName().equals("")){
            return auth.getCurrentUser().getDisplayName();
        }else{
            return auth.getCurrentUser().getEmail();
        }
    }

    public static String getOwnCarName() {
        // Returns "-1" as a marker for "no own car"; sendRegistrationToServer tests for it.
        return ownCar == null ? "-1" : ownCar.convertToString();
    }

    public static Car getOwnCar() {
        return ownCar;
    }

    public static void setOwnCar(Car ownCar) {
        FragmentPager.ownCar = ownCar;
    }

    public static Car getCurrentCar() {
        return currentCar;
    }

    public static void setCurrentCar(Car currentCar) {
        FragmentPager.currentCar = currentCar;
    }

    public static FirebaseAuth getAuth() {
        // Only logs when no user is signed in; the instance is returned either way.
        if(auth.getCurrentUser() == null){
            Log.e(TAG, "AUTH STILL NULL");
        }
        return auth;
    }

    public static void setAuth(FirebaseAuth auth) {
        FragmentPager.auth = auth;
    }

    public void restartActivity() {
        // Relaunches with the same intent, so onCreate and onStart run again; static state such as
        // ownCar and auth carries over.
        Intent intent = getIntent();
        finish();
        startActivity(intent);
    }

    private int mStackLevel = 0;
    void showDialog() {

        FragmentManager fm = getSupportFragmentManager();
        final StartChatDialogFragment startChatDialogFragment = StartChatDialogFragment.newInstance(new StartChatDialogFragment.OnDialogOkListener() {
            @Override
            public void onDialogOk(Car chatPartner) {

                // A chat only starts when a partner was chosen and its plate differs from the own
                // car's plate, if there is one.
                if(chatPartner != null && (ownCar == null || !chatPartner.convertToString().equals(ownCar.convertToString()))){
                        startPersonalChat(chatPartner);
                }
            }
        });
        startChatDialogFragment.show(fm,"Start Chat");
    }
    private void sendRegistrationToServer(String refreshedToken) {

        if (!getOwnCarName().equals("-1")) {

            DatabaseReference database = FirebaseDatabase.getInstance().getReference();
            // Stores the token under cars/token/<own car string>, replacing any earlier token for
            // that car.
            DatabaseReference dbReference = database.child("cars").child(TOKEN_CHILD).child(getOwnCarName());

            dbReference.setValue(refreshedToken);
        }
    }

    // START ACTIVITY FOR PERSONAL CHAT - EXTRA CAR GIVEN
    public void startPersonalChat(Car c) {


        Intent i = new Intent(this, PersonalChat.class);

        i.putExtra("name", c.getName());
        // region is added only when it is present; name and country are always sent.
        if (c.getRegion() != null)
            i.putExtra("region", c.getRegion());
        i.putExtra("country", c.getCountry());

        startActivity(i);
    }


}
