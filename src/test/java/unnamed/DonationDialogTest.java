package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The drawer's donate dialog connects billing, lists the choices, and a purchase flow ends unpaid. */
@RunWith(RobolectricTestRunner.class)
public class DonationDialogTest {

    @Test
    public void donateDialogShowsChoicesAndReportsUnpaid() {
        // The activity is built and resumed so the dialog can attach to it.
        FragmentActivity activity = Robolectric.buildActivity(TaskBase.class).setup().get();
        DonationDialogFragment dialog = new DonationDialogFragment();
        dialog.show(activity.getSupportFragmentManager(), "DDF");
        activity.getSupportFragmentManager().executePendingTransactions();
        shadowOf(Looper.getMainLooper()).idle();
        TextView status = dialog.getView().findViewById(R.id.donation_status);
        assertEquals(activity.getString(R.string.donation_none), status.getText().toString());

        ListView choices = dialog.getView().findViewById(R.id.donation_list);
        // The list offers three donation choices.
        assertEquals(3, choices.getAdapter().getCount());
        // A null view is passed, so the list's click handling can go by position alone.
        choices.performItemClick(null, 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        // A purchase flow that ends unpaid leaves the dialog open and the status text unchanged.
        assertTrue(dialog.getDialog().isShowing());
        assertEquals(activity.getString(R.string.donation_none), status.getText().toString());
    }
}
