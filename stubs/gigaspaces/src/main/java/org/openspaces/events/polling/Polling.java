/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.events.polling;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** A polling container: takes matching entries and hands each to the @SpaceDataEvent method. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Polling {
	String gigaSpace() default "";

	long receiveTimeout() default 60000;

	int concurrentConsumers() default 1;
}
