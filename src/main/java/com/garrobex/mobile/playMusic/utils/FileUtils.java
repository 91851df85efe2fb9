/*
 * Wraps basic file operations so callers get a boolean or a sentinel value instead of handling
 * exceptions. copy delegates to copyOrThrow, which creates missing parent folders and streams the
 * bytes, then logs and rethrows any failure. delete and renameTo return true whenever the
 * underlying File call did not throw, regardless of the boolean that call returns. getFatVolumeId
 * calls a hidden platform method by reflection.
 */
package com.garrobex.mobile.playMusic.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class FileUtils
{
    /**
     * Gets the FAT volume id of a mount point through reflection on
     * android.os.FileUtils.
     * 
     * @param mountPoint
     * @return the volume id, or -1 if an error occurred.
     */
    public static int getFatVolumeId(String mountPoint)
    {
        // -1 is kept as the result when any of the caught reflection exceptions occurs.
        int res = -1;
        try
        {            
            Class<?> fileUtils = Class.forName("android.os.FileUtils");
            
            Method getFatVolumeId = fileUtils.getMethod("getFatVolumeId", String.class);
            // The receiver is null because the method is looked up and called as static. The boxed
            // Integer result is unboxed into res.
            res = (Integer) getFatVolumeId.invoke(null, mountPoint);
        }
        catch (ClassNotFoundException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {           
            e.printStackTrace();
        }
        catch (IllegalAccessException e)
        {        
            e.printStackTrace();
        }
        catch (InvocationTargetException e)
        {            
            e.printStackTrace();
        }
        catch (SecurityException e)
        {            
            e.printStackTrace();
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }

        return res;
    }

    public static boolean copy(File from, File to)
    {
        boolean res = false;

        try
        {
            // Any exception, already logged inside copyOrThrow, leaves res false.
            copyOrThrow(from, to);
            res = true;

        }
        catch (Exception e)
        {

            e.printStackTrace();
        }

        return res;
    }

    public static void copyOrThrow(File from, File to) throws Exception
    {
        FileInputStream fis = null;
        FileOutputStream fos = null;

        try
        {      
            File parent = to.getParentFile();
            // Creates the destination's missing folders first, since FileOutputStream cannot
            // create them.
            if (parent != null && !parent.exists())
            {
                parent.mkdirs();
            }

            fis = new FileInputStream(from);
            // FileOutputStream truncates an existing destination, so the copy overwrites it.
            fos = new FileOutputStream(to);
            int a = 0;

            byte[] tmp = new byte[1024];

            // read returns -1 at end of stream, so the loop copies in chunks of up to 1024 bytes
            // until the source is exhausted.
            while ((a = fis.read(tmp)) > 0)
            {
                fos.write(tmp, 0, a);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
            // The exception is rethrown after logging, so copy() and other callers still see the
            // failure.
            throw (e);
        }
        finally
        {
            if (fis != null)
                fis.close();
            if (fos != null)
                fos.close();
        }
    }

    public static boolean delete(File f)
    {
        boolean res = false;

        try
        {
            f.delete();
            // True means only that no exception was thrown.
            res = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return res;
    }

    public static boolean renameTo(File file1, File file2)
    {
        boolean res = false;

        try
        {
            file1.renameTo(file2);
            // Like delete, this reports true whenever renameTo did not throw.
            res = true;
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        return res;
    }

    public static boolean exists(String path)
    {
        boolean res = false;
        try
        {
            File check = new File(path);
            // A SecurityException leaves res false, so a path that cannot be checked reads as
            // missing.
            res = check.exists();
        }
        catch (SecurityException e2)
        {
            e2.printStackTrace();
        }

        return res;
    }
}
