/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package com.gigaspaces.annotation.pojo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a space entry class. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SpaceClass {
	FifoSupport fifoSupport() default FifoSupport.ALL;
}
