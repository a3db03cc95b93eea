/*
 * Holds an opaque long handle; the no-argument constructor stores 0, and getCPtr returns 0 for a
 * null wrapper.
 */
package com.cyvabex.cloud.lemon;

public class SWIGTYPE_p_f_size_t__void {
	  private long swigCPtr;

	  protected SWIGTYPE_p_f_size_t__void(long cPtr, boolean futureUse) {
	    swigCPtr = cPtr;
	  }

	  protected SWIGTYPE_p_f_size_t__void() {
	    swigCPtr = 0;
	  }

	  protected static long getCPtr(SWIGTYPE_p_f_size_t__void obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }
}
