/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The method returning a template that the container evaluates again on each cycle. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface DynamicEventTemplate {
}
