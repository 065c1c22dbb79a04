package com.quavatra.base.util;

/**
 * Older name of FileHelper (createDir).
 */
public class FileManager extends FileHelper {
}
