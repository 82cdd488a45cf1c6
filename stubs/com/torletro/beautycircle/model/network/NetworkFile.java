package com.torletro.beautycircle.model.network;

import android.net.Uri;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.pf.common.utility.PromisedTask;
import com.torletro.beautycircle.model.FileMetadata;
import com.torletro.beautycircle.utility.doserver.DoNetworkManager;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UncheckedIOException;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Stands in for outside code: the community server's file uploads. The file goes to the community
 * server through DoNetworkManager, which keeps it and answers its address.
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
        return upload(file, "fileType", String.valueOf(type));
    }

    public static PromisedTask<Void, Void, UploadFileResult> uploadFile(String accountToken, String uploadKey, UploadFile file) {
        return upload(file, "uploadKey", uploadKey);
    }

    private static PromisedTask<Void, Void, UploadFileResult> upload(final UploadFile file, final String kind, final String value) {
        return new PromisedTask<Void, Void, UploadFileResult>() {
            @Override
            protected UploadFileResult doInBackground(Void input) throws Exception {
                String path = "/community/upload?fileName=" + URLEncoder.encode(file.fileName, StandardCharsets.UTF_8)
                        + "&" + kind + "=" + URLEncoder.encode(String.valueOf(value), StandardCharsets.UTF_8);
                JsonObject answer = JsonParser.parseString(new String(DoNetworkManager.send(path, toFileBody(file.localPath), file.mimeType),
                        StandardCharsets.UTF_8)).getAsJsonObject();
                UploadFileResult result = new UploadFileResult();
                result.fileId = answer.get("fileId").getAsLong();
                result.originalUrl = Uri.parse(answer.get("originalUrl").getAsString());
                return result;
            }
        }.execute(null);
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
