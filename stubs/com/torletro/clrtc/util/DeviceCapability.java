package com.torletro.clrtc.util;

/** Stands in for outside code: DeviceCapability. */
public class DeviceCapability {
}
