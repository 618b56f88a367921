/*
 * Copies one file to another path in 1 KB chunks, and offers a stop method that another thread can
 * call to abort a copy in progress. The open streams and a copying flag live in volatile fields,
 * so stopCopyFile sees what copyFile opened. stopCopyFile closes those streams, which makes
 * copyFile's next read or write fail and return false. The constructor starts a copy at once on
 * the calling thread.
 */
package com.xm.halo.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileCopyHelper {

    // 1. 判断源文件是否存在
    //     1.1 判断源文件是否存在
    //     1.2 判断源文件是否是文件
    //     1.3 判断源文件是否可读
    // 2. 创建输入、输出流
    // 3. 定义缓冲区
    // 4. 读输入流
    // 5. 写输出流
    // 6. 关闭流


    private volatile FileInputStream mFileInputStream;
    private volatile FileOutputStream mFileOutputStream;

    /**
     * Set only between opening the streams and the end of the copy; stopCopyFile does nothing
     * unless it is true.
     */
    private volatile boolean isCopyState = false;

    /**
     * Runs the copy synchronously and throws away its boolean result, so a caller that needs to
     * know about success must call copyFile itself.
     */
    public FileCopyHelper(String oldPathName, String newPathName) {
        copyFile(oldPathName, newPathName);
    }

    /**
     * Returns false when the source is missing, not a regular file or unreadable, or when any
     * exception happens while opening or copying. Otherwise it returns true, unless closing the
     * streams fails. FileOutputStream overwrites an existing target.
     */
    public boolean copyFile(String oldPathName, String newPathName) {
        boolean closeFailed = false;
        try {
            File oldFile = new File(oldPathName);
            if (!oldFile.exists()) {
                LogPrint.print_s("copyFile:  oldFile not exist.");
                return false;
            } else if (!oldFile.isFile()) {
                LogPrint.print_s("copyFile:  oldFile not file.");
                return false;
            } else if (!oldFile.canRead()) {
                LogPrint.print_s("copyFile:  oldFile cannot read.");
                return false;
            }

            LogPrint.print_s("copyFile:  oldPath$Name = " + oldPathName + ", newPath$Name = " + newPathName);
            isCopyState = true;
            mFileInputStream = new FileInputStream(oldPathName);
            mFileOutputStream = new FileOutputStream(newPathName);


            byte[] buffer = new byte[1024];
            int byteRead;
            // read returns -1 at end of file. Only byteRead bytes are written because the last
            // chunk is usually shorter than 1024.
            while (-1 != (byteRead = mFileInputStream.read(buffer))) {
                mFileOutputStream.write(buffer, 0, byteRead);
            }
            isCopyState = false;
        } catch (Exception e) {
            LogPrint.print_s("copyFile: "+e.toString());
            isCopyState = false;
            return false;
        } finally {
            LogPrint.print_s("copyFile: finally");
            // Local copies keep a concurrent stopCopyFile from nulling the fields between the null
            // check and the close.
            FileInputStream inputStream = mFileInputStream;
            FileOutputStream outputStream = mFileOutputStream;
            try {
                // streams are still null when the checks above returned early or opening failed
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
                mFileInputStream = null;
                mFileOutputStream = null;
                isCopyState = false;
            } catch (IOException e) {
                e.printStackTrace();
                closeFailed = true;
            }

        }
        // Reached only when the copy loop finished; the earlier returns keep their false after the
        // finally block runs.
        return !closeFailed;
    }

    public void stopCopyFile(){
        FileInputStream inputStream = mFileInputStream;
        FileOutputStream outputStream = mFileOutputStream;
        // Acts only on a copy in progress. Closing the input makes the copying thread's next read
        // throw, which ends copyFile with false.
        if (inputStream!=null && outputStream != null && isCopyState) {
            try {
                inputStream.close();
                outputStream.flush();
                outputStream.close();
                mFileInputStream = null;
                mFileOutputStream = null;
                isCopyState = false;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }


}
