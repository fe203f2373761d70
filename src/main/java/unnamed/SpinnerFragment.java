/*
 * Offers a dialog where the user picks one option from a spinner and can tick a checkbox. The
 * factory turns each string into an option entry and stores the callback. onCreateView binds those
 * entries to the spinner, and the positive and neutral buttons both notify the callback and
 * dismiss the dialog.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import kotlin.jvm.internal.Intrinsics;

public final class SpinnerFragment extends BaseDialogFragment<SpinnerFragment> {
   public static final SpinnerFragment.Companion companion = new SpinnerFragment.Companion((byte)0);

   /**
    * Filled only by newInstance, in the order of the strings given, and onCreateView throws if it
    * is still null.
    */
   ArrayList<OptionEntry> items;

   /**
    * These fields are public, so code holding the fragment can read the chosen spinner entry and
    * the checkbox state.
    */
   public Spinner spinner;

   public CheckBox checkBox;
   private HashMap viewCache;

   public static final void dismissFragment(SpinnerFragment fragment) {
      fragment.notifyCallback();
   }

   public static final class Companion {
      private Companion() {
      }

      public static SpinnerFragment newInstance(String requestKey, List<String> items, ResultCallback<SpinnerFragment> callback) {
         SpinnerFragment fragment = new SpinnerFragment();
         fragment.setTitle(requestKey);
         fragment.items = new ArrayList<>();
         for(String item : items) {
            ArrayList<OptionEntry> entries = fragment.items;
            if(entries == null) {
               Intrinsics.throwNpe();
            }

            entries.add(OptionEntry.Companion.parseOption(item));
         }

         fragment.setCallback(callback);
         return fragment;
      }

      public Companion(byte marker) {
         this();
      }
   }

   @Override
   public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.spinner_dialog, container);
      this.spinner = (Spinner)view.findViewById(R.id.option_spinner);
      this.checkBox = (CheckBox)view.findViewById(R.id.save_choice);
      Context context = this.getContext();
      if(context == null) {
         Intrinsics.throwNpe();
      }

      ArrayList<OptionEntry> items = this.items;
      if(items == null) {
         Intrinsics.throwNpe();
      }

      // ArrayAdapter shows each entry through its toString in the platform spinner layouts.
      ArrayAdapter adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, items);
      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
      this.spinner.setAdapter(adapter);
      this.setPositiveButton(R.string.ok, new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            SpinnerFragment.dismissFragment(SpinnerFragment.this);
            SpinnerFragment.this.dismiss();
         }
      });
      this.setNegativeButton(R.string.disconnect);
      // The neutral button runs the same steps as the positive one, so both leave the spinner
      // selection in place for the callback.
      this.setNeutralButton(R.string.later, new View.OnClickListener() {
         @Override
         public final void onClick(View clicked) {
            SpinnerFragment.dismissFragment(SpinnerFragment.this);
            SpinnerFragment.this.dismiss();
         }
      });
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

}
