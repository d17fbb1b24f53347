/*
 * Lets a signed-in user claim a car plate. The country spinner, the plate fields and
 * CheckPlateInput produce a Car, and a Firebase transaction writes the user's uid under
 * cars/users/<plate string>, but only if that node is empty or already holds the same uid. AuthUI
 * sign-in starts on creation if nobody is signed in, and starts again when the transaction finds
 * no user. On success the plate parts go back to the calling activity as intent extras and this
 * activity finishes.
 */
package torrivia.chatmycar.Car;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.firebase.ui.auth.AuthUI;
import com.firebase.ui.auth.ui.ResultCodes;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.MutableData;
import com.google.firebase.database.Transaction;

import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;
import torrivia.chatmycar.R;
import torrivia.chatmycar.Tool.CheckPlateInput;

import java.util.Arrays;

public class CarCreation extends Activity {

    /**
     * Request code for the AuthUI sign-in activity, matched again in onActivityResult.
     */
    private static final int RC_SIGN_IN = 2;


    EditText mEnterName, mEnterRegion;
    TextView mEnterSpace;
    Button createBtn;
    FirebaseAuth auth;
    Spinner mEnterCountry;
    LinearLayout mainLayout;
    /**
     * Set only by the spinner listener and read by saveUser, so it always holds the last country
     * the spinner reported.
     */
    private String userCountry;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Typeface feFont = Typeface.createFromAsset(getAssets(), "fonts/fefont.ttf");
        setContentView(R.layout.activity_create_user);
        mEnterName = (EditText) findViewById(R.id.userCreationName);
        mEnterName.setTypeface(feFont);
        mEnterName.setImeOptions(EditorInfo.IME_ACTION_DONE);
        mEnterRegion = (EditText) findViewById(R.id.userCreationRegion);
        mEnterRegion.setTypeface(feFont);
        mEnterCountry = (Spinner) findViewById(R.id.userCreationCountry);
        mEnterSpace = (TextView) findViewById(R.id.userCreationSpace);
        createBtn = (Button) findViewById(R.id.userCreationSignUpBtn);
        mainLayout = (LinearLayout) findViewById(R.id.carCreationMainLayout);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
                R.array.country_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mEnterCountry.setAdapter(adapter);
        // Starts on the "D" entry of the country array; when the spinner reports the selection,
        // the listener below fills userCountry and adjusts the layout.
        int spinnerPosition = adapter.getPosition("D");
        mEnterCountry.setSelection(spinnerPosition);
        mEnterCountry.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                ((TextView) view).setTextColor(Color.WHITE);
                ((TextView) view).setTypeface(Typeface.DEFAULT_BOLD);
                // The view is the TextView built from simple_spinner_item, so its label becomes
                // the country code.
                userCountry = (String) ((TextView) view).getText();
                // A fresh checker for each selection rearranges the region, name and spacer views
                // for the chosen country's plate layout.
                CheckPlateInput plate = new CheckPlateInput(getApplicationContext(), mEnterRegion, mEnterName, createBtn, mEnterSpace, userCountry);
                plate.changeCountryLayout();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        // Signs in at once if nobody is signed in, so a user normally exists by the time the
        // transaction runs.
        loginFirebase();
        createBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled against double submission; the failure branches of the transaction's
                // onComplete enable it again, and success finishes the activity.
                createBtn.setEnabled(false);
                saveUser();
            }
        });

    }

    public void saveUser() {
        CheckPlateInput checkPlateInput = new CheckPlateInput(this, mEnterRegion, mEnterName, createBtn, userCountry);
        // Validation yields null for rejected input, and then nothing is written.
        final Car mUser = checkPlateInput.validate();
        if (mUser != null) {
            FirebaseDatabase database = FirebaseDatabase.getInstance();
            // Keyed by the plate's hyphen-joined string, so each plate node holds exactly one
            // owner uid.
            DatabaseReference mFirebaseDatabaseReference = database.getReference().child("cars").child("users").child(mUser.convertToString());
            showSnackbar(getString(R.string.loading));
            mFirebaseDatabaseReference.runTransaction(new Transaction.Handler() {

                @Override
                public Transaction.Result doTransaction(MutableData mutableData) {
                    // Firebase may run this handler more than once; aborting when nobody is signed
                    // in leaves the node untouched.
                    if (FragmentPager.getAuth().getCurrentUser() == null) {
                        return Transaction.abort();
                    } else if (mutableData.getValue() == null) {
                        mutableData.setValue(FragmentPager.getAuth().getCurrentUser().getUid());
                        return Transaction.success(mutableData);
                    } else if (FragmentPager.getAuth().getCurrentUser().getUid().equals(mutableData.getValue())) {
                        return Transaction.success(mutableData);
                    } else {
                        return Transaction.abort();
                    }
                }

                @Override
                public void onComplete(DatabaseError databaseError, boolean b, DataSnapshot dataSnapshot) {
                    // Decides by the stored value rather than the committed flag: a value equal to
                    // the user's uid means success, whether newly claimed or already owned.
                    if (FragmentPager.getAuth().getCurrentUser() == null) {
                        showSnackbar(getString(R.string.no_auth));
                        loginFirebase();
                        createBtn.setEnabled(true);
                    } else if (dataSnapshot == null || dataSnapshot.getValue() == null) {
                        // no stored owner: the database failed, so the user may try again
                        showSnackbar(getString(R.string.plate_not_registered));
                        createBtn.setEnabled(true);
                    } else if (dataSnapshot.getValue().equals(FragmentPager.getAuth().getCurrentUser().getUid())) {
                        // Hands the plate parts back to the caller before the success message is
                        // shown.
                        finishCreationActivity(mUser);
                        showSnackbar(getString(R.string.plate_registered));
                    } else {
                        showSnackbar(getString(R.string.plate_already_registered));
                        createBtn.setEnabled(true);
                    }
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the sign-in request is handled; failures other than cancellation or no network show
        // no message.
        if (requestCode == RC_SIGN_IN) {
            if (resultCode == RESULT_OK) {
                // Successfully signed in
                return;
            } else {
                // Sign in failed
                if (resultCode == RESULT_CANCELED) {
                    // Sign in cancelled
                    showSnackbar(getString(R.string.sign_in_cancelled));
                    return;
                }

                // ResultCodes defines this as 10, which keeps it apart from the standard RESULT_OK
                // and RESULT_CANCELED.
                if (resultCode == ResultCodes.RESULT_NO_NETWORK) {
                    showSnackbar(getString(R.string.no_internet_connection));
                    return;
                }
            }
        }
    }

    private void finishCreationActivity(Car mUser) {
        Intent returnIntent = new Intent();
        // Parts are sent as separate extras; region is null for plates parsed without a region
        // part.
        returnIntent.putExtra("name", mUser.getName());
        returnIntent.putExtra("region", mUser.getRegion());
        returnIntent.putExtra("country", mUser.getCountry());
        setResult(RESULT_OK, returnIntent);
        finish();
    }

    private void showSnackbar(String string) {
        // Anchored on the main layout and shown for the long duration.
        Snackbar snackbar = Snackbar.make(mainLayout, string, Snackbar.LENGTH_LONG);
        snackbar.show();
    }

    private void loginFirebase() {
        // Refreshes the auth field, while the transaction code reads the user through
        // FragmentPager.getAuth().
        auth = FirebaseAuth.getInstance();
        if (auth.getCurrentUser() == null) {
            // Offers email and Google sign-in, and the result returns to onActivityResult under
            // RC_SIGN_IN.
            startActivityForResult(AuthUI.getInstance().createSignInIntentBuilder()
                    .setProviders(
                            Arrays.asList(
                                    new AuthUI.IdpConfig.Builder(AuthUI.EMAIL_PROVIDER).build(),
                                    new AuthUI.IdpConfig.Builder(AuthUI.GOOGLE_PROVIDER).build()))
                    .build(), RC_SIGN_IN);
        }
    }
}
