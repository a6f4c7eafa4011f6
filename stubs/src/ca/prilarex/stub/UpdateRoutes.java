package ca.prilarex.stub;

/**
 * STAND-IN endpoints (to be filled).
 */
final class UpdateRoutes {

    private UpdateRoutes() { }

    static void register(final ApiStub api) {
    }
}
