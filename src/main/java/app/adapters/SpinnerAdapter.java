/*
 * Feeds Label items to a spinner, showing each item's label text in the view with id text. The
 * selected item and the dropdown rows are inflated from two different layouts. Dropdown rows cache
 * their TextView in a ViewHolder kept as the view tag, while the selected view looks it up on
 * every call. Both methods index the same items list by position.
 */
package app.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

import app.model.Label;
import mp.video.videocutter.R;

public class SpinnerAdapter extends ArrayAdapter<Label> {
   public Context context;
   public List<Label> items = null;

   public SpinnerAdapter(Context context, List<Label> items) {
      // The selected-item layout given here is also what getView inflates when no view is
      // recycled.
      super(context, R.layout.jvc_spinner_selected_item, items);
      this.context = context;
      this.items = items;
   }

   @Override
   public View getDropDownView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (convertView == null) {
         view = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.jvc_spinner_list_item, parent, false);
      }

      SpinnerAdapter.ViewHolder holder;
      // A recycled row already carries its holder, so a new one is built only for a view without a
      // tag.
      if (view.getTag() == null) {
         holder = new SpinnerAdapter.ViewHolder();
         holder.label = (TextView)view.findViewById(R.id.text);
         view.setTag(holder);
      }

      Label item = this.items.get(position);
      // Read back from the tag so that new and recycled rows both reach the holder the same way.
      holder = (SpinnerAdapter.ViewHolder)view.getTag();
      holder.label.setText(item.label);
      return view;
   }

   @Override
   public View getView(int position, View convertView, ViewGroup parent) {
      View view = convertView;
      if (convertView == null) {
         view = ((LayoutInflater)this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.jvc_spinner_selected_item, parent, false);
      }

      Label item = this.items.get(position);
      ((TextView)view.findViewById(R.id.text)).setText(item.label);
      return view;
   }

   public static class ViewHolder {
      public TextView label;
   }
}
