/*
 * Validates licence plate input from two text fields and turns it into a Car. The country decides
 * the form: getInputType puts the listed countries in AREA_NAME, which takes a region plus a name,
 * and all others in NAME, which takes a name only. validate reads the fields, sets or clears an
 * error on each, and returns a Car only when every check passed, clearing both fields on success.
 * changeCountryLayout shows or hides the region field and spacer for the same country.
 */
package torrivia.chatmycar.Tool;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.R;

public class CheckPlateInput {

    private EditText editTextRegion;
    private EditText editTextName;
    private Button createBtn;
    private Context context;
    public static final int AREA_NAME = 1;
    public static final int NAME = 2;
    private String name;
    private String country;
    private TextView space;
    private String region;


    public CheckPlateInput(Context context, EditText editTextRegion, EditText editTextName,
                           Button createBtn, TextView space, String country) {
        this.editTextRegion = editTextRegion;
        this.editTextName = editTextName;
        this.createBtn = createBtn;
        this.context = context;
        this.space = space;
        this.country = country;
    }

    public CheckPlateInput(Context context, EditText editTextRegion, EditText editTextName,
                           Button createBtn, String country) {
        this.editTextRegion = editTextRegion;
        this.editTextName = editTextName;
        this.createBtn = createBtn;
        this.context = context;
        this.country = country;
    }

    /**
     * Built without a button or spacer, so those fields stay null and onLoginFailed skips the
     * button.
     */
    public CheckPlateInput(Context context, EditText editTextRegion, EditText editTextName) {
        this.editTextRegion = editTextRegion;
        this.editTextName = editTextName;
        this.context = context;
        // no country given: German plates, the country that car creation preselects
        this.country = "D";
    }

    /**
     * Returns null when any check fails. Checks within one field stop at the first failure, so
     * each field shows at most one error, but both fields are checked so every problem shows at
     * once.
     */
    public Car validate() {
        boolean valid = true;

        name =editTextName.getText().toString();


        Car car = new Car();
        car.setCountry(country);

        // Area-name plates allow at most 8 name characters and 3 region characters. For example,
        // region "M" with name "AB123" passes for D only if GermanAreaCodes has an entry for "M".
        if (getInputType(country) == AREA_NAME) {
            region =editTextRegion.getText().toString();

            if (name.isEmpty()) {
                editTextName.setError(context.getString(R.string.enter_plate_name));
                valid = false;
            } else if (name.length() > 8){
                editTextName.setError(context.getString(R.string.plate_name_too_long));
                valid = false;
            } else if (name.contains(" ")){
                editTextName.setError(context.getString(R.string.plate_can_not_contain_spaces));
                valid = false;
            } else {
                editTextName.setError(null);
            }
            if (region.isEmpty()) {
                editTextRegion.setError(context.getString(R.string.enter_plate_area));
                valid = false;
            } else if (region.length() > 3){
                editTextRegion.setError(context.getString(R.string.area_name_too_long));
                valid = false;
            } else if (GermanAreaCodes.getAreaName(region).equals("-1") && country.equals("D")){
                editTextRegion.setError(context.getString(R.string.area_name_not_listed));
                valid = false;
            } else if (region.contains(" ")){
                editTextRegion.setError(context.getString(R.string.plate_can_not_contain_spaces));
                valid = false;
            } else {
                editTextRegion.setError(null);
            }
            car.setRegion(region);
        } else {

            // Name-only countries allow up to 10 characters and never set a region on the Car.
            if (name.isEmpty()) {
                editTextName.setError(context.getString(R.string.enter_plate_name));
                valid = false;
            } else if (name.length() > 10){
                editTextName.setError(context.getString(R.string.plate_name_too_long));
                valid = false;
            } else if (name.contains(" ")){
                editTextName.setError(context.getString(R.string.plate_can_not_contain_spaces));
                valid = false;
            } else {
                editTextName.setError(null);
            }
        }

        // The name is set even on failure, but that Car is then dropped and null is returned.
        car.setName(name);

        if (!valid) {
            // Re-enables the create button so the user can submit again after fixing the errors.
            onLoginFailed();
            car = null;
        } else {
            // Fields are cleared only on success, so rejected input stays in place for correction.
            editTextRegion.setText("");
            editTextName.setText("");
        }

        return car;
    }

    private void onLoginFailed() {
        if(createBtn != null){
            createBtn.setEnabled( true );
        }
    }

    /**
     * Uses the country fixed at construction. It needs space to be set, which only the first
     * constructor does.
     */
    public void changeCountryLayout(){

        if(getInputType(country) == AREA_NAME){
            editTextRegion.setVisibility(View.VISIBLE);
            space.setVisibility(View.VISIBLE);
        } else {
            editTextRegion.setVisibility(View.GONE);
            space.setVisibility(View.GONE);
        }

    }

    public static int getInputType(String country) {

        // Codes must match exactly and case-sensitively; any code not listed, lower-case ones
        // included, yields NAME.
        if(country.equals("D") || country.equals("FIN") || country.equals("GR") || country.equals("HR")
                || country.equals("LV") || country.equals("LT") || country.equals("L") || country.equals("M")
                    || country.equals("A") || country.equals("PL") || country.equals("SK") || country.equals("SLO")
                        || country.equals("CZ") || country.equals("H")){
            return AREA_NAME;
        } else {
            return NAME;
        }
  }
}
