package it.valrevan.edit;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import it.valrevan.openvpn.R;
import unnamed.AppUtils;
import unnamed.TaskBase;
import unnamed.WifiNetwork;

/**
 * Edits a list of Wi-Fi networks: extra "P01" = the ArrayList of WifiNetwork, handed back in "P01" with RESULT_OK;
 * "P02" = true for the "all networks" list, false for the "selected networks" list. A long press removes a network.
 */
public class EditSSIDListActivity extends TaskBase {
    private ArrayList<WifiNetwork> networks;
    private ArrayAdapter<WifiNetwork> adapter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applySavedLocale(this);
        setContentView(R.layout.edit_ssid_list);
        setTitle(getIntent().getBooleanExtra("P02", true) ? R.string.ssid_list_all : R.string.ssid_list_selected);
        networks = (ArrayList<WifiNetwork>) (savedInstanceState != null ? savedInstanceState.getSerializable("P01") : getIntent().getSerializableExtra("P01"));
        if (networks == null)
            networks = new ArrayList<>();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, networks);
        ListView list = findViewById(R.id.ssid_list);
        list.setAdapter(adapter);
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            networks.remove(position);
            adapter.notifyDataSetChanged();
            return true;
        });
        final EditText input = findViewById(R.id.ssid_input);
        findViewById(R.id.ssid_add).setOnClickListener(v -> {
            WifiNetwork network = new WifiNetwork(input.getText().toString().trim());
            if (!network.ssid.isEmpty() && !networks.contains(network)) {
                networks.add(network);
                adapter.notifyDataSetChanged();
            }
            input.setText("");
        });
        findViewById(R.id.ssid_done).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("P01", networks));
            finish();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("P01", networks);
    }
}
