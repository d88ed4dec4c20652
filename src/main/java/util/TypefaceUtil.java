package util;

import android.content.Context;
import android.graphics.Typeface;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

public final class TypefaceUtil
{
  public static void applyFont(View paramView, String paramString, Context paramContext)
  {
    if ((paramView instanceof TextView))
    {
      TextView localTextView = (TextView)paramView;
      localTextView.setTypeface(Typeface.createFromAsset(paramContext.getAssets(), paramString));
      localTextView.getPaint().setFlags(129);
    }
    if ((paramView instanceof Button))
    {
      Button localButton = (Button)paramView;
      localButton.setTypeface(Typeface.createFromAsset(paramContext.getAssets(), paramString));
      localButton.getPaint().setFlags(129);
    }
  }
}
