/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.events.notify;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A notify container: hands the entries written or updated after commit to the @SpaceDataEvent method. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Notify {
	String gigaSpace() default "";
}
