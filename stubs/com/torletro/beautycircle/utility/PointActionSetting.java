package com.torletro.beautycircle.utility;

/** Stands in for outside code: PointActionSetting. */
public class PointActionSetting {
}
