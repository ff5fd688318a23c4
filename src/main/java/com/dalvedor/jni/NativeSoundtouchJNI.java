/*
 * Declares the static native entry points of the soundtouchjni library. Every call except the two
 * constructors takes a long handle as its first argument. SoundTouch gets that handle from
 * newSoundTouchJni, and ShortArray gets it from newShortArrayJni. Each wrapper keeps its handle
 * and passes it back on every later call.
 */
package com.dalvedor.jni;

public class NativeSoundtouchJNI {
	   static  {
	      // Loaded once when the class initializes. A load failure makes the class fail to
	      // initialize, and every later call fails as well.
	      System.loadLibrary("soundtouchjni");
	   }
	   public final static native void	setTempoJni(long jthis, float newTempo);
	   public final static native void	setTempoChangeJni(long jthis, float newTempo); 
	   public final static native void      setRateJni(long jthis, float newRate); 
	   public final static native void      setRateChangeJni(long jthis, float newRate); 
	   public final static native void      setPitchJni(long jthis, float newPitch); 
	   public final static native void      setPitchOctavesJni(long jthis, float newPitchOctaves);
	   public final static native void      setPitchSemiTonesJni(long jthis, float newPitchSemiTones);
	   public final static native void      setChannelsJni(long jthis, int numChannels);
	   public final static native void      setSampleRateJni(long jthis, int srate);
	   public final static native void      flushJni(long jthis); 
	   public final static native void      clearJni(long jthis);
	   /**
	    * Two forms for input: a Java short array, or the long address that a ShortArray holds.
	    */
	   public final static native void      putSamplesJArrayJni(long jthis, short[] input, int numSamples);
	   public final static native void      putSamplesJni(long jthis, long input, int numSamples);
	   public final static native int	numUnprocessedSamplesJni(long jthis); 
	   /**
	    * The output forms mirror the input pair, and each returns an int count from the native
	    * side.
	    */
	   public final static native int	receiveSamplesJArrayJni(long jthis, short[] output, int maxSamples);
	   public final static native int	receiveSamplesJni(long jthis, long output, int maxSamples); 
	   public final static native int	numSamplesJni(long jthis); 
	   /**
	    * settingId takes the SETTING_* ids defined in SoundTouch.
	    */
	   public final static native boolean setSettingJni(long jthis, int settingId, int value); 
	   public final static native int	getSettingJni(long jthis, int settingId); 
	   /**
	    * The returned handle is stored by SoundTouch; deleteSoundTouchJni releases it, and
	    * SoundTouch calls that only while it owns the handle.
	    */
	   public final static native long       newSoundTouchJni();
	   public final static native void	deleteSoundTouchJni(long jthis); 
	   public final static native short	shortArrayGetItemJni(long jthis, int index);
	   public final static native void	shortArrayPutItemJni(long jthis, int index, short item);
	   /**
	    * The returned handle becomes ShortArray.mAddr and is freed by deleteShortArrayJni when the
	    * array owns it.
	    */
	   public final static native long       newShortArrayJni(int size);
	   public final static native void	deleteShortArrayJni(long jthis); 
	   
}
