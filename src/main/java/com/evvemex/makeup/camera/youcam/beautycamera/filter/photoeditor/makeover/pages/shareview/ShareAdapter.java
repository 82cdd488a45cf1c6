/*
 * Backs a list of share destinations. The constructor picks a ShareActionProvider variant from
 * consultation mode or the MIME type, then starts a background load of that provider's targets.
 * When the load succeeds, the callback stores the list and refreshes the view; until then the list
 * is null and the adapter reports zero rows. getView builds each row from a target's icon and
 * label. shareWithItem hands the chosen target the provider and the output URIs, and keeps the
 * returned future so cancelLoading can cancel it.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.shareview;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ShareActionProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.google.common.util.concurrent.FutureCallback;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableFutureTask;
import com.google.common.util.concurrent.SettableFuture;
import com.pf.common.futures.FutureBinder;
import com.pf.common.futures.FutureResultListener;
import com.pf.common.utility.ToastUtils;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;

public class ShareAdapter extends BaseAdapter {

    public final static UUID instanceId = UUID.randomUUID();
    private final Activity activity;
    private final ShareActionProvider provider;
    private List<ShareActionProvider.ShareTarget> shareItems;
    private Future pendingLoad;
    /**
     * Only onSuccess is overridden here: it swaps in the new list and calls notifyDataSetChanged,
     * so the attached list redraws with the new count.
     */
    private final FutureCallback<List<ShareActionProvider.ShareTarget>> loadCallback = new FutureResultListener<List<ShareActionProvider.ShareTarget>>() {

        @Override
        public void onSuccess(final List<ShareActionProvider.ShareTarget> value) {
            setItems(value);
        }

        public void setItems(List<ShareActionProvider.ShareTarget> items) {
            ShareAdapter.this.shareItems = items;
            ShareAdapter.this.notifyDataSetChanged();
        }
    };

    public ShareAdapter(final Activity activity, final String mimeType) {

        this.activity = activity;
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()) {
            provider = new ShareActionProvider.ConsultationShareProvider(activity);
        } else if ("image/*".equals(mimeType)) {
            provider = new ShareActionProvider.ImageEditShareProvider(activity);
        } else {
            provider = new ShareActionProvider.VideoShareProvider(activity);
        }
        // The load starts from the constructor, so a new adapter shows no rows until the callback
        // fires.
        loadItems();
    }

    @Override
    public int getCount() {
        // Zero rows while the load has not delivered a list.
        return shareItems != null ? shareItems.size() : 0;
    }

    public ShareActionProvider.ShareTarget getItemAt(int position) {
        if (shareItems != null) {
            return shareItems.get(position);
        } else {
            return null;
        }
    }

    @Override
    public Object getItem(int position) {
        return getItemAt(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ShareActionProvider.ShareTarget resolveInfo = getItemAt(position);
        final Drawable icon = resolveInfo.getIcon();
        final CharSequence title = resolveInfo.getLabel();
        if (convertView == null) {
            // Rows are recycled: a passed-in convertView is cast to find its children by id, and
            // only its contents are rebound.
            convertView = new ShareItemView(activity);
        }

        final ImageView iconView = (ImageView) convertView.findViewById(R.id.shareItemIcon);
        final TextView titleView = (TextView) convertView.findViewById(R.id.shareItemLabel);
        final View divisor = convertView.findViewById(R.id.shareItemDivider);

        iconView.setImageDrawable(icon);
        titleView.setText(title);
        // The last item has no divider below it
        if (position == getCount() - 1) {
            divisor.setVisibility(View.GONE);
        } else {
            divisor.setVisibility(View.VISIBLE);
        }
        return convertView;
    }

    public void shareWithItem(final int position, List<Uri> outputUris) {
        // Before the load finishes there is nothing to share, so the call is ignored.
        if (shareItems == null) {
            return;
        }

        final ShareActionProvider.ShareTarget item = shareItems.get(position);
        if (item.isAvailable()) {
            // This overwrites any earlier pendingLoad, so cancelLoading only reaches the most
            // recent share.
            pendingLoad = item.share(provider, outputUris);
        } else {
            ToastUtils.show(R.string.app_uninstall);
        }
    }

    private ListenableFuture<List<ShareActionProvider.ShareTarget>> loadShareItems() {

        // The SettableFuture is returned instead of the task itself and is filled from inside
        // call(). The task runs on AsyncTask's shared thread pool.
        final SettableFuture<List<ShareActionProvider.ShareTarget>> result = SettableFuture.create();
        final ListenableFutureTask<List<ShareActionProvider.ShareTarget>> future = ListenableFutureTask.create(new Callable<List<ShareActionProvider.ShareTarget>>() {

            @Override
            public List<ShareActionProvider.ShareTarget> call() throws Exception {
                final List<ShareActionProvider.ShareTarget> ret = provider.getShareTargets(1, provider.getTargetPackages());
                result.set(ret);
                return ret;
            }
        });

        AsyncTask.THREAD_POOL_EXECUTOR.execute(future);

        return result;
    }

    public void loadItems() {
        // Each call runs a fresh load and, on success, replaces shareItems with its result.
        FutureBinder.addCallback(loadShareItems(), loadCallback);
    }

    public void cancelLoading(boolean mayInterruptIfRunning) {
        // Does nothing before the first shareWithItem; mayInterruptIfRunning is passed straight to
        // Future.cancel.
        if (pendingLoad != null) {
            pendingLoad.cancel(mayInterruptIfRunning);
        }
    }


}
