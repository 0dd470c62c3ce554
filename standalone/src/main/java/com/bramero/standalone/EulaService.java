/*
 * Records and checks EULA acceptance through a file in the Bramero folder. acceptEula writes a
 * timestamped line to it, and eulaAccepted reports whether the file exists. Both methods are
 * synchronized on the class, and both log exceptions and swallow them instead of throwing.
 */
package com.bramero.standalone;

import com.bramero.exporter.file.BrameroIOUtils;

import java.io.PrintWriter;
import java.nio.file.Paths;
import java.time.Instant;

public class EulaService {

    /**
     * EULA_FILE is a compile-time constant, so its value is available here although it is declared
     * below.
     */
    private static final String EULA_FILE_PATH = Paths.get(
            Logger.BRAMERO_FOLDER_PATH, EulaService.EULA_FILE).toAbsolutePath().toString();

    private static final String EULA_FILE = "bramero.eula";
    private static final String EULA_ACCEPTED = "eula accepted, date=%s";

    public static synchronized void acceptEula() {
        try (PrintWriter out = new PrintWriter(EULA_FILE_PATH)) {
            String eulaAccepted = String.format(EULA_ACCEPTED, Instant.now().toString());
            out.println(eulaAccepted);
            out.flush();
        } catch (Exception e) {
            Logger.error("LicenseService.acceptEula exception", e);
            e.printStackTrace();
        }
    }

    // Acceptance is recorded by the presence of the eula file.
    public static synchronized boolean eulaAccepted() {
        try {
            return BrameroIOUtils.fileExists(EULA_FILE_PATH);
        } catch (Exception e) {
            Logger.error("LicenseService.eulaAccepted exception", e);
            e.printStackTrace();
            // Any failure while checking counts as not accepted, so the license window is shown
            // again.
            return false;
        }
    }
}
