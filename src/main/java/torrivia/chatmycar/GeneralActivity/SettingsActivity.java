/*
 * Runs the settings screen: a nickname editor, a spinner for the post time range, a GPS checkbox
 * and a logout button. Each setting is stored in its own SharedPreferences file whose name is the
 * same constant as the key inside it. The time spinner turns positions into minutes with
 * getTimeFromIndex and turns the stored minutes back into a position with getIndexFromTime, so the
 * two must stay in step. Logout signs out through Firebase AuthUI and then opens FragmentPager.
 */
package torrivia.chatmycar.GeneralActivity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;

import com.firebase.ui.auth.AuthUI;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;
import torrivia.chatmycar.R;

public class SettingsActivity extends AppCompatActivity {

    private static final String TAG = "SettingsActivity";


    EditText nickEdit;
    Button nickSaveBtn;
    CheckBox gpsCheckBox;
    Spinner timeSpinner;
    Button logoutButton;
    /**
     * Each key is also used as the name of the preferences file that holds it.
     */
    public static final String nickNameKey = "nickNameKey1";
    public static final String postTimeKey = "postTimeKey";
    public static final String gpsEnabledKey = "gpsEnabledKey";


    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Initialize everything
        ActionBar actionBar = getSupportActionBar();
        // The up arrow enabled here is handled in onOptionsItemSelected by finishing the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(R.string.settings);

        // Logout button
        logoutButton = (Button) findViewById(R.id.logOut);
        logoutButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                logOut();
            }
        });
        ////////////
        // Change displayname
        nickEdit = (EditText) findViewById(R.id.nickEditText);
        nickSaveBtn = (Button) findViewById(R.id.nickSaveBtn);

        // The field is prefilled from FragmentPager, not from the preferences file that
        // setDisplayName writes.
        nickEdit.setText(FragmentPager.getDisplayName());

        nickSaveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A name is saved only when validateNick passes; otherwise the error is shown on
                // the field and nothing is stored.
                if (validateNick()){
                    setDisplayName(nickEdit.getText().toString());
                }
            }
        });
        /////////////
        // Spinner
        timeSpinner = (Spinner)findViewById(R.id.timeSpinner);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.time_array, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        timeSpinner.setAdapter(adapter);
        // Stored minutes become a spinner position, for example 30 gives index 2, and the default
        // of 60 gives index 3.
        timeSpinner.setSelection(getIndexFromTime(getTimeRange()));
        timeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Also fires for the initial selection, which writes back the value just loaded.
                setTimeRange(getTimeFromIndex(i));
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });

        // gps CheckBox
        gpsCheckBox = (CheckBox)findViewById(R.id.gpsCheckBox);
        SharedPreferences sharedPref = getSharedPreferences(gpsEnabledKey, MODE_PRIVATE);
        // Defaults to true when no value has been stored yet.
        gpsCheckBox.setChecked(sharedPref.getBoolean(gpsEnabledKey, true));
        gpsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                SharedPreferences sharedPref = getSharedPreferences(gpsEnabledKey, MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();
                editor.putBoolean(gpsEnabledKey, b);
                // commit writes synchronously before the listener returns.
                editor.commit();
            }
        });

    }

    /**
     * Maps positions 0 to 4 to 5, 10, 30, 60 and 120 minutes; any other index falls back to 60.
     */
    private int getTimeFromIndex(int i) {
        int time = 60;
        switch (i){
            case 0:
                time = 5;
                break;
            case 1:
                time = 10;
                break;
            case 2:
                time = 30;
                break;
            case 3:
                time = 60;
                break;
            case 4:
                time = 120;
                break;
        }
        return time;
    }
    /**
     * Inverse of getTimeFromIndex; minutes outside the five known values fall back to index 0, so
     * 45 selects the 5-minute entry.
     */
    private int getIndexFromTime(int i) {
        int time = 0;
        switch (i){
            case 5:
                time = 0;
                break;
            case 10:
                time = 1;
                break;
            case 30:
                time = 2;
                break;
            case 60:
                time = 3;
                break;
            case 120:
                time = 4;
                break;
        }
        return time;
    }

    /**
     * Stored under nickNameKey in the file of the same name, with a synchronous commit.
     */
    public void setDisplayName(String nickName){
        SharedPreferences sharedPref = getSharedPreferences(nickNameKey, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(nickNameKey, nickName);
        editor.commit();
    }
    public void setTimeRange(int range){
        SharedPreferences sharedPref = getSharedPreferences(postTimeKey, MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putInt(postTimeKey, range);
        editor.commit();
    }
    public int getTimeRange(){
        SharedPreferences sharedPref = getSharedPreferences(postTimeKey, MODE_PRIVATE);
        // Returns 60 when nothing has been saved, which matches the fallback in getTimeFromIndex.
        return sharedPref.getInt(postTimeKey, 60);
    }

    /**
     * Accepts 3 to 15 characters inclusive. The empty check comes first so an empty field gets its
     * own message, "ab" is rejected as too short, and a valid name clears any earlier error.
     */
    private boolean validateNick(){

        boolean valid = false;

        String nickName = nickEdit.getText().toString();

        if(nickName.isEmpty()){
            nickEdit.setError(getString(R.string.enter_your_nickname));
        }
        else if(nickName.length() > 15){
            nickEdit.setError(getString(R.string.name_too_long));
        }
        else if(nickName.length() < 3){
            nickEdit.setError(getString(R.string.name_too_short));
        }
        else {
            nickEdit.setError(null);
            valid = true;
        }
        return valid;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home finishes this activity and returns to the previous screen; other items go to the
        // superclass.
        boolean handled;
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                handled = true;
                break;

            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }

        return handled;
    }


    /**
     * signOut is asynchronous; onComplete fires whether it succeeded or failed, so FragmentPager
     * is opened either way.
     */
    private void logOut() {
        AuthUI.getInstance()
                .signOut(this)
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // user is now signed out
                        startFragmentPagerActivity();
                    }
                });
    }
    private void startFragmentPagerActivity() {
        // A plain intent with no flags, so this activity is not finished and stays on the back
        // stack.
        Intent i = new Intent(this, FragmentPager.class);
        startActivity(i);
    }

}
