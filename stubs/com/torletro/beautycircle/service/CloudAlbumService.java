package com.torletro.beautycircle.service;

/** Stands in for outside code: CloudAlbumService. */
public class CloudAlbumService {
}
