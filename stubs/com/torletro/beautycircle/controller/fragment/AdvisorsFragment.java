package com.torletro.beautycircle.controller.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.BcLib;
import com.torletro.beautycircle.utility.AccountManager;
import com.torletro.beautycircle.utility.doserver.DoNetworkUser;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Stands in for outside code: the community's list of beauty advisors. It lists the advisers the
 * signed-in user has called, from the consultation server; a tap on one opens the app's call
 * history page (BcLib.getCallHistoryPageClass) with that adviser as its "BAInfo" extra (URL-encoded
 * JSON). A guest, or a user who has called no one, gets a line saying there are none.
 */
public class AdvisorsFragment extends Fragment {
    /** The pages the list can be shown on. */
    public enum Page {
        ONE_ON_ONE_TAB(1);

        private final int value;

        Page(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public static AdvisorsFragment newInstance(int page) {
        AdvisorsFragment fragment = new AdvisorsFragment();
        Bundle args = new Bundle();
        args.putInt("Page", page);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout list = new LinearLayout(inflater.getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        TextView none = new TextView(inflater.getContext());
        none.setGravity(Gravity.CENTER);
        none.setText("No advisors are available.");
        list.addView(none);
        Long userId = AccountManager.getUserId();
        if (userId != null) {
            DoNetworkUser.listCalledBA(userId, 20, null, true).done(new PromisedTask.SimpleCallback<DoNetworkUser.Result<List<DoNetworkUser.BAInfo>>>() {
                @Override
                protected void onDone(DoNetworkUser.Result<List<DoNetworkUser.BAInfo>> result) {
                    if (result == null || result.getResult() == null || result.getResult().isEmpty() || getActivity() == null) {
                        return;
                    }
                    list.removeAllViews();
                    for (DoNetworkUser.BAInfo ba : result.getResult()) {
                        TextView row = new TextView(list.getContext());
                        row.setMinHeight((int) (48 * list.getResources().getDisplayMetrics().density));
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setText(ba.getUser() != null ? ba.getUser().getDisplayName() : "");
                        row.setOnClickListener(v -> openHistory(ba));
                        list.addView(row);
                    }
                }
            });
        }
        return list;
    }

    private void openHistory(DoNetworkUser.BAInfo ba) {
        startActivity(new Intent(getActivity(), BcLib.getCallHistoryPageClass())
                .putExtra("BAInfo", URLEncoder.encode(new Gson().toJson(ba), StandardCharsets.UTF_8)));
    }
}
