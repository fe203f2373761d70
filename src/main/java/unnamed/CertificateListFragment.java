/*
 * Lists the certificates of the host EditCertificatesActivity in a RecyclerView, with an add
 * button that opens the host's file picker. onCreateView builds the adapter once, choosing its
 * list by showAll, then wires the layout manager, scroll listener, click listener and action-mode
 * callback to the new view. Those helper classes reach back through the static getAdapter,
 * showFab, hideFab and showCertificateDetails methods. setCertStore replaces the items and toggles
 * the empty view, and refresh lays out the coordinator again after a delay. Each view creation
 * assigns either fab or fallbackButton, and showFab and hideFab act on whichever is set.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import it.valrevan.certutils.CertUtils;
import it.valrevan.edit.EditCertificatesActivity;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class CertificateListFragment extends BaseFragment2 implements EditCertificatesActivity.TabPage {
    private CoordinatorLayout coordinatorLayout;
    public TextView emptyView;
    private RecyclerView recyclerView;
    private FloatingActionButton fab;
    private Button fallbackButton;
    /**
     * Read only when the adapter is first built: true takes the host's secondCertList and false
     * its firstCertList. Changing it later does not swap the items.
     */
    public boolean showAll;
    public CertificateAdapter adapter;
    private HashMap viewCache;
    /**
     * Bound to the main looper, so the delayed layout request in refresh runs on the UI thread
     * whichever thread calls refresh.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_certificate_list, container, false);
        this.coordinatorLayout = view.findViewById(R.id.coordinatorLayout);
        this.emptyView = view.findViewById(R.id.emptyView);
        this.recyclerView = view.findViewById(R.id.recyclerView);
        Context context = this.getContext();
        if (context == null) {
            Intrinsics.throwNpe();
        }
        // When the setting hides floating buttons, the plain fallback button is shown and wired
        // instead of the fab. Both open the picker with false as the second argument, while the
        // single-certificate page passes true.
        if (AppUtils.isFloatingButtonsHidden(context)) {
            this.fallbackButton = view.findViewById(R.id.fallback_fab);
            Button button = this.fallbackButton;
            if (button != null) {
                button.setVisibility(View.VISIBLE);
            }
            Button button2 = this.fallbackButton;
            if (button2 != null) {
                button2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        getHostActivity().pickCertificateFile(CertificateListFragment.this.getString(R.string.select_certificate), false);
                    }
                });
            }
        } else {
            this.fab = view.findViewById(R.id.fab);
            FloatingActionButton floatingActionButton = this.fab;
            if (floatingActionButton != null) {
                floatingActionButton.show();
            }
            FloatingActionButton floatingActionButton2 = this.fab;
            if (floatingActionButton2 != null) {
                floatingActionButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        getHostActivity().pickCertificateFile(CertificateListFragment.this.getString(R.string.select_certificate), false);
                    }
                });
            }
        }
        // The adapter survives view recreation, so the items it holds stay in place; the initial
        // list is chosen only when it does not exist yet.
        if (this.adapter == null) {
            this.adapter = new CertificateAdapter();
            if (this.showAll) {
                this.adapter.setItems(this.getHostActivity().secondCertList);
            } else {
                this.adapter.setItems(this.getHostActivity().firstCertList);
            }
        }
        // A new layout manager, decoration and scroll listener are made for each inflated
        // RecyclerView, so they attach to the fresh view rather than piling up on an old one.
        final CertificateLayoutManager layoutManager = new CertificateLayoutManager(this);
        this.recyclerView.setAdapter(this.adapter);
        this.recyclerView.setLayoutManager(layoutManager);
        this.recyclerView.addItemDecoration(new DividerDecoration(this.recyclerView.getContext()));
        this.recyclerView.addOnScrollListener(new ScrollListener(this));
        // The click listener, attachTo and the action-mode callback are set again on every view
        // creation, so the kept adapter points at the RecyclerView just inflated.
        this.adapter.itemClickListener = new CertificateClickListener(this);
        this.adapter.attachTo(this.recyclerView);
        this.adapter.setActionModeCallback(this.recyclerView, new ActionModeCallback(this));
        return view;
    }

    @Override
    public final void refresh() {
        // The layout request runs 200 ms later on the main thread. coordinatorLayout is read only
        // when the request runs, so it uses whatever view is current at that moment.
        this.mHandler.postDelayed(new Runnable() {
            @Override
            public final void run() {
                coordinatorLayout.requestLayout();
            }
        }, 200L);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.retainInstance();
    }

    @Override
    public final void setCertStore(CertUtils.CertBundle certStore) {
        // Needs onCreateView to have run first, since adapter and emptyView are only assigned
        // there. The empty view is visible exactly when the new list leaves the adapter empty.
        this.adapter.setItems(certStore.certificates);
        this.emptyView.setVisibility(this.adapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Throws a NullPointerException through Intrinsics.throwNpe when the fragment has no activity
     * or the host is another activity type.
     */
    private final EditCertificatesActivity getHostActivity() {
        Context context = this.getActivity();
        EditCertificatesActivity editCertificatesActivity = context instanceof EditCertificatesActivity ? (EditCertificatesActivity) context : null;
        if (editCertificatesActivity == null) {
            Intrinsics.throwNpe();
        }
        return editCertificatesActivity;
    }

    /**
     * Opens a message dialog titled with the certificate string, with the serial number of the
     * certificate's data as its body.
     */
    public static final void showCertificateDetails(CertificateListFragment fragment, CertUtils.Certificate certEntry) {
        String details = CertUtils.getSerialNumber(certEntry.data);
        ConfirmDialog.newMessage(fragment.getString(R.string.certificate), details).show(fragment.getFragmentManager(), "MDF");
    }

    /**
     * Used by ActionModeCallback and ScrollListener to reach the adapter from outside the
     * fragment.
     */
    public static final CertificateAdapter getAdapter(CertificateListFragment fragment) {
        return fragment.adapter;
    }

    // shows the floating button, or the plain button when floating buttons are not used
    public static final void showFab(CertificateListFragment fragment) {
        FloatingActionButton floatingActionButton = fragment.fab;
        if (floatingActionButton != null) {
            floatingActionButton.show();
            return;
        }
        Button button = fragment.fallbackButton;
        if (button != null) {
            button.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The counterpart of showFab. The fab is hidden when it is set; otherwise the fallback button
     * goes GONE, and with neither set nothing happens.
     */
    public static final void hideFab(CertificateListFragment fragment) {
        FloatingActionButton floatingActionButton = fragment.fab;
        if (floatingActionButton != null) {
            floatingActionButton.hide();
            return;
        }
        Button button = fragment.fallbackButton;
        if (button != null) {
            button.setVisibility(View.GONE);
        }
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

    /**
     * Each row shows the certificate's commonName. Item storage, setItems, selection and getItem
     * come from ItemAdapter.
     */
    public final class CertificateAdapter extends ItemAdapter<CertUtils.Certificate> {
        private CertificateHolder inflateHolder(ViewGroup group) {
            // Inflated with attachToRoot false, because the RecyclerView adds each row view
            // itself.
            View view = LayoutInflater.from(group.getContext()).inflate(R.layout.certificate_list_row, group, false);
            return new CertificateHolder(view);
        }

        @Override
        protected final ItemAdapter<CertUtils.Certificate>.ItemHolder createHolder(ViewGroup group) {
            return inflateHolder(group);
        }

        public final class CertificateHolder extends ItemAdapter<CertUtils.Certificate>.ItemHolder {
            private final TextView nameView;

            public CertificateHolder(View view) {
                super(view);
                nameView = (TextView) view.findViewById(R.id.cert_name);
            }

            @Override
            public final void bind() {
                nameView.setText(getItem().commonName);
            }
        }
    }
}
