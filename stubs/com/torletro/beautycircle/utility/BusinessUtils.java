package com.torletro.beautycircle.utility;

/** Stands in for outside code: BusinessUtils. */
public class BusinessUtils {
}
