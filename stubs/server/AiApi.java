package server;

/**
 * The local server's endpoints of the AI endpoints (skin analysis, look scan, product recommendation, shade match).
 */
final class AiApi {

    private AiApi() {
    }

    /** Registers this area's endpoints with the server. */
    static void register() {
    }
}
