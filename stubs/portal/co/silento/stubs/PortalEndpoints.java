package co.silento.stubs;

/** STAND-IN portal: the one list of the areas whose endpoints the portal serves (one line each). */
final class PortalEndpoints {

    private PortalEndpoints() {}

    static void registerAll(PortalStub portal) {
        StocksEndpoints.register(portal);
        CallsEndpoints.register(portal);
        MyDevicesEndpoints.register(portal);
        CurrencyEndpoints.register(portal);
        WeatherEndpoints.register(portal);
        BooksEndpoints.register(portal);
        SwiftEndpoints.register(portal);
        SpeiEndpoints.register(portal);
        SportsEndpoints.register(portal);
        CryptoEndpoints.register(portal);
        ActivationEndpoints.register(portal); // chat core
        PolicyEndpoints.register(portal); // lock and policy
        MailEndpoints.register(portal);
        MailSettingsEndpoints.register(portal);
        MailOrganizeEndpoints.register(portal); // mail lists, drafts, folders, labels, contacts, scheduled
        UpdatesEndpoints.register(portal);
        WireGuardEndpoints.register(portal);
        OnCallEndpoints.register(portal);
        RunEndpoints.register(portal); // dispatch runs
        MarineEndpoints.register(portal);
        AviationEndpoints.register(portal);
        EsimEndpoints.register(portal);
        WalletEndpoints.register(portal);
        PttEndpoints.register(portal); // ptt and secure video
        FleetEndpoints.register(portal);
    }
}
