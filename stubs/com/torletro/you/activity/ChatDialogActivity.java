package com.torletro.you.activity;

/** Stands in for outside code: ChatDialogActivity. */
public class ChatDialogActivity {
}
