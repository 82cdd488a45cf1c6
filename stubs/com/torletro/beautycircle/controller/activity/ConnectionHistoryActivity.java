package com.torletro.beautycircle.controller.activity;

import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.torletro.beautycircle.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for outside code: the community SDK's debug page listing network requests, each
 * with its time since the time base.
 */
public class ConnectionHistoryActivity extends BaseActivity {
    private static volatile long timeBase;
    private static volatile List<?> records = new ArrayList<>();

    /** Sets the time from which the listed times count (the process start). */
    public static void setTimeBase(long time) {
        timeBase = time;
    }

    /** Sets the records that the next page lists. */
    public static void setRecords(List<?> list) {
        records = new ArrayList<>(list);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        List<String> lines = new ArrayList<>();
        long now = System.currentTimeMillis();
        lines.add("+" + (now - timeBase) + " ms since start");
        for (Object record : records) {
            lines.add(String.valueOf(record));
        }
        ListView list = new ListView(this);
        list.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, lines));
        setContentView(list);
    }
}
