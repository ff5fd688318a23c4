/*
 * Holds a native short buffer by its address, so SoundTouch can pass it to the address-based
 * sample calls. Ownership decides whether delete frees the buffer or only forgets it.
 */
package com.dalvedor.jni;

public class ShortArray {
	  private long mAddr;
	  private int size = 0;
	  protected boolean mMemoryOwn;
	  public ShortArray(int size) {
		  this.mAddr = NativeSoundtouchJNI.newShortArrayJni(size);
		  this.mMemoryOwn = true;
		  this.size = size;
	  }
	  /**
	   * With memoryOwn false, delete zeroes the address but leaves the buffer allocated.
	   */
	  public ShortArray(long addr,int size,boolean memoryOwn) {
		  this.mAddr = addr;
		  this.size = size;
		  this.mMemoryOwn = memoryOwn;
	  }
	  public int getSize() {
		  return size;
	  }
	  /**
	   * A null array maps to 0, and SoundTouch treats 0 as no buffer and skips the native call.
	   */
	  public static long getAddr( ShortArray obj  ) {
		  return (obj == null) ? 0 : obj.mAddr;
	  }
	  public void delete()  {
		      if ( 0 != this.mAddr   ) {
		        if (this.mMemoryOwn) {
		          this.mMemoryOwn = false;
		          NativeSoundtouchJNI.deleteShortArrayJni(mAddr);
		        }
		      }
		      // Once zeroed, repeat delete calls do nothing, getItem returns 0 and putItem is
		      // ignored.
		      this.mAddr = 0;
				   
		    }
	  public short getItem( int index  )
	  {
		    return ( 0 == this.mAddr ) ? 0 : NativeSoundtouchJNI.shortArrayGetItemJni(mAddr, index);
	  }
	  public void putItem(int index, short item ) {
		    if ( 0 != this.mAddr ) {
		    	NativeSoundtouchJNI.shortArrayPutItemJni(mAddr, index,item);
		    }
	  }
}
