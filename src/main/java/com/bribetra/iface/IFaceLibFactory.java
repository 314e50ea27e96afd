package com.bribetra.iface;

import com.sun.jna.Native;

/**
 * A factory class for creating an instance of the iface native library
 */
public class IFaceLibFactory {
    
    /**
     * Loaded on first use and then reused. JNA maps "iface" to the platform name, such as
     * libiface.so or iface.dll.
     */
    private static IFaceLib instance = null;
    
    /**
     * Gets an instance of the native iface library.
     * 
     * @return Native library instance
     */
    static IFaceLib get() {
        if (instance == null) {
            instance = Native.loadLibrary("iface", IFaceLib.class);
        }
        
        return instance;
    }
    
}
