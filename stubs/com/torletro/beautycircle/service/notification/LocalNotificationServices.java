package com.torletro.beautycircle.service.notification;

/** Stands in for outside code: LocalNotificationServices. */
public class LocalNotificationServices {
}
