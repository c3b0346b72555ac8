package com.zenrevio.stj79;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileSave {

    private Context mContext = null;

    public FileSave() {

    }

    public FileSave(Context ctx) {
        mContext = ctx;
    }

    /**
     * 追加文件
     * @param filename 保存的文件名
     * @param data 保存的内容
     * @throws Exception
     */
    public void saveAppend(String filename, String data) throws Exception {
        // ".txt" is appended here and in read, so callers pass the bare name and both methods
        // reach the same app-private file.
        filename += ".txt";
        // Requires the Context constructor; with the no-argument one mContext is null. MODE_APPEND
        // creates the file if needed, otherwise adds to its end.
        FileOutputStream fos = mContext.openFileOutput(filename, Context.MODE_APPEND);
        try {
            fos.write(data.getBytes());
        } finally {
            fos.close();
        }
    }

    /**
     * 覆盖文件：
     * @param filename 保存的文件名
     * @param data 保存的内容
     * @throws Exception
     */
    public void savePrivate(String filename, String data) throws Exception {
        filename += ".txt";
        // MODE_PRIVATE discards any earlier content of the file.
        FileOutputStream fos = mContext.openFileOutput(filename, Context.MODE_PRIVATE);
        try {
            fos.write(data.getBytes());
        } finally {
            fos.close();
        }
    }

    /**
     * 读文件
     * @param filename 保存的文件名
     * @return 文件内容
     * @throws IOException
     */
    public String read(String filename) throws IOException {
        filename += ".txt";
        // A missing file makes openFileInput throw FileNotFoundException.
        FileInputStream in = mContext.openFileInput(filename);
        //读取缓冲区大小
        int len = 10*1024*1024;

        //创建byte数组
        byte[] buffer = new byte[len];

        // Bytes are gathered and decoded once, so a character split between two reads stays whole.
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        //读取文件内容
        int hasRead ;
        // Loops until read returns -1 at end of file; an empty file yields "".
        while((hasRead = in.read(buffer))>0){
            result.write(buffer, 0, hasRead);
        }

        in.close();
        return result.toString();
    }
}
