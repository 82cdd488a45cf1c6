/*
 * Checks the per-image history held by the StatusManager singleton and one apply path through
 * BeautifierManager. Saving two states for an image and undoing through its provider restores the
 * first, both in the returned event and in the manager. Undo on a single saved state is refused
 * and leaves that state current. An apply with no photo loaded reports failure through its future.
 * Each test uses a different image id, so histories saved by one test do not reach another through
 * the shared manager.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierManager;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.BeautifierTaskInfo;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.dataeditcenter.EditCenterHolder;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.viewengine.PhotoSession;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity.EditViewActivityTest;
import com.google.common.util.concurrent.ListenableFuture;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The edit history StatusManager keeps per image: undo brings the earlier state back; an apply on the current image tells whether it rendered. */
@RunWith(RobolectricTestRunner.class)
public class StatusManagerUndoTest {
    /**
     * Builds a minimal state for an image id with an empty edit-center holder; each call returns a
     * new object, so assertSame can tell one saved state from another.
     */
    private static ImageStateInfo state(long image) {
        return ImageStateInfo.newBuilder().setImageId(image).setEditCenterData(new EditCenterHolder()).build();
    }

    @Test
    public void undoReturnsToTheEarlierImageState() {
        StatusManager manager = StatusManager.getInstance();
        long IMAGE = 7L;
        ImageStateInfo before = state(IMAGE), after = state(IMAGE);
        // Each save adds to the image's history, so the second save makes 'after' current and
        // leaves 'before' as the one undo returns to.
        manager.saveImageState(before, new PhotoSession());
        manager.saveImageState(after, new PhotoSession());

        // Undo hands back an event describing the restored state, and the manager's current state
        // for the image must agree with it.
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

        // With only one saved state there is nothing earlier, so undo returns null instead of an
        // event.
        assertFalse(provider.canUndo());
        assertNull(provider.undo());
        assertSame(first, manager.getImageStateInfo(IMAGE));
    }

    /** A preview apply on an image with no photo behind it (no source buffer loads) reports to its listener that it failed. */
    @Test
    public void applyWithNoSourceImageFails() throws Exception {
        // Image 9 has no saved photo, so the apply below finds no source buffer to load.
        StatusManager.getInstance().setCurrentImageId(9L, null);
        ListenableFuture<BeautifierTaskInfo> applied = BeautifierManager.getInstance().applyFuture(null);
        // The apply finishes asynchronously; await polls until the future is done, so the get()
        // below does not block.
        EditViewActivityTest.await(applied::isDone);
        assertFalse(applied.get().isSuccessful());
    }
}
