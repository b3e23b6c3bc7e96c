// Stand-in for AttributionPresenter (com.franmontiel.attributionpresenter.AttributionPresenter), which is not served
// (JitPack only): collects attributions and lists them (name; copyright and licence) in a ListAdapter.
package com.franmontiel.attributionpresenter;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.franmontiel.attributionpresenter.entities.Attribution;
import com.franmontiel.attributionpresenter.entities.Library;
import com.franmontiel.attributionpresenter.entities.License;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttributionPresenter {

    private final Context context;
    private final List<Attribution> attributions;

    AttributionPresenter(Context context, List<Attribution> attributions) {
        this.context = context;
        this.attributions = attributions;
    }

    public ListAdapter getAdapter() {
        return new ArrayAdapter<Attribution>(context, android.R.layout.simple_list_item_2, android.R.id.text1, attributions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Attribution attribution = getItem(position);
                List<String> licenses = new ArrayList<>();
                for (License license : attribution.getLicenses()) {
                    licenses.add(license.getName());
                }
                ((TextView) view.findViewById(android.R.id.text1)).setText(attribution.getName());
                ((TextView) view.findViewById(android.R.id.text2)).setText(
                        TextUtils.join("\n", attribution.getCopyrightNotices()) + "\n" + TextUtils.join(", ", licenses));
                return view;
            }
        };
    }

    public static class Builder {
        private final Context context;
        private final List<Attribution> attributions = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addAttributions(Attribution... attributions) {
            Collections.addAll(this.attributions, attributions);
            return this;
        }

        public Builder addAttributions(Library... libraries) {
            for (Library library : libraries) {
                attributions.add(library.getAttribution());
            }
            return this;
        }

        public AttributionPresenter build() {
            return new AttributionPresenter(context, new ArrayList<>(attributions));
        }
    }
}
