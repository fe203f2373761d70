/*
 * Passes a row click from the adapter on to the fragment's details dialog; the item must be a
 * CertUtils.Certificate, or the cast throws.
 */
package unnamed;

import it.valrevan.certutils.CertUtils;

final class CertificateClickListener<T> implements ItemAdapter.ItemClickListener {
    final CertificateListFragment fragment;

    @Override
    public final void onItemClick(Object data, int position) {
        CertUtils.Certificate certEntry = (CertUtils.Certificate) data;
        CertificateListFragment.showCertificateDetails(this.fragment, certEntry);
    }

    CertificateClickListener(CertificateListFragment fragment) {
        this.fragment = fragment;
    }
}
