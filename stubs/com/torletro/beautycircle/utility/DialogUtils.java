package com.torletro.beautycircle.utility;

/** Stands in for outside code: DialogUtils. */
public class DialogUtils {
}
