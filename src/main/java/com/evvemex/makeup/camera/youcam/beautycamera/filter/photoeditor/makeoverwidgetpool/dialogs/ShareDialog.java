/*
 * Builds the panel in code: a title, an optional E-mail row and a list of apps. refresh queries
 * the package manager with the same intent that shareIntent later sends, and keeps the matches in
 * targets in the same order as the adapter's labels, so a tapped position picks its app. share
 * launches the chosen app by its class name and closes the dialog. The E-mail row asks for an
 * address and hands the image file and that address to the consultation share unit, logging any
 * failure.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseDialogFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.ShareActionProvider;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.preference.QuickLaunchPreferenceHelper;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationModeUnit;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverconsultation.ConsultationShareImageUnit;
import com.pf.common.utility.Log;
import com.pf.common.utility.UriUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Lists the apps that can take the image of BUNDLE_KEY_URI and sends it to the one picked. In
 * consultation mode, a brand that shares to "Email" also gets an E-mail row: the address typed in
 * is sent the photo through the brand server.
 * Arguments: BUNDLE_KEY_TITLE (null: "Share"), BUNDLE_KEY_MESSAGE (text sent along), BUNDLE_KEY_URI.
 */
public class ShareDialog extends BaseDialogFragment {
    /** Argument values. */
    public static final class Options {
        /** Titles. */
        public static final class Titles {
            /** No title of its own: the dialog shows the common "Share" title. */
            public static final String DEFAULT = null;
        }
    }

    /**
     * Apps found by the last refresh; entry i matches adapter row i.
     */
    private final List<ResolveInfo> targets = new ArrayList<>();
    private ArrayAdapter<CharSequence> adapter;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout root = new LinearLayout(inflater.getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(inflater.getContext());
        String titleText = getArguments() != null ? getArguments().getString("BUNDLE_KEY_TITLE") : null;
        title.setText(titleText != null ? titleText : getString(R.string.common_Share));
        root.addView(title);
        // The E-mail row appears only when both hold: the app is in consultation mode, and the
        // brand's share targets include EMAIL.
        if (QuickLaunchPreferenceHelper.LaunchFlags.isConsultationMode()
                && ConsultationModeUnit.getBrandSetting().getShareTargets().contains(ShareActionProvider.ShareActionType.EMAIL)) {
            TextView email = new TextView(inflater.getContext());
            email.setId(R.id.shareEmailButton);
            email.setText(R.string.share_list_title_email);
            email.setOnClickListener(v -> askEmailAddress());
            root.addView(email);
        }
        ListView list = new ListView(inflater.getContext());
        adapter = new ArrayAdapter<>(inflater.getContext(), android.R.layout.simple_list_item_1);
        list.setAdapter(adapter);
        // The position indexes targets, which works because refresh fills targets and the adapter
        // together.
        list.setOnItemClickListener((parent, view, position, id) -> share(targets.get(position)));
        root.addView(list);
        // This first fill runs after adapter is assigned, since refresh does nothing while adapter
        // is null.
        refresh();
        return root;
    }

    /** Reloads the list of apps that can take the image. */
    public void refresh() {
        // Does nothing before the view exists or while the fragment has no activity.
        if (adapter == null || getActivity() == null) {
            return;
        }
        PackageManager pm = getActivity().getPackageManager();
        // Both lists are cleared before refilling, so a second refresh replaces the entries rather
        // than appending to them.
        targets.clear();
        targets.addAll(pm.queryIntentActivities(shareIntent(), 0));
        adapter.clear();
        for (ResolveInfo info : targets) {
            adapter.add(info.loadLabel(pm));
        }
    }

    private Intent shareIntent() {
        Bundle args = getArguments() != null ? getArguments() : new Bundle();
        Intent intent = new Intent(Intent.ACTION_SEND).setType("image/*");
        Uri uri = args.getParcelable("BUNDLE_KEY_URI");
        if (uri != null) {
            // The URI is turned into a content URI and read permission is granted, so the
            // receiving app can open it.
            intent.putExtra(Intent.EXTRA_STREAM, UriUtils.toContentUri(uri)).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // A null message adds no text extra. ShareText.Result.Defaults.message is null, which
        // gives an image-only share.
        if (args.getString("BUNDLE_KEY_MESSAGE") != null) {
            intent.putExtra(Intent.EXTRA_TEXT, args.getString("BUNDLE_KEY_MESSAGE"));
        }
        return intent;
    }

    /** Asks the address, then queues the photo's e-mail to it and opens the send-mail page. */
    private void askEmailAddress() {
        HintInputTextDialog input = new HintInputTextDialog();
        input.setTitleResId(R.string.share_email_hint);
        input.setInputText("");
        input.setButton1TextResId(R.string.dialog_Ok);
        input.setButton2TextResId(R.string.dialog_Cancel);
        input.setListener(new HintInputTextDialog.HintInputListener() {
            @Override
            public boolean onConfirm(View view, String inputText) {
                // Surrounding spaces are trimmed; a blank entry returns false and nothing is sent.
                String address = inputText.trim();
                if (address.isEmpty()) {
                    return false;
                }
                // Requires BUNDLE_KEY_URI in the arguments; its path names the file that is
                // mailed.
                Uri photo = getArguments().getParcelable("BUNDLE_KEY_URI");
                // Success does nothing further; an error is only logged under the ShareDialog tag.
                ConsultationShareImageUnit.getInstance().emailImage(getActivity(), new File(photo.getPath()), address)
                        .subscribe(() -> {}, e -> Log.e("ShareDialog", "email photo", e));
                // The share dialog closes at once, without waiting for the e-mail to finish.
                // Allowing state loss lets it close even after state is saved.
                dismissAllowingStateLoss();
                return true;
            }

            @Override
            public boolean onCancel(View view, String inputText) {
                return true;
            }

            @Override
            public boolean onOutsideClick(View view, String inputText) {
                return false;
            }
        });
        input.show(getFragmentManager(), "HintInputTextDialog");
    }

    private void share(ResolveInfo target) {
        // Naming the package and activity sends the intent straight to the chosen app instead of
        // through a chooser.
        startActivity(shareIntent().setClassName(target.activityInfo.packageName, target.activityInfo.name));
        dismissAllowingStateLoss();
    }
}
