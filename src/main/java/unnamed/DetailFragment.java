/*
 * Builds an advanced-detail page for a VpnProfile taken from the host and implements
 * SelectionHost. onCreateView inflates and binds the views, hides the send-as-root check, and
 * fetches the profile only when none is held yet. commitSelection then removes four stored values
 * from that profile. setActive and isActive keep a plain flag, confirmDelete always returns true,
 * and loadItems does nothing.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;

public final class DetailFragment extends BaseFragment2
        implements SelectionHost
{
    
    private CheckBox hideCheck;
    private View headerView;
    private View footerView;
    private ImageView icon;
    private TextView label;
    private TextView hint;
    private AutoCompleteTextView inputField;
    private TextView summary;
    private TextView subtitle;
    private Button actionButton;
    
    private VpnProfile settings;
    private boolean selected;
    
    private HashMap cache;
    
    public DetailFragment()
    {
        // Runs in the constructor, so it applies before any view exists; onCreateView fetches the
        // profile only while settings is null, so later views of the same instance reuse the one
        // already held.
        retainInstance();
    }
    
    @Override
    public void commitSelection()
    {
        // All four keys are removed unconditionally, so a commit here only clears and never writes
        // a value; calling this before onCreateView has set settings throws a
        // NullPointerException.
        settings.removeStoredValue(100010);
        settings.removeStoredValue(100020);
        settings.removeStoredValue(100030);
        settings.removeStoredValue(100040);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View v = inflater.inflate(R.layout.fragment_profile_advanced_detail, container, false);
        hideCheck = (CheckBox) v.findViewById(R.id.send_as_root);
        headerView = v.findViewById(R.id.list_header);
        footerView = v.findViewById(R.id.list_footer);
        icon = (ImageView) v.findViewById(R.id.icon);
        label = (TextView) v.findViewById(R.id.label);
        hint = (TextView) v.findViewById(R.id.hint);
        inputField = (AutoCompleteTextView) v.findViewById(R.id.input_field);
        summary = (TextView) v.findViewById(R.id.summary);
        subtitle = (TextView) v.findViewById(R.id.subtitle);
        actionButton = (Button) v.findViewById(R.id.action_button);
        // Hidden on every view creation, so this check never shows on this page, whatever
        // visibility the layout gives it.
        hideCheck.setVisibility(View.GONE);
        
        // As in the other pages, the host context must be an AbstractTask when the profile is not
        // held yet (a fresh creation or one after the process was ended), otherwise a
        // NullPointerException is thrown.
        if (settings == null)
        {
            Context context = getContext();
            AbstractTask task = (AbstractTask) (context instanceof AbstractTask ? context : null);
            if (task == null)
                throw null;
            
            settings = task.getTask();
        }
        
        return v;
    }
    
    @Override
    public void setActive(boolean active)
    {
        selected = active;
    }
    
    @Override
    public boolean isActive()
    {
        return selected;
    }
    
    @Override
    public boolean confirmDelete()
    {
        return true;
    }
    
    @Override
    public void loadItems()
    {
    }
    
    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        
        // cache is cleared rather than dropped, and only when it has been created; a null cache is
        // skipped.
        if (cache != null)
        cache.clear();
    }
}
