package ycl.livecore.pages.live;

import android.content.Intent;
import android.os.Bundle;

/** Stands in for the maker's live video library: what a live page tells the makeup camera that opens over it. */
public interface LiveCameraCallback {
    void onLiveModeEnter(Intent intent);

    void onLiveModeExit();

    void onProductPurchase(Bundle bundle);
}
