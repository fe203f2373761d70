/*
 * Hosts a profile import fragment and hands the chosen profile back to whichever activity started
 * this one. onCreate applies the saved locale and theme before inflating the layout, then adds the
 * fragment. returnResult puts a non-null profile into the result under "P01" and closes the screen
 * in either case.
 */
package it.valrevan.main;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.io.Serializable;

import it.valrevan.openvpn.R;
import unnamed.OpenVpnConfig;
import unnamed.ProfileImportFragment;
import unnamed.AppUtils;
import unnamed.TaskBase;

public final class ImportOvpnActivity extends TaskBase {
    public static final ImportOvpnActivity.Companion INSTANCE = new ImportOvpnActivity.Companion((byte) 0);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applySavedLocale(this);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_import_ovpn);
        // The fragment is added only on first creation, because after a recreation the fragment
        // manager restores the existing one and adding again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fl_fragment, new ProfileImportFragment()).commit();
        }
    }

    public final void returnResult(OpenVpnConfig profile) {
        // With a null profile no result is set, so the caller gets Android's default cancelled
        // result.
        if (profile != null) {
            Intent intent = new Intent();
            intent.putExtra("P01", (Serializable) profile);
            setResult(Activity.RESULT_OK, intent);
        }
        finish();
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }
}
