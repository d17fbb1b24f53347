/*
 * Holds the views of one chat row, looked up once in the constructor from the row view. The
 * adapter built in OverViewFragment is given this class, creates it with each inflated row, and
 * then fills these public fields in populateViewHolder.
 */
package torrivia.chatmycar.MainActivity.ChatOverView;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import torrivia.chatmycar.R;

public class OverViewHolder extends RecyclerView.ViewHolder {

    public TextView nameTextView;
    public TextView messageTextView;
    public TextView timeTextView;
    public TextView newMessagesTextView;
    /**
     * The whole row: the fragment switches it between VISIBLE and GONE and attaches the click
     * listener to it.
     */
    public View messageLayout;


    public OverViewHolder(View v) {
        super(v);

        nameTextView = (TextView) itemView.findViewById(R.id.overViewItemNameView);
        messageTextView = (TextView) itemView.findViewById(R.id.overViewItemTextView);
        newMessagesTextView = (TextView) itemView.findViewById(R.id.overViewItemNewMsgs);
        timeTextView = (TextView) itemView.findViewById(R.id.overViewItemTime);
        messageLayout = itemView.findViewById(R.id.overViewItemLayout);
    }


}
