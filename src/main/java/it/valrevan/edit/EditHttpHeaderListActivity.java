package it.valrevan.edit;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import java.util.ArrayList;

import it.valrevan.openvpn.R;
import unnamed.AppUtils;
import unnamed.HttpHeader;
import unnamed.TaskBase;

/**
 * Edits the custom HTTP headers a connection sends to its proxy: extra "P01" = the ArrayList of HttpHeader, handed
 * back in "P01" with RESULT_OK. A header is typed as "Name: value"; a long press removes one.
 */
public class EditHttpHeaderListActivity extends TaskBase {
    private ArrayList<HttpHeader> headers;
    private ArrayAdapter<HttpHeader> adapter;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applySavedLocale(this);
        setContentView(R.layout.edit_header_list);
        headers = (ArrayList<HttpHeader>) (savedInstanceState != null ? savedInstanceState.getSerializable("P01") : getIntent().getSerializableExtra("P01"));
        if (headers == null)
            headers = new ArrayList<>();
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, headers);
        ListView list = findViewById(R.id.header_list);
        list.setAdapter(adapter);
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            headers.remove(position);
            adapter.notifyDataSetChanged();
            return true;
        });
        final EditText input = findViewById(R.id.header_input);
        findViewById(R.id.header_add).setOnClickListener(v -> {
            try {
                headers.add(new HttpHeader(input.getText().toString()));
            } catch (IllegalArgumentException e) {
                input.setError(getString(R.string.header_invalid));
                return;
            }
            adapter.notifyDataSetChanged();
            input.setText("");
        });
        findViewById(R.id.header_done).setOnClickListener(v -> {
            setResult(RESULT_OK, new Intent().putExtra("P01", headers));
            finish();
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("P01", headers);
    }
}
