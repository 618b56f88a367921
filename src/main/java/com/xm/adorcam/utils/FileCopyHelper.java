/*
 * Copies one regular file's bytes to another path in 1024-byte chunks, starting the copy as soon
 * as an instance is constructed. Both copyFile overloads run the same sequence: check that the
 * source exists, is a plain file and is readable, open the two streams into the shared fields,
 * loop until read returns -1, then close and null the streams in finally. isCopyState is true only
 * while a copy is between opening its streams and finishing. stopCopyFile closes the stored
 * streams only while that flag and both streams are set, and failures are logged and reported as
 * false rather than thrown.
 */
package com.xm.adorcam.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCopyHelper {

    /**
     * Set just before the streams open and cleared when the copy ends by success, exception or the
     * finally block; stopCopyFile reads it to decide whether a copy is running.
     */
    private boolean isCopyState = false;

    /**
     * Held as fields rather than locals so that stopCopyFile can reach and close the streams of a
     * running copy.
     */
    private FileInputStream mFileInputStream;
    private FileOutputStream mFileOutputStream;

    /**
     * Copies immediately; the boolean from copyFile is not kept, so the caller of this constructor
     * cannot tell whether the copy succeeded.
     */
    public FileCopyHelper(File oldFile, File newFile) {
        copyFile(oldFile, newFile);
    }

    /**
     * Same as the File constructor, but taking path strings.
     */
    public FileCopyHelper(String oldPath, String newPath) {
        copyFile(oldPath, newPath);
    }

    /**
     * 复制单个文件
     *
     * @param oldPath$Name String 原文件路径
     * @param newPath$Name String 复制后路径
     * @return boolean
     */
    public boolean copyFile(String oldPath$Name, String newPath$Name) {
        try {
            File oldFile = new File(oldPath$Name);
            if (!oldFile.exists()) {
                AppLog.log("copyFile:  oldFile not exist.");
                return false;
            } else if (!oldFile.isFile()) {
                AppLog.log("copyFile:  oldFile not file.");
                return false;
            } else if (!oldFile.canRead()) {
                AppLog.log("copyFile:  oldFile cannot read.");
                return false;
            }

            AppLog.log("copyFile:  oldPath$Name = " + oldPath$Name + ", newPath$Name = " + newPath$Name);

            // Set before the streams are assigned, so stopCopyFile can act as soon as both exist.
            isCopyState = true;

            mFileInputStream = new FileInputStream(oldPath$Name);  //读入原文件
            // FileOutputStream creates the target, or truncates an existing one to zero length,
            // before anything is written.
            mFileOutputStream = new FileOutputStream(newPath$Name);
            byte[] buffer = new byte[1024];
            int byteRead;
            // read returns how many bytes it filled, up to 1024, and -1 at the end; writing only
            // byteRead bytes keeps the shorter last chunk free of stale buffer bytes. A 2500-byte
            // file gives writes of 1024, 1024 and 452.
            while ((byteRead = mFileInputStream.read(buffer)) != -1) {
                mFileOutputStream.write(buffer, 0, byteRead);
            }

            isCopyState = false;

            return true;
        } catch (Exception e) {
            AppLog.log("copyFile: " + e.toString());

            isCopyState = false;

            return false;
        } finally {
            AppLog.log("copyFile: finally");  //如果return语句在这里的话是一定能够执行这语句的
            // Also runs after the early returns above, where both fields are still null; the input
            // is closed first, the output flushed and closed, then both are nulled so a later call
            // or stopCopyFile finds no open streams.
            try {
                if (mFileInputStream != null) {
                    mFileInputStream.close();
                }
                if (mFileOutputStream != null) {
                    mFileOutputStream.flush();
                    mFileOutputStream.close();
                }
                mFileInputStream = null;
                mFileOutputStream = null;

                isCopyState = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 复制单个文件
     *
     * @param oldFile File 原文件
     * @param newFile File 复制后
     * @return boolean
     */
    public boolean copyFile(File oldFile, File newFile) {
        try {
            if (!oldFile.exists()) {
                AppLog.log("copyFile:  oldFile not exist.");
                return false;
            } else if (!oldFile.isFile()) {
                AppLog.log("copyFile:  oldFile not file.");
                return false;
            } else if (!oldFile.canRead()) {
                AppLog.log("copyFile:  oldFile cannot read.");
                return false;
            }

            AppLog.log("copyFile:  \noldFile = " + oldFile + "\nnewFile = " + newFile);

            isCopyState = true;

            mFileInputStream = new FileInputStream(oldFile);  //读入原文件
            mFileOutputStream = new FileOutputStream(newFile);
            byte[] buffer = new byte[1024];
            int byteRead;
            while ((byteRead = mFileInputStream.read(buffer)) != -1) {
                mFileOutputStream.write(buffer, 0, byteRead);
            }

            isCopyState = false;

            return true;
        } catch (Exception e) {
            AppLog.log("copyFile: " + e.toString());

            isCopyState = false;

            return false;
        } finally {
            AppLog.log("copyFile: finally");  //如果return语句在这里的话是一定能够执行这语句的
            try {
                if (mFileInputStream != null) {
                    mFileInputStream.close();
                }
                if (mFileOutputStream != null) {
                    mFileOutputStream.flush();
                    mFileOutputStream.close();
                }
                mFileInputStream = null;
                mFileOutputStream = null;

                isCopyState = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing unless a copy is marked active and both streams are open. If the loop in
     * copyFile is running on another thread, its next read or write on a closed stream throws
     * IOException, which copyFile catches and reports as false.
     */
    public void stopCopyFile() {
        if (mFileInputStream != null && mFileOutputStream != null && isCopyState) {
            try {
                mFileInputStream.close();
                mFileOutputStream.flush();
                mFileOutputStream.close();
                mFileInputStream = null;
                mFileOutputStream = null;

                isCopyState = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
