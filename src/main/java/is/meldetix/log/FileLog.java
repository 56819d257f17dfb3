/*
 * Writes log lines to a file: either one fixed file, or a per-day file in a directory named
 * filename.<yyyy-MM-dd>.txt. Each println or printStackTrace first calls doCheck, which switches
 * to the new day's file when the date string changes. SystemLog.log calls these hooks and then
 * flush. The rolling form can also list and read its day files from the directory, and can echo
 * each entry to the console.
 */
package is.meldetix.log;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class FileLog
extends SystemLog {
  private PrintWriter out;
  private File dir; // For rolling file logger
  private File file;
  private String lastdate;
  private String filename;
  /**
   * This formatter is shared by all instances, and SimpleDateFormat is not thread-safe, so doCheck
   * locks on it while formatting.
   */
  private static final DateFormat df = new SimpleDateFormat("yyyy-MM-dd");
  private boolean system;

  public FileLog(File file)
  throws IOException {
    this.file = file;
    // The file is truncated when opened, unlike the rolling files, which are appended to.
    out = new PrintWriter(new BufferedWriter(new FileWriter(file)));
  }

  public FileLog(File dir, String filename, boolean system)
  throws IOException {
    this.dir = dir;
    this.filename = filename;
    // doCheck opens today's file, and close() skips the null writer on this first call; out stays
    // null only if that open failed.
    doCheck();
    if (out == null) throw new IOException("Unable to open log " + filename + " in " + dir);
    this.system = system;
  }

  private final synchronized void doCheck() {
    try {
      String date;
      synchronized (df) {
        date = df.format(new Date());
      }
      // Compares the formatted day string, so a new file starts at most once a day and only when
      // something is logged. The single-file log has no filename and never changes its file.
      if (filename != null && (lastdate == null || !lastdate.equals(date))) {
        lastdate = date;
        File f = new File(dir, filename+'.'+date+".txt");
        // The new writer is opened before the old one is closed, so a failed open leaves the
        // previous file in use.
        PrintWriter w = new PrintWriter(new BufferedWriter(new FileWriter(f.getAbsolutePath(), true)));
        close();
        out = w;
        file = f;
      }
    }
    catch (IOException e) {
      // An open failure is printed and the old file is kept until the next day; the rolling
      // constructor throws when there is no file at all.
      e.printStackTrace();
    }
  }

  private final static void writeReader(Reader in, Writer out)
  throws IOException {
    char[] c = new char[4096];
    // Copies chunks until read returns -1 at the end of the stream.
    int count = in.read(c);
    while (count > 0) {
      out.write(c, 0, count);
      count = in.read(c);
    }
  }

  public final String getCurrentLog()
  throws IOException {
    StringWriter out = new StringWriter();
    // Reads whatever the current file holds on disk; an entry is there once flush has run, which
    // SystemLog.log does after each entry.
    FileReader in = new FileReader(file);
    writeReader(in, out);
    in.close();
    return out.toString();
  }

  public final String getLog(String filename)
  throws IOException {
    File f = new File(dir,filename);
    StringWriter out = new StringWriter();
    FileReader in = new FileReader(f);
    writeReader(in, out);
    in.close();
    return out.toString();
  }

  public final File[] getFiles() {
    File[] fs = dir.listFiles();
    ArrayList l = new ArrayList();
    for (int i=0;i<fs.length;i++) {
      File f = fs[i];
      String name = f.getName();
      // Matches by prefix, so with filename "app" every "app.<day>.txt" is returned, in the order
      // listFiles gives.
      if (name.startsWith(filename+'.')) l.add(f);
    }
    fs = new File[l.size()];
    for (int i=0;i<l.size();i++) {
      fs[i] = (File)l.get(i);
    }
    return fs;
  }

  protected synchronized void println(String msg) {
    // Synchronized with doCheck, so a day switch cannot swap the writer in the middle of a write.
    doCheck();
    out.println(msg);
    if (system) System.out.println(msg);
  }

  protected synchronized void printStackTrace(Exception e) {
    doCheck();
    e.printStackTrace(out);
    if (system) e.printStackTrace();
  }

  protected void flush() {
    out.flush();
  }

  public final void close() {
    if (out!=null) out.close();
  }
}
