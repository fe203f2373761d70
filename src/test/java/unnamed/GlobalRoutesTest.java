package unnamed;

import static org.junit.Assert.assertEquals;

import android.os.Bundle;
import android.view.ActionMode;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Field;

import it.valrevan.main.GlobalOptionsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The global route pages: routes added and deleted on GlobalOptionsActivity's pages are kept after Save. */
@RunWith(RobolectricTestRunner.class)
public class GlobalRoutesTest {

    private static GlobalOptionsActivity open() {
        return Robolectric.buildActivity(GlobalOptionsActivity.class).setup().get();
    }

    private static void add(GlobalOptionsActivity activity, int fab, String address, int field, String value) {
        activity.findViewById(fab).performClick();
        ShadowLooper.idleMainLooper();
        RouteEditFragment edit = (RouteEditFragment) activity.getSupportFragmentManager().findFragmentByTag("ECDF");
        ((TextView) edit.getView().findViewById(R.id.ip_address)).setText(address);
        ((TextView) edit.getView().findViewById(field)).setText(value);
        edit.getView().findViewById(BaseDialogFragment.POSITIVE_BUTTON).performClick();
        ShadowLooper.idleMainLooper();
    }

    private static void save(GlobalOptionsActivity activity) {
        org.robolectric.Shadows.shadowOf(activity).clickMenuItem(it.valrevan.openvpn.R.id.action_save_global);
    }

    private static RecyclerView list(GlobalOptionsActivity activity, int id) {
        RecyclerView rows = activity.findViewById(id);
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        return rows;
    }

    @Test
    public void addedAndDeletedRoutesPersistAfterSave() throws Exception {
        PrefStore store = GlobalOptionsActivity.getSettings(org.robolectric.RuntimeEnvironment.getApplication());
        store.putStringList("0202", java.util.Collections.emptyList()); // the store is shared with other tests' runs
        store.putStringList("0301", java.util.Collections.emptyList());
        GlobalOptionsActivity activity = open();
        add(activity, R.id.fab_add, "10.8.0.0", R.id.subnet, "255.255.0.0");
        add(activity, R.id.fab_add, "192.168.5.0", R.id.subnet, "255.255.255.0");
        add(activity, R.id.fab, "2001:db8::", R.id.customport_text, "48");
        save(activity);

        activity = open();
        RecyclerView ipv4 = list(activity, R.id.list);
        assertEquals(2, ipv4.getAdapter().getItemCount());
        assertEquals(1, list(activity, R.id.recycler_view).getAdapter().getItemCount());

        ipv4.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        Field field = ItemAdapter.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(ipv4.getAdapter());
        mode.getMenu().performIdentifierAction(R.id.topmenu_delete, 0);
        save(activity);

        assertEquals("[192.168.5.0/24]", GlobalRoutesFragment.EntryParser.parseEntries(GlobalOptionsActivity.getSettings(activity)).toString());
        assertEquals("[2001:db8:0:0:0:0:0:0/48]", AddressListFragment.loadItems(GlobalOptionsActivity.getSettings(activity)).toString());
    }

    @Test
    public void optionsPageSavesABlankRetryAndAfterARestoredStart() {
        PrefStore store = GlobalOptionsActivity.getSettings(org.robolectric.RuntimeEnvironment.getApplication());
        store.putInt("0114", 5);
        GlobalOptionsActivity activity = open();
        ((TextView) activity.findViewById(R.id.retryValue)).setText("");
        save(activity);
        assertEquals(0, GlobalOptionsActivity.getNtpAlt(activity));

        // The system restores the activity from its saved state (its process was gone)
        ActivityController<GlobalOptionsActivity> controller = Robolectric.buildActivity(GlobalOptionsActivity.class).setup();
        ((TextView) controller.get().findViewById(R.id.pingInterval)).setText("30");
        Bundle state = new Bundle();
        controller.saveInstanceState(state);
        activity = Robolectric.buildActivity(GlobalOptionsActivity.class).setup(state).get();
        save(activity);
        assertEquals(30, GlobalOptionsActivity.getDhcpOptValue(activity));
    }
}
