package ca.prilarex.stub;

/**
 * STAND-IN endpoints (to be filled).
 */
final class AccountRoutes {

    private AccountRoutes() { }

    static void register(final ApiStub api) {
    }
}
