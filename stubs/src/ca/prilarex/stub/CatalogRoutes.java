package ca.prilarex.stub;

/**
 * STAND-IN endpoints (to be filled).
 */
final class CatalogRoutes {

    private CatalogRoutes() { }

    static void register(final ApiStub api) {
    }
}
