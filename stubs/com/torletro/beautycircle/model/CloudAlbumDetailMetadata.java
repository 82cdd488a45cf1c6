package com.torletro.beautycircle.model;

/** Stands in for outside code: CloudAlbumDetailMetadata. */
public class CloudAlbumDetailMetadata {
}
