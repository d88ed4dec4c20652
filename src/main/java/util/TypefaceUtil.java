/*
 * Loads a font from the app's assets and applies it, with anti-aliased subpixel text, to a view
 * that is a TextView.
 */
package util;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class TypefaceUtil
{
  public static void applyFont(View view, String fontPath, Context context)
  {
    if ((view instanceof TextView))
    {
      TextView textView = (TextView)view;
      textView.setTypeface(Typeface.createFromAsset(context.getAssets(), fontPath));
      // setFlags replaces the paint's existing flags with just these two.
      textView.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    }
    // Button extends TextView, so a button passes both checks and gets the font set twice; other
    // views are left unchanged.
    if ((view instanceof Button))
    {
      Button button = (Button)view;
      button.setTypeface(Typeface.createFromAsset(context.getAssets(), fontPath));
      button.getPaint().setFlags(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
    }
  }
}
