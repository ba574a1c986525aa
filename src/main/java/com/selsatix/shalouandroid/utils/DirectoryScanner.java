/*
 * Recursively gathers files with common audio extensions under a directory. It then passes their
 * absolute paths to MediaScannerConnection.scanFile, so the system media store indexes them. A
 * path that is missing or not a directory, or a tree with no audio files, leads to no scan.
 */
package com.selsatix.shalouandroid.utils;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DirectoryScanner {

    // 支持的音频文件扩展名
    private static final String[] AUDIO_EXTENSIONS = {".mp3", ".wav", ".flac", ".aac", ".ogg", ".m4a"};

    /**
     * 调用系统扫描刷新目录
     */
    public static void scanDirectory(Context context, String pathDir) {
        File directory = new File(pathDir);

        if (!directory.exists() || !directory.isDirectory()) {
            return;
        }

        List<String> audioFiles = new ArrayList<>();
        collectAudioFiles(directory, audioFiles);

        if (!audioFiles.isEmpty()) {
            // Null MIME types let the scanner infer each type from the file, and the null callback
            // means scan results are not observed.
            MediaScannerConnection.scanFile(context, audioFiles.toArray(new String[0]), null, null);
        }
    }

    private static void collectAudioFiles(File directory, List<String> audioFiles) {
        File[] files = directory.listFiles();
        // listFiles returns null for an unreadable directory or an I/O error; such a directory is
        // skipped.
        if (files == null) return;

        for (File file : files) {
            if (file.isDirectory()) {
                collectAudioFiles(file, audioFiles);
            } else {
                // Lowercasing makes the match case-insensitive, e.g. "Song.MP3" matches ".mp3".
                String fileName = file.getName().toLowerCase();
                for (String extension : AUDIO_EXTENSIONS) {
                    if (fileName.endsWith(extension)) {
                        audioFiles.add(file.getAbsolutePath());
                        break;
                    }
                }
            }
        }
    }
}
