package com.torletro.beautycircle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.torletro.beautycircle.controller.fragment.LauncherPage;
import com.torletro.beautycircle.controller.fragment.ScrollablePage;

/**
 * Stands in for outside code: the community SDK's main-page activity with the arc (quick
 * launch) menu over its tab pages.
 */
public class BaseArcMenuActivity extends BaseActivity {
    /** Set when the app asks the main page to restart. */
    protected static boolean restartRequested;
    /** True once the main page's views are ready. */
    protected static boolean launcherReady;
    /** The demo-server notice of the shown main page, if any. */
    protected static TextView demoServerNoticeRef;

    protected TextView demoServerNotice;
    protected boolean shareIntentFlag = true;
    protected ScrollablePage scrollablePage;
    private boolean arcMenuShown = true;
    private Bundle meListMode;

    /** Hears the arc menu of the main page. */
    public interface ArcMenuListener {
    }

    @Override
    public void setContentView(int layoutResID) {
        View content = LayoutInflater.from(this).inflate(layoutResID, null, false);
        super.setContentView(content, createContentLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** The layout parameters of the page content in the main page's root. */
    protected ViewGroup.LayoutParams createContentLayoutParams(int width, int height) {
        return new ViewGroup.LayoutParams(width, height);
    }

    /** Remembers whether the splash should show on the next start. */
    protected void setSplashFlagFromPrefs(boolean flag) {
        BcPreferences.get().edit().putBoolean("SplashFlag", flag).apply();
    }

    /** Marks the main page ready and shows the demo-server notice when a demo server is set. */
    protected void setupViewReady() {
        launcherReady = true;
        if (demoServerNotice != null) {
            boolean demo = !"Production".equals(BcLib.getServerName());
            demoServerNotice.setVisibility(demo ? View.VISIBLE : View.GONE);
            if (demo) {
                demoServerNotice.setText(BcLib.getServerName());
            }
        }
    }

    /** Sets up the layout that is inflated after the first frame. */
    protected void setupExtraLayout(Bundle savedInstanceState) {
        showArcMenu(arcMenuShown);
    }

    protected void showArcMenu(boolean show) {
        arcMenuShown = show;
    }

    /** A tab became the shown one. */
    protected void onTabChanged(int position) {
        Log.d("BaseArcMenuActivity", "tab " + position);
    }

    /** The Me tab's list mode changed; the bundle holds it under "ListMode". */
    protected void onMeListModeChanged(Bundle bundle) {
        meListMode = bundle;
    }

    /** The page shown now, or null. */
    public LauncherPage getCurrentPage() {
        return null;
    }

    /** Takes a post's result; a posted result asks the pages to refresh. */
    protected static void handlePostResult(Activity activity, Intent data) {
        if (data != null) {
            BcPreferences.get().edit().putLong("LastPostTime", System.currentTimeMillis()).apply();
        }
    }

    protected void cleanUpOnDestroy() {
        if (demoServerNoticeRef == demoServerNotice) {
            demoServerNoticeRef = null;
        }
        scrollablePage = null;
        launcherReady = false;
    }
}
