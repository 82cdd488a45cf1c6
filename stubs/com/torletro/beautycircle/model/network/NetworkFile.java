package com.torletro.beautycircle.model.network;

import android.net.Uri;

import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.nio.file.Files;

/**
 * Stands in for outside code: the community server's file uploads. The server can't be reached
 * here, so an upload fails as a network failure does.
 */
public final class NetworkFile {
    private NetworkFile() {
    }

    /** What an uploaded file is for, and how long the server keeps it. */
    public enum FileType {
        Share, LookEffect, TTL1, TTL3, TTL7, TTL30
    }

    /** A local file ready to upload. */
    public static class UploadFile implements Serializable {
        public String localPath;
        public String fileName;
        public String mimeType;
        public FileMetadata metadata;
    }

    /** The server's answer to an upload. */
    public static class UploadFileResult {
        public Uri originalUrl;
        public Long fileId;
    }

    /** Describes an existing local file for upload; null when there is no such file. */
    public static UploadFile prepareUpload(String path, FileMetadata metadata) {
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        UploadFile file = new UploadFile();
        file.localPath = path;
        file.fileName = new File(path).getName();
        file.mimeType = URLConnection.guessContentTypeFromName(file.fileName);
        if (file.mimeType == null) {
            file.mimeType = "application/octet-stream";
        }
        file.metadata = metadata;
        return file;
    }

    public static PromisedTask<Void, Void, UploadFileResult> uploadFile(String accountToken, FileType type, UploadFile file) {
        return DoNetworkManager.unreachable();
    }

    public static PromisedTask<Void, Void, UploadFileResult> uploadFile(String accountToken, String uploadKey, UploadFile file) {
        return DoNetworkManager.unreachable();
    }

    /** The file's bytes, as a request body. */
    public static byte[] toFileBody(String path) {
        try {
            return Files.readAllBytes(new File(path).toPath());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
