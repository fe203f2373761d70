package unnamed;

import android.view.KeyEvent;
import android.view.View;

/**
 * Maps the Enter key to a click on the dialog's positive button found inside the given root view.
 */
final class EnterKeyListener implements View.OnKeyListener {
   final View correctView;

   EnterKeyListener(View view) {
      this.correctView = view;
   }

   @Override
   public final boolean onKey(View view, int keyCode, KeyEvent keys) {
      // 66 is KEYCODE_ENTER; it fires on both key down and key up, so only the key up clicks.
      if(keyCode == 66) {
         if(keys.getAction() == 1) {
            this.correctView.findViewById(R.id.positive_button).performClick();
         }
         return true;
      } else {
         return false;
      }
   }
}
