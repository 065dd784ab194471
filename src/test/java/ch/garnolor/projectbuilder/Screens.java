/*
 * Test helpers that act out user steps on the main screen and the settings screen through
 * Robolectric. A test launches the main screen, opens settings from the request that the main
 * screen started, fills and clicks views, and then returns the settings result to the main screen.
 * Every click and return ends by draining the main looper, so posted work is done before the
 * caller asserts.
 */
package ch.garnolor.projectbuilder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** What a user does on the two screens, step by step. */
final class Screens
{
  private Screens()
  {
  }

  /**
   * setup() takes the activity through create, start and resume, so the main screen's launch-time
   * work has already run.
   */
  static ActivityController<ProjectBuilder> launch()
  {
    return Robolectric.buildActivity(ProjectBuilder.class).setup();
  }

  /** Opens the settings screen with the intent that the main screen started last. */
  static ConfigureDialog openSettings(ActivityController<ProjectBuilder> main)
  {
    // Pops the next request the main screen started for a result. The main screen must have
    // started one, either on launch or from a click on its start button, or no intent is
    // available.
    Intent request = shadowOf(main.get()).getNextStartedActivityForResult().intent;
    return Robolectric.buildActivity(ConfigureDialog.class, request).setup().get();
  }

  static void type(Activity screen, int id, String text)
  {
    ((EditText) screen.findViewById(id)).setText(text);
  }

  static String text(Activity screen, int id)
  {
    return ((EditText) screen.findViewById(id)).getText().toString();
  }

  static void fill(ConfigureDialog settings, String home, String appName, String packageName,
      String app, boolean turtle, boolean internet, boolean bluetooth)
  {
    type(settings, R.id.config_projecthome, home);
    type(settings, R.id.config_appname, appName);
    type(settings, R.id.config_packagename, packageName);
    type(settings, R.id.config_app, app);
    ((CheckBox) settings.findViewById(R.id.config_useturtle_checkbox)).setChecked(turtle);
    ((CheckBox) settings.findViewById(R.id.config_useinternet_checkbox)).setChecked(internet);
    ((CheckBox) settings.findViewById(R.id.config_usebluetooth_checkbox)).setChecked(bluetooth);
  }

  static String status(ActivityController<ProjectBuilder> main)
  {
    return ((TextView) main.get().findViewById(R.id.statustext)).getText().toString();
  }

  static void click(Activity screen, int id)
  {
    screen.findViewById(id).performClick();
    idle();
  }

  /** Hands the finished settings screen's result back to the main screen, as Android does. */
  static void returnTo(ActivityController<ProjectBuilder> main, ConfigureDialog settings)
  {
    ShadowActivity closed = shadowOf(settings);
    // Pause, stop and restart come before the result and resume after it, so the main screen sees
    // the result between restart and resume, as it would on a device.
    main.pause().stop().restart();
    // The result is matched to the request by the settings screen's own starting intent.
    shadowOf(main.get()).receiveResult(settings.getIntent(), closed.getResultCode(),
        closed.getResultIntent());
    main.resume();
    idle();
  }

  static void idle()
  {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
