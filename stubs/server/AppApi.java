package server;

/**
 * The local server's endpoints of the app's own backend (YMKNetworkAPI: init, banners, SKUs, looks, films, uploads).
 */
final class AppApi {

    private AppApi() {
    }

    /** Registers this area's endpoints with the server. */
    static void register() {
    }
}
