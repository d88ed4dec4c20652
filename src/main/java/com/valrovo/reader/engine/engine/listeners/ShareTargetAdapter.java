/*
 * Row adapter for a share chooser dialog: the base ArrayAdapter inflates a stock dialog row, and
 * getView then overwrites the row's text with the target app's label and puts the app's icon to
 * its left.
 */
package com.valrovo.reader.engine.engine.listeners;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/** Lists the apps that share text: label and icon. */
final class ShareTargetAdapter extends ArrayAdapter<ResolveInfo> {
    final SelectionPopup popup;
    final List<ResolveInfo> targets;
    final PackageManager pm;

    ShareTargetAdapter(SelectionPopup popup, Context context, List<ResolveInfo> items, List<ResolveInfo> targets, PackageManager pm) {
        super(context, android.R.layout.select_dialog_item, android.R.id.text1, items);
        this.popup = popup;
        this.targets = targets;
        this.pm = pm;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The base class supplies the row, reusing convertView, and text from items; the label set
        // below replaces that text, so targets must line up with items by position.
        TextView view = (TextView) super.getView(position, convertView, parent);
        ResolveInfo target = targets.get(position);
        view.setText(target.loadLabel(pm));
        Drawable icon = target.loadIcon(pm);
        // The icon edge is 32 dp converted to pixels, so density 2.0 gives 64 px; bounds must be
        // set because setCompoundDrawables does not size the drawable itself.
        int size = (int) (32 * getContext().getResources().getDisplayMetrics().density);
        icon.setBounds(0, 0, size, size);
        view.setCompoundDrawables(icon, null, null, null);
        return view;
    }
}
