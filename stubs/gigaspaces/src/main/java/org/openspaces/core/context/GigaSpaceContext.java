/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.core.context;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Injects the GigaSpace bean of that name into the field. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface GigaSpaceContext {
	String name() default "";
}
