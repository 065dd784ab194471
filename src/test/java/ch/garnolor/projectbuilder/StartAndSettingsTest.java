/*
 * Robolectric tests of the app's entry point and its two screens: how the launcher reaches the
 * main screen, how the settings screen saves, restores, resets and cancels, and how the keys act.
 * Settings are read back by launching new main screens and opening their settings, which checks
 * that saved values outlive the screen that saved them. The Back and Menu keys are sent as down
 * and up key events, and the main looper is drained before toasts and dialogs are checked.
 */
package ch.garnolor.projectbuilder;

import static ch.garnolor.projectbuilder.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartAndSettingsTest
{
  private static String string(int id)
  {
    return RuntimeEnvironment.getApplication().getString(id);
  }

  @Test
  public void launcherStartsMainScreenWhichOpensSettings()
  {
    // The query is limited to this app's package, so the first match has to be the main screen.
    Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(RuntimeEnvironment.getApplication().getPackageName());
    List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
        .queryIntentActivities(launcher, 0);
    assertEquals(ProjectBuilder.class.getName(), found.get(0).activityInfo.name);

    ActivityController<ProjectBuilder> main = launch();
    assertEquals(string(R.string.main_title), main.get().getTitle().toString());
    // A fresh launch sets the restarted status and opens the settings screen at once, and the
    // start button opens it again.
    assertEquals(string(R.string.creation_restarted), status(main));
    Intent opened = shadowOf(main.get()).getNextStartedActivityForResult().intent;
    assertEquals(ConfigureDialog.class.getName(), opened.getComponent().getClassName());

    click(main.get(), R.id.startdialog);
    opened = shadowOf(main.get()).getNextStartedActivityForResult().intent;
    assertEquals(ConfigureDialog.class.getName(), opened.getComponent().getClassName());
  }

  @Test
  public void saveReturnsAndKeepsTheSettingsWhileDefaultOnlyRefillsTheBoxes()
  {
    ConfigureDialog settings = openSettings(launch());
    assertEquals(string(R.string.default_projecthome), text(settings, R.id.config_projecthome));
    fill(settings, "Home", "Game", "org.example.game", "Game", true, false, true);
    click(settings, R.id.config_save);

    // Saving finishes the settings screen with RESULT_OK and puts every field into the result as a
    // string extra, check box states included as "true" or "false".
    assertTrue(settings.isFinishing());
    assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    Intent result = shadowOf(settings).getResultIntent();
    assertEquals("Home", result.getStringExtra("project_home"));
    assertEquals("Game", result.getStringExtra("app_name"));
    assertEquals("org.example.game", result.getStringExtra("package_name"));
    assertEquals("Game", result.getStringExtra("app"));
    assertEquals("true", result.getStringExtra("use_turtle"));
    assertEquals("false", result.getStringExtra("use_internet"));
    assertEquals("true", result.getStringExtra("use_bluetooth"));

    // A new launch must show the values saved by the earlier screen.
    ConfigureDialog again = openSettings(launch());
    assertEquals("org.example.game", text(again, R.id.config_packagename));
    assertTrue(((CheckBox) again.findViewById(R.id.config_usebluetooth_checkbox)).isChecked());
    // Default resets the boxes and shows a toast, but it does not save: a later launch still shows
    // "Home".
    click(again, R.id.config_default);
    assertEquals(string(R.string.default_app), text(again, R.id.config_app));
    assertFalse(((CheckBox) again.findViewById(R.id.config_useturtle_checkbox)).isChecked());
    assertEquals(string(R.string.default_info), ShadowToast.getTextOfLatestToast());

    assertEquals("Home", text(openSettings(launch()), R.id.config_projecthome));
  }

  @Test
  public void cancelReportsOnTheMainScreenAndBackStaysOnTheSettings()
  {
    ActivityController<ProjectBuilder> main = launch();
    ConfigureDialog settings = openSettings(main);
    // A full Back press (down then up) only shows a toast and does not finish the settings screen.
    settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    settings.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    idle();
    assertEquals(string(R.string.back_info), ShadowToast.getTextOfLatestToast());
    assertFalse(settings.isFinishing());

    // Cancel gives RESULT_CANCELED, and the main screen reports it once the result is returned.
    click(settings, R.id.config_cancel);
    assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    returnTo(main, settings);
    assertEquals(string(R.string.creation_canceled), status(main));
  }

  @Test
  public void menuKeyOpensAndClosesTheAboutBoxOnBothScreens()
  {
    ActivityController<ProjectBuilder> main = launch();
    // The same Menu key check runs on the main screen and on the settings screen.
    Activity[] screens = {main.get(), openSettings(main)};
    for (Activity screen : screens)
    {
      screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
      idle();
      Dialog about = ShadowDialog.getLatestDialog();
      assertTrue(about.isShowing());
      assertEquals(string(R.string.about_text),
          ((TextView) about.findViewById(R.id.TextView01)).getText().toString());
      // Pressing Menu while the about box has focus closes it again.
      about.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
      idle();
      assertFalse(about.isShowing());
    }
  }
}
