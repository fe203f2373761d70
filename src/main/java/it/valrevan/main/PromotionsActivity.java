/*
 * Shows a promotion text and sends the user on to a separate pro app. onResume checks whether that
 * package is installed and enables exactly one of two buttons. One button opens the pro app with a
 * subscription SKU and, when export succeeds, a password-protected backup readable through this
 * app's file provider. The other opens the store listing. When the pro app answers request 1 with
 * OK, onActivityResult launches the pro app and closes this screen.
 */
package it.valrevan.main;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import java.io.File;

import it.valrevan.openvpn.R;
import unnamed.AppUtils;
import unnamed.Base64Codec;
import unnamed.BackupFile;
import unnamed.DialogUtils;
import unnamed.RandomSource;
import unnamed.TaskBase;

public final class PromotionsActivity extends TaskBase {
    public static final PromotionsActivity.Companion INSTANCE = new PromotionsActivity.Companion((byte) 0);

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppUtils.applySavedLocale(this);
        AppUtils.applyTheme(this);
        setContentView(R.layout.activity_promotions);
        TextView textView = findViewById(R.id.tv_promotions_text);
        // The promotions string is a format string that gets the pro app's name inserted, and the
        // result is rendered as HTML.
        textView.setText(Html.fromHtml(getString(R.string.promotions_text, getString(R.string.app_name_pro))));
        ActionBar action_bar = getSupportActionBar();
        if (action_bar != null) {
            // The resulting home press is handled in onOptionsItemSelected, which maps it to back.
            action_bar.setHomeButtonEnabled(true);
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The check runs on every resume rather than once in onCreate, so the buttons follow an
        // install or uninstall made while this screen was in the background.
        boolean proAppAvailable = false;
        try {
            // getApplicationInfo throws when the package is not installed, and any exception
            // leaves the flag false.
            this.getPackageManager().getApplicationInfo("it.valrevan.vpnclientpro", 0);
            proAppAvailable = true;
        } catch (Exception ignore) {
        }
        Button playStoreButton = findViewById(R.id.btn_play_store);
        Button proAppButton = findViewById(R.id.btn_open_pro_app);
        if (proAppAvailable) {
            playStoreButton.setEnabled(false);
            proAppButton.setEnabled(true);
            proAppButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    try {
                        Intent intent = new Intent("it.valrevan.vpnclientpro.promotions");
                        intent.setPackage("it.valrevan.vpnclientpro");
                        // The SKU names the product the pro app should offer.
                        intent.putExtra("sku", "sub.premium.promo1y");
                        // Attach a backup protected by a random password; failures here are ignored
                        try {
                            String backupPassword = Base64Codec.encode(RandomSource.getGenerator().randomBytes(16));
                            File backupPath = new File(PromotionsActivity.this.getCacheDir(), "backups");
                            // Earlier exports are removed before the directory is recreated, so it
                            // holds only the backup written next.
                            AppUtils.deleteFiles(backupPath);
                            backupPath.mkdirs();
                            Uri backupFile = new Uri.Builder().scheme("content").authority(PromotionsActivity.this.getPackageName() + ".fileprovider").appendPath("backups").appendPath("backup.bak").build();
                            // The backup is written through the URI and protected with the random
                            // password generated above.
                            BackupFile.exportBackup(PromotionsActivity.this, backupFile, backupPassword);
                            // The password, the data URI and the read grant are added only after
                            // the export returns. If any step throws, the pro app is still opened,
                            // just without a backup.
                            intent.putExtra("backup_pwd", backupPassword);
                            intent.setDataAndType(backupFile, "application/octet-stream");
                            // Lets the receiving activity read the content URI without holding a
                            // permission on this app's provider.
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } catch (Exception ignore) {
                        }
                        // Request code 1 is the one onActivityResult waits for before handing over
                        // to the pro app.
                        PromotionsActivity.this.startActivityForResult(intent, 1);
                    } catch (Exception e) {
                        // Some exceptions carry no message, so the error dialog falls back to
                        // toString.
                        DialogUtils.showMessage(PromotionsActivity.this, PromotionsActivity.this.getString(R.string.error), e.getMessage() != null ? e.getMessage() : e.toString());
                    }
                }
            });
        } else {
            playStoreButton.setEnabled(true);
            proAppButton.setEnabled(false);
            playStoreButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View it) {
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        // The market: scheme is handled by an installed store app. If none exists,
                        // startActivity throws and the error dialog below is shown.
                        intent.setData(Uri.parse("market://details?id=it.valrevan.vpnclientpro"));
                        PromotionsActivity.this.startActivity(intent);
                    } catch (Exception e) {
                        DialogUtils.showMessage(PromotionsActivity.this, PromotionsActivity.this.getString(R.string.error), e.getMessage() != null ? e.getMessage() : e.toString());
                    }
                }
            });
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // item is checked for null before use. Only the action bar home item is consumed here, and
        // everything else goes to the superclass.
        if (item != null && item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK from the pro app's promotions screen triggers the hand-off. A cancel leaves
        // this screen open.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            try {
                // If the package has no launch intent, this returns null, startActivity then
                // throws, and the swallowed exception leaves this screen open.
                Intent intent = getPackageManager().getLaunchIntentForPackage("it.valrevan.vpnclientpro");
                startActivity(intent);
                finish();
            } catch (Exception ignore) {
            }
        }
    }

    public static final class Companion {
        private Companion() {
        }

        public Companion(byte b) {
            this();
        }
    }
}
