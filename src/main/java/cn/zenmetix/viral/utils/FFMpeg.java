/*
 * Declares the Java side of a native media interface. The static block loads the native libraries
 * when the class is first initialized, and every method here is native and resolved from those
 * libraries. The instance methods take no handle argument, while getFrameImage and getFrameRate
 * are static and take a file name, so they need no instance.
 */
package cn.zenmetix.viral.utils;

import android.graphics.Bitmap;

public class FFMpeg {

    public static final int   BUFFER_SIZE       = 20;
    
    static{
        String[] libraries = {"tbb",
                              "opencv_core",
                              "opencv_imgproc",
                              "opencv_highgui",
                              "opencv_flann",
                              "opencv_video",
                              "opencv_features2d",
                              "opencv_calib3d",
                              "opencv_ml",
                              "opencv_imgproc",
                              "opencv_legacy",
                              "avutil",
                              "postproc",
                              "swresample",
                              "swscale",
                              "avcodec",
                              "avformat",
                              "avfilter",
                              "avdevice",
                              "gpuimage-library",
                              "jniavutil",
                              "jniavcodec",
                              "jniavdevice",
                              "jniavformat",
                              "jniavfilter",
                              "jnicvkernels",
                              "jniopencv_core",
                              "jnipostproc",
                              "jniswresample",
                              "jniswscale",
                              "ffmpeg_engine"};
        
        // Libraries load in list order, so each one is present before any listed after it. If one
        // fails to load, UnsatisfiedLinkError is thrown, class initialization fails and FFMpeg
        // can't be used.
        for( String library : libraries ){
            System.loadLibrary(library);   
        }
    }

    public native void    initFFMpeg();
    
    public native int     openMovie( String fileName );
    
    public native void    closeMovie();

    public native int     getVideoPacketCount();

    public native double  getVideoData( Bitmap bitmap, float reversePosition );
    
    public native byte[]  getAudioData();
    
    public native double  seekTo( double target );

    public native double  getCurrentPosition();

    public native double  getDuration();

    public native int     getMovieWidth();

    public native int     getMovieHeight();

    public native void    setStopPosition( double target );

    public native int     decode();
    
    public static native int getFrameImage( String fileName, double target, Bitmap bitmap );
    
    public static native double getFrameRate( String fileName );

}
