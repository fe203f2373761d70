package unnamed;

import android.view.KeyEvent;
import android.view.View;

/**
 * Maps the Enter key to a click on the dialog's positive button found inside the given root view.
 */
final class EnterKeyListener implements View.OnKeyListener {
   final View rootView;

   EnterKeyListener(View view) {
      this.rootView = view;
   }

   @Override
   public final boolean onKey(View view, int keyCode, KeyEvent keys) {
      // Enter fires on both key down and key up, so only the key up clicks.
      if(keyCode == KeyEvent.KEYCODE_ENTER) {
         if(keys.getAction() == KeyEvent.ACTION_UP) {
            this.rootView.findViewById(R.id.positive_button).performClick();
         }
         return true;
      } else {
         return false;
      }
   }
}
