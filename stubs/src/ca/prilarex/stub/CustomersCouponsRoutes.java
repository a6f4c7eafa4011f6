package ca.prilarex.stub;

/**
 * STAND-IN endpoints (to be filled).
 */
final class CustomersCouponsRoutes {

    private CustomersCouponsRoutes() { }

    static void register(final ApiStub api) {
    }
}
