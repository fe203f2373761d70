package unnamed;

import java.util.List;

/** Stand-in for the Play Billing 1.x SkuDetailsResponseListener. */
public interface SkuDetailsListener {
    void a(int responseCode, List<SkuDetails> details);
}
