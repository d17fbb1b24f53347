/*
 * Runs the car settings screen. It shows the user's own car, or an add-plate form when there is
 * none, and lets the user ask to join another car by plate. It lists pending requests and current
 * co-drivers for the own car and shows the car the user currently co-drives. Car data comes from
 * the static FragmentPager getters getOwnCar, getCurrentCar and getAuth. Links are kept in
 * Firebase at three paths: cars/request/<plate>/<uid> holds a request,
 * cars/carMembers/<plate>/<uid> holds a membership on the car side, and
 * users/information/<uid>/carMember holds it on the user side. Sections are hidden by setting
 * their height to 0.
 */
package torrivia.chatmycar.Car;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.firebase.ui.database.FirebaseRecyclerAdapter;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;
import torrivia.chatmycar.R;
import torrivia.chatmycar.Tool.CheckPlateInput;

import java.util.Calendar;

public class CarMenu extends AppCompatActivity {

    /**
     * Child under "cars" that holds pending join requests, keyed first by the plate string from
     * convertToString and then by the requester's uid.
     */
    public static final String REQUEST_CHILD = "request" ;
    /**
     * Child under "cars" that holds granted co-drivers, with the same plate/uid key layout as
     * REQUEST_CHILD.
     */
    public static final String CAR_MEMBERS_CHILD = "carMembers";

    private LinearLayout mainLayout;
    private LinearLayout addPlateLayout;
    private LinearLayout myCarLayout;
    private TextView myCarRegionView;
    private TextView myCarNameView;
    private TextView myCarCountryView;
    private TextView myCarSpace;

    private LinearLayout coCarLayout;
    private TextView coCarNameView;
    private TextView coCarRegionView;
    private TextView coCarCountryView;
    private TextView coCarSpace;
    private Button leaveCoDriverBtn;

    private EditText requestName;
    private EditText requestRegion;
    private TextView requestSpace;
    private Button requestButton;
    private LinearLayout requestLayout;
    private Spinner requestSpinner;
    private String coRequestCountry;
    private RecyclerView requestRecyclerView;
    private LinearLayout requestRecyclerLayout;
    private RecyclerView coRecyclerView;
    private LinearLayout coRecyclerLayout;

    /**
     * Loaded from activity preferences in getRequestsFromFirebase and written back in onDestroy,
     * both under coRequestKey.
     */
    boolean coRequests = false;
    String coRequestKey = "coRequestKey";

    boolean coDrivers = false;
    String coDriverKey = "coDriverKey";

    Typeface feFont;

    private TextView requestNone;
    private TextView coNone;

    /**
     * Shared by getRequestsFromFirebase and getCoDriverFromFirebase, which each reassign it. With
     * an own car, after onCreate these three fields hold the co-driver list's objects, while the
     * request RecyclerView keeps the adapter it was given.
     */
    private FirebaseRecyclerAdapter<RequestItem, RequestViewHolder> mFirebaseAdapter;
    private DatabaseReference mFirebaseDatabaseReference;
    private LinearLayoutManager mLinearLayoutManager;
    /**
     * The value listeners of the request and co-driver lists and their references, set with an
     * own car and removed in onDestroy.
     */
    private ValueEventListener requestsListener, coDriversListener;
    private DatabaseReference requestsReference, coDriversReference;

