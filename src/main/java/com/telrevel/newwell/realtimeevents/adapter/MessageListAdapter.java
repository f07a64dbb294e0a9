/*
 * Turns each Message into a two-part row. The header shows sender, receiver and creation time, and
 * the body shows the message content. Rows are inflated once and refilled when recycled. The
 * receiver falls back to a localized "to all" text when the message names no single receiver.
 */
package com.telrevel.newwell.realtimeevents.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.telrevel.newwell.droid.shared.dao.Message;
import com.telrevel.newwell.droid.utils.SharedUtils;
import com.telrevel.newwell.realtimeevents.R;
import com.telrevel.newwell.realtimeevents.utils.Utils;

import java.util.List;

public class MessageListAdapter extends ArrayAdapter<Message>{
    /**
     * Kept for the string lookup in getView. It is the same context that is passed to the
     * superclass.
     */
    private Context context = null;
    public MessageListAdapter(Context context, int textViewResourceId, List<Message> listData) {
        super(context, textViewResourceId, listData);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if(convertView==null){
            LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = vi.inflate(R.layout.message_view_item, null);
        }
        Message item = getItem(position);
        if(item!= null) {

            TextView tv =(TextView)convertView.findViewById(R.id.message_from);
            if(tv!=null) {

                // Starts as the to_all string. It is replaced by the receiver's full name only
                // when both first and last names are non-null, so a message with just one of them
                // still shows the to-all text.
                String receiverLine = context.getResources().getString(R.string.to_all);
                if ((item.getReceiverFirstName()!= null) &&
                        (item.getReceiverLastName()!= null)){
                    receiverLine = item.getReceiverFirstName()+ " " + item.getReceiverLastName();
                }

                // Builds two lines: "sender - receiver", then CRLF, then the creation time as
                // formatted by SharedUtils.getReadableTime. For example, Ann Lee to Bob Roe gives
                // "Ann Lee - Bob Roe" on the first line.
                String persons = item.getSenderFirstName() +" " + item.getSenderLastName() + " - " + receiverLine + "\r\n";
                persons += SharedUtils.getReadableTime(item.getTimeCreated());
                tv.setText(persons);
                tv.setTextColor(Utils.LIST_ITEM_TEXT_COLOR);

            }

            // The variable is reused for the content view. A missing message_from view does not
            // stop the content from being set.
            tv =(TextView)convertView.findViewById(R.id.message_content);
            if(tv!=null) {
                String info = item.getContent();
                tv.setText(info);
                tv.setTextColor(Utils.LIST_ITEM_TEXT_COLOR);
            }
        }
        return convertView;
    }


    private int selection= -1;
    public void setSelection(int i){
        if(selection==i) selection=-1;
        else selection = i;
        notifyDataSetChanged();
    }
    
    public int getSelection() {
        return selection;
    }
}
