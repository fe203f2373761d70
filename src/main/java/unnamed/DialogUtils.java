/*
 * Shows a titled message in a platform AlertDialog, called from an Activity or a Fragment, with
 * the text taken from string resources or given directly. Every public overload ends in
 * showMessageDialog. It reuses the message_dialog layout with its scroll group and its own button
 * panel hidden, and lets the AlertDialog supply a single OK button.
 */
package unnamed;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import kotlin.jvm.internal.Intrinsics;

public final class DialogUtils {

    public static final void showMessage(Activity activity, int message) {
        // R.string.error is the string resource used as the dialog title
        showMessageFromResources(activity, R.string.error, message);
    }

    public static final void showMessage(Fragment fragment, int title, int message) {
        Context context = fragment.getContext();
        // A detached fragment has no context; Intrinsics.throwNpe then throws a
        // NullPointerException and no dialog is shown.
        if (context == null) Intrinsics.throwNpe();
        showMessageFromResources(context, title, message);
    }

    public static final void showMessage(Activity activity, String title, CharSequence message) {
        showMessageDialog(activity, title, message);
    }

    public static final void showMessage(Fragment fragment, String title, CharSequence message) {
        Context context = fragment.getContext();
        if (context == null) Intrinsics.throwNpe();
        showMessageDialog(context, title, message);
    }

    private static final void showMessageFromResources(Context context, int title, int message) {
        String titleStr = context.getString(title);
        // Resources are resolved here, so showMessageDialog only handles text.
        CharSequence messageStr = context.getString(message);
        showMessageDialog(context, titleStr, messageStr);
    }

    @SuppressLint({"InflateParams"})
    private static final void showMessageDialog(Context context, String title, CharSequence message) {
        LayoutInflater inflater = LayoutInflater.from(context);
        // Inflated with no parent, hence the InflateParams suppression; the AlertDialog supplies
        // the container.
        View view = inflater.inflate(R.layout.message_dialog, null);
        view.findViewById(R.id.scroll_grp).setVisibility(View.GONE);
        // Hidden because the AlertDialog provides its own OK button.
        view.findViewById(R.id.dialog_button_panel).setVisibility(View.GONE);
        TextView textView = view.findViewById(R.id.text);
        textView.setText(message);
        textView.setMovementMethod(LinkMovementMethod.getInstance());
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(title);
        builder.setView(view);
        // A null listener leaves OK with the default action of closing the dialog.
        builder.setPositiveButton(context.getString(R.string.ok), null);
        builder.show();
    }

}
