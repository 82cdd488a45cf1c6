package com.torletro.beautycircle.model;

/**
 * Stands in for outside code: the community user's privacy settings.
 */
public class UserSetting {
    public Boolean messageNotFollowed;
    public Boolean autoFollow;
}
