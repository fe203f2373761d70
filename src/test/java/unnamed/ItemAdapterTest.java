package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** ItemAdapter's rules (click, long-press selection in an action mode, single choice, drag), through the file picker's adapter. */
@RunWith(RobolectricTestRunner.class)
public class ItemAdapterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private RecyclerView list;
    private FilePickerAdapter adapter;
    private final List<String> clicked = new ArrayList<>();
    private int modesEnded;

    @Before
    public void setUp() throws Exception {
        folder.newFolder("b");
        folder.newFolder("A");
        folder.newFile("x.ovpn");
        folder.newFile("y.txt");
        folder.newFile("z.OVPN");
        TaskBase activity = Robolectric.buildActivity(TaskBase.class).setup().get();
        list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        adapter = new FilePickerAdapter(activity, folder.getRoot(), new String[]{".ovpn"});
        list.setAdapter(adapter);
        adapter.attachTo(list);
        adapter.itemClickListener = new ItemAdapter.ItemClickListener<File>() {
            @Override
            public void onItemClick(File item, int position) {
                clicked.add(item.getName());
            }
        };
        adapter.setActionModeCallback(list, new ActionMode.Callback() {
            public boolean onCreateActionMode(ActionMode mode, Menu menu) { return true; }
            public boolean onPrepareActionMode(ActionMode mode, Menu menu) { return false; }
            public boolean onActionItemClicked(ActionMode mode, MenuItem item) { return false; }
            public void onDestroyActionMode(ActionMode mode) { modesEnded++; }
        });
        activity.setContentView(list);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ItemAdapter<File>.ItemHolder row(int position) {
        shadowOf(Looper.getMainLooper()).idle();
        @SuppressWarnings("unchecked")
        ItemAdapter<File>.ItemHolder holder = (ItemAdapter<File>.ItemHolder) list.findViewHolderForAdapterPosition(position);
        assertNotNull(holder);
        return holder;
    }

    private List<String> names() {
        List<String> names = new ArrayList<>();
        for (File file : adapter.getItems())
            names.add(file.getName());
        return names;
    }

    @Test
    public void longPressSelectsInAnActionModeThatEndsWithTheLastSelectedRow() {
        assertTrue(row(3).itemView.performLongClick());
        assertTrue(adapter.isSelectionMode());
        row(4).itemView.performClick();
        assertEquals(2, adapter.selectedItems.size());
        assertTrue(clicked.isEmpty());
        assertTrue(row(4).itemView.isActivated());

        row(3).itemView.performClick();
        row(4).itemView.performClick();
        assertFalse(adapter.isSelectionMode());
        assertEquals(1, modesEnded);
        assertTrue(adapter.isEmptySelection());
    }

    @Test
    public void singleSelectKeepsOneRowAndRemoveSelectedDropsIt() {
        adapter.singleSelect = true;
        row(3).itemView.performLongClick();
        row(4).itemView.performClick();
        assertEquals(1, adapter.selectedItems.size());
        assertEquals("z.OVPN", adapter.selectedItems.valueAt(0).getName());

        adapter.removeSelected();
        assertEquals(List.of("..", "A", "b", "x.ovpn"), names());
        assertFalse(adapter.isSelectionMode());
    }

    @Test
    public void rowsMoveByDragButNotWhileSelecting() {
        assertTrue(adapter.dragRules.getMovementFlags(list, row(3)) != 0);
        assertTrue(adapter.dragRules.onMove(list, row(4), row(3)));
        assertEquals(List.of("..", "A", "b", "z.OVPN", "x.ovpn"), names());

        row(1).itemView.performLongClick();
        assertEquals(0, adapter.dragRules.getMovementFlags(list, row(3)));
    }
}
