package server;

/**
 * The local server's endpoints of the community SDK's network (products, contests, brand wall, store, posts).
 */
final class CommunityApi {

    private CommunityApi() {
    }

    /** Registers this area's endpoints with the server. */
    static void register() {
    }
}
