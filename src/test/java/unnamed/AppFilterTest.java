package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Arrays;

import it.valrevan.main.GlobalOptionsActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The per-app filter: the editor's step 11 and the global per-app page keep their mode and app list. */
@RunWith(RobolectricTestRunner.class)
public class AppFilterTest {

    private static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    @Before
    public void installApps() {
        // Runs AsyncTask work inline so the app list is loaded by the time the picker is
        // inspected.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String name : new String[] { "com.example.mail", "com.example.browser" }) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            info.applicationInfo.name = name;
            shadowOf(app().getPackageManager()).installPackage(info);
        }
    }

    /** Picks a package in the picker that the add button opened on [host]. */
    private static void pick(androidx.fragment.app.FragmentActivity host, String packageName) {
        // Lets the add button's dialog show; afterwards the looper is idled again so the pick
        // reaches the page.
        ShadowLooper.idleMainLooper();
        AppPickerFragment picker = (AppPickerFragment) host.getSupportFragmentManager().findFragmentByTag("ALDF");
        ListView list = picker.getView().findViewById(R.id.listView);
        for (int i = 0; i < list.getCount(); i++) {
            if (((AppPickerFragment.AppEntry) list.getItemAtPosition(i)).packageName.equals(packageName))
                list.performItemClick(null, i, i);
        }
        ShadowLooper.idleMainLooper();
    }

    /** An editor host on [profile] with step 11 alone in it. */
    private static ActivityController<EditorPagesTest.PageHost> step11Host(OpenVpnConfig profile) {
        // The host takes its profile from this static field, so it is set before the activity is
        // built.
        EditorPagesTest.PageHost.profile = profile;
        ActivityController<EditorPagesTest.PageHost> host = Robolectric.buildActivity(EditorPagesTest.PageHost.class).setup();
        // commitNow creates the page's view before returning, and idling runs the work it posts.
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SelectionFragment()).commitNow();
        ShadowLooper.idleMainLooper();
        return host;
    }

    private static SelectionFragment step11(OpenVpnConfig profile) {
        return (SelectionFragment) step11Host(profile).get().getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** Long-clicks the page's first row; returns the selection's action mode. */
    private static android.view.ActionMode selectFirstRow(SelectionFragment page) throws Exception {
        RecyclerView list = page.getView().findViewById(R.id.app_filter_list);
        // Without a measure and layout the RecyclerView binds no rows, and
        // findViewHolderForAdapterPosition would return null.
        list.measure(0, 0);
        list.layout(0, 0, 1000, 1000);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // The action mode is held only in a private field, so reflection reads it.
        java.lang.reflect.Field field = ItemAdapter.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        return (android.view.ActionMode) field.get(list.getAdapter());
    }

    private static int rows(android.view.View page, int id) {
        return ((RecyclerView) page.findViewById(id)).getAdapter().getItemCount();
    }

    @Test
    public void step11SavesTheModeAndTheListedApps() throws Exception {
        OpenVpnConfig profile = new OpenVpnConfig();
        profile.name = "s11";
        profile.setAppFilterMode(1);
        profile.appFilters.add("com.example.mail");
        ActivityController<EditorPagesTest.PageHost> host = step11Host(profile);
        SelectionFragment page = (SelectionFragment) host.get().getSupportFragmentManager().findFragmentById(android.R.id.content);
        // Step 11's spinner is offset by one from the mode: mode 1 shows at position 2, position 3
        // saves mode 2, position 1 saves mode 0, and position 0 leaves it null.
        assertEquals(2, ((Spinner) page.getView().findViewById(R.id.app_filter_spinner)).getSelectedItemPosition());
        assertEquals(1, rows(page.getView(), R.id.app_filter_list));

        // the picker, recreated with the editor after a turn, still hands its picks to the page
        page.getView().findViewById(R.id.app_filter_fab).performClick();
        ShadowLooper.idleMainLooper();
        host.recreate();
        pick(host.get(), "com.example.browser");
        Spinner mode = page.getView().findViewById(R.id.app_filter_spinner);
        // Deletes the mail row, so only the picked browser app is left.
        selectFirstRow(page).getMenu().performIdentifierAction(R.id.action_delete, 0);
        mode.setSelection(3);
        ShadowLooper.idleMainLooper();
        // The list still holds one app, so a list mode is accepted.
        assertTrue(page.confirmDelete());
        page.commitSelection();
        profile.save(app());
        // Reloaded so the asserts read what was stored rather than the object in memory.
        ProfileManager.instance.reload();
        VpnProfile saved = ProfileManager.Profiles.findByUuid(profile.uuid);
        assertEquals(Integer.valueOf(2), saved.getAppFilterMode());
        assertEquals(Arrays.asList("com.example.browser"), saved.appFilters);

        // "all apps" keeps no list; the first entry leaves the mode to the global setting
        mode.setSelection(1);
        ShadowLooper.idleMainLooper();
        page.commitSelection();
        assertEquals(Integer.valueOf(0), profile.getAppFilterMode());
        assertTrue(profile.appFilters.isEmpty());
        mode.setSelection(0);
        ShadowLooper.idleMainLooper();
        page.commitSelection();
        assertNull(profile.getAppFilterMode());
    }

    @Test
    public void globalModeAndListPersistAfterSaveAndShowInStep11() throws Exception {
        PrefStore store = GlobalOptionsActivity.getSettings(app());
        store.putInt("0401", 0); // the store is shared with other tests' runs
        store.putStringList("0402", java.util.Collections.emptyList());
        GlobalOptionsActivity activity = Robolectric.buildActivity(GlobalOptionsActivity.class).setup().get();
        ((Spinner) activity.findViewById(R.id.app_filter_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        activity.findViewById(R.id.app_filter_fab).performClick();
        pick(activity, "com.example.mail");
        shadowOf(activity).clickMenuItem(R.id.action_save_global);
        // The global page has no offset: spinner position 1 is stored as mode 1.
        assertEquals(1, GlobalOptionsActivity.getDefaultFilterMode(app()));
        assertEquals(Arrays.asList("com.example.mail"), GlobalOptionsActivity.getDefaultFilterPackages(app()));

        activity = Robolectric.buildActivity(GlobalOptionsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        assertEquals(1, ((Spinner) activity.findViewById(R.id.app_filter_spinner)).getSelectedItemPosition());
        assertEquals(1, rows(activity.getWindow().getDecorView(), R.id.app_filter_list));

        // step 11 shows the global list read-only under its first entry and keeps none of it in the profile
        OpenVpnConfig profile = new OpenVpnConfig();
        SelectionFragment page = step11(profile);
        Spinner mode = page.getView().findViewById(R.id.app_filter_spinner);
        assertEquals(0, mode.getSelectedItemPosition());
        // The first entry names the global mode it stands for.
        assertEquals("Global setting (only the listed apps)", mode.getSelectedItem());
        assertEquals(1, rows(page.getView(), R.id.app_filter_list));
        // ending a selection on the read-only list brings no add button
        selectFirstRow(page).finish();
        assertEquals(android.view.View.GONE, page.getView().findViewById(R.id.app_filter_fab).getVisibility());
        // With the first entry chosen, nothing from the global list is written into the profile.
        page.commitSelection();
        assertNull(profile.getAppFilterMode());
        assertTrue(profile.appFilters.isEmpty());
    }

    @Test
    public void globalListCanBeEditedAfterAllAppsAndTakesPicksFromARecreatedPicker() {
        PrefStore store = GlobalOptionsActivity.getSettings(app());
        store.putInt("0401", 0);
        store.putStringList("0402", java.util.Collections.emptyList());
        ActivityController<GlobalOptionsActivity> controller = Robolectric.buildActivity(GlobalOptionsActivity.class).setup();
        ((Spinner) controller.get().findViewById(R.id.app_filter_spinner)).setSelection(1);
        ShadowLooper.idleMainLooper();
        controller.get().findViewById(R.id.app_filter_fab).performClick();
        pick(controller.get(), "com.example.mail");

        controller.get().findViewById(R.id.app_filter_fab).performClick();
        ShadowLooper.idleMainLooper();
        controller.recreate();
        ShadowLooper.idleMainLooper();
        AppPickerFragment picker = (AppPickerFragment) controller.get().getSupportFragmentManager().findFragmentByTag("ALDF");
        ListView list = picker.getView().findViewById(R.id.listView);
        // The recreated picker keeps multiple choice, so more than one app can be picked again.
        assertEquals(ListView.CHOICE_MODE_MULTIPLE_MODAL, list.getChoiceMode());
        for (int i = 0; i < list.getCount(); i++) // the listed mail app is left out
            assertFalse(((AppPickerFragment.AppEntry) list.getItemAtPosition(i)).packageName.equals("com.example.mail"));
        pick(controller.get(), "com.example.browser");
        RecyclerView rows = controller.get().findViewById(R.id.app_filter_list);
        assertEquals(2, rows.getAdapter().getItemCount());

        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 1000);
        rows.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // Rows added through a recreated picker still start a selection on long click.
        assertTrue(((ItemAdapter<?>) rows.getAdapter()).isSelectionMode());
    }

    @Test
    public void anEmptyListIsRefusedInAListMode() {
        OpenVpnConfig profile = new OpenVpnConfig();
        profile.setAppFilterMode(2);
        SelectionFragment page = step11(profile);
        // A list mode with no apps cannot be confirmed.
        assertFalse(page.confirmDelete());
    }

    @Test
    public void sortedAppsPutTheEditableOnesFirstByLabel() {
        ArrayList<AppPickerFragment.AppEntry> apps = new ArrayList<>();
        for (String name : new String[] { "a.default", "c.Zeta", "B.beta" })
            apps.add(new AppPickerFragment.AppEntry(app(), name));
        // Only the first entry is selected. It sorts last, while the unselected ones come first in
        // order, with "B.beta" before "c.Zeta".
        apps.get(0).selected = true;
        AppListUtils.sortAppList(apps);
        assertEquals("B.beta", apps.get(0).packageName);
        assertEquals("c.Zeta", apps.get(1).packageName);
        assertEquals("a.default", apps.get(2).packageName);
    }
}
