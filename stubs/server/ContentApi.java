package server;

/**
 * The local server's endpoints of the app's content: SKU metadata and downloads, looks,
 * collections, films, categories, SKU sets, uploads and the app's posted messages.
 */
final class ContentApi {

    private ContentApi() {
    }

    /** Registers this area's endpoints with the server. */
    static void register() {
    }
}
