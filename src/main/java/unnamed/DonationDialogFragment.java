package unnamed;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

/**
 * Donate dialog of the drawer: lists the donation choices and starts the purchase of the chosen one
 * through BillingHelper. The status line reports what billing holds: no donation, a donation made,
 * or billing not available.
 */
public final class DonationDialogFragment extends BaseDialogFragment<DonationDialogFragment>
        implements BillingHelper.BillingListener {

    private BillingHelper billingHelper;
    private TextView statusText;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.donation_dialog, container, false);
        setTitle(getString(R.string.donation_title));
        // Found before BillingHelper is created, so its listener calls find the status line set.
        statusText = view.findViewById(R.id.donation_status);
        // The choices and skus arrays run in parallel: a row's position picks its SKU, so both
        // need the same length and order.
        final String[] skus = getResources().getStringArray(R.array.donation_skus);
        ListView choices = view.findViewById(R.id.donation_list);
        choices.setAdapter(new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1,
                getResources().getStringArray(R.array.donation_choices)));
        choices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                billingHelper.launchPurchase(skus[position], "inapp");
            }
        });
        setNegativeButton(R.string.later);
        // Created last; rows can only be tapped once the view is shown, by which time the field is
        // set.
        billingHelper = new BillingHelper(requireActivity(), this);
        return view;
    }

    @Override
    public final void onConnected() {
        // The purchases follow; the status line waits for them.
    }

    @Override
    public final void onPurchasesLoaded(List<Purchase> list) {
        // An empty list shows no donation; any purchase at all shows the thanks text.
        statusText.setText(list.isEmpty() ? R.string.donation_none : R.string.donation_thanks);
    }

    @Override
    public final void onError(int responseCode) {
        // The raw response code is shown in the status line.
        statusText.setText(getString(R.string.donation_error, responseCode));
    }
}
