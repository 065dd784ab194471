/*
 * Builds the skeleton of an Android app project on external storage from settings returned by
 * ConfigureDialog. onActivityResult stores those settings in fields and hands off to ZipHandler;
 * perform() then runs an ordered chain of write and copy steps that all read the same fields
 * (projectRoot, packageName, app and the use flags). Text files come from raw resources, with
 * $[PackageName] and $[AppName] filled in; binaries are streamed from raw resources; optional user
 * folders are copied in as well. Each step returns a boolean. The outcome is kept in state, which
 * onResume turns into a one-time status message.
 */
package ch.garnolor.projectbuilder;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Environment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Vector;

public class ProjectBuilder extends Activity
{
  /**
   * Used as the path separator, and its first character also replaces the dots of the package name
   * to form the source directory path.
   */
  private final String FS = "/";
  /**
   * Placeholder in templates, replaced by packageName in writeManifest and writeTemplate.
   */
  private final String packageNameTag = "$[PackageName]";
  private final String appTag = "$[AppName]";
  /**
   * Request code for ConfigureDialog; onActivityResult only acts on results carrying this code.
   */
  private static final int CONFIGURE_DIALOG = 0;
  protected String projectHome;
  private String projectRoot;
  private String packageName;
  private String app;
  /**
   * Base of projectRoot and of the optional libs, sprites, media and source folders.
   */
  private File sdroot = Environment.getExternalStorageDirectory();
  private String appName;
  private String sourceFolder;
  private String libsFolder;
  private String mediaFolder;
  private String spritesFolder;
  private boolean useTurtle;
  private boolean useInternet;
  private boolean useBluetooth;
  /**
   * Each entry's name without its extension is the raw resource name, so "click_.mp3" is read from
   * raw "click_"; every entry must contain a dot.
   */
  private String[] mediaFiles = {"click_.mp3", "boing_.mp3", "ping_.mp3"};
  private String[] spriteFiles = {"nemo.gif", "turtle_default.png"};
  /**
   * Index 0 is paired with raw "jdroidlib" and index 1 with raw "jturtlelib" in copyLibsFolder.
   */
  private String[] libFiles = {"JDroidLib.jar", "JTurtleLib.jar"};
  private TextView statusText;
  private Button startDialogBtn;

  /**
   * perform(), setDispatchError() and onActivityResult set the state; onResume shows the matching
   * message and resets any state other than NONE.
   */
  enum State {NONE, SUCCESS, CANCELED, FAILED};
  private State state = State.NONE;
  /**
   * True only when writeTemplate wrote a new app source during the current run; the success
   * message then adds the template note.
   */
  private boolean isTemplate;

  private boolean isProjectCleanRequested = false;
  
  public void onCreate(Bundle savedInstanceState)  
  {
  	L.i(getText(R.string.main_title) + " starting");
    setTitle(getText(R.string.main_title));  // Set title in titlebar
    super.onCreate(savedInstanceState);  // Load widgets from main.xml file
    setContentView(R.layout.main);

    // The dialog result can only arrive after onCreate returns, so the folder names and views
    // below are assigned before onActivityResult needs them.
    startConfigureDialog();

    // Set my file ressources folder names (should be project properties entries)
    libsFolder = (String) this.getText(R.string.libsfolder);
    spritesFolder = (String) this.getText(R.string.spritesfolder);
    mediaFolder = (String) this.getText(R.string.mediafolder);
    sourceFolder = (String) this.getText(R.string.sourcefolder);
         
    startDialogBtn = (Button) findViewById(R.id.startdialog);     
    statusText = (TextView) findViewById(R.id.statustext);     
    statusText.setText(getText(R.string.creation_restarted));

    startDialogBtn.setOnClickListener(new View.OnClickListener() 
    { 
      public void onClick(View v) 
      {  
        statusText.setText(getText(R.string.creation_restarted));
        startConfigureDialog();
      } 
    });
  }
  
  /**
   * The menu key opens the About dialog, but the event is still passed to the superclass.
   */
  @Override
  public boolean onKeyDown(int keycode, KeyEvent event) 
  {
    switch(keycode)
    {
	    case KeyEvent.KEYCODE_MENU:
        showAbout(this);
	      break;
	  }	        
	  return super.onKeyDown(keycode, event);
  }
  
