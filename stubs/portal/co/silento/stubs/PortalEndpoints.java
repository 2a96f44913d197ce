package co.silento.stubs;

/** STAND-IN portal: the one list of the areas whose endpoints the portal serves (one line each). */
final class PortalEndpoints {

    private PortalEndpoints() {}

    static void registerAll(PortalStub portal) {
        StocksEndpoints.register(portal);
        MyDevicesEndpoints.register(portal);
        MailEndpoints.register(portal);
        UpdatesEndpoints.register(portal);
        WireGuardEndpoints.register(portal);
    }
}
