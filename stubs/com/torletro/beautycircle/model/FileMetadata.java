package com.torletro.beautycircle.model;

/** Stands in for outside code: FileMetadata. */
public class FileMetadata {
}