  /**
   * Static so any activity can show the About dialog. Its key listener dismisses the dialog on the
   * menu key's down action and consumes every menu key event, down and up.
   */
  protected static void showAbout(final Activity activity) 
  {
    final Dialog dialog = new Dialog(activity);
    dialog.setContentView(R.layout.about);
    dialog.setTitle(activity.getText(R.string.about_title));
    dialog.setOnKeyListener(new DialogInterface.OnKeyListener() 
    {
      public boolean onKey(DialogInterface dialogInterface, int keycode, KeyEvent event) 
      {
        boolean retVal = false;
        switch (keycode) 
        {
          case KeyEvent.KEYCODE_MENU:
            if (event.getAction() == KeyEvent.ACTION_DOWN) 
            {
              dialog.dismiss();
            }
            retVal = true;
        }
        return retVal;
      }
    });
    TextView tv = (TextView) dialog.findViewById(R.id.TextView01);
    tv.setText(R.string.about_text);
    dialog.show();
  }  
  
  private void startConfigureDialog() 
  {
    Intent intent = new Intent(this, ConfigureDialog.class);     
    startActivityForResult(intent, CONFIGURE_DIALOG);
  }
  
  public void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    super.onActivityResult(requestCode, resultCode, data);
    // Reset on each dialog result, so the template note only reflects the run that follows this
    // result.
    isTemplate = false;
    // The clean flag is reset on each dialog result, before the run, so a clean request applies to
    // one run only.
    isProjectCleanRequested = false;
    if (requestCode == CONFIGURE_DIALOG)
    {
      if (resultCode == RESULT_OK)
      {
        projectHome = data.getStringExtra(ConfigureDialog.PROJECT_HOME);
        appName = data.getStringExtra(ConfigureDialog.APP_NAME); 
        // For example, sdroot "/sdcard", projectHome "jdroid" and appName "Demo" give
        // "/sdcard/jdroid/Demo"; this folder must already exist (see isProjectRootFound).
        projectRoot = sdroot + FS + projectHome + FS + appName;
        packageName = data.getStringExtra(ConfigureDialog.PACKAGE_NAME);
        app = data.getStringExtra(ConfigureDialog.APP);
        // The flags arrive as strings; any value other than exactly "true" counts as false.
        useTurtle = data.getStringExtra(ConfigureDialog.USE_TURTLE).equals("true");
        useInternet = data.getStringExtra(ConfigureDialog.USE_INTERNET).equals("true");
        useBluetooth = data.getStringExtra(ConfigureDialog.USE_BLUETOOTH).equals("true");
        L.i("Returned from configure dialog with result: " +
          "\n  projectHome = " + projectHome +
          "\n  appName = " + appName +
          "\n  projectRoot = " + projectRoot +
          "\n  packageName = " + packageName +
          "\n  app = " + app +
          "\n  useTurtle = " + useTurtle +  
          "\n  useInternet = " + useInternet +  
          "\n  useBluetooth = " + useBluetooth
        );
        // On success, state is not changed here; it is set later by perform() or
        // setDispatchError().
        ZipHandler zh = new ZipHandler(this, app);
        zh.dispatch();
      }
      else
        state = State.CANCELED;  
    }
  }
  
  protected void onResume() 
  {
    L.i("Calling ProjectConfig.onResume()"); 
    // After SUCCESS, CANCELED or FAILED is shown once, state drops to NONE, so the next resume
    // shows the restarted text.
    switch (state)
    {
      case SUCCESS:    
        statusText.setText(
            getText(R.string.creation_successful) + "  "
            + (isTemplate ? getText(R.string.template_create) : "")
            + "\n\n") ;
        state = State.NONE;
        break;
      case CANCELED:
        statusText.setText(getText(R.string.creation_canceled));
        state = State.NONE;
      break;
      case FAILED:
        statusText.setText(getText(R.string.creation_failed));
        state = State.NONE;
      break;
      case NONE:
        statusText.setText(getText(R.string.creation_restarted));
      break;
    }
    super.onResume();
  }
  
  protected void onPause()
  {
    L.i("Calling ProjectConfig.onPause()"); 
    super.onPause();
  }
  
  protected void onStop()
  {
    L.i("Calling ProjectConfig.onStop()"); 
    super.onStop();
  }
  
  protected void onDestroy()
  {
    L.i("Calling ProjectConfig.onDestroy()"); 
    super.onDestroy();
  }
  
  protected void onUserLeaveHint()
  {
    L.i("Calling ProjectConfig.onUserLeaveHint()"); 
  }
  
  /**
   * Runs the steps in the listed order. Because || short-circuits, the first step that returns
   * false stops the chain, and files written by earlier steps stay in place. Checking the root
   * first means nothing is created when the project folder is missing.
   */
  protected void perform()
  {
    L.i("Calling perform()"); 
    boolean isOk = false;
    if (
         !isProjectRootFound() 
        || !writeManifest() 
        || !writeMain()
        || !writeConsole()
        || !writeToast()
        || !writeStrings()
        || !copyLibsFolder()
        || !copySpritesFolder()
        || !copyMediaFolder()
        || !copySourceFolder()
    )
    {
      isOk = false;
    }
	  else
	    isOk = true; 
	  
	  if (isOk)
	  {
	    state = State.SUCCESS;
	    // The status is set directly as well as recorded in state, because onResume may not run
	    // right after this call.
	    statusText.setText(
	        (String)getText(R.string.creation_successful)
	        + (isTemplate ? getText(R.string.template_create) : ""));
	    L.i("perform() terminating with SUCCESS");
	  }
	 else
	 {
	   state = State.FAILED;
	   statusText.setText(getText(R.string.creation_failed));
     L.i("perform() terminating with FAILED");
	 } 
  } 
  
  /**
   * Marks the run failed without running perform(): it shows the failure status and a long toast,
   * and the FAILED state makes the next onResume repeat the failure message.
   */
  protected void setDispatchError()
  {
    statusText.setText(getText(R.string.creation_failed));
    showToast(this, (String)getText(R.string.dispatch_error), null, true);
    state = State.FAILED;
  }
  
  /**
   * The project root is never created here; it must already exist as a directory, otherwise an
   * error dialog names the path.
   */
  private boolean isProjectRootFound()
  {
    boolean exists = (new File(projectRoot)).isDirectory();
    if (!exists)
      showError(this, 
        getText(R.string.project_root_error1) + projectRoot 
        + getText(R.string.project_root_error2)
      );
    return exists;
  }
  
  /**
   * Exactly one of the four flag combinations matches. For example, useInternet true and
   * useBluetooth false select "androidmanifest_internet". Returns false if the resource can't be
   * loaded or the write fails.
   */
  private boolean writeManifest()
  {
    boolean isOk = false;
    String source = null;
    if (!useInternet && !useBluetooth)
      source = loadTextResource("androidmanifest_standard");
    if (useInternet && !useBluetooth)
      source = loadTextResource("androidmanifest_internet");
    if (!useInternet && useBluetooth)
      source = loadTextResource("androidmanifest_bluetooth");
    if (useInternet && useBluetooth)
      source = loadTextResource("androidmanifest_internetandbluetooth");
    if (source != null)
    {
      source = source.replace(packageNameTag,  packageName);
      source = source.replace(appTag, app);
      // File(parent, child) resolves the leading "/" of the child under projectRoot, giving
      // projectRoot/AndroidManifest.xml.
      File destFile = new File(projectRoot, FS + "AndroidManifest.xml");
      if (destFile.exists())
        destFile.delete();
      isOk = writeFile(destFile, source, false); 
    }
    return isOk;
  }  
  
   private boolean writeMain()
  {
    boolean isOk = false;
    // The layout is copied without tag replacement. writeFile is called without creating folders,
    // so res/layout must already exist.
    String source = loadTextResource("main");
    if (source != null)
    {
      File destFile = new File(projectRoot, FS + "res" + FS + "layout" + FS + "main.xml");
      if (destFile.exists())
        destFile.delete();
      isOk = writeFile(destFile, source, false); 
    }
    return isOk;  
  }

  /**
   * Same pattern as writeMain, writing res/layout/console.xml from raw "console".
   */
  private boolean writeConsole()
  {
    boolean isOk = false;
    String source = loadTextResource("console");
    if (source != null)
    {
      File destFile = new File(projectRoot, FS + "res" + FS + "layout" + FS + "console.xml");
      if (destFile.exists())
        destFile.delete();
      isOk = writeFile(destFile, source, false); 
    }
    return isOk;  
  }
  
  /**
   * Same pattern as writeMain, writing res/layout/toast_layout.xml from raw "toast_layout".
   */
  private boolean writeToast()
  {
    boolean isOk = false;
    String source = loadTextResource("toast_layout");
    if (source != null)
    {
      File destFile = new File(projectRoot, FS + "res" + FS + "layout" + FS + "toast_layout.xml");
      if (destFile.exists())
        destFile.delete();
      isOk = writeFile(destFile, source, false); 
    }
    return isOk;  
  }
  
  /**
   * Same pattern as writeMain, writing res/values/strings.xml from raw "strings".
   */
  private boolean writeStrings()
  {
    boolean isOk = false;
    String source = loadTextResource("strings");
    if (source != null)
    {
      File destFile = new File(projectRoot, FS + "res" + FS + "values" + FS + "strings.xml");
      if (destFile.exists())
        destFile.delete();
      isOk = writeFile(destFile, source, false); 
    }
    return isOk;  
  }
  
 
  /**
   * Creates libs if it is missing, then copies both library jars whatever useTurtle says.
   * needsCheck true skips a jar whose existing file has the same size as the resource. The
   * optional user libs folder is copied only after both jars succeed.
   */
  private boolean copyLibsFolder()
  {
    boolean isOk = true;
    String s = FS + "libs";
    File fLibs = new File(projectRoot, s);
    if (!fLibs.exists() && !fLibs.mkdir())
    {
      showError(this, getText(R.string.file_create_error) + fLibs.getPath()); 
      isOk = false;
    }
    else
    {
      File fJDroidLib = new File(fLibs.getPath()+ FS + libFiles[0]);
      if (!copyResource("raw", "jturtlelib",
        new File(fLibs.getPath() + FS + libFiles[1]).getPath(), true))
        isOk = false;
      else
      {
        if (!copyResource("raw", "jdroidlib",
            fJDroidLib.getPath(), true))
          isOk = false;
        else
        {
          if (!libsFolder.equals(""))  // optional files in a source folder
          {
            File fSource = new File(sdroot, libsFolder );
            isOk = copyFolder(fSource, fLibs);
          }
        }
      }
    }
    return isOk;
  }
  
  /**
   * mkdir creates only the last level, so res must already exist. Cleaning happens only when
   * drawable already existed, and only if a clean was requested for this run. Both logo variants
   * go to the same file name, so switching useTurtle overwrites the logo.
   */
  private boolean copySpritesFolder()
  {
    boolean isOk = true;
    String s = FS + "res" + FS + "drawable";
    File fSprites = new File(projectRoot, s);
    if (!fSprites.exists())
    {
      boolean isCreatOk = fSprites.mkdir();
      if (!isCreatOk)
      {
        showError(this, getText(R.string.file_create_error) + fSprites.getPath());
        return false;
      }
    }
    else
    {
      if (isProjectCleanRequested)
      {
        L.i("Cleaning project drawable folder " + fSprites.getAbsolutePath());
        ZipHandler.removeFiles(fSprites);
      }
    }
    // Get default logo
    String rawName;
    String fName;
    if (useTurtle)
    {
      rawName = "jdroid_gglogo_turtle";
      fName = FS + "jdroid_gglogo.png";
    }
    else
    {
      rawName = "jdroid_gglogo_standard"; 
      fName = FS + "jdroid_gglogo.png";
    }
    isOk = copyResource("raw", rawName,
      fSprites.getPath()+ fName,
      false);  
    if (!isOk)
      return false;
    
    // Copy sprites
    for (String res : spriteFiles)
    {
      // For example, "turtle_default.png" gives the raw resource name "turtle_default".
      int point = res.lastIndexOf('.');
      String fileNoExt = res.substring(0, point);
      
      isOk = copyResource("raw", fileNoExt, 
        fSprites.getPath()+ FS + res,
        false);   
      
      if (!isOk)
        return false;
    }
     
    // Copy sprites from the optional sprites folder
    if (!spritesFolder.equals(""))
    {
      File fSpritesSource = new File(sdroot, spritesFolder);
      isOk = copyFolder(fSpritesSource, fSprites);
    }
    return isOk;
  }  
  
  /**
   * Same structure as copySpritesFolder, except that the media folder is never cleaned and a
   * failed copy stops at the first failing file.
   */
  private boolean copyMediaFolder()
  {
    boolean isOk = true;
    String s = FS + "res" + FS + "raw";
    File fMedia = new File(projectRoot, s);
    if (!fMedia.exists())
    {
      boolean isCreatOk = fMedia.mkdir();
      if (!isCreatOk)
      {
        showError(this, getText(R.string.file_create_error) + fMedia.getPath());
        return false;
      }
    }
    // Copy media files
    for (String res : mediaFiles)
    {
      int point = res.lastIndexOf('.');
      String fileNoExt = res.substring(0, point);
      isOk = copyResource("raw", fileNoExt, 
        fMedia.getPath()+ FS + res, 
        false);       
      if (!isOk)
        return false;
    }
    
    // Copy resource files into target media folder
    if (!mediaFolder.equals(""))
    {
      File fSource = new File(sdroot, mediaFolder);
      isOk = copyFolder(fSource, fMedia);
    }
    return isOk;
  }
  
   /**
    * Returns true without copying when the source is missing or holds no regular files. Only
    * top-level files are copied and subfolders are skipped. A failed file does not stop the loop,
    * but the result is then false.
    */
   private boolean copyFolder(File fSource, File fDest)
  {
    boolean isOk = true;
    if (!fSource.exists() || getNbFiles(fSource) == 0)
      return true;
    L.i("copyFolder() with non empty source = " + fSource + " target = " + fDest);
    String[] files = fSource.list();
    String src; 
    String dst; 
    for (int k = 0; k < files.length; k++) 
    {
      src = fSource .getPath() + FS + files[k];
      if ((new File(src)).isDirectory())
      {} // skip
      else
      {
        dst = fDest.getPath() + FS + files[k];
        if (!copyFile(src, dst))
          isOk = false;
      }
    }
    return isOk;
  }
    
  /**
   * With no source folder configured, only the app template is written. Otherwise, if the user
   * folder holds files, they are copied with their package statement rewritten, unless a target
   * file with a different timestamp exists; then the choice is handed to fileReplaceDialog.
   */
  private boolean copySourceFolder()
  {
    L.i("Calling createSourceFiles()");
    boolean isOk = true;
    // Package dots become path separators: "ch.garnolor.demo" gives "/src/ch/garnolor/demo".
    String s = FS + "src" + FS + packageName.replace('.', FS.charAt(0));
    File fSourceTarget = new File(projectRoot, s);
    if (!createFolderTree(fSourceTarget))
      return false;
    else
    {
      if (sourceFolder.equals("")) // No source directive, write app source
      {
        writeTemplate(fSourceTarget);
        return true;
      }
      File fSourceFolder = new File(sdroot, sourceFolder);
      // Copy only if the source folder contains files
      if (fSourceFolder.exists() && getNbFiles(fSourceFolder) != 0) 
      {
        // Cleaning the target first removes existing files, so the timestamp check below finds
        // nothing to conflict with.
        if (isProjectCleanRequested)
        {
          L.i("Cleaning source folder " + fSourceTarget.getAbsolutePath());
          ZipHandler.removeFiles(fSourceTarget);
        }
          
        L.i("Copying files in project source folder");
        String[] files = fSourceFolder.list();
        for (int k = 0; k < files.length; k++) 
        {
          File sf = new File(fSourceFolder, files[k]);
          File df = new File(fSourceTarget, files[k]);
          if (df.exists())
          {
            long sl = sf.lastModified();
            long dl = df.lastModified();
            // copySources copies the source timestamp onto each target, so only files edited on
            // either side since the last copy differ here.
            if (dl != sl)
            {
              fileReplaceDialog((String)getText(R.string.overwrite_warning),
                (String)getText(R.string.source_keep_file), 
                fSourceFolder, 
                fSourceTarget);
              // perform() sees success at once. The copy, or no copy, happens when the user
              // answers the dialog, and writeTemplate is not called on this path.
              return true;   // Deferred return
            } 
          }
        }
        if (!copySources(fSourceFolder, fSourceTarget)) 
        {
          statusText.setText(getText(R.string.creation_failed));
          isOk = false;
        }
        // With a clean requested, the user source folder itself is emptied after a copy.
        if (isProjectCleanRequested)
        {
          L.i("Cleaning folder " + fSourceFolder.getAbsolutePath());
          ZipHandler.removeFiles(fSourceFolder);
        }
      }
    }
    // The template's own result is ignored; it only adds the app source when that file is still
    // missing.
    writeTemplate(fSourceTarget);
    return isOk;
  } 
  
  /**
   * Reads each top-level file, rewrites its package statement, writes it to the target and copies
   * the source timestamp onto it. Returns false at the first read or write failure, leaving
   * earlier files written, and returns true for an empty folder.
   */
  private boolean copySources(File fSource, File fDest)
  {
    boolean isOk = false;
    String[] files = fSource.list();
    String src;
    String dst;
    String s;
    for (int k = 0; k < files.length; k++) 
    {
      src = fSource .getPath() + FS + files[k];
      if ((new File(src)).isDirectory())
      {} // skip
      else  // file
      {
        s = readFile(new File(src));
        if (s == null)
          return false; 
        s = replacePackageName(s);      
        dst = fDest.getPath() + FS + files[k];
        isOk = writeFile(new File(dst), s, false);
        if (!isOk)
          return false;
        else
          (new File(dst)).setLastModified((new File(src)).lastModified());
      }
    }
    return true;
   }
  
  /**
   * Comments are stripped only from a copy used to locate the statement; the edit is applied to
   * the original text. For example, with packageName "ch.x", "package old.pkg;" becomes "package
   * ch.x;".
   */
  private String replacePackageName(String source)
  {
	  // 1. Delete all comments
	  String sourceStripped = source.replaceAll("/\\*(?:.|[\\n\\r])*?\\*/", ""); 
	  // The pattern needs a trailing newline, so a // comment on a last line without one is not
	  // stripped.
	  sourceStripped = sourceStripped.replaceAll("//.*\n", "\n"); 
	  // 2. Search package statement
	  String replaced = "package " + packageName;
	  // Only a leading "package" is the statement; the word elsewhere in the code is not.
	  int i1 = sourceStripped.trim().startsWith("package") ? sourceStripped.indexOf("package") : -1;
	  if (i1 == -1)
	  {
	    L.i("no package statement found.\nInsert statement: " + replaced + ";");
	    // When the stripped text does not begin with "package", a statement plus a blank line is
	    // prepended, for example "package ch.x;\n\n".
	    source = replaced + ";\n\n" + source;
	    return source;
	  }
	  int i2 = sourceStripped.indexOf(";", i1);
	  // Without a terminating semicolon the source is returned unchanged.
	  if (i2 == -1)
	    return source;
	  String line = sourceStripped.substring(i1, i2);
	  L.i("retrieved package statement = " + line + "\n" + "replaced by " + replaced);
	  // String.replace changes every occurrence of this exact text in the original source.
	  source = source.replace(line, replaced);
	  return source;
  }
  
   /**
    * Shows the choice asynchronously; the calling method has already returned by the time the user
    * answers.
    */
   private void fileReplaceDialog(String title, String message, final File fSourceFolder, 
      final File fSourceTarget) 
  {
    L.i("Calling fileReplaceDialog()");
    AlertDialog.Builder alert = new AlertDialog.Builder(this);

    alert.setTitle(title);

    alert.setMessage(message);

    // Keep leaves all target files untouched and writes no template.
    alert.setPositiveButton(getText(R.string.file_keep), new DialogInterface.OnClickListener() { 
      public void onClick(DialogInterface dialog, int whichButton)
      {
        L.i("Pressed 'Keep'");
      }
    });

    // Replace copies all source files, overwriting the differing ones, and then writes the
    // template if the app file is missing.
    alert.setNegativeButton(getText(R.string.file_replace), new DialogInterface.OnClickListener() { 
      public void onClick(DialogInterface dialog, int whichButton) 
      {
        L.i("Pressed 'Replace'");
        if (!copySources(fSourceFolder, fSourceTarget))
          statusText.setText(getText(R.string.creation_failed));
        writeTemplate(fSourceTarget);
      }
    });

    alert.show();
  }
  
  /**
   * Creates each missing level of an absolute path in turn. For "/sdcard/p/src/ch" the split gives
   * "", "sdcard", "p", "src", "ch", and the prefixes "/sdcard", "/sdcard/p" and so on are created
   * from index 1 upward. The error names the full target rather than the level that failed.
   */
  private boolean createFolderTree(File dest)
  {
    L.i("Calling createFolderTree() with folder " + dest);
    boolean isOk = true;
    if (dest.exists())
    {
      L.i("Folder already exists");
      return true;
    }
    L.i("Must create folder " + dest);
    String[] components = split(dest.getPath(), FS);
    String[] folders = new String[components.length]; 
    folders[0] = components[0];
    for (int i = 1; i < components.length; i++)
    {
      folders[i] = folders[i - 1] + FS + components[i];
    }
    for (int i = 1; i < folders.length; i++)  // Folder 1 is absolute
    {
      File fdir = new File(folders[i]);
      if (!fdir.exists())
      {
        boolean isCreatOk = fdir.mkdir();
        if (!isCreatOk)
        {
          showError(this, getText(R.string.file_create_error) + dest.getPath());
          return false;
        }
      }
    }
    return isOk;
  }

  /**
   * With needsCheck, the stream's available() count is compared with the existing file's length,
   * and an equal size counts as already copied. Returns false when the resource can't be opened;
   * openResource has already shown an error in that case.
   */
  private boolean copyResource(String folder, String res, String destFile, boolean needsCheck)
  { 
    L.i("copyResource()" +
        "\n  srcFolder "  + folder + 
        "\n  src = " + res +
        "\n  dst = " + destFile);   
    InputStream is = openResource(folder, res);
    File fDest = new File(destFile);
    if (needsCheck && fDest.exists())
    {
      int size1 = 0;
      try
      {
        size1 = is.available();
      }
      catch (Exception e)
      {}
      int size2 = (int)(new File(destFile).length());
      if (size1 == size2)
      {
        L.i("Not copied because resource and destination has same size");
        try {is.close();} catch (Exception e){}
        return true;  // If same size, no copy
      }
      else
        L.i("Copied because resource and destination has different size");
    }
    if (is == null)
    {
      L.i("copyResource() can't load src");
      return false;
    }
    FileOutputStream fos = null;
    try
    {
      // Both closes in finally are wrapped in try because fos stays null if opening the
      // destination throws.
      fos = new FileOutputStream(destFile);
      byte[] buf = new byte[1024];
      int n = 0;
      while ((n = is.read(buf)) != -1) 
      { 
        fos.write(buf, 0, n); 
      }
      fos.flush();
    }
    catch (IOException e)
    {
      L.i("copy failed");
      return false;
    }
    finally
    {
      try {fos.close();} catch (Exception e){}
      try {is.close();} catch (Exception e){}
    }
    return true;
  }
 
  /**
   * Copies a file in 1 KB chunks. Any IOException shows an error dialog naming both paths and
   * returns false.
   */
  private boolean copyFile(String src, String dst)
  {
    L.i("copyFile()" +
        "\n  src: " + src + 
        "\n  dst: " + dst);   
    InputStream fis = null;
    OutputStream fos = null;
    try 
    {
      fis = new FileInputStream(src);
      fos = new FileOutputStream(dst);
      byte[] buf = new byte[1024];
      int i = 0;
      while ((i = fis.read(buf)) > 0) 
      {
        fos.write(buf, 0, i);
      }
    }
    catch (IOException e)
    {
      showError(this, getText(R.string.file_copy_error) 
        + src + "\n" + getText(R.string.to) + "\n" + dst);
      return false;
    }
    finally
    {
      try {fis.close(); fos.close();} catch (Exception e){}
    }
    return true;
  }

  // Write app source from template if the app source file does not exist
  private boolean writeTemplate(File fSourceTarget)
  {
    L.i("Calling writeTemplate()");
    boolean isOk = false;
    // The existence check uses fSourceTarget; the write below recomputes the same path from
    // projectRoot and the package, and lets writeFile create missing folders.
    File destFile = new File(fSourceTarget.getPath(), app+".java");
    if (destFile.exists())
    {
      L.i("no need to create template");
      isOk = true;
    }
    else
    {
      L.i("Need to create template");
      String source = null;
      // The turtle template is chosen when useTurtle is set, otherwise the standard app template.
      if (useTurtle)
        source = loadTextResource("turtle_template");
      else
        source =  loadTextResource("app_template");
      if (source != null)
      {
        source = source.replace(packageNameTag,  packageName);
        source = source.replace(appTag, app);
        destFile = new File(projectRoot, FS + "src" + FS + 
          packageName.replace('.', FS.charAt(0)) + FS + app + ".java");
        if (!destFile.exists())
        {
          isOk = writeFile(destFile, source, true); 
          if (isOk)
          {
            L.i("isTemplate = true");
            isTemplate = true;
          }
        }
      }
      return isOk;
    }
    return isOk;  
  }
  
  /**
   * Splits on a literal separator and drops a single trailing separator. A leading separator
   * yields an empty first element: "/a/b/" gives "", "a", "b". Null or empty input gives an empty
   * array, and consecutive separators give empty elements.
   */
  private String [] split(String original, String separator) 
  {
    String [] result;
    // Trivial cases
    if ((original == null) || (original.length() == 0) ||
        (separator == null) || (separator.length() == 0))
    {
      result = new String[0];
      return result;
    }
    // Remove separator at end
    int lastIndex = original.lastIndexOf(separator);
    if ((original.length() >= separator.length()) && 
        (lastIndex == original.length() - separator.length()))
    {
      original = original.substring(0, lastIndex);
    }
    if (original.length() == 0)
    {
      result = new String[0];
      return result;
    }

    Vector<String> vFields = new Vector<String>();
    int index = original.indexOf(separator);
    while (index >= 0)
    {
      vFields.addElement(original.substring(0, index));
      original = original.substring(index + separator.length());
      index = original.indexOf(separator);
    }
    vFields.addElement(original);

    result = new String[vFields.size()];
    if (vFields.size() > 0)
    {
      for (int i = 0; i < vFields.size(); i++)
        result[i] = vFields.elementAt(i);
    }
    return result;
  }
  
  /**
   * With needCreateDirs, the text before the last '/' is created as a folder tree first. Any
   * exception during the write shows an error dialog and returns false.
   */
  private boolean writeFile(File destFile, String data, boolean needCreateDirs)
  {
    L.i("writeFile()" +
        "\n  dst: " + destFile);   
    BufferedWriter out = null;
    if (needCreateDirs)
    {
      String dirString = destFile.getPath();
      int k = dirString.lastIndexOf('/');
      dirString = dirString.substring(0, k);  // Suppress file name
      if (!createFolderTree(new File(dirString)))
        return false;
    }
    try
    {
      out = new BufferedWriter(new FileWriter(destFile));
      out.write(data, 0, data.length());
    } 
    catch (Exception e) 
    {
      showError(this, getText(R.string.file_write_error) + destFile.getPath());
      return false;
    }
    finally
    {
      try{out.close();} catch(Exception e){};
    }
    return true;
  }
  
  /**
   * getIdentifier returns 0 for an unknown name, which is reported in an error dialog and mapped
   * to null.
   */
  private InputStream openResource(String folder, String file)
  {
    String thisPackage = getPackageName();
    Resources res = getResources();
    int id = res.getIdentifier(file, folder, thisPackage);
    if (id == 0)
    {
      L.i("Can't find resource " + file + " in folder " + folder);
      showError(this, getText(R.string.resource_error1) + " '" + file + "'\n" +
          getText(R.string.resource_error2) + " '" + folder + "'");
      return null;
    }
    return res.openRawResource(id);
  }
  
  /**
   * Every line, including the last, gets "\r\n" appended, so the result always uses CRLF endings.
   * An empty resource yields "", and null means open or read failure.
   */
  private String loadTextResource(String file)
  {
    InputStream is = openResource("raw", file);
    if (is == null)
      return null;
    String template = "";
    BufferedReader reader = new BufferedReader(new InputStreamReader(is));
    String line;
    try 
    {
        while(true) 
        {
            line = reader.readLine();
            if (line != null)
          	  template += line + "\r\n";
            else
          	  break;
        }
    } 
    catch(IOException e) 
    {
    	return null;
	}
    finally
    {
      try {reader.close();} catch (IOException e){}
    }
	return template;
  }
  
  /**
   * Reads one character at a time and keeps the original line endings, unlike loadTextResource.
   * Returns null if opening or reading fails.
   */
  private String readFile(File inFile)
  {
    BufferedReader reader = null;
    int c;
    StringBuffer sb = new StringBuffer();
    try
    {
      reader = new BufferedReader(new FileReader(inFile));
    }
    catch(IOException e)
    {
      return null;
    }
    try
    {
      while( (c = reader.read())!= -1)
      {
        char ch = (char)c;
        sb.append(ch);
      }
    }
    catch(IOException e)
    {
      return null;
    }
    finally
    {
      try{reader.close();}
      catch(Exception e){}
    }
    return sb.toString();
  } 
    
  /**
   * Counts only regular files at the top level, not subfolders and not recursively. Returns 0 for
   * null or a missing path.
   */
  private int getNbFiles(File fSource)
  {
    if (fSource == null || !fSource.exists())
      return 0;
    int nb = 0;
    String[] files = fSource.list();
    for (int k = 0; k < files.length; k++) 
    {
      File sf = new File(fSource.getPath() + FS + files[k]);
      if (!sf.isDirectory())
        nb++;
    }
    return nb;
  }
  
  /**
   * The OK handler does nothing itself; the dialog simply closes.
   */
  protected static void showError(final Activity activity, String text)
  {
    AlertDialog ad = new AlertDialog.Builder(activity).create();
    ad.setMessage(text);
    ad.setTitle(activity.getText(R.string.errorbox_title));
    ad.setButton(activity.getString(R.string.ok), 
                 new DialogInterface.OnClickListener() 
                 {  
                   public void onClick(DialogInterface dialog, int which) 
                   { 
                     return; 
                   } 
                 }); 
    ad.show(); 
  }
  
  /**
   * onActivityResult resets this flag, so it must be set after the dialog result and before the
   * copy steps run to take effect.
   */
  protected void setProjectCleanRequested(boolean b)
  {
    isProjectCleanRequested = b;
  }
  
  /**
   * Posts to the UI thread, so it can be called from other threads. When a location is given, it
   * is an offset from the top-left corner.
   */
  protected static void showToast(final Activity activity, final String text, 
    final Point location, final boolean isLong)
  {
    activity.runOnUiThread(new Runnable()
    {
      public void run() 
      {
        Toast toast = Toast.makeText(activity, text, 
          isLong? Toast.LENGTH_LONG : Toast.LENGTH_SHORT);    
        if (location != null)
          toast.setGravity(Gravity.TOP | Gravity.LEFT, location.x, location.y);
        toast.show();  
      }                  
    });
  }
}
