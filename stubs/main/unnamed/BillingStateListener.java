package unnamed;

/**
 * Stand-in for the Play Billing 1.x BillingClientStateListener: a() = service disconnected,
 * a(int) = setup finished with that response code.
 */
public interface BillingStateListener {
    void a();

    void a(int responseCode);
}
