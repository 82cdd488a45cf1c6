package com.torletro.beautycircle.service;

/** Stands in for outside code: ShareVideoService. */
public class ShareVideoService {
}
