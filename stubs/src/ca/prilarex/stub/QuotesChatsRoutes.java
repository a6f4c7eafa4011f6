package ca.prilarex.stub;

/**
 * STAND-IN endpoints (to be filled).
 */
final class QuotesChatsRoutes {

    private QuotesChatsRoutes() { }

    static void register(final ApiStub api) {
    }
}
