package com.torletro.beautycircle.utility;

/** Stands in for outside code: VideoUtils. */
public class VideoUtils {
}
