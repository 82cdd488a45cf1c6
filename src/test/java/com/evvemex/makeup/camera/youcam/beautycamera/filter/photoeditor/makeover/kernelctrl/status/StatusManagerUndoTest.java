package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditCenterHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The edit history StatusManager keeps per image: undo brings the earlier state back. */
@RunWith(RobolectricTestRunner.class)
public class StatusManagerUndoTest {
    private static ImageStateInfo state(long image) {
        return ImageStateInfo.newBuilder().setImageId(image).setEditCenterData(new EditCenterHolder()).build();
    }

    @Test
    public void undoReturnsToTheEarlierImageState() {
        StatusManager manager = StatusManager.getInstance();
        long IMAGE = 7L;
        ImageStateInfo before = state(IMAGE), after = state(IMAGE);
        manager.saveImageState(before, new PhotoSession());
        manager.saveImageState(after, new PhotoSession());

        ImageStateChangedEvent event = manager.getOrCreateProvider(IMAGE).undo();
        assertSame(before, event.getSessionState().getImageStateInfo());
        assertSame(before, manager.getImageStateInfo(IMAGE));
    }

    @Test
    public void undoPastTheFirstStateIsRefused() {
        StatusManager manager = StatusManager.getInstance();
        long IMAGE = 8L;
        ImageStateInfo first = state(IMAGE);
        manager.saveImageState(first, new PhotoSession());
        StatusProvider provider = manager.getOrCreateProvider(IMAGE);

        assertFalse(provider.canUndo());
        assertNull(provider.undo());
        assertSame(first, manager.getImageStateInfo(IMAGE));
    }
}
