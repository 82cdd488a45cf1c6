/*
 * Library picker used when the app is started from an intent. It names its state
 * "editViewForIntent", sets EXTRA_FINISH_ALL_ACTIVITIES to false on the outgoing intent and sends
 * picked images to EditViewActivityForIntent.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoveractivity;

import android.content.Intent;
import android.os.Bundle;

import com.torletro.beautycircle.utility.ActivityTracker;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.Globals;
import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.kernelctrl.status.StatusManager;

import java.util.List;
import java.util.UUID;

public final class LibraryPickerActivityForIntent extends LibraryPickerActivity
{

    @Override
    protected State createState()
    {
        return new State("editViewForIntent");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityTracker.track(this);
    }

    @Override
    protected void clearSession()
    {
        // Runs pending global tasks first, then clears the pending tag and sets the image id list
        // and its UUID to null, so no image stays selected for the session.
        Globals.runPendingTasks();
        Globals.getInstance().setPendingTag((String) null);
        StatusManager.getInstance().setImageIds((List) null, (UUID) null);
    }

    @Override
    protected void configureIntent(Intent intent)
    {
        // Written explicitly as false rather than left absent from the intent.
        intent.putExtra("EXTRA_FINISH_ALL_ACTIVITIES", false);
    }

    @Override
    protected void resetPendingTag()
    {
        Globals.getInstance().setPendingTag((String) null);
    }

    @Override
    protected Class<?> getEditActivityClass()
    {
        return EditViewActivityForIntent.class;
    }
}
