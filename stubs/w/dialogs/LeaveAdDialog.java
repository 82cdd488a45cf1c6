package w.dialogs;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * Stands in for the maker's ad library: the dialog shown when the user leaves the app. Ads show
 * nothing here, so it only asks to leave: OK finishes the activity, Cancel stays.
 */
public class LeaveAdDialog extends android.app.AlertDialog {
    public LeaveAdDialog(Activity activity) {
        super(activity);
        setButton(DialogInterface.BUTTON_POSITIVE, activity.getText(android.R.string.ok), (d, w) -> activity.finish());
        setButton(DialogInterface.BUTTON_NEGATIVE, activity.getText(android.R.string.cancel), (d, w) -> d.dismiss());
    }

    /** Releases the dialog for good. */
    public void destroy() {
        if (isShowing()) {
            dismiss();
        }
    }
}
