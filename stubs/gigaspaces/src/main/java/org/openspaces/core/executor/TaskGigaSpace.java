/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.core.executor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks the GigaSpace field injected into a task. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface TaskGigaSpace {
}
