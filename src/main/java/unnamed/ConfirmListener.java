/*
 * Handles the export-password dialog's result: on a positive click, the entered text goes to the
 * fragment's share-config flow as the password.
 */
package unnamed;

final class ConfirmListener<T> implements ResultCallback {
   @Override
   public final void onResult(Object previousDialog) {
      ChoiceDialog dialog = (ChoiceDialog)previousDialog;
      if(dialog.isPositiveClicked()) {
         ProfileDetailFragment.shareConfigFor(fragment, dialog.getText());
      }

   }

   final ProfileDetailFragment fragment;

   ConfirmListener(ProfileDetailFragment fragment) {
      this.fragment = fragment;
   }
}
