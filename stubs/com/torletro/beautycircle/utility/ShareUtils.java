package com.torletro.beautycircle.utility;

/** Stands in for outside code: ShareUtils. */
public class ShareUtils {
}
