/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package com.gigaspaces.annotation.pojo;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The id property (on its getter); autoGenerate makes the space assign an id to an entry written without one. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SpaceId {
	boolean autoGenerate() default false;
}
