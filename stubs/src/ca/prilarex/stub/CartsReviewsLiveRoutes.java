package ca.prilarex.stub;

/**
 * STAND-IN endpoints (to be filled).
 */
final class CartsReviewsLiveRoutes {

    private CartsReviewsLiveRoutes() { }

    static void register(final ApiStub api) {
    }
}
