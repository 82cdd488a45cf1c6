package server;

/**
 * The local server's endpoints of the consultation and brand server (activation, settings, content files, e-mails).
 */
final class BrandApi {

    private BrandApi() {
    }

    /** Registers this area's endpoints with the server. */
    static void register() {
    }
}
