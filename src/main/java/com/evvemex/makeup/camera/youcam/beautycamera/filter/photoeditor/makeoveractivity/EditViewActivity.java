package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.support.v4.app.Fragment;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.BaseFragmentActivity;

public class EditViewActivity extends BaseFragmentActivity {
    public static boolean isSkuActionLaunched, launchingExternalApp, launchedExternalPage, helpOpened, helpShown;
    public static class BaseEditFragment extends Fragment {}
    public static class BusySessions {}
    public interface ScanFaceCompleteObserver {}
    public interface CloseListener {}
    public static class PanelFlags {}
    public interface LookMenuListener {}
    public interface LookChangedListener {}
    public interface DetectionListener {}
}
