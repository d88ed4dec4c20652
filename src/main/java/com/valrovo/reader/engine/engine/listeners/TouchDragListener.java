/*
 * Lets the user drag the popup's menu card around. On touch down it records the start margins and
 * the finger's offset from them. Each move then shifts the card to keep that offset and stores the
 * straight-line distance moved in popup.dragDistance. ColorClickListener reads that distance to
 * ignore swatch taps that end a drag.
 */
package com.valrovo.reader.engine.engine.listeners;

import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

final class TouchDragListener implements View.OnTouchListener {
    public int startTop;
    public int startLeft;
    public int _yDelta;
    public int _xDelta;
    final SelectionPopup popup;

    TouchDragListener(SelectionPopup popup) {
        this.popup = popup;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        System.out.println("### touch.setOnTouchListener event = " + event);
        final int X = (int) event.getRawX();
        final int Y = (int) event.getRawY();

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            popup.dragDistance = 0.0;
            final RelativeLayout.LayoutParams lParams = (RelativeLayout.LayoutParams) popup.menuCard.getLayoutParams();
            // Keeping the finger-to-margin offset holds the same point of the card under the
            // finger: a finger at x=300 over leftMargin 100 gives 200, so moving to x=350 sets
            // leftMargin 150.
            _xDelta = X - lParams.leftMargin;
            _yDelta = Y - lParams.topMargin;
            startLeft = lParams.leftMargin;
            startTop = lParams.topMargin;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) popup.menuCard.getLayoutParams();
            layoutParams.leftMargin = X - _xDelta;
            layoutParams.topMargin = Y - _yDelta;
            System.out.println("### _xDelta = " + _xDelta + " _yDelta = " + _yDelta + " event " + event.getX() + " " + event.getY() + " Diff " + (layoutParams.leftMargin - startLeft) + " " + (layoutParams.topMargin - startTop));
            // For example, a move 9 right and 12 down gives a distance of 15, which still counts
            // as a tap.
            popup.dragDistance = Math.sqrt((layoutParams.leftMargin - startLeft) * (layoutParams.leftMargin - startLeft) + ((layoutParams.topMargin - startTop) * (layoutParams.topMargin - startTop)));
            System.out.println("### distance = " + popup.dragDistance + " dif: " + (layoutParams.leftMargin - startLeft) + " difY " + (layoutParams.topMargin - startTop));
            popup.menuCard.setLayoutParams(layoutParams);
            return true;
        }

        // Only move events are consumed, so down and other actions fall through to the view's own
        // touch handling.
        return false;
    }
}
