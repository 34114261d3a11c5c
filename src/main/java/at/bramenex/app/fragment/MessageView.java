/*
 * Shows a chat panel inside a sliding layer: a list of timestamped messages and a text box whose
 * Send button or Enter key posts the typed text. A sent text is first appended locally under the
 * user id "me" and then handed to MainActivity.sendTextMessage, while other code can append
 * incoming text through addMessage. The inner MessageAdapter keeps the messages in memory and
 * picks a row layout by sender, so the user's own lines and other senders' lines are drawn
 * differently. Opening the layer switches the window to pan mode and hides the toolbar, and
 * closing it hides the soft keyboard.
 */
package at.bramenex.app.fragment;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import at.bramenex.app.MainActivity;
import at.bramenex.app.R;
import at.bramenex.app.widget.SlidingLayer;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class MessageView extends SlidingFragment
{

    /**
     * Created in onCreateView, so addMessage must not be called before the view exists; it holds
     * every message the list shows.
     */
    private MessageAdapter mMessageAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_messages, container, false);
        // Records which sliding layer this fragment drives; the same id is looked up again below
        // to attach the interaction listener.
        setSlidingLayerId(R.id.slideout_message);

        // Prepare list of messages
        ListView listView = (ListView) view.findViewById(R.id.message_list);
        mMessageAdapter = new MessageAdapter();
        listView.setAdapter(mMessageAdapter);

        // Button.Send
        Button send = (Button)view.findViewById(R.id.send_button);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendText();
            }
        });

        // EditText.Submit
        EditText edittext = (EditText) view.findViewById(R.id.message_text);
        edittext.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Enter matches on both ACTION_DOWN and ACTION_UP; only the key down sends the
                // text and toggles the keyboard.
                if((event.getAction() == KeyEvent.ACTION_DOWN ||
                    event.getAction() == KeyEvent.ACTION_UP) &&
                    keyCode == KeyEvent.KEYCODE_ENTER)
                {
                    // Perform action on key press
                    if (event.getAction() == KeyEvent.ACTION_DOWN) {
                        sendText();
                        InputMethodManager imm = (InputMethodManager)getView().getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // After each Enter send the soft keyboard is toggled, which hides it when
                        // it is showing.
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                    }
                    // Returning true for both key actions consumes Enter, so the EditText never
                    // handles that key itself.
                    return true;
                } else {
                    // Every other key falls through to the EditText's normal handling.
                    return false;
                }
            }
        });

        SlidingLayer layer = (SlidingLayer) view.findViewById(R.id.slideout_message);
        // Registers this fragment as the layer's interaction listener.
        layer.setOnInteractListener(this);

        return view;
    }

    /**
     * Wraps the text in a Message stamped with the current time and appends it, and the list
     * redraws at once. A user id equal to "me" selects the own-message row layout in the adapter.
     */
    public void addMessage(String userid, String msg)
    {
        mMessageAdapter.addMessage(new Message(userid, msg));
    }

    public void sendText()
    {
        EditText msg = (EditText) getView().findViewById(R.id.message_text);
        CharSequence text = msg.getText();
        // Empty input sends nothing and leaves the box untouched.
        if(text.length() > 0) {
            msg.setText("");

            MainActivity main = (MainActivity) getActivity();
            // The text is shown locally as the user's own message before it is passed to the
            // activity for sending.
            addMessage("me", text.toString());
            main.sendTextMessage(text.toString());
        }
    }

    @Override
    public void onOpen() {
        // Pan mode shifts the window instead of resizing it when the keyboard opens, so the layer
        // keeps its size while the user types.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        MainActivity main = (MainActivity)getActivity();
        main.hideToolbar();
    }

    @Override
    public void onClose() {
        MainActivity main = (MainActivity) getActivity();
        main.hideSoftKeyBoard();
    }

    /**
     * One chat entry: sender id, text and a timestamp that is either the moment of creation or a
     * given date.
     */
    private class Message
    {
        private Date    mDate;
        private String  mUserId;
        private String  mMessage;

        public Message(String userid, String msg) {
            mUserId = userid;
            mMessage = msg;
            // The time is taken here, at creation, and the row later shows it as the message time.
            mDate = new Date();
        }

        public Message(String userid, String msg, Date date) {
            mUserId = userid;
            mMessage = msg;
            mDate = date;
        }

        public String getMessage() { return mMessage; }
        public Date getDate() { return mDate; }
        public String getUserId() { return mUserId; }
    }

    /**
     * Feeds the ListView from an in-memory list; every change calls notifyDataSetChanged so the
     * list redraws.
     */
    private class MessageAdapter extends BaseAdapter
    {
        private ArrayList<Message> mMessages = new ArrayList<Message>();

        public int getCount() {
            return mMessages.size();
        }

        public Object getItem(int position) {
            return mMessages.get(position);
        }

        public long getItemId(int position) {
            // Positions double as ids, so an item's id changes whenever the list is replaced.
            return position;
        }

        /**
         * Inflates a fresh row for each position, choosing the layout by whether the sender id
         * equals "me", then fills whichever of the text, time and avatar views that layout
         * contains; a view the layout lacks is skipped.
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            Message m = mMessages.get(position);
            View v;

            if(m.getUserId().equals("me")) {
                v = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview_message_row_me, null);
            } else {
                v = ((LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.listview_message_row, null);
            }

            if (m != null)
            {
                TextView tt = (TextView) v.findViewById(R.id.top_text);
                TextView bt = (TextView) v.findViewById(R.id.bottom_text);
                ImageView iv = (ImageView) v.findViewById(R.id.avatar);

                if (tt != null) {
                    tt.setText(m.getMessage());
                }

                if(bt != null) {
                    Locale locale = Locale.getDefault();
                    // Only the time of day is shown, in the default locale's medium style, such as
                    // 3:07:15 PM in a US locale.
                    DateFormat formatter = DateFormat.getTimeInstance(DateFormat.MEDIUM, locale);
                    String date = formatter.format(m.getDate());
                    bt.setText(date);
                }

                if(iv != null) {
                    MainActivity activity = (MainActivity) getActivity();
                    // The avatar is fetched from the activity's rtc() object, keyed by the
                    // message's sender id.
                    Bitmap bm = activity.rtc().getAvatar(m.getUserId());
                    iv.setImageBitmap(bm);
                }
            }

            return v;
        }

        /**
         * Keeps the passed list itself rather than a copy, so later changes to that list reach the
         * adapter once it is notified.
         */
        public void updateMessages(ArrayList<Message> messages) {
            mMessages = messages;
            notifyDataSetChanged();
        }

        public void addMessage(Message message) {
            mMessages.add(message);
            notifyDataSetChanged();
        }
    }
}
