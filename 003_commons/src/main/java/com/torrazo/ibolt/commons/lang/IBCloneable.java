/*
 * Declares a clone taking a deepClone flag alongside the plain clone.
 */
package com.torrazo.ibolt.commons.lang;

public interface IBCloneable extends Cloneable {
	Object clone(boolean deepClone);
	
	Object clone();
}
