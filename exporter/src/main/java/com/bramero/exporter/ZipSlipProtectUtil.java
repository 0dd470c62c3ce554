/*
 * Reduces a name to a relative path, with no parent-directory steps and no outer slashes.
 */
package com.bramero.exporter;

import java.nio.file.Path;

import org.apache.commons.lang3.StringUtils;

public class ZipSlipProtectUtil {
    public static String zipSlipProtect(String pathStr) {
        Path path = Path.of(pathStr);
        path = path.normalize();
        String pathNormalized = path.toString();

        /**
         * safeguard against "../" or "./"
         */
        String notRelative = pathNormalized.replaceAll("\\.\\./", "").replaceAll("\\./", "");
        // At this point "../../etc/x" has already lost both "../" and reads "etc/x". The strip
        // then drops any leading or trailing "/", so "/a/b" becomes "a/b".
        notRelative = StringUtils.strip(notRelative, "/");

        return notRelative;
    }
}
