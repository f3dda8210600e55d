/*
 * Writes a Bitmap to a file, and scales a Bitmap so its shorter side matches the smaller target
 * dimension while keeping its aspect ratio.
 */
package cn.zenmetix.viral.utils;

import android.graphics.Bitmap;

import net.alralia.notice.utils.Trace;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * This class was using for behavior of Bitmap object.
 */
public class BitmapUtil {

    public static boolean saveBitmap( Bitmap bitmap, String path, Bitmap.CompressFormat format ){
        boolean result = true;
        File fileCacheItem = new File( path );
        OutputStream out = null;
        try{
            // An existing file is no error here; FileOutputStream then truncates and overwrites
            // it.
            fileCacheItem.createNewFile();
            out = new FileOutputStream(fileCacheItem);
            // Lossless formats such as PNG ignore the quality of 100. The result turns false only
            // when an exception is thrown, and a failure to close is printed without changing it.
            bitmap.compress( format, 100, out );
        }catch( Exception e ){
            Trace.Error( "ViralApp", "fail save bitmap from BitmapUtil.saveBitmap" );
            result = false;
        }finally{
            if( out != null ){
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        
        return result;
    }

    public static Bitmap resizeBitmap( Bitmap source, int width, int height ){
        Bitmap result = source;
        int bitmapWidth = source.getWidth();
        int bitmapHeight = source.getHeight();
        int criterion;
        if( height > width ){
            criterion = width;
        }else{
            criterion = height;
        }
        // The source is returned as is only when both of its sides are strictly smaller than the
        // target.
        if( bitmapWidth < width && bitmapHeight < height ){
            return result;
        }else{
            float rate;
            int newWidth, newHeight;
            // Example: 2000x1000 into 800x600 gives criterion 600, rate 2.0 and a 1200x600 result,
            // so the longer side can exceed its target.
            if( bitmapWidth > bitmapHeight ){
                rate = bitmapWidth * 1.0f / (bitmapHeight * 1.0f);
                newWidth = (int)( criterion * rate );
                newHeight = criterion;
            }else{
                rate = bitmapHeight * 1.0f / (bitmapWidth * 1.0f);
                newWidth = criterion;
                newHeight = (int)( criterion * rate );
            }
            result = Bitmap.createScaledBitmap( source, newWidth, newHeight, true );
        }
        return result;
    }

}
