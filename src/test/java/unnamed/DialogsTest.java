package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import it.valrevan.common.saveto.SaveToDeviceStorageActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** The dialogs hand their result to the callback: accepted, cancelled, or refused while a required field is empty. */
@RunWith(RobolectricTestRunner.class)
public class DialogsTest {

    /**
     * The activity every dialog is shown on; setUp builds a fresh one for each test.
     */
    private FragmentActivity activity;
    /**
     * Every callback from record() appends here, so one test can count calls across several
     * dialogs; a refused click shows up as no growth.
     */
    private final List<Object> results = new ArrayList<>();

    @Before
    public void setUp() {
        // setup() drives the activity through create, start and resume, so the fragment manager
        // accepts show() at once.
        activity = Robolectric.buildActivity(TaskBase.class).setup().get();
    }

    /**
     * Returns a callback that records each result it is given, one list entry per call.
     */
    private <T> ResultCallback<T> record() {
        return new ResultCallback<T>() {
            @Override
            public void onResult(T result) {
                results.add(result);
            }
        };
    }

    private View show(BaseDialogFragment<?> dialog) {
        // Every dialog is shown under the same tag "D"; the tests reach each dialog by reference,
        // never by tag.
        dialog.show(activity.getSupportFragmentManager(), "D");
        // show() only queues the transaction; running it now builds the view, so getView() below
        // returns it.
        activity.getSupportFragmentManager().executePendingTransactions();
        // Work the dialog posts to the main looper runs before the test touches its views.
        shadowOf(Looper.getMainLooper()).idle();
        return dialog.getView();
    }

    private void click(View root, int id) {
        root.findViewById(id).performClick();
        // Results and dismissals posted by the click run before the test checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void inputDialogRefusesBlankTextThenReportsTheTypedText() {
        ChoiceDialog dialog = ChoiceDialog.newInput("New folder", "Name", this.<ChoiceDialog>record());
        View root = show(dialog);
        EditText input = root.findViewById(R.id.input);
        // Two spaces count as blank. The dialog delivers nothing and sets the mandatory-field
        // error instead.
        input.setText("  ");
        click(root, R.id.positive_button);
        assertTrue(results.isEmpty());
        assertEquals(activity.getString(R.string.error_mandatory_field), input.getError().toString());

        input.setText("logs");
        click(root, R.id.positive_button);
        assertEquals(1, results.size());
        assertTrue(dialog.isPositiveClicked());
        assertEquals("logs", dialog.getText());
        // Accepting also dismisses the dialog.
        assertFalse(dialog.isAdded());
    }

    @Test
    public void cancelReachesTheCallbackAsCancelled() {
        ConfirmDialog dialog = ConfirmDialog.newCancelableMessage("Delete", "Sure?", this.<ConfirmDialog>record());
        View root = show(dialog);
        assertEquals("Sure?", ((TextView) root.findViewById(R.id.text)).getText().toString());
        click(root, R.id.negative_button);
        assertEquals(1, results.size());
        assertTrue(dialog.isCancelled());
        assertFalse(dialog.isPositiveClicked());
    }

    @Test
    public void plainMessageHasNoCancelAndOkAccepts() {
        ConfirmDialog dialog = ConfirmDialog.newMessageWithCallback("Error", "Bad file", this.<ConfirmDialog>record());
        View root = show(dialog);
        // The message form hides the cancel button with GONE, so it takes no space in the layout.
        assertEquals(View.GONE, root.findViewById(R.id.negative_button).getVisibility());
        click(root, R.id.positive_button);
        assertEquals(1, results.size());
        assertTrue(dialog.isPositiveClicked());
    }

    @Test
    public void pasteDialogTellsOkDisconnectAndLaterApart() {
        PasteDialogFragment ok = PasteDialogFragment.Companion.newInstance("Challenge", "Token", "text", "", this.<PasteDialogFragment>record());
        View root = show(ok);
        ok.input.setText("123456");
        click(root, 2131296666);
        assertTrue(ok.isPositiveClicked());
        assertEquals("123456", ok.input.getText().toString());

        PasteDialogFragment disconnect = PasteDialogFragment.Companion.newInstance("Challenge", "Token", "text", "", this.<PasteDialogFragment>record());
        root = show(disconnect);
        assertEquals(activity.getString(2131689770), ((TextView) root.findViewById(R.id.negative_button)).getText().toString());
        click(root, R.id.negative_button);
        assertTrue(disconnect.isCancelled());

        PasteDialogFragment later = PasteDialogFragment.Companion.newInstance("Challenge", "Token", "text", "", this.<PasteDialogFragment>record());
        root = show(later);
        click(root, R.id.neutral_button);
        // Three dialogs give three results. The neutral choice also reaches the callback, with
        // neither flag set.
        assertEquals(3, results.size());
        assertFalse(later.isPositiveClicked() || later.isCancelled());
    }

