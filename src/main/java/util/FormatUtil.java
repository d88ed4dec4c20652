package util;

import java.text.DecimalFormat;

public final class FormatUtil
{
  public static String formatSize(int paramInt)
  {
    String localObject = "0";
    if (paramInt > 1048576)
    {
      float f1 = paramInt / 1048576.0F;
      localObject = new DecimalFormat("#.##").format(f1) + " MB ";
    }
    else if (paramInt > 1024)
    {
      float f2 = paramInt / 1024.0F;
      localObject = new DecimalFormat("#.##").format(f2) + " KB ";
    }
    else if (paramInt > 0)
    {
      localObject = paramInt + " Byte ";
    }
    return localObject;
  }
  
  public static boolean isEmpty(String paramString)
  {
    return (paramString == null) || (paramString.equals(""));
  }
}
