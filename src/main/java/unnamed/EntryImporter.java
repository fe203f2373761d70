/*
 * Background callback that imports one chosen file into every profile sharing a certificate entry.
 * It clears the entry's previous uri and error, then picks the OpenVpnConfig import method that
 * matches the entry type and calls it for each profile. The uri is recorded only when every import
 * succeeds. PKCS12 bundles are decoded here. If the password fails and none was given, it opens a
 * password dialog whose PasswordCallback restarts the import. Other errors go to the UI thread for
 * display, or are stored on the fragment when it is not added.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;

import it.valrevan.certutils.CertUtils;
import it.valrevan.certutils.PasswordException;

import java.security.cert.CertificateParsingException;
import java.util.List;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

final class EntryImporter implements ProgressTask.TaskCallback {
    final ProfileImportFragment fragment;

    /**
     * The list row being filled; its uri and error fields are what the row shows after the task
     * ends.
     */
    final CertificateEntry entry;
    /**
     * Every profile that referenced this entry, taken from the adapter's map; all of them get the
     * same file.
     */
    final List profiles;
    final Uri uri;
    /**
     * PKCS12 password; null on the first attempt, then the text typed into the password dialog.
     */
    final String password;

    EntryImporter(ProfileImportFragment fragment, CertificateEntry entry,
                  List list, Uri uri, String password) {
        this.fragment = fragment;
        this.entry = entry;
        this.profiles = list;
        this.uri = uri;
        this.password = password;
    }

    @Override
    public final void onTask(ProgressTask task) {
        try {
            // Reset first so that a failed import leaves the entry without a uri; the import
            // button then treats the row as still unfilled.
            this.entry.uri = null;
            this.entry.error = null;

            switch (this.entry.type) {
                case CA:
                    for (OpenVpnConfig v : (List<OpenVpnConfig>) profiles) {
                        Context ctx3 = this.fragment.getContext();
                        // getContext is null once the fragment is detached; throwNpe then throws,
                        // and the outer catch reports it like any other failure.
                        if (ctx3 == null) {
                            Intrinsics.throwNpe();
                        }

                        v.importCaCerts(ctx3, uri);
                    }
                    break;

                case CERT:
                    for (OpenVpnConfig v : (List<OpenVpnConfig>) profiles) {
                        Context ctx = fragment.getContext();
                        if (ctx == null) {
                            Intrinsics.throwNpe();
                        }

                        v.importCert(ctx, uri);
                    }
                    break;

                case KEY:
                    for (OpenVpnConfig value : (List<OpenVpnConfig>) this.profiles) {
                        Context context = this.fragment.getContext();
                        if (context == null) {
                            Intrinsics.throwNpe();
                        }

                        value.importKey(context, this.uri);
                    }
                    break;

                case EXTRA_CERTS:
                    for (OpenVpnConfig v : (List<OpenVpnConfig>) profiles) {
                        Context ctx2 = fragment.getContext();
                        if (ctx2 == null) {
                            Intrinsics.throwNpe();
                        }

                        v.importExtraCerts(ctx2, uri);
                    }
                    break;

                case PKCS12:
                    // This try spans the whole profile loop, so a PasswordException from any
                    // profile stops the loop and is handled once below.
                    try {
                        for (OpenVpnConfig v : (List<OpenVpnConfig>) profiles) {
                            Context ctx3 = this.fragment.getContext();
                            if (ctx3 == null) {
                                Intrinsics.throwNpe();
                            }

                            try {
                                // The file is read and decoded again for each profile, always with
                                // the same password.
                                CertUtils.CertBundle icb = CertUtils
                                        .decodeBundle(AppUtils.readUriBytes(ctx3, this.uri), this.password);
                                // A bundle with no certificate or no private key counts as an
                                // invalid file.
                                if (icb.certificates.isEmpty() || icb.privateKeyPem == null) {
                                    throw new RuntimeException(ctx3.getString(R.string.invalid_file));
                                }

                                // The first certificate becomes the client certificate; example:
                                // with 3 certificates, the ones at index 1 and 2 are added as
                                // CA certs.
                                v.setCertificate(icb.certificates.get(0));
                                v.setPrivateKey(icb.privateKeyPem);
                                int size = icb.certificates.size();
                                int i = 1;
                                if (size > 1) {
                                    int count = icb.certificates.size();
                                    // remaining certificates of the bundle are CA certs
                                    for (; i < count; i++) {
                                        v.addExtraCert(icb.certificates.get(i));
                                    }
                                }
                            } catch (CertificateParsingException var13) {
                                // Parse failures map to the invalid-file message. Other runtime
                                // errors are rewrapped keeping only their message, and checked
                                // ones keep only their toString text.
                                throw new RuntimeException(
                                        ctx3.getString(R.string.invalid_file));
                            } catch (PasswordException var14) {
                                // Rethrown unchanged so that the outer handler can tell a password
                                // problem from other failures.
                                throw var14;
                            } catch (RuntimeException e) {
                                throw new RuntimeException(
                                        e.getMessage());
                            } catch (Exception e) {
                                throw new RuntimeException(
                                        e.toString());
                            }
                        }
                        break;
                    } catch (PasswordException e) {
                        // A password was already supplied, so this was a retry and the typed
                        // password was wrong.
                        if (this.password != null) {
                            throw new RuntimeException(
                                    fragment.getString(R.string.invalid_password));
                        } else {
                            // ask for the bundle password and retry
                            ChoiceDialog.newPassword(fragment.getString(R.string.password_required),
                                    fragment.getString(R.string.pkcs12_password),
                                    new PasswordCallback(this))
                                    .show(this.fragment.getFragmentManager(), "PKCS12");
                            // Returns without setting the entry uri; the row stays unfilled unless
                            // the retry started by the dialog succeeds.
                            return;
                        }
                    }

                case SECRET:
                    for (OpenVpnConfig v : (List<OpenVpnConfig>) profiles) {
                        Context ctx = fragment.getContext();
                        if (ctx == null) {
                            Intrinsics.throwNpe();
                        }

                        v.importSecret(ctx, uri);
                    }
                    break;

                case TLS_AUTH:
                    for (OpenVpnConfig v : (List<OpenVpnConfig>) profiles) {
                        Context ctx2 = fragment.getContext();
                        if (ctx2 == null) {
                            Intrinsics.throwNpe();
                        }

                        v.importTlsAuth(ctx2, uri);
                    }
                    break;

                case TLS_CRYPT:
                    for (OpenVpnConfig v : (List<OpenVpnConfig>) profiles) {
                        Context ctx3 = fragment.getContext();
                        if (ctx3 == null) {
                            Intrinsics.throwNpe();
                        }

                        v.importTlsCrypt(ctx3, uri);
                    }
                    break;

                case PRIVATE_KEY_PASS:
                    for (OpenVpnConfig v : (List<OpenVpnConfig>) this.profiles) {
                        Context context = this.fragment.getContext();
                        if (context == null) {
                            Intrinsics.throwNpe();
                        }

                        v.importAskpass(context, this.uri);
                    }
                    break;

                case AUTH_USER_PASS:
                    for (OpenVpnConfig v : (List<OpenVpnConfig>) profiles) {
                        Context ctx5 = fragment.getContext();
                        if (ctx5 == null) {
                            Intrinsics.throwNpe();
                        }

                        v.importAuthUserPass(ctx5, uri);
                    }
                    break;

                case HTTP_PROXY_PASSWORD:
                    for (Object v : profiles) {
                        ((OpenVpnConfig) v).importHttpProxyAuth(fragment.getContext(), uri);
                    }
                    break;

                case SOCKS_PROXY_PASSWORD:
                    for (Object v : profiles) {
                    }
                    break;

                default:
                    throw new NoWhenBranchMatchedException();
            }
            // Reached only if every profile imported without throwing; the row now shows this uri
            // and passes the mandatory-field check.
            this.entry.uri = this.uri;
        } catch (final Exception e) {
            // Errors of a cancelled task are dropped. When the fragment is attached the dialog is
            // posted to the UI thread; otherwise the error is kept and shown by onResume.
            if (!task.isCancelled()) {
                if (fragment.isAdded()) {
                    ProfileImportFragment.runOnUi(fragment, new ErrorRunnable(this, e));
                    return;
                }

                ProfileImportFragment.setError(fragment, e);
            }
        }

    }
}
