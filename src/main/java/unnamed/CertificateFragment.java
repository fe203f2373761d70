/*
 * Shows one certificate from the host EditCertificatesActivity by putting the serial number of its
 * data into subjectView and hiding the empty view. The certificate comes from setCertStore when a
 * bundle is pushed in, or from the host's certStore in onActivityCreated when nothing is selected
 * yet. In both cases only the first certificate of the list is taken. The open button asks the
 * host for a certificate file with true as the second argument, and refresh does nothing here.
 */
package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import it.valrevan.certutils.CertUtils;
import kotlin.jvm.internal.Intrinsics;
import it.valrevan.edit.EditCertificatesActivity;

import java.util.Collection;
import java.util.HashMap;

public final class CertificateFragment extends BaseFragment2 implements EditCertificatesActivity.TabPage {
    /**
     * Stays null until a non-empty bundle arrives or onActivityCreated finds a certificate in the
     * host's store.
     */
    public CertUtils.Certificate selectedCertificate;
    private TextView subjectView;
    public TextView emptyView;
    private HashMap viewCache;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_certificate, container, false);
        this.emptyView = view.findViewById(R.id.emptyView);
        this.subjectView = view.findViewById(R.id.subjectView);
        view.findViewById(R.id.openButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                FragmentActivity hostActivity = CertificateFragment.this.getActivity();
                // A detached fragment, or a host of another type, ends in a NullPointerException
                // from Intrinsics.throwNpe before the picker is called.
                EditCertificatesActivity editCertificatesActivity = hostActivity instanceof EditCertificatesActivity ? (EditCertificatesActivity) hostActivity : null;
                if (editCertificatesActivity == null) {
                    Intrinsics.throwNpe();
                }
                editCertificatesActivity.pickCertificateFile(CertificateFragment.this.getString(R.string.select_certificate), true);
            }
        });
        return view;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.retainInstance();
    }

    @Override
    public final void setCertStore(CertUtils.CertBundle certStore) {
        // An empty bundle changes nothing, so the previous certificate and its text stay on
        // screen.
        if (!certStore.certificates.isEmpty()) {
            this.selectedCertificate = certStore.certificates.get(0);
            TextView textView = this.subjectView;
            CertUtils.Certificate certEntry = this.selectedCertificate;
            if (certEntry == null) {
                Intrinsics.throwNpe();
            }
            textView.setText(CertUtils.getSerialNumber(certEntry.data));
            this.emptyView.setVisibility(View.GONE);
        }
    }

    @Override
    public final void refresh() {
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    @Override
    public final void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host's store is only consulted when setCertStore has not already picked a
        // certificate.
        if (this.selectedCertificate == null) {
            FragmentActivity hostActivity = this.getActivity();
            EditCertificatesActivity editCertificatesActivity = hostActivity instanceof EditCertificatesActivity ? (EditCertificatesActivity) hostActivity : null;
            if (editCertificatesActivity == null) {
                Intrinsics.throwNpe();
            }
            // Takes the first certificate in the host's store, or null when the store is empty;
            // with null the text and the empty view are left untouched.
            this.selectedCertificate = !((Collection) editCertificatesActivity.certStore.certificates).isEmpty() ? editCertificatesActivity.certStore.certificates.get(0) : null;
        }
        if (this.selectedCertificate != null) {
            TextView textView = this.subjectView;
            CertUtils.Certificate certEntry = this.selectedCertificate;
            if (certEntry == null) {
                Intrinsics.throwNpe();
            }
            textView.setText(CertUtils.getSerialNumber(certEntry.data));
            // Here the empty view is hidden only when the certificate's data is non-null and
            // non-empty, whereas setCertStore hides it for any certificate it selects.
            if (certEntry.data != null && !certEntry.data.isEmpty()) this.emptyView.setVisibility(View.GONE);
        }
    }
}