    @Test
    public void privateKeyPasswordIsRequiredWhileItsOptionShows() {
        PrivateKeyPasswordFragment dialog = new PrivateKeyPasswordFragment();
        // Set before show(), so the view is built with the password field required.
        dialog.optionVisible = true;
        dialog.setCallback(this.<PrivateKeyPasswordFragment>record());
        View root = show(dialog);
        click(root, R.id.positive_button);
        assertTrue(results.isEmpty());
        assertNotNull(dialog.passwordField.getError());

        dialog.passwordField.setText("secret");
        click(root, R.id.positive_button);
        assertEquals(1, results.size());
        assertTrue(dialog.isPositiveClicked());
    }

    @Test
    public void changePasswordRefusesAMismatch() {
        ChangePasswordDialog dialog = ChangePasswordDialog.newDialog(this.<ChangePasswordDialog>record());
        View root = show(dialog);
        ((EditText) root.findViewById(R.id.new_password)).setText("one");
        ((EditText) root.findViewById(R.id.confirm_password)).setText("two");
        // Mismatched fields deliver nothing, and the dialog stays open for another try.
        click(root, R.id.positive_button);
        assertTrue(results.isEmpty());

        ((EditText) root.findViewById(R.id.confirm_password)).setText("one");
        click(root, R.id.positive_button);
        assertEquals("one", dialog.getNewPassword());
        assertEquals(1, results.size());
    }

    private static void pressEnter(View field) {
        // A keyboard sends both a down and an up event. Accepting on each would report twice, and
        // the counts below would catch it.
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void oneEnterPressAcceptsOnce() {
        ChoiceDialog input = ChoiceDialog.newInput("New folder", "Name", this.<ChoiceDialog>record());
        EditText field = show(input).findViewById(R.id.input);
        field.setText("logs");
        pressEnter(field);
        // Counts carry on from one dialog to the next in this test; each Enter press must add
        // exactly one result.
        assertEquals(1, results.size());

        View root = show(ChangePasswordDialog.newDialog(this.<ChangePasswordDialog>record()));
        ((EditText) root.findViewById(R.id.new_password)).setText("one");
        ((EditText) root.findViewById(R.id.confirm_password)).setText("one");
        // Enter in the first field accepts when both fields already match.
        pressEnter(root.findViewById(R.id.new_password));
        assertEquals(2, results.size());

        PasteDialogFragment paste = PasteDialogFragment.Companion.newInstance("Challenge", "Token", "text", "", this.<PasteDialogFragment>record());
        show(paste);
        paste.input.setText("123456");
        pressEnter(paste.input);
        assertEquals(3, results.size());
    }

    @Test
    public void progressDialogKeepsTheCallbackItWasGiven() {
        ProgressDialogFragment progress = new ProgressDialogFragment();
        // The callback is set before show() and must still be the one called when the dialog is
        // cancelled.
        progress.setCallback(this.<ProgressDialogFragment>record());
        show(progress);
        // Cancelling the platform Dialog directly, as back or an outside touch does, must still
        // reach the callback.
        progress.getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.size());
        assertTrue(progress.isCancelled());
    }

    @Test
    public void filePickerDialogOffersDeviceStorageFirstThenTheShareTargets() {
        ResolveInfo mail = new ResolveInfo();
        mail.activityInfo = new ActivityInfo();
        mail.activityInfo.applicationInfo = new ApplicationInfo();
        mail.activityInfo.packageName = mail.activityInfo.applicationInfo.packageName = "org.example.mail";
        mail.activityInfo.name = "org.example.mail.Compose";
        mail.nonLocalizedLabel = "Mail";
        // The package manager resolves a text/plain ACTION_SEND to this one entry only, so the
        // list holds it plus device storage.
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), mail);

        FilePickerDialog dialog = FilePickerDialog.newShare("Export", "text/plain", this.<FilePickerDialog>record());
        ListView list = show(dialog).findViewById(R.id.list);
        // Two rows: device storage first, then one row per resolved target.
        assertEquals(2, list.getAdapter().getCount());
        View first = list.getAdapter().getView(0, null, list);
        assertEquals(activity.getString(R.string.save_to_device_storage), ((TextView) first.findViewById(R.id.text)).getText().toString());
        assertEquals("Mail", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.text)).getText().toString());

        // Row 0 is device storage. Picking it selects the in-app activity, not an outside package.
        list.performItemClick(first, 0, 0);
        assertTrue(dialog.isSavingToDeviceStorage());
        assertEquals(SaveToDeviceStorageActivity.class.getName(), dialog.getSelectedActivity());

        FilePickerDialog share = FilePickerDialog.newShare("Export", "text/plain", this.<FilePickerDialog>record());
        list = show(share).findViewById(R.id.list);
        // Row 1 is the "Mail" target registered above.
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        assertFalse(share.isSavingToDeviceStorage());
        assertEquals("org.example.mail", share.getSelectedPackage());
        assertEquals("org.example.mail.Compose", share.getSelectedActivity());
        // One result per dialog: picking an item records the choice and reports it in the same
        // step.
        assertEquals(2, results.size());
    }
}
