package com.evvemex.makeup.camera.youcam.beautycamera.filter.photoeditor.makeoverwidgetpool.panel.pip;

/**
 * The host of a {@link CameraPanelUIControl}: told when the camera panel opens or closes.
 */
public interface CameraPanelListener extends CameraPanelUIControl.CameraPanelTransition.CameraPanelTransitionListener {
}
