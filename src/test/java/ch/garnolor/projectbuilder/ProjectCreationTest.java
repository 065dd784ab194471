/*
 * Robolectric tests that drive the main screen and its settings screen the way a user would, then
 * inspect what project creation leaves on the emulated external storage. Each test fills the
 * settings, saves, hands the result back to the main screen, and then checks the generated project
 * folder and the status line. Some runs stop at an alert dialog, and the test has to answer it
 * before checking anything. Inputs reach the builder through files under external storage: sprite,
 * media and source folders named by string resources, and ZIP archives in the download folder.
 */
package ch.garnolor.projectbuilder;

import static ch.garnolor.projectbuilder.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProjectCreationTest
{
  private static final String PACKAGE = "org.example.game";
  private Context context;
  private File storage;
  private File root;
  private File packageFolder;

  /**
   * Runs before each test and creates the project root "Home/Game" together with its res/layout
   * and res/values folders, because a save whose root is absent fails, as the missing-root test
   * shows. The package folder is only computed here, not created.
   */
  @Before
  public void makeProjectFolder()
  {
    context = RuntimeEnvironment.getApplication();
    storage = Environment.getExternalStorageDirectory();
    root = new File(storage, "Home/Game");
    new File(root, "res/layout").mkdirs();
    new File(root, "res/values").mkdirs();
    packageFolder = new File(root, "src/org/example/game");
  }

  /**
   * Resolves a folder under external storage whose name comes from a string resource, and creates
   * it so a test can drop input files into it before saving.
   */
  private File storageFolder(int nameId)
  {
    File folder = new File(storage, context.getString(nameId));
    folder.mkdirs();
    return folder;
  }

  private static void write(File file, String text) throws IOException
  {
    // Creates the parent folders first so tests can write into folders that do not exist yet, such
    // as the package folder.
    file.getParentFile().mkdirs();
    Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
  }

  private static byte[] bytes(File file) throws IOException
  {
    return Files.readAllBytes(file.toPath());
  }

  private static String read(File file) throws IOException
  {
    return new String(bytes(file), StandardCharsets.UTF_8);
  }

  /**
   * Reads a packaged raw resource in full so a copied file can be compared with it byte for byte.
   */
  private byte[] raw(int id) throws IOException
  {
    try (InputStream in = context.getResources().openRawResource(id))
    {
      return in.readAllBytes();
    }
  }

  /** Opens the settings from the main screen, types them in, saves and returns. */
  private void save(ActivityController<ProjectBuilder> main, boolean turtle, boolean internet,
      boolean bluetooth)
  {
    ConfigureDialog settings = openSettings(main);
    fill(settings, "Home", "Game", PACKAGE, "MyApp", turtle, internet, bluetooth);
    click(settings, R.id.config_save);
    returnTo(main, settings);
  }

  /**
   * Clicks a button on the most recently shown alert dialog and then drains the main looper, so
   * the work posted by the click is done before the caller asserts. The dialog is returned so its
   * title or message can still be checked.
   */
  private static AlertDialog answer(int button)
  {
    AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
    dialog.getButton(button).performClick();
    idle();
    return dialog;
  }

  private static String message(AlertDialog dialog)
  {
    return shadowOf(dialog).getMessage().toString();
  }

  /**
   * Files placed in the sprites and media storage folders must end up beside the bundled ones, in
   * res/drawable and res/raw.
   */
  @Test
  public void saveFillsTheProjectFolder() throws IOException
  {
    write(new File(storageFolder(R.string.spritesfolder), "hero.png"), "hero");
    write(new File(storageFolder(R.string.mediafolder), "song.mp3"), "song");

    ActivityController<ProjectBuilder> main = launch();
    save(main, false, false, false);

    String manifest = read(new File(root, "AndroidManifest.xml"));
    assertTrue(manifest.contains("package=\"" + PACKAGE + "\""));
    assertTrue(manifest.contains("android:name=\".MyApp\""));
    for (String layout : new String[] {"main.xml", "console.xml", "toast_layout.xml"})
      assertTrue(layout, new File(root, "res/layout/" + layout).isFile());
    assertTrue(new File(root, "res/values/strings.xml").isFile());
    assertArrayEquals(raw(R.raw.jdroidlib), bytes(new File(root, "libs/JDroidLib.jar")));
    assertArrayEquals(raw(R.raw.jturtlelib), bytes(new File(root, "libs/JTurtleLib.jar")));
    File drawable = new File(root, "res/drawable");
    assertArrayEquals(raw(R.raw.jdroid_gglogo_standard), bytes(new File(drawable, "jdroid_gglogo.png")));
    for (String sprite : new String[] {"nemo.gif", "turtle_default.png", "hero.png"})
      assertTrue(sprite, new File(drawable, sprite).isFile());
    for (String media : new String[] {"click_.mp3", "boing_.mp3", "ping_.mp3", "song.mp3"})
      assertTrue(media, new File(root, "res/raw/" + media).isFile());
    String app = read(new File(packageFolder, "MyApp.java"));
    assertTrue(app.startsWith("package " + PACKAGE + ";"));
    assertTrue(app.contains("public class MyApp extends Activity"));

    // No MyApp.java was provided as a source here, so the status also has to report that a
    // template was created.
    assertTrue(status(main).startsWith(context.getString(R.string.creation_successful)));
    assertTrue(status(main).contains(context.getString(R.string.template_create)));
  }

  @Test
  public void missingProjectRootShowsItsPathAndFails()
  {
    ActivityController<ProjectBuilder> main = launch();
    ConfigureDialog settings = openSettings(main);
    fill(settings, "Home", "Missing", PACKAGE, "MyApp", false, false, false);
    click(settings, R.id.config_save);
    returnTo(main, settings);

    AlertDialog error = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(context.getString(R.string.errorbox_title), shadowOf(error).getTitle().toString());
    assertTrue(message(error).contains(new File(storage, "Home/Missing").getPath()));
    assertEquals(context.getString(R.string.creation_failed), status(main));
  }

  /**
   * Each pair is {turtle and internet, bluetooth}; save passes flag[0] for both turtle and
   * internet, so one value drives both the INTERNET permission and the turtle template and logo.
   */
  @Test
  public void flagsPickTheManifestVariantAndTheTurtleTemplate() throws IOException
  {
    ActivityController<ProjectBuilder> main = launch();
    boolean[][] flags = {{false, false}, {true, false}, {false, true}, {true, true}};
    for (boolean[] flag : flags)
    {
      // The main screen starts a settings request on launch, and each openSettings call consumes
      // one, so every pass clicks the start button to queue a fresh request.
      click(main.get(), R.id.startdialog);
      save(main, flag[0], flag[0], flag[1]);
      String manifest = read(new File(root, "AndroidManifest.xml"));
      String which = Arrays.toString(flag);
      assertEquals(which, flag[0], manifest.contains("android.permission.INTERNET"));
      assertEquals(which, flag[1], manifest.contains("android.permission.BLUETOOTH"));
      File app = new File(packageFolder, "MyApp.java");
      assertEquals(which, flag[0], read(app).contains("turtle_default"));
      assertArrayEquals(which, raw(flag[0] ? R.raw.jdroid_gglogo_turtle : R.raw.jdroid_gglogo_standard),
          bytes(new File(root, "res/drawable/jdroid_gglogo.png")));
      // Deleted so that the check in the next pass sees only what that pass produced.
      app.delete();
    }
  }

  @Test
  public void sourceFolderFilesGetTheConfiguredPackage() throws IOException
  {
    File sources = storageFolder(R.string.sourcefolder);
    write(new File(sources, "MyApp.java"),
        "// main class\npackage old.place;\n\npublic class MyApp {}\n");
    write(new File(sources, "Helper.java"), "class Helper {}\n");

    ActivityController<ProjectBuilder> main = launch();
    save(main, false, false, false);

    // The existing package line is replaced in place and the leading comment is kept.
    assertEquals("// main class\npackage " + PACKAGE + ";\n\npublic class MyApp {}\n",
        read(new File(packageFolder, "MyApp.java")));
    // A file with no package line gets one added at the top, followed by a blank line.
    assertEquals("package " + PACKAGE + ";\n\nclass Helper {}\n",
        read(new File(packageFolder, "Helper.java")));
    // A MyApp.java came from the source folder, so no template is reported.
    assertFalse(status(main).contains(context.getString(R.string.template_create)));

    // A symbolic link that points to a file that does not exist leaves a source entry that cannot
    // be read.
    Files.createSymbolicLink(new File(sources, "Gone.java").toPath(), new File(sources, "gone").toPath());
    click(main.get(), R.id.startdialog);
    save(main, false, false, false);
    assertEquals("an unreadable source fails the run", context.getString(R.string.creation_failed),
        status(main));
  }

  @Test
  public void projectFileChangedSinceTheCopyIsKeptOrReplaced() throws IOException
  {
    File source = new File(storageFolder(R.string.sourcefolder), "Helper.java");
    write(source, "package old.place;\nclass Helper {}\n");
    ActivityController<ProjectBuilder> main = launch();
    save(main, false, false, false);
    File copy = new File(packageFolder, "Helper.java");
    write(copy, "package " + PACKAGE + ";\nclass Helper { int edited; }\n");
    // Gives the project copy a modification time 60000 ms after the source file, so it looks
    // edited since it was copied and the next save asks before overwriting it.
    copy.setLastModified(source.lastModified() + 60000);

    click(main.get(), R.id.startdialog);
    save(main, false, false, false);
    // The positive answer keeps the edited copy; the negative answer in the next round replaces it
    // with the converted source.
    AlertDialog dialog = answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals(context.getString(R.string.overwrite_warning), shadowOf(dialog).getTitle().toString());
    assertTrue(read(copy).contains("edited"));

    click(main.get(), R.id.startdialog);
    save(main, false, false, false);
    answer(AlertDialog.BUTTON_NEGATIVE);
    assertEquals("package " + PACKAGE + ";\nclass Helper {}\n", read(copy));
  }

  @Test
  public void extractCopiesThePackageSourcesOrSaysThereIsNothing() throws IOException
  {
    File target = new File(storage, context.getString(R.string.sourcefolder));
    ConfigureDialog settings = openSettings(launch());
    fill(settings, "Home", "Game", PACKAGE, "MyApp", false, false, false);
    // Extract with an empty or absent package folder reports that there is nothing to extract.
    click(settings, R.id.config_extract);
    assertEquals("Nothing to extract", message(ShadowAlertDialog.getLatestAlertDialog()));

    write(new File(packageFolder, "MyApp.java"), "class MyApp {}");
    write(new File(packageFolder, "Helper.java"), "class Helper {}");
    new File(packageFolder, "sub").mkdir();
    // Only regular files are counted and copied; the "sub" folder is skipped, which gives a count
    // of 2.
    click(settings, R.id.config_extract);
    assertEquals("# files extracted: 2", message(ShadowAlertDialog.getLatestAlertDialog()));
    assertEquals("class Helper {}", read(new File(target, "Helper.java")));
    assertTrue(new File(target, "MyApp.java").isFile());
    assertFalse(new File(target, "sub").exists());

    // A folder now stands where Helper.java would be copied, so that copy fails and only
    // MyApp.java counts. The dialog then takes the failure title and reports 1.
    File blocked = new File(target, "Helper.java");
    blocked.delete();
    blocked.mkdir();
    click(settings, R.id.config_extract);
    AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
    assertEquals(context.getString(R.string.extract_failed_label), shadowOf(failed).getTitle().toString());
    assertEquals("# files extracted: 1", message(failed));
  }

  /**
   * Builds a ZIP in the download folder. Entries ending in "/" are directories with no body, and
   * every other entry contains its own name as UTF-8 bytes. For example, "src/Game.java" holds the
   * text "src/Game.java". The file's modification time is set afterwards so tests can control
   * which download is newest.
   */
  private File zip(String name, long time, String... entries) throws IOException
  {
    File file = new File(storage, "download/" + name);
    file.getParentFile().mkdirs();
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file)))
    {
      for (String entry : entries)
      {
        out.putNextEntry(new ZipEntry(entry));
        if (!entry.endsWith("/"))
          out.write(entry.getBytes(StandardCharsets.UTF_8));
        out.closeEntry();
      }
    }
    file.setLastModified(time);
    return file;
  }

  @Test
  public void downloadedZipIsUnpackedIntoTheFoldersAndBuildsTheProject() throws IOException
  {
    // The older archive has the smaller timestamp, and its Old.java must not reach the project.
    File older = zip("MyApp_old.zip", 1000000000000L, "src/", "src/Old.java");
    File newest = zip("MyApp (2).zip", 2000000000000L, "src/", "src/Game.java", "libs/",
        "libs/extra.jar", "sprites/hero.png", "media/song.mp3");

    ActivityController<ProjectBuilder> main = launch();
    save(main, false, false, false);
    AlertDialog ask = answer(AlertDialog.BUTTON_POSITIVE);
    // The question names MyApp.zip, not the actual file name "MyApp (2).zip".
    assertEquals("Dispatch MyApp.zip?", message(ask));

    // Both downloads are removed, the older one included, even though only the newest is unpacked.
    assertFalse(older.exists());
    assertFalse(newest.exists());
    assertTrue(new File(storageFolder(R.string.libsfolder), "extra.jar").isFile());
    // The body is the entry name written by zip, after a package line and a blank line.
    assertEquals("package " + PACKAGE + ";\n\nsrc/Game.java",
        read(new File(packageFolder, "Game.java")));
    assertFalse(new File(packageFolder, "Old.java").exists());
    assertTrue(new File(root, "libs/extra.jar").isFile());
    assertTrue(new File(root, "res/drawable/hero.png").isFile());
    assertTrue(new File(root, "res/raw/song.mp3").isFile());
    assertTrue(new File(packageFolder, "MyApp.java").isFile());
    assertTrue(status(main).startsWith(context.getString(R.string.creation_successful)));

    // A file added to res/drawable after the ZIP run must survive a later save that has no
    // download.
    File own = new File(root, "res/drawable/own.png");
    write(own, "own");
    click(main.get(), R.id.startdialog);
    save(main, false, false, false);
    assertTrue("the clean applies to the ZIP's run only", own.exists());
  }

  @Test
  public void zipRefusedBuildsWithoutItAndBrokenZipFails() throws IOException
  {
    File download = zip("MyApp.zip", 1000000000000L, "src/", "src/Game.java");
    ActivityController<ProjectBuilder> main = launch();
    save(main, false, false, false);
    // Refusing leaves the download in place, and the project is still built from the templates
    // without the archive's sources.
    answer(AlertDialog.BUTTON_NEGATIVE);
    assertTrue(download.exists());
    assertFalse(new File(packageFolder, "Game.java").exists());
    assertTrue(new File(packageFolder, "MyApp.java").isFile());

    // The same file name, now with content that is not a ZIP, is offered again. Accepting it shows
    // the dispatch error toast and marks creation as failed.
    write(download, "not a zip");
    click(main.get(), R.id.startdialog);
    save(main, false, false, false);
    answer(AlertDialog.BUTTON_POSITIVE);
    assertEquals(context.getString(R.string.dispatch_error), ShadowToast.getTextOfLatestToast());
    assertEquals(context.getString(R.string.creation_failed), status(main));
  }
}