    private final String TAG = "CarMenu";

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_car_menu);

        // The custom font goes only on plate name and region fields; the country views keep the
        // default face.
        feFont = Typeface.createFromAsset(getAssets(), "fonts/fefont.ttf");

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.car_menu);

        mainLayout = (LinearLayout) findViewById(R.id.carMenuMainLayout);
        addPlateLayout = (LinearLayout) findViewById(R.id.carMenuAddOwnCarLayout);

        myCarLayout = (LinearLayout) findViewById(R.id.carMenuMyCarLayout);
        myCarRegionView = (TextView) findViewById(R.id.carMenuRegion);
        myCarRegionView.setTypeface(feFont);
        myCarNameView = (TextView) findViewById(R.id.carMenuName);
        myCarNameView.setTypeface(feFont);
        myCarCountryView = (TextView) findViewById(R.id.carMenuCountry);
        myCarSpace = (TextView) findViewById(R.id.carMenuSpace);

        coCarLayout = (LinearLayout) findViewById(R.id.CoCarMenuMyCarLayout);
        coCarNameView = (TextView) findViewById(R.id.coCarMenuName);
        coCarNameView.setTypeface(feFont);
        coCarRegionView = (TextView) findViewById(R.id.coCarMenuRegion);
        coCarRegionView.setTypeface(feFont);
        coCarCountryView = (TextView) findViewById(R.id.coCarMenuCountry);
        coCarSpace = (TextView) findViewById(R.id.coCarMenuSpace);
        leaveCoDriverBtn = (Button) findViewById(R.id.leaveCoDriverMode);

        requestName = (EditText) findViewById(R.id.carMenuEditName);
        requestName.setTypeface(feFont);
        requestRegion = (EditText) findViewById(R.id.carMenuEditRegion);
        requestRegion.setTypeface(feFont);
        requestButton = (Button) findViewById(R.id.carMenuRequestBtn);
        requestLayout = (LinearLayout) findViewById(R.id.carMenuRequestLayout);
        requestSpace = (TextView) findViewById(R.id.carMenuEditSpace);
        requestSpinner = (Spinner) findViewById(R.id.carMenuCountrySpinner);
        requestRecyclerView = (RecyclerView) findViewById(R.id.carMenuRequestsRecycler);
        requestRecyclerLayout = (LinearLayout) findViewById(R.id.carMenuCarRequestsLayout);
        requestNone = (TextView) findViewById(R.id.carRequestNone);

        coRecyclerView = (RecyclerView) findViewById(R.id.carMenuCoDriverRecycler);
        coRecyclerLayout = (LinearLayout) findViewById(R.id.carMenuCoDriverLayout);
        coNone = (TextView) findViewById(R.id.coDriverNone);

        // Sections are collapsed through LinearLayout.LayoutParams height 0, which needs each
        // block's parent to be a LinearLayout. With no own car the my-car block collapses;
        // otherwise the add-plate block collapses and the my-car block is filled.
        if(FragmentPager.getOwnCar() == null){
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) myCarLayout.getLayoutParams();
            lp.height = 0;
            myCarLayout.setLayoutParams(lp);
        }else{
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) addPlateLayout.getLayoutParams();
            lp.height = 0;
            addPlateLayout.setLayoutParams(lp);
            String country = FragmentPager.getOwnCar().getCountry();
            myCarCountryView.setText(country);
            // When getInputType returns AREA_NAME, the region view and its separator are shown and
            // filled. Any other value hides both, and only the name is set.
            if(CheckPlateInput.getInputType(country) == CheckPlateInput.AREA_NAME){
                myCarRegionView.setVisibility(View.VISIBLE);
                myCarSpace.setVisibility(View.VISIBLE);
                myCarNameView.setText(FragmentPager.getOwnCar().getName());
                myCarRegionView.setText(FragmentPager.getOwnCar().getRegion());
            }
            else{
                myCarRegionView.setVisibility(View.GONE);
                myCarSpace.setVisibility(View.GONE);
                myCarNameView.setText(FragmentPager.getOwnCar().getName());
            }
        }

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.country_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        requestSpinner.setAdapter(adapter);
        // Preselects the own car's country so the request form starts with the same plate format.
        if(FragmentPager.getOwnCar() != null){
            int spinnerPosition = adapter.getPosition(FragmentPager.getOwnCar().getCountry());
            requestSpinner.setSelection(spinnerPosition);
        }

        // Each selection restyles the chosen item, stores its text in coRequestCountry for
        // getRequestInput, and builds a fresh CheckPlateInput so changeCountryLayout fits the
        // request fields to that country.
        requestSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView)view).setTextColor(Color.WHITE);
                ((TextView)view).setTypeface(Typeface.DEFAULT_BOLD);
                coRequestCountry = (String) ((TextView)view).getText();
                CheckPlateInput plate = new CheckPlateInput(getApplicationContext(), requestRegion, requestName, requestButton, requestSpace, coRequestCountry);
                plate.changeCountryLayout();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        requestButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getRequestInput();
            }
        });

        // Order matters: checkCurrentCar runs last, so it can collapse the request form even when
        // the list setup above has run.
        getRequestsFromFirebase();

        getCoDriverFromFirebase();

        checkCurrentCar();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Saves coRequests under coRequestKey so the next onCreate reads it back in
        // getRequestsFromFirebase.
        setSharedPref(coRequestKey, coRequests);
        // Both lists stop listening.
        if (requestsListener != null) {
            ((FirebaseRecyclerAdapter) requestRecyclerView.getAdapter()).cleanup();
            ((FirebaseRecyclerAdapter) coRecyclerView.getAdapter()).cleanup();
            requestsReference.removeEventListener(requestsListener);
            coDriversReference.removeEventListener(coDriversListener);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed;
        switch (item.getItemId()) {
            // Up closes this activity and returns to whatever started it, with no new navigation
            // intent.
            case android.R.id.home:
                // Respond to the action bar's Up/Home button
                finish();
                consumed = true;
                break;
            default:
                consumed = super.onOptionsItemSelected(item);
                break;
        }
        return consumed;
    }

    /**
     * Acts only when getCurrentCar is non-null, meaning the user is riding in another car. It
     * collapses the request form and request list, expands the co-car block to WRAP_CONTENT and
     * fills it like the own-car block. It wires the leave button only in this case. When
     * getCurrentCar is null, the co-car block keeps its layout height.
     */
    private void checkCurrentCar(){
        if(FragmentPager.getCurrentCar() != null) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) requestLayout.getLayoutParams();
            lp.height = 0;
            requestLayout.setLayoutParams(lp);
            // The same params object, already set to height 0, is applied to the request list
            // block too, so both collapse.
            requestRecyclerLayout.setLayoutParams(lp);

            LinearLayout.LayoutParams lp2 = (LinearLayout.LayoutParams) coCarLayout.getLayoutParams();
            lp2.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            coCarLayout.setLayoutParams(lp2);

            coCarCountryView.setText(FragmentPager.getCurrentCar().getCountry());
            if(CheckPlateInput.getInputType(FragmentPager.getCurrentCar().getCountry()) == CheckPlateInput.AREA_NAME){
                coCarRegionView.setVisibility(View.VISIBLE);
                coCarSpace.setVisibility(View.VISIBLE);
                coCarNameView.setText(FragmentPager.getCurrentCar().getName());
                coCarRegionView.setText(FragmentPager.getCurrentCar().getRegion());
            }
            else{
                coCarRegionView.setVisibility(View.GONE);
                coCarSpace.setVisibility(View.GONE);
                coCarNameView.setText(FragmentPager.getCurrentCar().getName());
            }
            leaveCoDriverBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    leaveCoDriverMode();
                }
            });
        }
    }

    /**
     * Deletes only the user-side users/information/<uid>/carMember node; the car's carMembers
     * entry is left as it is. It then starts FragmentPager and does not finish this activity.
     */
    private void leaveCoDriverMode(){
        DatabaseReference mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference().child("users")
                .child("information")
                .child(FragmentPager.getAuth().getCurrentUser().getUid())
                .child("carMember");
        mFirebaseDatabaseReference.removeValue();
        Intent i = new Intent(this, FragmentPager.class);
        startActivity(i);
    }

    /**
     * validate returns null on bad input, and then nothing is sent. A request for the user's own
     * plate is skipped by comparing convertToString values. Otherwise the user's email and uid are
     * written as name and id under cars/request/<plate>/<uid>; setting both children keeps one
     * entry per requester and plate.
     */
    private void getRequestInput(){
        CheckPlateInput checkPlateInput = new CheckPlateInput(this, requestRegion, requestName, requestButton, coRequestCountry);
        Car carRequest = checkPlateInput.validate();
        // No request without a signed-in user to send it.
        if(carRequest != null && FragmentPager.getAuth().getCurrentUser() != null){
            if(FragmentPager.getOwnCar() == null || !carRequest.convertToString().equals(FragmentPager.getOwnCar().convertToString())) {
                // Overwrites the shared field. Adapters and listeners built earlier keep their own
                // reference objects.
                mFirebaseDatabaseReference =  FirebaseDatabase.getInstance().getReference().child("cars")
                        .child(REQUEST_CHILD)
                        .child(carRequest.convertToString())
                        .child(FragmentPager.getAuth().getCurrentUser().getUid());
                mFirebaseDatabaseReference.child("name").setValue(FragmentPager.getAuth().getCurrentUser().getEmail());
                mFirebaseDatabaseReference.child("id").setValue(FragmentPager.getAuth().getCurrentUser().getUid());
                // Shown as soon as the writes are queued, without waiting for Firebase to confirm
                // them.
                showSnackbar(getString(R.string.request_send));
            }
        }
    }

    private void showSnackbar(String message){
        Snackbar snackbar = Snackbar.make(mainLayout, message, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    private void getRequestsFromFirebase(){
        // The flag is restored before the own-car check, so it is read even when no list is built.
        coRequests = getSharedPref(coRequestKey, false);
        // Requests only exist for an own car
        if(FragmentPager.getOwnCar() == null){
            return;
        }
        // Binds the request list to cars/request/<own plate>; each child maps to a RequestItem
        // through its name and id fields.
        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference().child("cars")
                .child(REQUEST_CHILD)
                .child(FragmentPager.getOwnCar().convertToString());
        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setStackFromEnd(false);
        mFirebaseAdapter = new FirebaseRecyclerAdapter<RequestItem, RequestViewHolder>(
                RequestItem.class,
                R.layout.item_car_menu_request,
                RequestViewHolder.class,
                mFirebaseDatabaseReference) {

            @Override
            protected void populateViewHolder(RequestViewHolder viewHolder, final RequestItem model, int position) {
                // Any bound row means at least one request exists, so the empty placeholder is
                // hidden here as well as in the value listener.
                requestNone.setVisibility(View.INVISIBLE);
                viewHolder.requestName.setText(model.getName());
                viewHolder.grantAcces.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Writes the membership first and then deletes the pending request. The
                        // removal drops the row from this adapter.
                        grantAccess(model.getId(), model.getName());
                        deleteRequest(model.getId());
                    }
                });
            }
        };
        requestRecyclerView.setLayoutManager(mLinearLayoutManager);
        requestRecyclerView.setAdapter(mFirebaseAdapter);

        // A separate value listener on the same path counts the children to toggle the
        // placeholder, because populateViewHolder never runs when the list is empty.
        requestsReference = mFirebaseDatabaseReference;
        requestsListener = mFirebaseDatabaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int size = 0;
                // Counts children by iterating. An empty or missing node gives size 0, which shows
                // requestNone.
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    size++;
                }
                if(size > 0){
                    requestNone.setVisibility(View.INVISIBLE);
                }else{
                    requestNone.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });
    }

    /**
     * commit writes at once and blocks. getPreferences uses a file private to this activity, so
     * these values are not seen by other activities.
     */
    private void setSharedPref(String prefKey, boolean value){
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = sharedPref.edit();
        prefsEditor.putBoolean(prefKey, value);
        prefsEditor.commit();
    }

    /**
     * Returns standartValue when the key has never been written.
     */
    private boolean getSharedPref(String prefKey, boolean standartValue){
        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
        return sharedPref.getBoolean(prefKey, standartValue);
    }

    private void getCoDriverFromFirebase(){
        // Co-drivers only exist for an own car
        if(FragmentPager.getOwnCar() == null){
            return;
        }
        // Binds the co-driver list to cars/carMembers/<own plate>. It reuses the request row
        // layout but relabels its button to remove.
        mFirebaseDatabaseReference = FirebaseDatabase.getInstance().getReference().child("cars")
                .child(CAR_MEMBERS_CHILD)
                .child(FragmentPager.getOwnCar().convertToString());
        mLinearLayoutManager = new LinearLayoutManager(this);
        mLinearLayoutManager.setStackFromEnd(false);
        mFirebaseAdapter = new FirebaseRecyclerAdapter<RequestItem, RequestViewHolder>(
                RequestItem.class,
                R.layout.item_car_menu_request,
                RequestViewHolder.class,
                mFirebaseDatabaseReference) {

            @Override
            protected void populateViewHolder(RequestViewHolder viewHolder, final RequestItem model, int position) {
                coNone.setVisibility(View.INVISIBLE);
                viewHolder.requestName.setText(model.getName());
                viewHolder.grantAccesText.setText(R.string.remove);
                viewHolder.grantAcces.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // A co-driver row offers only removal. Its button calls removeCoDriver
                        // with the member's uid.
                        removeCoDriver(model.getId());
                    }
                });
            }
        };
        coRecyclerView.setLayoutManager(mLinearLayoutManager);
        coRecyclerView.setAdapter(mFirebaseAdapter);

        coDriversReference = mFirebaseDatabaseReference;
        coDriversListener = mFirebaseDatabaseReference.addValueEventListener(new ValueEventListener() {
            @Override
            public void onDataChange(DataSnapshot dataSnapshot) {
                int size = 0;
                for (DataSnapshot postSnapshot: dataSnapshot.getChildren()) {
                    size++;
                }
                if(size > 0){
                    coNone.setVisibility(View.INVISIBLE);
                }else{
                    coNone.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onCancelled(DatabaseError databaseError) {

            }
        });

    }

    /**
     * Undoes both records made by grantAccess: the car's member entry and the user's carMember
     * node. That second node is the one leaveCoDriverMode deletes from the co-driver's side.
     */
    private void removeCoDriver(String uid){
        FirebaseDatabase.getInstance().getReference().child("cars")
                .child(CAR_MEMBERS_CHILD)
                .child(FragmentPager.getOwnCar().convertToString())
                .child(uid)
                .removeValue();
        FirebaseDatabase.getInstance().getReference().child("users").child("information")
                .child(uid)
                .child("carMember")
                .removeValue();
        showSnackbar(getString(R.string.codriver_removed));
    }

    /**
     * Removes only this requester's entry under the own plate; other pending requests stay.
     */
    private void deleteRequest(String uid){
        DatabaseReference mFirebaseDatabaseReference =  FirebaseDatabase.getInstance().getReference().child("cars")
                .child(REQUEST_CHILD)
                .child(FragmentPager.getOwnCar().convertToString())
                .child(uid);
        mFirebaseDatabaseReference.removeValue();
    }

    /**
     * Writes both sides of a membership with one timestamp taken from now. For example, uid U and
     * own plate P give users/information/U/carMember = {id: P, time: t} and cars/carMembers/P/U =
     * {id: U, name, time: t}. Because the user node holds a single carMember, a new grant replaces
     * any earlier car for that user.
     */
    private void grantAccess(String uid, String name){
        DatabaseReference userCarMemberReference =  FirebaseDatabase.getInstance().getReference().child("users").child("information")
                .child(uid)
                .child("carMember");
        userCarMemberReference.child("id").setValue(FragmentPager.getOwnCar().convertToString());
        Calendar now = Calendar.getInstance();
        userCarMemberReference.child("time").setValue(now.getTimeInMillis());

        DatabaseReference carMemberReference = FirebaseDatabase.getInstance().getReference().child("cars")
                .child(CAR_MEMBERS_CHILD)
                .child(FragmentPager.getOwnCar().convertToString())
                .child(uid);
        carMemberReference.child("id").setValue(uid);
        carMemberReference.child("name").setValue(name);
        carMemberReference.child("time").setValue(now.getTimeInMillis());

        showSnackbar(getString(R.string.acces_granted) + ": " + name);
    }

    /**
     * Public and static with a View constructor so FirebaseRecyclerAdapter can build it from the
     * class passed in. The field initializers run after super(v), so itemView is already set when
     * they look up the row's views.
     */
    public static class RequestViewHolder extends RecyclerView.ViewHolder {
        TextView requestName = (TextView) itemView.findViewById(R.id.requestNameView);
        LinearLayout grantAcces = (LinearLayout) itemView.findViewById(R.id.grantAccesButtonLayout);
        TextView grantAccesText = (TextView) itemView.findViewById(R.id.grantAccesButtonText);
        public View requestLayout = itemView.findViewById(R.id.postItemLayout);
        public RequestViewHolder(View v) {
            super(v);
        }
    }
}
