package com.torletro.beautycircle.model;

import java.io.Serializable;

/**
 * Stands in for outside code: the community's metadata of an uploaded file.
 */
public class FileMetadata implements Serializable {
    public String fileName;
    public String mimeType;
    public Long fileSize;
}
