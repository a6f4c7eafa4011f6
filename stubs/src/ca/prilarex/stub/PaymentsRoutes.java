package ca.prilarex.stub;

/**
 * STAND-IN endpoints (to be filled).
 */
final class PaymentsRoutes {

    private PaymentsRoutes() { }

    static void register(final ApiStub api) {
    }
}
