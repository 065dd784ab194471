/*
 * Sends informational trace messages to Android's log, always under one fixed tag.
 */
package ch.garnolor.projectbuilder;

import android.util.Log;

/**
 * Writes the app's trace messages to Android's log.
 */
public class L
{
  private static final String TAG = "ProjectBuilder";

  public static void i(String message)
  {
    Log.i(TAG, message);
  }
}
