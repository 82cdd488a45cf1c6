package com.torletro.beautycircle.model;

/** Stands in for outside code: UserSetting. */
public class UserSetting {
}
