/*
 * Builds the chat panel from its layout and keeps the message list, input field and send button as
 * fields. A click on send passes non-empty input to the native sendChat and then clears the field.
 * addChatMessage appends one coloured, styled line per call, then scrolls to the bottom.
 */
package org.peldaren.vp;

import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * Chat panel. Its text field and send button are looked up from the inflated layout, and messages
 * are appended as TextViews in the requested colour and style.
 */
public class ChatFragment extends Fragment {
    EditText chatInput;
    Button sendButton;
    LinearLayout chatLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so the root element's layout parameters are not applied
        // against the container.
        View mainView = inflater.inflate(R.layout.chat, null);
        chatLayout = (LinearLayout) mainView.findViewById(R.id.chatMessages);
        chatInput = (EditText) mainView.findViewById(R.id.chatInput);
        sendButton = (Button) mainView.findViewById(R.id.sendButton);

        sendButton.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                String text = chatInput.getText().toString();
                // Empty input is neither sent nor cleared.
                if(text.length() > 0) {
                    sendChat(text);
                    chatInput.setText("");
                }
            }
        });
        return mainView;
    }

    public void addChatMessage(String username, String messageText, int color, boolean bold, boolean italics) {
        TextView message = new TextView(getActivity());
        message.setText(username + ":\t" + messageText);
        message.setTextColor(color);
        // The flags are OR-ed, so bold plus italics gives BOLD | ITALIC, which is BOLD_ITALIC, and
        // neither gives NORMAL.
        message.setTypeface(null, (bold ? Typeface.BOLD : Typeface.NORMAL) | (italics ? Typeface.ITALIC : Typeface.NORMAL));
        chatLayout.addView(message);
        // The scroll waits 100 ms so it uses the height after the new line has been laid out. It
        // casts chatLayout's parent to ScrollView.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                ((ScrollView) chatLayout.getParent()).scrollTo(0, chatLayout.getHeight());
            }
        }, 100);
    }
    
    private native void sendChat(String message);
}
