package com.torletro.beautycircle.service.notification;

/** Stands in for outside code: OnGoingLiveNotificationService. */
public class OnGoingLiveNotificationService {
}
