/*
 * Lets the user edit, save and hand back the project settings (project home, app name, package,
 * app and three feature flags), and copy sources from a project folder into a fixed folder on
 * external storage. On start, onCreate fills the form from the default shared preferences, or from
 * string resources when no project home has been saved yet. Save writes the form to the
 * preferences and returns it as a result Intent, Cancel returns a cancelled result, and both then
 * finish the activity. Default only refills the form, and Extract copies the plain files of the
 * package source folder.
 */
package ch.garnolor.projectbuilder;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ConfigureDialog extends Activity implements View.OnClickListener
{
  /**
   * The same key strings serve as SharedPreferences keys and as extra names in the result Intent,
   * so a receiver reads results with these constants.
   */
  protected static final String PROJECT_HOME = "project_home";
  protected static final String APP_NAME = "app_name";
  protected static final String PACKAGE_NAME = "package_name";
  protected static final String APP = "app";
  protected static final String USE_TURTLE = "use_turtle";
  protected static final String USE_BLUETOOTH = "use_bluetooth";
  protected static final String USE_INTERNET = "use_internet";
  protected static final String CONFIGURE_SUCCESS = "configure_success";
  private final String FS = "/"; // Use slash as file separator in path names, even for Android

  /**
   * Taken once when the activity object is created; every path built in extractSources starts
   * here.
   */
  private File sdroot = Environment.getExternalStorageDirectory();

  private Button saveButton;
  private Button cancelButton;
  private Button defaultButton;
  private Button extractButton;
  private EditText projectHomeBox;
  private EditText appNameBox;
  private EditText packageNameBox;
  private EditText appBox;
  private CheckBox useInternetCheckBox;
  private CheckBox useBluetoothCheckBox;
  private CheckBox useTurtleCheckBox;

  @Override
  public void onCreate(Bundle savedInstance)
  {
    super.onCreate(savedInstance);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(R.layout.configure_activity);

    saveButton = (Button) findViewById(R.id.config_save);
    saveButton.setOnClickListener(this);

    cancelButton = (Button) findViewById(R.id.config_cancel);
    cancelButton.setOnClickListener(this);

    defaultButton = (Button) findViewById(R.id.config_default);
    defaultButton.setOnClickListener(this);

    extractButton = (Button) findViewById(R.id.config_extract);
    extractButton.setOnClickListener(this);

    projectHomeBox = (EditText) findViewById(R.id.config_projecthome);
    appNameBox = (EditText) findViewById(R.id.config_appname);
    packageNameBox = (EditText) findViewById(R.id.config_packagename);
    appBox = (EditText) findViewById(R.id.config_app);

    useTurtleCheckBox = (CheckBox)findViewById(R.id.config_useturtle_checkbox);
    useInternetCheckBox = (CheckBox)findViewById(R.id.config_useinternet_checkbox);
    useBluetoothCheckBox = (CheckBox)findViewById(R.id.config_usebluetooth_checkbox);

    SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
    String projectHome = settings.getString(PROJECT_HOME, null);
    // A missing project home is the sign that Save was never pressed, so the defaults are shown
    // instead of the other stored values.
    if (projectHome == null)
      setDefaultPreferences();
    else
    {
      String appName = settings.getString(APP_NAME, null);
      String packageName = settings.getString(PACKAGE_NAME, null);
      String app = settings.getString(APP, null);
      boolean useTurtle = settings.getBoolean(USE_TURTLE, false);
      boolean useBluetooth = settings.getBoolean(USE_BLUETOOTH, false);
      boolean useInternet = settings.getBoolean(USE_INTERNET, false);

      projectHomeBox.setText(projectHome);
      appNameBox.setText(appName);
      packageNameBox.setText(packageName);
      appBox.setText(app);

      useTurtleCheckBox.setChecked(useTurtle);
      useInternetCheckBox.setChecked(useInternet);
      useBluetoothCheckBox.setChecked(useBluetooth);
    }  
  }

  @Override
  protected void onStart()
  {
    super.onStart();
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  protected void onPause()
  {
    super.onPause();
  }

  @Override
  protected void onStop()
  {
    super.onStop();
  }

  @Override
  protected void onDestroy()
  {
    super.onDestroy();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
    boolean rc;
    // Back never reaches the superclass handler here; it only shows a hint toast near the top
    // left, and the method returns false.
    if (keyCode == KeyEvent.KEYCODE_BACK)
    {
      ProjectBuilder.showToast(this, (String) getText(R.string.back_info),
          new Point(10, 10), true);
      rc = false;
    }
    else
    {
      // Menu opens the about screen and then still goes on to the superclass handler.
      if (keyCode == KeyEvent.KEYCODE_MENU)
        ProjectBuilder.showAbout(this);

      rc = super.onKeyDown(keyCode, event);
    }
    return rc;
  }

  @Override
  public void onClick(View v)
  {
    L.i("Clicked: " + v);
    // Views are compared by identity with the stored buttons; any other clicked view, which in
    // this layout is the Save button, falls into the last branch.
    if (v == cancelButton)
    {
      replyCancel();
      finish();
    }
    else if (v == defaultButton)
      setDefaultPreferences();
    else if (v == extractButton)
      extractSources();
    else
    {
      String errString = null;
      String projectHome = projectHomeBox.getText().toString();
      String appName = appNameBox.getText().toString();
      String packageName = packageNameBox.getText().toString();
      String app = appBox.getText().toString();
      boolean useTurtle = useTurtleCheckBox.isChecked();
      boolean useInternet = useInternetCheckBox.isChecked();
      boolean useBluetooth = useBluetoothCheckBox.isChecked();

      if (errString != null)
      {
        final AlertDialog dialog = new AlertDialog.Builder(this).create();
        dialog.setMessage(errString);
        dialog.setTitle(getText(R.string.instructions_label));
        dialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
          }
        });
        dialog.show();
      }
      else
      {
        // Preferences are committed before the reply so that the next onCreate shows the values
        // just saved.
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Save user preferences. We need an Editor object to
        // make changes
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(PROJECT_HOME, projectHome);
        editor.putString(APP_NAME, appName);
        editor.putString(PACKAGE_NAME, packageName);
        editor.putString(APP, app);
        editor.putBoolean(USE_TURTLE, useTurtle);
        editor.putBoolean(USE_INTERNET, useInternet);
        editor.putBoolean(USE_BLUETOOTH, useBluetooth);
        editor.commit(); // Commit the edits!
        reply(true, projectHome, appName, packageName, app, useTurtle, useInternet, useBluetooth);
        finish();
      }
    }
  }

  /**
   * Changes only the form fields and shows a toast; nothing reaches the preferences until Save is
   * pressed.
   */
  private void setDefaultPreferences()
  {
    projectHomeBox.setText(getText(R.string.default_projecthome));
    appNameBox.setText(getText(R.string.default_appname));
    packageNameBox.setText(getText(R.string.default_packagename));
    appBox.setText(getText(R.string.default_app));
    useTurtleCheckBox.setChecked(false);
    useInternetCheckBox.setChecked(false);
    useBluetoothCheckBox.setChecked(false);
    ProjectBuilder.showToast(this, (String) getText(R.string.default_info), null, true);
  }

  private void replyCancel()
  {
    // The empty values are ignored, because reply adds extras only when success is true.
    reply(false, "", "", "", "", false, false, false);
  }

  private void reply(boolean success, String projectHome, String appName, String packageName, String app,
      boolean useTurtle, boolean useInternet, boolean useBluetooth)
  {
    Intent resultIntent = new Intent(this, ConfigureDialog.class);
    if (success)
    {
      resultIntent.putExtra(PROJECT_HOME, projectHome);
      resultIntent.putExtra(APP_NAME, appName);
      resultIntent.putExtra(PACKAGE_NAME, packageName);
      resultIntent.putExtra(APP, app);
      // Flags travel as the strings "true" or "false", not as booleans, so the receiver must
      // compare strings.
      resultIntent.putExtra(USE_TURTLE, useTurtle ? "true" : "false");
      resultIntent.putExtra(USE_INTERNET, useInternet ? "true" : "false");
      resultIntent.putExtra(USE_BLUETOOTH, useBluetooth ? "true" : "false");
      setResult(Activity.RESULT_OK, resultIntent);
    }
    else
      setResult(Activity.RESULT_CANCELED, resultIntent);
  }

  /* Copy the files of the project's package source folder
   * to the configured source folder on the external storage
   */

  protected void extractSources()
  {
    L.i("calling extractSources()");
    String packageName = packageNameBox.getText().toString();
    String appName = appNameBox.getText().toString();
    String projectHome = projectHomeBox.getText().toString();
    
    // With package "ch.garnolor.demo" this gives "/src/ch/garnolor/demo". The extra leading slash is
    // harmless, because File(parent, child) joins it under projectRoot, e.g.
    // sdroot/projectHome/appName/src/ch/garnolor/demo.
    String source = FS + "src" + FS + packageName.replace('.', '/');
    // sdroot is a File and is joined through its string form, giving e.g. sdroot/Projects/Demo for
    // home "Projects" and app "Demo".
    String projectRoot = sdroot + FS + projectHome + FS + appName;
    File fSourceFolder = new File(projectRoot, source);
    // The target folder name comes from a string resource and does not depend on the form fields.
    String sourceFolder = (String)getText(R.string.sourcefolder);

    File fTargetFolder = new File(sdroot, sourceFolder);
    // The target folders are created first so that FileOutputStream can create files in them.
    fTargetFolder.mkdirs();
    copyFolder(fSourceFolder, fTargetFolder);
  }

  // Does not touch directories in source folder
  private boolean copyFolder(File fSource, File fTarget)
  {
    boolean allCopied = true;
    int nbCopied = 0;
    // A missing source folder, or one holding only subfolders, ends here with a dialog and returns
    // true, since no copy has failed.
    if (!fSource.exists() || getNbFiles(fSource) == 0)
    {
      final AlertDialog dialog = new AlertDialog.Builder(this).create();
      dialog.setMessage("Nothing to extract");
      dialog.setTitle(getText(R.string.extract_failed_label));
      dialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener()
      {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        }
      });
      dialog.show();
      return allCopied;
    }
    L.i("copyFolder() with non empty source = " + fSource + " target = " + fTarget);
    // Each entry name is joined to the folder path by hand with the slash separator; directories
    // are skipped.
    String[] files = fSource.list();
    for (int i = 0; i < files.length; i++)
    {
      String srcPath = fSource.getPath() + FS + files[i];
      if (!new File(srcPath).isDirectory()) // File
      {
        // An existing file with the same name in the target is overwritten, because
        // FileOutputStream truncates it.
        String dstPath = fTarget.getPath() + FS + files[i];
        boolean copied = copyFile(srcPath, dstPath);
        // One failed file does not stop the loop; e.g. with three files of which one fails, the
        // dialog shows "# files extracted: 2" under the failure title.
        if (!copied)
          allCopied = false;
        else
          nbCopied++;
      }
    }
    final AlertDialog dialog = new AlertDialog.Builder(this).create();
    dialog.setMessage("# files extracted: " + nbCopied);
    dialog.setTitle(getText(allCopied ? R.string.extract_successful_label : R.string.extract_failed_label));
    dialog.setButton(getString(R.string.ok), new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
      }
    });
    dialog.show();
    
    return allCopied;
  }

  /**
   * Counts only entries that are not directories, matching what copyFolder copies; a null or
   * missing folder gives 0.
   */
  private int getNbFiles(File folder)
  {
    if (folder == null || !folder.exists())
      return 0;
    int nb = 0;
    String[] files = folder.list();
    for (int i = 0; i < files.length; i++)
    {
      String path = folder.getPath() + FS + files[i];
      if (!new File(path).isDirectory())
        nb++;
    }
    return nb;
  }

  private boolean copyFile(String srcPath, String dstPath)
  {
    L.i("copyFile()\n  src: " + srcPath + "\n  dst: " + dstPath);
    InputStream in = null;
    OutputStream out = null;
    try
    {
      in = new FileInputStream(srcPath);
      out = new FileOutputStream(dstPath);
      // Copies in 1024-byte blocks; read returns -1 at end of stream, which ends the loop.
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0)
        out.write(buf, 0, len);
    }
    catch (IOException e)
    {
      // The finally block still runs after this return, so streams are closed on failure too.
      return false;
    }
    finally
    {
      // Any exception while closing is ignored, so the result depends only on opening and the copy
      // loop.
      try
      {
        in.close();
        out.close();
      }
      catch (Exception e)
      {
      }
    }
    return true;
  }
}
