/*
 * Handles a pick in the share chooser, where which is the index of the chosen row and so also the
 * index into targets.
 */
package com.valrovo.reader.engine.engine.listeners;

import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

/** Shares the text with the chosen app and remembers it for the quick share button. */
final class ShareTargetClickListener implements DialogInterface.OnClickListener {
    final SelectionPopup popup;
    final List<ResolveInfo> targets;
    final PackageManager pm;
    final String shareText;

    ShareTargetClickListener(SelectionPopup popup, List<ResolveInfo> targets, PackageManager pm, String shareText) {
        this.popup = popup;
        this.targets = targets;
        this.pm = pm;
        this.shareText = shareText;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        ActivityInfo info = targets.get(which).activityInfo;
        // Stores the chosen activity's package and class name in the popup's preferences; commit
        // writes them synchronously before the share starts.
        popup.prefs.edit().putString("last_share_package_name", info.packageName)
                .putString("last_share_activity_name", info.name).commit();
        popup.shareWithApp(info.packageName, info.name, shareText);
    }
}
