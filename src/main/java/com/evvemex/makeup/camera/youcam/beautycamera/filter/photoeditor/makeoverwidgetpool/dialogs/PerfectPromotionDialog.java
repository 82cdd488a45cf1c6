/*
 * Promotion dialog that offers two choices, leave it for later or go to a store page, and reports
 * once which choice led to the dismissal. Each button records its choice in goToStore and then
 * calls dismiss, and the dismiss listener set in onActivityCreated passes that value to the
 * PromotionDismissListener. Dismissing by any other means reports the value goToStore holds at
 * that moment, which is false unless the store button was pressed.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.dialogs;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseDialogFragment;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.utility.AppInfo;

public class PerfectPromotionDialog extends BaseDialogFragment {

    private View contentView;

    private View nextTimeButton;
    private View goToStoreButton;

    private PromotionDismissListener listener;

    /**
     * Makes sure the listener hears about the dismissal at most once, even if onDismiss fires
     * again.
     */
    boolean dismissNotified = false;
    boolean goToStore = false;

    public void setListener(PromotionDismissListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        contentView = inflater.inflate(R.layout.promotion_youcam_perfect_dialog, container);
        return contentView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        nextTimeButton = contentView.findViewById(R.id.nextTimeButton);
        goToStoreButton = contentView.findViewById(R.id.goToStoreButton);

        nextTimeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToStore = false;
                dismiss();
            }
        });

        // Puts the store button in the selected state, which selector drawables in the layout can
        // react to.
        goToStoreButton.setSelected(true);

        goToStoreButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                goToStore = true;

                dismiss();

                // dismiss commits the fragment removal asynchronously, so getActivity still
                // returns the host here.
                AppInfo.openAppStore(getActivity(), "xxxxxxxxxxxxxx", "ymk", "downloadycpdialog");
            }
        });


        // The listener field is read when onDismiss fires, so a listener passed to setListener
        // after this point is still used.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (!dismissNotified) {
                    dismissNotified = true;
                    if (listener != null) {
                        listener.onDismissed(goToStore);
                    }
                }
            }
        });
    }

    public interface PromotionDismissListener {
        void onDismissed(boolean goToStore);
    }
}
