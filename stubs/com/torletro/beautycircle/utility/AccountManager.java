package com.torletro.beautycircle.utility;

/** Stands in for outside code: AccountManager. */
public class AccountManager {
}
