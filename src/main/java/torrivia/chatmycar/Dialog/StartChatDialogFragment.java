/*
 * Shows a dialog where the user types a licence-plate region and name and picks a country, then
 * builds a Car from those fields. newInstance stores the callback, onCreateDialog calls initView
 * to inflate and wire the form, and the OK button's handler asks CheckPlateInput to validate. The
 * Car reaches the callback only when validation returns one, and only then does the dialog close.
 * The spinner's listener keeps startChatCountry current, and the OK handler reads that field.
 */
package torrivia.chatmycar.Dialog;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.MainActivity.FragmentPager.FragmentPager;
import torrivia.chatmycar.R;
import torrivia.chatmycar.Tool.CheckPlateInput;

/**
 * Dialog Fragment to add a car you want to start a conversation with. Returns a "Car" object.
 */

public class StartChatDialogFragment extends DialogFragment {

    // Callback Interface
    public interface OnDialogOkListener {
        /**
         * Receives the Car built by CheckPlateInput.validate; it is never called with null.
         */
        void onDialogOk(Car mUser);
    }

    private View view; // The view
    /**
     * Static, so it is shared by every instance, and each newInstance call replaces the listener
     * set by the previous one.
     */
    private static OnDialogOkListener onDialogOkListener;

    private EditText startChatRegionEditText;
    private EditText startChatNameEditText;
    private TextView startChatSpace;
    private Button startChatBtn;
    private Spinner startChatCountrySpinner;
    /**
     * Assigned only in the spinner's onItemSelected and read when OK is pressed; it stays null
     * until the spinner reports a selection.
     */
    private String startChatCountry;


    /**
     * The arguments bundle is left empty; the only input is the listener, which goes into the
     * static field.
     */
    public static StartChatDialogFragment newInstance(OnDialogOkListener onDialogOkListener) {
        StartChatDialogFragment frag = new StartChatDialogFragment();
        StartChatDialogFragment.onDialogOkListener = onDialogOkListener;
        Bundle args = new Bundle();
        frag.setArguments(args);
        return frag;
    }
    // newInstance constructor for creating fragment with arguments

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // Must run before the builder is set up, because setView below uses the view field that
        // initView fills.
        initView();

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

        // Set the title
        alertDialogBuilder.setTitle(R.string.title_start_chat_dialog);

        // Set the view
        alertDialogBuilder.setView(view);

        // Add the buttons
        alertDialogBuilder.setPositiveButton(R.string.ok_start_chat_dialog, null);
        alertDialogBuilder.setNegativeButton(R.string.cancel_start_chat_dialog, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (dialog != null){
                    dialog.dismiss();
                }
            }
        });

        Dialog dialog = alertDialogBuilder.create(); // create

        // The positive button was added with a null listener and is wired here, once the dialog is
        // shown.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface dialog) {

                // getButton returns the button only after the dialog is shown, which is why this
                // lookup sits in onShow.
                Button button = ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE);

                // Setting our own click listener replaces AlertDialog's default click handling, so
                // pressing OK no longer auto-dismisses and invalid input keeps the dialog open.
                button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // With no listener set, pressing OK does nothing and the dialog stays
                        // open.
                        if (onDialogOkListener != null) {
                            // Create the Car object
                            CheckPlateInput checkPlateInput = new CheckPlateInput(getActivity(),
                                    startChatRegionEditText, startChatNameEditText, startChatBtn, startChatSpace, startChatCountry);
                            // CheckPlateInput is built from the field values at click time; a null
                            // result means validation failed, and the dialog stays open.
                            Car mUser = checkPlateInput.validate();

                            // if validation succeeded dismiss dialog
                            if(mUser != null) {
                                // The callback runs before dismiss, so it receives the Car while
                                // the dialog is still showing.
                                onDialogOkListener.onDialogOk(mUser);
                                dialog.dismiss();
                            }
                        }
                    }
                });
            }
        });
        return dialog;
    }

    /**
     *  Initialize everything in the view
     */
    private void initView(){

        // Inflated with a null root; this view becomes the dialog's content through the builder.
        view = getActivity()
                .getLayoutInflater().inflate(R.layout.dialog_start_chat, null);

        // UI Items
        startChatRegionEditText = (EditText) view.findViewById(R.id.startChatRegionDialog);
        startChatNameEditText = (EditText) view.findViewById(R.id.startChatNameDialog);
        startChatSpace = (TextView) view.findViewById(R.id.startChatSpaceDialog);
        // The font is loaded from assets each time the dialog is created and applied to both plate
        // fields.
        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/fefont.ttf");
        startChatRegionEditText.setTypeface(font);
        startChatNameEditText.setTypeface(font);

        // Country Spinner
        startChatCountrySpinner = (Spinner)view.findViewById(R.id.startChatCountrySpinnerDialog);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getActivity(), R.array.country_array,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        startChatCountrySpinner.setAdapter(adapter);

        // Set country of current tab
        if(FragmentPager.getCurrentCar() != null){
            // The current tab's car takes priority; the own car's country is used only when no
            // current car exists.
            int spinnerPosition = adapter.getPosition(FragmentPager.getCurrentCar().getCountry());
            startChatCountrySpinner.setSelection(spinnerPosition);

        }
        // If current tab is empty set country of user
        else if(FragmentPager.getOwnCar() != null){
            int spinnerPosition = adapter.getPosition(FragmentPager.getOwnCar().getCountry());
            startChatCountrySpinner.setSelection(spinnerPosition);
        }

        // Android normally fires onItemSelected for the initial selection as well, which is how
        // startChatCountry gets set before OK can be pressed.
        startChatCountrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                ((TextView) view).setTextColor(Color.WHITE);
                ((TextView)view).setTypeface(Typeface.DEFAULT_BOLD);
                // The country is taken from the displayed label of the selected country_array
                // entry.
                startChatCountry = (String) ((TextView) view).getText();

                // Call changeCountryLayout()
                CheckPlateInput checkPlateInput = new CheckPlateInput(getActivity(),
                        startChatRegionEditText, startChatNameEditText, startChatBtn, startChatSpace, startChatCountry);
                // A fresh CheckPlateInput is built with the newly chosen country before
                // changeCountryLayout is called on it.
                checkPlateInput.changeCountryLayout();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

    }
}
