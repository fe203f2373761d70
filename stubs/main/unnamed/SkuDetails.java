package unnamed;

/** Stand-in for the Play Billing 1.x SkuDetails (opaque here: the billing stand-in lists none). */
public final class SkuDetails {
}
