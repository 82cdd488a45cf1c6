package com.torletro.beautycircle.utility;

/**
 * Stands in for outside code: the actions that earn community points.
 */
public enum PointActionSetting {
    SharePhoto
}
