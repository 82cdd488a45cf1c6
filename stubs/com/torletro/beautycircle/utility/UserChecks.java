package com.torletro.beautycircle.utility;

/** Stands in for outside code: UserChecks. */
public class UserChecks {
}
