/*
 * Formats a byte count as a readable size and tests strings for null or empty.
 */
package util;

import java.text.DecimalFormat;

public final class FormatUtil
{
  public static String formatSize(int size)
  {
    String result = "0";
    // Thresholds are strict: 1048576 gives "1024 KB ", 2621440 gives "2.5 MB ", and zero or less
    // gives "0".
    if (size > 1048576)
    {
      float megabytes = size / 1048576.0F;
      result = new DecimalFormat("#.##").format(megabytes) + " MB ";
    }
    else if (size > 1024)
    {
      float kilobytes = size / 1024.0F;
      result = new DecimalFormat("#.##").format(kilobytes) + " KB ";
    }
    else if (size > 0)
    {
      result = size + " Byte ";
    }
    return result;
  }
  
  public static boolean isEmpty(String text)
  {
    return (text == null) || (text.equals(""));
  }
}
