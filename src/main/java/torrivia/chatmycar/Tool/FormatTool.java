/*
 * Formats cars, chat ids, timestamps and distances as display strings. A car becomes
 * country-region-name, and createChatChildId orders two such strings so both partners derive the
 * same chat key. formatTime picks a relative or absolute form by the message's age against the
 * current clock, and formatDistance shows metres or whole kilometres. The stored context only
 * supplies localized strings.
 */
package torrivia.chatmycar.Tool;

import android.content.Context;

import com.example.root.myapplication.backend.carTalkApi.model.Post;

import torrivia.chatmycar.Car.Car;
import torrivia.chatmycar.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class FormatTool {

    Context context;

    public FormatTool(Context context){

        this.context = context;
    }


    public String getString(Car user){

        // If getRegion returns null, string concatenation puts "null" in the middle part.
        String userString = user.getCountry() + "-" + user.getRegion() + "-" + user.getName();

        return userString;
    }

    public String createChatChildId(Car user, Car partner){

        String mName = getString( user );
        String mPartnerName = getString( partner );

        String mChatId;

        // Create unique ID for messages between users

        if(mName.compareTo( mPartnerName ) < 0){
            // For example, "D-M-AB12" compared with "A-W-XY9" is positive, so the id is
            // "A-W-XY9?D-M-AB12" whichever side calls. Equal strings take the else branch and give
            // the same result.
            mChatId = mName + "?" + mPartnerName;
        } else{
            mChatId = mPartnerName + "?" + mName;
        }

        return mChatId;
    }

    public String formatTime(long timeInMillis){

        String timeString = null;

        // Negative times are turned into their absolute value before any comparison.
        if(timeInMillis < 0){
            timeInMillis = -timeInMillis;
        }

        Calendar cTodayCal = Calendar.getInstance();
        Calendar cYesterdayCal = Calendar.getInstance();
        cYesterdayCal.add( Calendar.DAY_OF_MONTH, -1);
        Calendar cMsgCal = Calendar.getInstance();
        cMsgCal.setTimeInMillis(timeInMillis);

        long diff = cTodayCal.getTimeInMillis() - timeInMillis;

        // Age is measured against now, so a time in the future gives a negative diff and shows as
        // now.
        if(diff < 60000){ // < 1 min
            timeString = context.getString( R.string.now );
        } else if(diff < 3600000){  // < 1 hour
            // Shows whole minutes, truncated: a diff of 150000 ms gives "2 min".
            timeString = String.valueOf( (int) diff / 60000 ) + " min";
        } else if(cTodayCal.get( Calendar.DAY_OF_YEAR ) == cMsgCal.get( Calendar.DAY_OF_YEAR ) &&
                cTodayCal.get( Calendar.YEAR ) == cMsgCal.get( Calendar.YEAR ) ){   // Today
            // Reached for messages more than an hour old that still fall on today's calendar date.
            SimpleDateFormat sdf1 = new SimpleDateFormat( "HH:mm" );
            timeString = sdf1.format(timeInMillis);
        } else if(cYesterdayCal.get( Calendar.DAY_OF_YEAR ) == cMsgCal.get( Calendar.DAY_OF_YEAR ) &&
                cYesterdayCal.get( Calendar.YEAR ) == cMsgCal.get( Calendar.YEAR ) ){   // Yesterday
            // Yesterday is matched by calendar day and year, not by a 24-hour window.
            timeString = context.getString( R.string.yesterday );
        } else {    //  > 1 day
            SimpleDateFormat sdf2 = new SimpleDateFormat( "dd.MM.yyyy" );
            timeString = sdf2.format( timeInMillis );
        }

        return timeString;

    }

    public String formatDistance(Post post){

        String distance;

        float dis = 9.8765434E08F; // marker for an unknown distance

        if(post.getDistance() != null){
            dis = post.getDistance();
        }

        // A null distance keeps the marker value and so prints ERROR.
        if(dis == 9.8765434E08F){
            distance = "ERROR";
        } else if(dis > 1000){
            // Kilometres are truncated: 1500 gives "1km", while exactly 1000 is not greater and
            // gives "1000m".
            distance = String.valueOf((int)(dis / 1000)) + "km";
        } else {
            distance = String.valueOf((int)(dis)) + "m";
        }
        return distance;
    }

    /**
     * Applies the same rules as the Post overload, but to a float the caller already has.
     */
    public String formatDistance(float dis){

        String distance;

        if(dis == 9.8765434E08F){
            distance = "ERROR";
        } else if(dis > 1000){
            distance = String.valueOf((int)(dis / 1000)) + "km";
        } else {
            distance = String.valueOf((int)(dis)) + "m";
        }
        return distance;
    }
}
