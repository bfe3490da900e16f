/*
 * zippen lists the files in dirName whose names fully match regexp, keeps those last modified
 * before the given time, copies each into one zip archive and deletes the source once its entry is
 * written. The archive is created only when the first such file is found and is named from zipName
 * and the current time. A failure on one file is logged and the loop moves on to the next. The
 * method returns false only when dirName is not a directory or an exception escapes the loop, and
 * true otherwise.
 */
package communication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.Calendar;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Nimmt alle Dateien eines Verzeichnisses, die dem regulaeren Ausdruck entsprechen
 * und aelter als das uebergebene Datum sind, schreibt sie in ein Zip-Archiv
 * und loescht sie danach.
 * Der Vergleich erfolgt ueber File.lastModified().
 */
public class Zip {
    /**
     * lastModified is in milliseconds since the epoch, as File.lastModified returns; the check is
     * strictly less, so a file with exactly that time is kept.
     */
    public boolean zippen(String dirName, String zipName, String regexp, long lastModified) {
        int read = 0;
        byte[] data = new byte[1024];
        try {
            ZipOutputStream out = null;
            File files = new File(dirName); // um das verzeichnis zu bekommen
            if (!files.isDirectory()) {
                return false;
            }
            TH_Utility.donelog("done", "zippen: " + dirName, false, true);
            TxtFilenameFilter filter = new TxtFilenameFilter(regexp);
            for (File file : files.listFiles(filter)) {
                if (file.lastModified() < lastModified) // wenn das datum auf der datei kleiner ist
                {
                    try {
                        if (out == null) {
                            // The name is zipName, an underscore, the two-digit year, month, day,
                            // hour, minute and second, then .zip; the stream opens in append mode.
                            out = new ZipOutputStream(new FileOutputStream(zipName + "_" + String.format("%1$ty%1$tm%1$td%1$tH%1$tM%1$tS", Calendar.getInstance()) + ".zip", true /*= append*/));
                            out.setMethod(ZipOutputStream.DEFLATED);
                        }
                        ZipEntry entry = new ZipEntry(file.getName());
                        // try-with-resources closes the input before the delete below runs.
                        try (FileInputStream in = new FileInputStream(file)) {
                            out.putNextEntry(entry);
                            // das entry schreiben
                            while ((read = in.read(data, 0, 1024)) != -1) {
                                out.write(data, 0, read);
                            }
                            out.closeEntry();
                        }
                        // Reached only when the entry was written without an exception; otherwise
                        // the catch skips this line and the source file stays.
                        file.delete();
                        TH_Utility.TH_sleep(100);
                    } catch (Exception e) {
                        TH_Utility.exceptionlog(e, true, true);
                    }
                }
            }
            if (out != null) {
                out.close();
            }
            // Also true when no file qualified or when some files failed.
            return true;
        } catch (ZipException e) {
            TH_Utility.exceptionlog(e, true, true);
        } catch (IOException e) {
            TH_Utility.exceptionlog(e, true, true);
        } catch (Exception e) {
            TH_Utility.exceptionlog(e, true, true);
        }
        return false;
    }

    /**
     * String.matches requires the whole name to match: "\\.txt" rejects "a.txt", while ".*\\.txt"
     * accepts it.
     */
    class TxtFilenameFilter implements FilenameFilter {
        String regexpr = "";

        public TxtFilenameFilter(String regexpr) {
            this.regexpr = regexpr;
        }

        @Override
        public boolean accept(File f, String s) {
            if (s.matches(regexpr)) {
                return true;

            }
            return false;
        }
    }
}
