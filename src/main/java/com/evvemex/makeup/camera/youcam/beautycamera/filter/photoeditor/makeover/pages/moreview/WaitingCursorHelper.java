package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.pages.moreview;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.NetworkManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.networktaskmanager.state.NewBadgeState;

import java.util.EnumMap;
import java.util.Map;

/**
 * Shows a waiting cursor (a spinner) or an error message with retry inside a container of the
 * activity registered in Globals for a type, for pages that load from the network.
 */
public final class WaitingCursorHelper {

    private static final Map<Globals.ActivityType, ViewGroup> containers = new EnumMap<>(Globals.ActivityType.class);

    private WaitingCursorHelper() {
    }

    public static boolean isActivityDestroyed(Globals.ActivityType type) {
        Activity activity = Globals.getInstance().getActivity(type);
        return activity == null || activity.isFinishing() || activity.isDestroyed();
    }

    /** Shows the spinner in the container containerId of the activity of type. */
    public static void showWaitingCursor(Globals.ActivityType type, int containerId) {
        Activity activity = Globals.getInstance().getActivity(type);
        ViewGroup container = activity == null ? null : (ViewGroup) activity.findViewById(containerId);
        if (container == null) {
            return;
        }
        containers.put(type, container);
        container.removeAllViews();
        container.addView(new ProgressBar(activity));
        container.setVisibility(View.VISIBLE);
    }

    public static void hideWaitingCursor(Globals.ActivityType type) {
        ViewGroup container = containers.remove(type);
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    public static boolean isWaitingCursorHidden(Globals.ActivityType type) {
        ViewGroup container = containers.get(type);
        return container == null || container.getVisibility() != View.VISIBLE;
    }

    /** Replaces the spinner with message; a tap on it calls retry. */
    public static void showNetworkError(Globals.ActivityType type, View.OnClickListener retry, String message) {
        ViewGroup container = containers.get(type);
        if (container == null) {
            return;
        }
        TextView text = new TextView(container.getContext());
        text.setText(message);
        text.setOnClickListener(retry);
        container.removeAllViews();
        container.addView(text);
        container.setVisibility(View.VISIBLE);
    }

    /** Whether a launcher badge's content is newer than what the user has seen. */
    public static boolean isNewBadge(NewBadgeState.BadgeItemType item) {
        return NetworkManager.getInstance().getNewBadgeState().isNew(item);
    }

    /** Shows the badge's new icon while its content is unseen, hides it once seen. */
    public static void showNewBadge(Activity activity, View icon, NewBadgeState.BadgeItemType item) {
        if (activity != null && icon != null) {
            final int visibility = isNewBadge(item) ? View.VISIBLE : View.GONE;
            activity.runOnUiThread(() -> icon.setVisibility(visibility));
        }
    }

    /** The user has seen the category's content (its new badge goes). */
    public static void markViewed(String type, long categoryId) {
        NetworkManager.getInstance().getNewBadgeState().markViewed(type, categoryId);
    }
}
