/*
 * Confirm handler for a dialog: it first leaves the popup's edit mode, then fires the popup's
 * delete button as if it were tapped, so the deletion runs through that button's own handler.
 */
package com.valrovo.reader.engine.engine.listeners;

import android.content.DialogInterface;

/** Confirms removing a highlight with its note. */
final class ConfirmClickListener implements DialogInterface.OnClickListener {
    final SelectionPopup popup;

    ConfirmClickListener(SelectionPopup popup) {
        this.popup = popup;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        popup.setEditMode(false, false, false);
        popup.deleteButton.callOnClick();
    }
}
