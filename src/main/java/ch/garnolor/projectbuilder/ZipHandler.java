/*
 * Checks the download folder on external storage for zip files whose names start with app and, if
 * there are any, asks the user in a dialog whether to import the newest one. If the user accepts,
 * the newest zip is copied into a temp folder and every candidate is deleted. The copy is then
 * unpacked in place, and its src, libs, sprites and media subfolders are copied into four
 * destination folders, which are emptied or created first. candidates is filled by dispatch and
 * read by copyToTemp, and zipPath and zipFolderPath are set by copyToTemp before unzip reads them.
 * Control always ends in application.perform(), or in setDispatchError() when the import fails.
 */
package ch.garnolor.projectbuilder;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipHandler
{
  /**
   * Joined into every built path; only isInsideFolder uses File.separator instead.
   */
  private static final String FS = "/";
  private ProjectBuilder application;
  private String app;
  private File sdroot = Environment.getExternalStorageDirectory();
  private String downloadFolder = "download";
  private String zipPath;
  private String zipFolderPath;
  /**
   * Filled by dispatch and sorted and read by copyToTemp; nothing here clears it, so a second
   * dispatch on the same instance adds to the earlier entries.
   */
  private ArrayList<File> candidates = new ArrayList<File>();

  public ZipHandler(ProjectBuilder application, String app)
  {
    this.application = application;
    this.app = app;
  }

  /**
   * Returns before the user answers, so perform() runs either at once when no zip matches or later
   * from a dialog button.
   */
  protected void dispatch()
  {
    ArrayList<File> fileList = getDownloadedFiles(new File(sdroot + FS + downloadFolder));
    if (fileList.isEmpty())
      application.perform();
    else
    {
      candidates.addAll(fileList);
      requestDispatch("Downloaded ZIP file found", "Dispatch " + app + ".zip?");
    }
  }

  /**
   * Short-circuits: unzip runs only after a successful copy, and transferFiles only after a
   * successful unzip, so a failure stops the later steps.
   */
  private boolean doDispatch()
  {
    L.i("Calling doDispatch()");
    if (copyToTemp())
      return  unzip(zipPath, zipFolderPath)  
            && transferFiles();
    else
      return false;
  }

  private ArrayList<File> getDownloadedFiles(File downloadFolderFile)
  {
    // Make a list of downloadFolderFile containing xxx (app) zips
    ArrayList<File> fileList = new ArrayList<File>();
    if (downloadFolderFile.exists())
    {
      String[] files = downloadFolderFile.list();
      if (files == null || files.length == 0)
        return fileList;
      for (int i = 0; i < files.length; i++)
      {
        // For example, with app "Foo", "Foo-1.ZIP" matches because the extension check ignores
        // case, "foo.zip" fails because startsWith is case-sensitive, and "Foo" is skipped because
        // it has no dot.
        if (files[i].lastIndexOf('.') != -1
            && files[i].substring(files[i].lastIndexOf('.')).toLowerCase().equals(".zip")
            && files[i].startsWith(app))
        {
          fileList.add(new File(downloadFolderFile.getPath() + FS + files[i]));
        }
      }
      L.i("Downloaded candiates found in " + downloadFolderFile.getPath());
      for (File f : fileList)
        L.i("  " + f);
    }
    return fileList;
  }

  private void requestDispatch(String title, String prompt)
  {
    L.i("Calling requestDispatch()");
    AlertDialog.Builder alert = new AlertDialog.Builder(application);
    alert.setTitle(title);
    alert.setMessage(prompt);
    alert.setPositiveButton("Yes", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        L.i("Pressed 'Yes'");
        if (doDispatch())
          application.perform();
        else
          application.setDispatchError();
      }
    });

    alert.setNegativeButton("No", new DialogInterface.OnClickListener()
    {
      public void onClick(DialogInterface dialog, int whichButton)
      {
        L.i("Pressed 'No'");
        application.perform();
      }
    });
    alert.show();
  }

  private boolean copyToTemp()
  {
    boolean result = false;
    L.i("Calling copyToTemp()");
    // Sorting by modification time puts the newest file last; the list is not empty here because
    // dispatch shows the dialog only after adding at least one file.
    Collections.sort(candidates, new FileComparator());
    File recent = candidates.get(candidates.size() - 1);
    L.i("Most recent zip: " + recent);
    // An existing temp folder is emptied but kept; mkdir creates only one level, so it fails if
    // sdroot itself is missing.
    File jdroidTempFolderFile = new File(sdroot + FS + application.getText(R.string.tempfolder));
    if (jdroidTempFolderFile.exists())
    {
      L.i("tempFile: " + jdroidTempFolderFile + " exists. Cleaning it now...");
      if (!removeSubDir(jdroidTempFolderFile))
      {
        L.i("removeSubDir() with " + jdroidTempFolderFile + " failed");
        return result;
      }
    }
    else
    {
      L.i("tempFile: " + jdroidTempFolderFile + " does not exist. Creating it now...");
      if (!jdroidTempFolderFile.mkdir())
      {
        L.i("mkdir() with " + jdroidTempFolderFile + " failed");
        return result;
      }
    }

    // Copy the zip to jdroidtemp folder
    zipFolderPath = jdroidTempFolderFile.getPath();
    // The copy is always named app + ".zip", whatever the downloaded file was called.
    zipPath = zipFolderPath + FS + app + ".zip";
    boolean rc = copyFile(recent.getPath(), zipPath);
    if (rc)
    {
      // Remove all candidates
      L.i("Deleting all candidates");
      // Runs only after a successful copy, so the source zip is not lost; a failed delete is only
      // reported and does not change the result.
      for (File f : candidates)
      {
        L.i("  Deleting " + f.getPath() + "...");
        if (f.delete())
          L.i("    Ok");
        else
          L.i("    failed");
      }
      result = true;
    }
    return result;
  }

  private boolean unzip(String zipFileName, String destDir)
  {
    boolean result = false;
    L.i("Unzipping " + zipFileName + "\n" + "  in folder " + destDir);

    ZipFile zipFile = null;
    InputStream inputStream = null;
    File inputFile = new File(zipFileName);
    try
    {
      zipFile = new ZipFile(inputFile);
      ZipEntry zipEntry;
      Enumeration<? extends ZipEntry> oEnum = zipFile.entries();
      while (oEnum.hasMoreElements())
      {
        zipEntry = oEnum.nextElement();
        System.out.println("entry: " + zipEntry.getName());
        if (zipEntry.isDirectory())
        {
          // Create the directories with mkdirs() 
          File destDirFile = new File(destDir + FS + zipEntry.getName());
          // The entry name is resolved against destDir, so a name such as "../x" makes unzip
          // return false; entries written before it stay on disk.
          if (!isInsideFolder(new File(destDir), destDirFile))
            return result;
          destDirFile.mkdirs();
        }
        else
        {
          File destFile = new File(destDir + FS + zipEntry.getName());
          if (!isInsideFolder(new File(destDir), destFile))
            return result;
          // Parents are created here because an archive may hold files without separate directory
          // entries.
          destFile.getParentFile().mkdirs();
          inputStream = zipFile.getInputStream(zipEntry);
          write(inputStream, destFile);
        }
      }
    }
    catch (IOException e)
    {
      // Also catches the IOException that isInsideFolder can throw while resolving canonical
      // paths.
      return result;
    }
    finally
    {
      try
      {
        if (zipFile != null)
          zipFile.close();
        if (inputStream != null)
          inputStream.close();
      }
      catch (IOException e1)
      {
        // Runs before the final return, so a failure while closing still makes the result false.
        return result;
      }
    }
    return true;
  }

  private boolean transferFiles()
  {
    L.i("transferFiles()");
    ArrayList<String> distFolders = new ArrayList<String>();
    distFolders.add(sdroot + FS + application.getText(R.string.sourcefolder));
    distFolders.add(sdroot + FS + application.getText(R.string.libsfolder));
    distFolders.add(sdroot + FS + application.getText(R.string.spritesfolder));
    distFolders.add(sdroot + FS + application.getText(R.string.mediafolder));
    // A folder that cannot be cleaned or created marks failure, but the loop goes on and the
    // copies below are still tried.
    boolean success = true;
    // Clean/create all jdroid folders
    for (String folder : distFolders)
    {
      File folderFile = new File(folder);
      if (folderFile.exists())
      {
        if (!removeSubDir(folderFile))
        {
          L.i("removeSubDir() with " + folderFile + " failed");
          success = false;
        }
      }
      else
      {
        if (!folderFile.mkdir())
        {
          L.i("mkdir() with " + folderFile + " failed");
          success = false;
        }
      }
    }
    // Set flag to clean project (rebuild) on next start
    application.setProjectCleanRequested(true);

    // Make copies to jdroid folders
    ArrayList<String> sourceFolders = new ArrayList<String>();
    sourceFolders.add(sdroot + FS + application.getText(R.string.tempfolder) + FS + "src");
    sourceFolders.add(sdroot + FS + application.getText(R.string.tempfolder) + FS + "libs");
    sourceFolders.add(sdroot + FS + application.getText(R.string.tempfolder) + FS + "sprites");
    sourceFolders.add(sdroot + FS + application.getText(R.string.tempfolder) + FS + "media");
    // Index i pairs sourceFolders with distFolders, so src, libs, sprites and media must stay in
    // the same order in both lists.
    for (int i = 0; i < sourceFolders.size(); i++)
    {
      // copyDirectory returns true for a missing source folder, so an archive without, say, media
      // still counts as success.
      if (!copyDirectory(new File(sourceFolders.get(i)), new File(distFolders.get(i))))
      {
        L.i("copyDirectory() with " + sourceFolders.get(i) + " failed");
        success = false;
      }
    }
    return success;
  }

  private boolean copyFile(String srcPath, String dstPath)
  {
    boolean result = false;
    L.i("copyFile()\n" + "  src: " + srcPath + "\n" + "  dst: " + dstPath);
    InputStream in = null;
    OutputStream out = null;
    try
    {
      in = new FileInputStream(srcPath);
      out = new FileOutputStream(dstPath);
      byte[] buf = new byte[1024];
      int len;
      while ((len = in.read(buf)) > 0)
      {
        out.write(buf, 0, len);
      }
    }
    catch (IOException e)
    {
      // On failure the destination may be left holding partial data.
      return result;
    }
    finally
    {
      try
      {
        // Errors from closing are swallowed, so only the copy loop decides the result.
        in.close();
        out.close();
      }
      catch (Exception ex)
      {
      }
    }
    return true;
  }

  /**
   * Not recursive: only direct children are deleted, so a non-empty subdirectory fails and makes
   * the result false; if dir is a plain file, it is left alone and true is returned.
   */
  public static boolean removeFiles(File dir)
  {
    L.i("Calling removeFiles() with " + dir);
    boolean result = true; // No problem if dir does not exist
    if (!dir.exists())
      return result;

    if (dir.isDirectory())
    {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++)
      {
        boolean rc = new File(dir + FS + children[i]).delete();
        if (!rc)
          result = false;
      }
    }
    return result;
  }

  /**
   * Depth-first, because File.delete fails on a non-empty directory; it stops at the first
   * failure, and a plain file is simply deleted.
   */
  public static boolean removeDir(File dir)
  {
    // Recursive delete
    L.i("Calling removeDir() with " + dir);
    if (dir.isDirectory())
    {
      String[] children = dir.list();
      for (int i = 0; i < children.length; i++)
      {
        boolean success = removeDir(new File(dir, children[i]));
        if (!success)
        {
          return false;
        }
      }
    }
    // The directory is now empty so delete it
    return dir.delete();
  }

  /**
   * Empties dir but keeps dir itself; it stops at the first child that cannot be removed, leaving
   * the remaining children in place.
   */
  public static boolean removeSubDir(File dir)
  {
    // Recursive delete
    String[] children = dir.list();
    for (int i = 0; i < children.length; i++)
    {
      File child = new File(dir, children[i]);
      boolean rc;
      if (child.isDirectory())
        rc = removeDir(child);
      else
        rc = child.delete();
      if (!rc)
        return false;
    }
    return true;
  }

  /**
   * Canonical paths resolve "." and "..", and appending the separator stops "/a/tmp" from matching
   * "/a/tmpx/f", while "/a/tmp/f" still passes.
   */
  private static boolean isInsideFolder(File folder, File file)
          throws IOException
  {
    String folderPath = folder.getCanonicalPath();
    String filePath = file.getCanonicalPath();
    return filePath.equals(folderPath)
            || filePath.startsWith(folderPath + File.separator);
  }

  /**
   * Copies one byte at a time through the buffers and also closes the given input stream, so each
   * entry's stream is closed once written.
   */
  private void write(InputStream inputStream, File fileToWrite)
          throws IOException
  {
    BufferedInputStream buffInputStream = new BufferedInputStream(
            inputStream);
    FileOutputStream fos = new FileOutputStream(fileToWrite);
    BufferedOutputStream bos = new BufferedOutputStream(fos);
    int byteData;
    try
    {
      while ((byteData = buffInputStream.read()) != -1)
      {
        bos.write(byteData);
      }
    }
    finally
    {
      bos.close();
      fos.close();
      buffInputStream.close();
    }
  }

  /**
   * The recursive call reuses targetFolder, so files from nested folders land directly in
   * targetFolder, and a later file with the same name overwrites an earlier one.
   */
  private boolean copyDirectory(File sourceFolder, File targetFolder)
  {
    if (sourceFolder.exists())
    {
      String[] children = sourceFolder.list();
      boolean result = true;
      for (int i = 0; i < children.length; i++)
      {
        File file = new File(sourceFolder.getPath() + FS + children[i]);
        if (file.isDirectory())
        {
          if (!copyDirectory(file, targetFolder))
            result = false;
        }
        else
        {
          if (!copyFile(file.getPath(), targetFolder.getPath() + FS + children[i]))
            result = false;
        }
      }
      return result;
    }
    return true;
  }

  /**
   * Orders files by lastModified, oldest first, comparing the longs directly rather than
   * subtracting them and casting to int, which could give the wrong sign; equal times return 0,
   * and Collections.sort is stable, so files with equal times keep their listing order.
   */
  private class FileComparator implements Comparator<File>
  {

    @Override
    public int compare(File f1, File f2)
    {
      return (f1.lastModified() < f2.lastModified() ? -1 : (f1.lastModified() == f2.lastModified() ? 0 : 1));
    }
  }
}
