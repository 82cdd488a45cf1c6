package com.torletro.you.activity;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Stands in for outside code: the chat with a beauty advisor. Chat needs the chat server, which
 * can't be reached here, so the page says so.
 */
public class ChatDialogActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("Chat is not available.");
        setContentView(view);
    }
}
