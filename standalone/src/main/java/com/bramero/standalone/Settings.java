/*
 * Keeps mutable settings for the whole process in static fields. MainController's dialogs and
 * folder choosers write them, and its extraction thread reads them.
 */
package com.bramero.standalone;

import java.io.File;

public class Settings {

    public static EXTRACTION_OPTION extractionOption = EXTRACTION_OPTION.TO_SINGLE_FOLDER;

    public static LANGUAGE language = LANGUAGE.ENGLISH;

    /**
     * null until a folder is chosen; extract does not start a run while either folder is null.
     */
    public static File inputDir = null;

    public static File outputDir = null;

    public enum EXTRACTION_OPTION {
        TO_SEPARATE_FOLDERS,
        TO_SINGLE_FOLDER
    }

    public enum LANGUAGE {
        ENGLISH,
        POLISH
    }
}
