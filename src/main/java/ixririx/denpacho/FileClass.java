/*
 * Static helpers that read or write a whole text file at once as UTF-8, from a path, a File, a
 * content Uri or a DocumentFile. Every read overload ends in ReadAllText(InputStream), which
 * buffers the whole stream in memory and closes it; the writes replace the target's contents.
 */
package ixririx.denpacho;

import android.content.Context;
import android.net.Uri;
import android.support.v4.provider.DocumentFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class FileClass {

    private static final String characterEncoding = "UTF-8";


    public static void WriteAllText(String filepath, String array) throws Exception {

        File file = new File(filepath);

        // FileOutputStream truncates an existing file, so the new text replaces the old content
        // instead of appending.
        FileOutputStream fop =new FileOutputStream(file);

        try {
            byte[] writebytes = array.getBytes(characterEncoding) ;
            fop.write(writebytes, 0, writebytes.length);
        } finally {
            fop.close();
        }
    }

    public static void WriteAllText(Context context, DocumentFile df, String array) throws Exception {

        OutputStream fop =context.getContentResolver().openOutputStream(df.getUri());

        // The content resolver can return null for a provider; that case becomes a plain
        // exception.
        if(fop == null)
            throw new Exception();

        try {
            byte[] writebytes = array.getBytes(characterEncoding) ;
            fop.write(writebytes, 0, writebytes.length);
        } finally {
            fop.close();
        }
    }


    static public String ReadAllText(String filepath) throws Exception {

        File file = new File(filepath);

        return ReadAllText(file);
    }

    static public String ReadAllText(Context context, Uri uri) throws Exception {

        InputStream ins = context.getContentResolver().openInputStream(uri);

        if(ins == null)
            throw new Exception();

        return ReadAllText(ins);
    }

    static public String ReadAllText(File file) throws Exception {

        FileInputStream ins = new FileInputStream(file);

        return ReadAllText(ins);
    }

    static public String ReadAllText(Context context, DocumentFile df) throws Exception {

        InputStream ins = context.getContentResolver().openInputStream(df.getUri());

        // Unlike the Uri overload, a null stream here counts as an empty file and gives an empty
        // string instead of throwing.
        if(ins == null)
            return "";

        return ReadAllText(ins);
    }

    static public String ReadAllText(InputStream ins) throws Exception
    {
        ByteArrayOutputStream byteOutStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int readSize = -1;

        // Reads 1024-byte blocks into memory and decodes only once at the end, so a multi-byte
        // UTF-8 character split across two blocks still decodes correctly.
        try {
            while ((readSize = ins.read(buffer)) != -1) {
                byteOutStream.write(buffer, 0, readSize);
            }
        } finally {
            // The stream is closed here, also on a read error, so callers hand ownership of it
            // to this method.
            ins.close();
        }

        return new String(byteOutStream.toByteArray(), characterEncoding);
    }
}
