package ca.prilarex.stub;

/**
 * STAND-IN endpoints (to be filled).
 */
final class OrdersRoutes {

    private OrdersRoutes() { }

    static void register(final ApiStub api) {
    }
}
