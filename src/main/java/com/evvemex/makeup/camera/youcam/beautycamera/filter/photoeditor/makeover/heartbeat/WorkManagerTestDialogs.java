/*
 * Shows a dialog listing the current status of each scheduled work. showDialog opens
 * WorkManagerTestDialog, whose onCreate finds the RecyclerView and then loads the statuses.
 * PfWorkManager.getWorkStatuses is observed on the main thread; when the list arrives, each
 * WorkStatus is wrapped in a WorkStatusItem, a FlexibleAdapter is built over the collected items,
 * and it is attached with a smooth-scroll linear layout. Each row binds one text view to the
 * action, enabled flag, last success time and next wake-up time, and errors go to
 * RxSchedulers.ERROR_CONSUMER.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.heartbeat;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.common.rx.RxSchedulers;
import com.pf.heartbeat.PfWorkManager;
import com.pf.heartbeat.WorkStatus;

import eu.davidea.flexibleadapter.FlexibleAdapter;
import eu.davidea.flexibleadapter.common.SmoothScrollLinearLayoutManager;
import eu.davidea.flexibleadapter.items.AbstractFlexibleItem;
import eu.davidea.flexibleadapter.items.IFlexible;
import eu.davidea.viewholders.FlexibleViewHolder;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;

import java.util.ArrayList;
import java.util.List;

import w.dialogs.BaseDialog;

public final class WorkManagerTestDialogs {
    public static void showDialog(Activity activity) {
        new WorkManagerTestDialog(activity).show();
    }

    /**
     * List row for one WorkStatus, inflated from view_item_work_status.
     */
    private static class WorkStatusItem extends AbstractFlexibleItem {
        private final WorkStatus work;

        WorkStatusItem(WorkStatus work) {
            this.work = work;
        }

        @Override
        public int getLayoutRes() {
            return R.layout.view_item_work_status;
        }

        @Override
        public WorkStatusViewHolder createViewHolder(View view, FlexibleAdapter adapter) {
            // Delegates to the typed newViewHolder, so the raw adapter from the library override
            // is narrowed in one place.
            return newViewHolder(view, adapter);
        }


        public WorkStatusViewHolder newViewHolder(View view, FlexibleAdapter<IFlexible> adapter) {
            return new WorkStatusViewHolder(view, adapter);
        }

        @Override
        public void bindViewHolder(FlexibleAdapter adapter, RecyclerView.ViewHolder holder, int position, List payloads) {
            // The cast holds because createViewHolder for this item only builds
            // WorkStatusViewHolder.
            bindWorkStatus(adapter, (WorkStatusViewHolder) holder, position, payloads);
        }

        public void bindWorkStatus(FlexibleAdapter<IFlexible> adapter, WorkStatusViewHolder holder, int position, List<Object> payloads) {
            final WorkStatus status =getWork();
            // Times are printed as the raw values from WorkStatus, with no formatting. Position
            // and payloads are ignored, so every rebind redraws the whole text.
            holder.statusText.setText("Action: " + status.getAction()
                    + "\nisEnable: " + status.isEnabled()
                    + "\nLastSuccessTime: " + status.getLastSuccessTime()
                    + "\nNextWakeupTime: " + status.getNextWakeupTime());
        }

        @Override
        public boolean equals(Object o) {
            // Identity equality: two items over the same status are still distinct to the adapter.
            return this == o;
        }

        public WorkStatus getWork() {
            return work;
        }
    }

    private static class WorkStatusViewHolder extends FlexibleViewHolder {
        private final TextView statusText;

        WorkStatusViewHolder(View view, FlexibleAdapter adapter) {
            super(view, adapter);
            // R.id.text must exist in view_item_work_status; otherwise statusText is null and
            // binding fails.
            statusText = (TextView)view.findViewById(R.id.text);
        }
    }

    public static class WorkManagerTestDialog extends BaseDialog {
        /**
         * Items live as long as the dialog, and each status emission appends to this list.
         */
        protected List<AbstractFlexibleItem> items = new ArrayList<>();
        private RecyclerView recyclerView;
        private FlexibleAdapter<AbstractFlexibleItem> adapter;

        public WorkManagerTestDialog(Activity activity) {
            super(activity, R.layout.dialog_test_pf_work_manager);
        }

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // recyclerView must be set before loadWorkStatus, because the subscriber attaches the
            // adapter to it.
            recyclerView = (RecyclerView) getView().findViewById(R.id.work_info_recyclerview);
            loadWorkStatus();
        }

        private void loadWorkStatus() {
            findViewById(R.id.close_pf_work_testing).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    WorkManagerTestDialog.this.dismiss();
                }
            });
            PfWorkManager.getInstance()
                    .getWorkStatuses()
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(new Consumer() {
                        @Override
                        public void accept(Object work) throws Exception {
                            addWorkStatuses((List) work);
                        }

                        public void addWorkStatuses(List<WorkStatus> works) throws Exception {
                            for (WorkStatus work : works) {
                                items.add(new WorkStatusItem(work));
                            }

                            // A new adapter is built on each emission, over the whole shared list,
                            // so earlier rows stay in view.
                            adapter = new FlexibleAdapter<>(items);

                            // addListener(this) passes the anonymous consumer itself to the
                            // adapter as its listener.
                            adapter.addListener(this)
                                    .setAnimationOnForwardScrolling(true)
                                    .expandItemsAtStartUp()
                                    .setAutoCollapseOnExpand(false)
                                    .setAutoScrollOnExpand(true)
                                    .setAnimateToLimit(Integer.MAX_VALUE)
                                    .setNotifyMoveOfFilteredItems(true)
                                    .setNotifyChangeOfUnfilteredItems(true)
                                    .setAnimationEntryStep(true)
                                    .setAnimationDelay(200L);

                            // The layout manager is replaced together with the adapter on every
                            // emission.
                            recyclerView.setLayoutManager(new SmoothScrollLinearLayoutManager(getActivity()));
                            recyclerView.setAdapter(adapter);
                        }
                    }, RxSchedulers.ERROR_CONSUMER);
        }
    }
}
