/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a bean driven by an event container (@Polling or @Notify). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface EventDriven {
}
