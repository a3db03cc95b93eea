/*
 * Wraps an opaque long handle, which the two-argument constructor stores unchanged. The other
 * constructor stores 0, and getCPtr maps null to 0.
 */
package com.cyvabex.cloud.lemon;

public class SWIGTYPE_p_f_unsigned_int_size_t__void {
	  private long swigCPtr;

	  protected SWIGTYPE_p_f_unsigned_int_size_t__void(long cPtr, boolean futureUse) {
	    swigCPtr = cPtr;
	  }

	  protected SWIGTYPE_p_f_unsigned_int_size_t__void() {
	    swigCPtr = 0;
	  }

	  protected static long getCPtr(SWIGTYPE_p_f_unsigned_int_size_t__void obj) {
	    return (obj == null) ? 0 : obj.swigCPtr;
	  }
}
