package com.torletro.beautycircle.utility;

/** Stands in for outside code: LaunchDialogUtils. */
public class LaunchDialogUtils {
}
