// Starts the stand-ins for the servers that these machines lack, on loopback: the Bottin NIP-05
// directory, the customer-wallet service, the Stripe Connect adapter and a Nostr relay.
package xyz.lanlevio.standins;

public record StandIns(BottinStandIn bottin, CustomerWalletStandIn wallet, StripeConnectStandIn stripe, RelayStandIn relay) {

    /**
     * Port 0 takes a free port.
     */
    public static StandIns start(int bottinPort, int walletPort, int stripePort, int relayPort) throws Exception {
        StandIns standIns = new StandIns(new BottinStandIn(bottinPort), new CustomerWalletStandIn(walletPort),
                new StripeConnectStandIn(stripePort), new RelayStandIn(relayPort));
        standIns.bottin().start();
        standIns.wallet().start();
        standIns.stripe().start();
        standIns.relay().startListening();
        return standIns;
    }

    /**
     * The ports are those that the program's settings point at.
     */
    public static void main(String[] args) throws Exception {
        StandIns standIns = start(8085, 8082, 8086, 7447);
        System.out.println("stand-ins: bottin " + standIns.bottin().baseUrl()
                + ", customer-wallet " + standIns.wallet().baseUrl()
                + ", stripe-adapter " + standIns.stripe().baseUrl()
                + ", relay " + standIns.relay().url());
    }
}
