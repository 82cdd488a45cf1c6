/*
 * Shows a tutorial dialog that plays a looping video on a TextureView when the permission check
 * passes. The player is created while the buttons are set up and is attached to the view's surface
 * once it becomes available. Closing by either button, or stopping the dialog, stops and releases
 * the player.
 */
package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.skincare.acne;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeover.R;
import com.pf.common.utility.PermissionChecker;
import com.pf.common.utility.VideoScaleTypeUtils;

import java.lang.ref.WeakReference;

import w.dialogs.BaseDialog;

public class SkinCareTutorialDialog extends BaseDialog {
    /**
     * The activity is held weakly, so get() can return null once the activity is gone.
     */
    private WeakReference<Activity> activityRef;
    /**
     * Null before creation, if the permission check fails, and after release. Each release path
     * sets it back to null so a later path skips it.
     */
    private MediaPlayer tutorialPlayer;
    private View closeButton;
    private View getStartedButton;

    public SkinCareTutorialDialog( Activity activity ) {
        super( activity, R.layout.dialog_skin_care_tutorial );
        this.activityRef = new WeakReference<>( activity );
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        this.setupButtons();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Releases the player when the dialog stops, including stops that do not come through the
        // buttons.
        if ( this.tutorialPlayer != null ) {
            this.tutorialPlayer.stop();
            this.tutorialPlayer.release();
            this.tutorialPlayer = null;
        }
    }

    private void setupButtons() {
        // One listener serves both buttons: dismiss first, then stop and release the player if
        // neither release path has run yet.
        View.OnClickListener buttonFunction = new View.OnClickListener() {
            @Override
            public void onClick( View view ) {
                SkinCareTutorialDialog.this.dismiss();
                if ( SkinCareTutorialDialog.this.tutorialPlayer != null ) {
                    SkinCareTutorialDialog.this.tutorialPlayer.stop();
                    SkinCareTutorialDialog.this.tutorialPlayer.release();
                    SkinCareTutorialDialog.this.tutorialPlayer = null;
                }
            }
        };
        this.closeButton = this.findViewById( R.id.skin_care_tutorial_close_button );
        this.closeButton.setOnClickListener( buttonFunction );
        this.getStartedButton = this.findViewById( R.id.skin_care_get_started_button );
        this.getStartedButton.setOnClickListener( buttonFunction );
        // Without the permission no player or surface listener is set up, and the dialog shows
        // only its buttons.
        if ( PermissionChecker.check( this.activityRef.get() ).pass() ) {
            // MediaPlayer.create returns null when it cannot create the player;
            // onSurfaceTextureAvailable then dismisses the dialog.
            this.tutorialPlayer = MediaPlayer.create( this.activityRef.get(), R.raw.img_ymk_skindiary_tutorial_frames_f );
            this.setupVideoTexture();
        }

    }

    private void setupVideoTexture() {
        final TextureView textureView = ( TextureView ) this.findViewById( R.id.skin_care_tutorial_texture_view );
        textureView.setSurfaceTextureListener( new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable( SurfaceTexture surfaceTexture, int width, int height ) {
                // The player may already have been released, or never created, by the time the
                // surface arrives.
                if ( SkinCareTutorialDialog.this.tutorialPlayer == null ) {
                    SkinCareTutorialDialog.this.dismiss();
                } else {
                    SkinCareTutorialDialog.this.tutorialPlayer.setLooping( true );
                    SkinCareTutorialDialog.this.tutorialPlayer.setSurface( new Surface( textureView.getSurfaceTexture() ) );
                    // The video's own width and height are used to fit it, centred, inside the
                    // texture view.
                    VideoScaleTypeUtils.applyScaleType( textureView, SkinCareTutorialDialog.this.tutorialPlayer.getVideoWidth(), SkinCareTutorialDialog.this.tutorialPlayer.getVideoHeight(), VideoScaleTypeUtils.ScaleType.FIT_CENTER );
                    SkinCareTutorialDialog.this.tutorialPlayer.start();
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged( SurfaceTexture surfaceTexture, int width, int height ) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed( SurfaceTexture surfaceTexture ) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated( SurfaceTexture surfaceTexture ) {
            }
        } );
    }
}
