/*
 * Background callback that saves each given profile. Before saving, it deletes the first stored
 * profile with an equal name so the new one takes its place. A failure on one profile is
 * swallowed, and the loop moves on to the next. ClearCallback runs afterwards to end the import.
 */
package unnamed;

import android.content.Context;

import java.util.List;

import kotlin.jvm.internal.Intrinsics;

final class ProfileSaver implements ProgressTask.TaskCallback {
    final ProfileImportFragment fragment;
    final List profiles;

    ProfileSaver(ProfileImportFragment fragment, List list) {
        this.fragment = fragment;
        this.profiles = list;
    }

    @Override
    public final void onTask(ProgressTask task) {
        for (OpenVpnConfig p : (List<OpenVpnConfig>) profiles) {
            try {
                // replace an existing profile with the same name
                for (VpnProfile pr : ProfileManager.Profiles.getProfiles()) {
                    if (!Intrinsics.areEqual(pr.name, p.name)) {
                        continue;
                    }

                    Context ctx = fragment.getContext();
                    if (ctx == null) {
                        Intrinsics.throwNpe();
                    }

                    pr.delete(ctx);
                    // Only the first match is deleted; any further stored profile with the same
                    // name is kept.
                    break;
                }

                Context context = fragment.getContext();
                if (context == null) {
                    Intrinsics.throwNpe();
                }

                p.save(context);
            } catch (Exception ignored) {
            }
        }
    }
}
