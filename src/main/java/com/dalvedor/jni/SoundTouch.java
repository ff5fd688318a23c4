/*
 * Wraps a native SoundTouch instance behind a long handle. The no-argument constructor creates the
 * instance, and each setter and query forwards the handle to NativeSoundtouchJNI. Samples go in
 * through putSamples and come out through receiveSamples, as Java short arrays or as ShortArray
 * buffers. delete releases the instance and sets the handle to 0, and the other methods still pass
 * that 0 on to the native calls.
 */
package com.dalvedor.jni;

public class SoundTouch {
	
	  /**
	   * These ids are the settingId values for setSetting and getSetting.
	   */
	  public static int SETTING_USE_AA_FILTER = 0;
	  public static int SETTING_AA_FILTER_LENGTH = 1;
	  public static int SETTING_USE_QUICKSEEK = 2;
	  public static int SETTING_SEQUENCE_MS= 3;
	  public static int SETTING_SEEKWINDOW_MS = 4;
	  public static int SETTING_OVERLAP_MS = 5;
	  public static int SETTING_NOMINAL_INPUT_SEQUENCE = 6;
	  public static int SETTING_NOMINAL_OUTPUT_SEQUENCE = 7;
	  private long mAddr;
	  protected boolean mMemoryOwn;
	  public  SoundTouch( ) {
		  // The new native instance is marked as owned, so delete will free it.
		  this(NativeSoundtouchJNI.newSoundTouchJni() ,true);
	  }
	  /**
	   * With memoryOwn false, delete drops the handle without freeing it.
	   */
	  protected  SoundTouch( long addr,boolean memoryOwn ) {
		  this.mAddr = addr;
		  this.mMemoryOwn = memoryOwn;
	  }
	  /**
	   * Only delete is synchronized. Clearing ownership and zeroing the handle mean a second call
	   * frees nothing.
	   */
	  synchronized public void delete()  {
		      if ( mAddr != 0   ) {
		    if (this.mMemoryOwn) {
		          this.mMemoryOwn = false;
		      NativeSoundtouchJNI.deleteSoundTouchJni(mAddr);
		        }
		      }
		      this.mAddr = 0;
		}
	  public void setRate( float newRate )  {
		    NativeSoundtouchJNI.setRateJni(mAddr,newRate);
		  }
	  public void setRateChange( float newRate )  {
		    NativeSoundtouchJNI.setRateChangeJni(mAddr,newRate);
		  }
	  public void setTempo( float newTempo )  {
		    NativeSoundtouchJNI.setTempoJni(mAddr,newTempo);
		  }
	  public void setTempoChange( float newTempo ) {
		    NativeSoundtouchJNI.setTempoChangeJni(mAddr,newTempo);
		  }
	  public void setPitch( float newPitch ) {
		    NativeSoundtouchJNI.setPitchJni(mAddr,newPitch);
		  }
	  public void setPitchOctaves( float newPitch ) {
		  NativeSoundtouchJNI.setPitchOctavesJni(mAddr,newPitch);
	  }
	  public void setPitchSemiTones( float newPitch ) {
		   NativeSoundtouchJNI.setPitchSemiTonesJni(mAddr,newPitch);
	  }
	  public void setChannels( int numChannels ) {
		  NativeSoundtouchJNI.setChannelsJni(mAddr,numChannels);
	  }
	  public void setSampleRate( int srate ) {
		  NativeSoundtouchJNI.setSampleRateJni(mAddr,srate);
	  }
	  /**
	   * Returns whatever boolean the native side reports for this id and value.
	   */
	  public boolean setSetting( int settingId, int value )  {
		  return NativeSoundtouchJNI.setSettingJni(mAddr,settingId,
				    value);
		  }
	  public int getSetting( int settingId )  {
		    return NativeSoundtouchJNI.getSettingJni(mAddr, settingId);
		  }
	  public int numUnprocessedSamples()  {
		    return NativeSoundtouchJNI.numUnprocessedSamplesJni(mAddr);
		  }
	  public int numSamples()  {
		    return NativeSoundtouchJNI.numSamplesJni(mAddr);
		  }
	  public void clear() {
		    NativeSoundtouchJNI.clearJni(mAddr);
		  }
	  public void flush() {
		    NativeSoundtouchJNI.flushJni(mAddr);
		  }
	  /**
	   * A null or deleted buffer has address 0, so the samples are dropped without an error.
	   * numSamples is not compared with getSize.
	   */
	  public void putSamples( ShortArray samples, int numSamples ) {
		    if ( ShortArray.getAddr(samples)!= 0) {
		      NativeSoundtouchJNI.putSamplesJni(mAddr, ShortArray.getAddr(samples)
		    	, numSamples);
		    }
	  }
	  /**
	   * Returns 0 without a native call when output is null or deleted; otherwise it returns the
	   * native count.
	   */
	  public int receiveSamples( ShortArray output,int maxSamples )  {
		    long outAddr = ShortArray.getAddr(output);
		    return (outAddr == 0) ? 0 :
		      NativeSoundtouchJNI.receiveSamplesJni(mAddr,outAddr, maxSamples);
		  }

		  /* Custom methods with raw JNI arrays */
		  public void putSamples( short[] input, int numSamples ) {
		    // The array goes straight to the native call with no null check here.
		    NativeSoundtouchJNI.putSamplesJArrayJni(mAddr ,input, numSamples);
		  }
		  public int receiveSamples( short[]  output,int maxSamples )   {
		    // The returned count comes from the native side and is limited by maxSamples as passed
		    // in.
		    return NativeSoundtouchJNI.receiveSamplesJArrayJni(mAddr ,output, maxSamples);
		  }
	  
}
