/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.events.notify;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Which changes a notify container hears. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface NotifyType {
	boolean write() default false;

	boolean update() default false;
}
