/*
 * Asks for a secret or text value in a dialog that can fill the field straight from the clipboard.
 * A factory stores the title, input type and message, and onCreateView applies them to the layout.
 * onResume shows the paste button only while the clipboard holds plain text. Pressing Enter, the
 * paste button or the positive button all go through the positive button's notify-then-dismiss
 * steps, and the neutral button repeats them. The typed value stays in the public input field.
 */
package unnamed;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.HashMap;

import kotlin.jvm.internal.Intrinsics;

public final class PasteDialogFragment extends BaseDialogFragment<PasteDialogFragment> {
   public static final PasteDialogFragment.Companion companion = new PasteDialogFragment.Companion((byte)0);

   private String title;
   private String inputType;
   private String message;

   public EditText input;

   private ImageButton pasteButton;
   private HashMap viewCache;


   /**
    * Returns the first item of the primary clip as text when its description lists text/plain. It
    * returns an empty string when there is no context, clipboard service, plain-text clip or item
    * text.
    */
   private final CharSequence readClipboard() {
      try {
         Context context = this.getContext();
         CharSequence text = null;
         Object service;
         if(context != null) {
            service = context.getSystemService(Context.CLIPBOARD_SERVICE);
         } else {
            service = null;
         }

         ClipboardManager clipboard = (ClipboardManager)(!(service instanceof ClipboardManager) ? null : service);
         if(clipboard != null) {
            ClipDescription description = clipboard.getPrimaryClipDescription();
            if(description != null && description.hasMimeType("text/plain")) {
               ClipData clip = clipboard.getPrimaryClip();
               if(clip != null) {
                  ClipData.Item item = clip.getItemAt(0);
                  if(item != null) {
                     text = item.getText();
                  }
               }

               // An item may have no text even under a text/plain description, so null falls
               // through to the empty result.
               if(text != null) {
                  return text;
               }
            }
         }
      } catch (Exception e) {
         // Clipboard access may fail; fall back to empty text
      }

      return "";
   }

   /**
    * These static helpers let the anonymous listeners reach the fragment's private members.
    */
   public static final void dismissFragment(PasteDialogFragment fragment) {
      fragment.notifyCallback();
   }

   public static final void setTitle(PasteDialogFragment fragment, String title) {
      fragment.title = title;
   }

   public static final CharSequence getClipboardText(PasteDialogFragment fragment) {
      return fragment.readClipboard();
   }

   public static final void setInputType(PasteDialogFragment fragment, String inputType) {
      fragment.inputType = inputType;
   }

   public static final EditText getInput(PasteDialogFragment fragment) {
      return fragment.input;
   }

   public static final void setMessage(PasteDialogFragment fragment, String message) {
      fragment.message = message;
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final View view = inflater.inflate(R.layout.paste_dialog, container);
      CharSequence title = this.title;
      // A null or empty title leaves the layout's own title text in place.
      if(!(title == null || title.length() == 0)) {
         View found = view.findViewById(R.id.paste_title);
         TextView titleView = (TextView)(!(found instanceof TextView) ? null : found);
         if(titleView == null) {
            Intrinsics.throwNpe();
         }

         titleView.setText(this.title);
      }

      CharSequence message = this.message;
      if(message == null || message.length() == 0) {
         view.findViewById(R.id.message).setVisibility(View.GONE);
      } else {
         View found = view.findViewById(R.id.message);
         TextView messageView = (TextView)(!(found instanceof TextView) ? null : found);
         if(messageView == null) {
            Intrinsics.throwNpe();
         }

         messageView.setText(this.message);
      }

      // The input keeps the layout's input type unless inputType is exactly "text", which switches
      // it to plain visible text without suggestions.
      this.input = (EditText)view.findViewById(R.id.password);
      this.pasteButton = (ImageButton)view.findViewById(R.id.paste);
      if(Intrinsics.areEqual(this.inputType, "text")) {
         this.input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
         ImageButton pasteButton = this.pasteButton;
         if(pasteButton != null) {
            pasteButton.setVisibility(View.GONE);
         }

         // Clearing the field makes onResume and the listener setup below skip the paste button
         // for plain text input.
         this.pasteButton = null;
      }

      this.setPositiveButton(R.string.ok, new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            PasteDialogFragment.dismissFragment(PasteDialogFragment.this);
            PasteDialogFragment.this.dismiss();
         }
      });
      this.setNegativeButton(R.string.disconnect);
      // The neutral button runs the same notify-and-dismiss steps as the positive one.
      this.setNeutralButton(R.string.later, new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            PasteDialogFragment.dismissFragment(PasteDialogFragment.this);
            PasteDialogFragment.this.dismiss();
         }
      });
      // Enter on the field clicks the positive button found in this view.
      this.input.setOnKeyListener(new EnterKeyListener(view));
      ImageButton pasteButton = this.pasteButton;
      if(pasteButton != null) {
         pasteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View clicked) {
               CharSequence text = PasteDialogFragment.getClipboardText(PasteDialogFragment.this);
               // Pasting fills the field and submits at once through the positive button, and an
               // empty clipboard does nothing.
               if(!TextUtils.isEmpty(text)) {
                  PasteDialogFragment.getInput(PasteDialogFragment.this).setText(text);
                  view.findViewById(R.id.positive_button).performClick();
               }
            }
         });
      }

      Dialog dialog = this.getDialog();
      if(dialog != null) {
         Window window = dialog.getWindow();
         if(window != null) {
            // The keyboard opens with the dialog.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
         }
      }

      return view;
   }

   @Override
   public final void onDestroyView() {
      super.onDestroyView();
      HashMap viewCache = this.viewCache;
      if(viewCache != null) {
         viewCache.clear();
      }
   }

   @Override
   public final void onResume() {
      super.onResume();
      // This is checked again on every resume because the clipboard can change while the dialog is
      // in the background. The button stays hidden whenever the clipboard holds no plain text.
      if(this.readClipboard().length() == 0) {
         ImageButton pasteButton = this.pasteButton;
         if(pasteButton != null) {
            pasteButton.setVisibility(View.GONE);
         }
         return;
      }

      ImageButton pasteButton = this.pasteButton;
      if(pasteButton != null) {
         pasteButton.setVisibility(View.VISIBLE);
      }
   }

   public static final class Companion {
      private Companion() {
      }

      /**
       * requestKey goes to the inherited one-argument setTitle, while title is stored in this
       * class's own field and shown in the paste_title view.
       */
      public static PasteDialogFragment newInstance(String requestKey, String title, String inputType, String message, ResultCallback<PasteDialogFragment> callback) {
         PasteDialogFragment fragment = new PasteDialogFragment();
         fragment.setTitle(requestKey);
         PasteDialogFragment.setTitle(fragment, title);
         PasteDialogFragment.setInputType(fragment, inputType);
         PasteDialogFragment.setMessage(fragment, message);
         fragment.setCallback(callback);
         return fragment;
      }

      public Companion(byte marker) {
         this();
      }
   }
}
