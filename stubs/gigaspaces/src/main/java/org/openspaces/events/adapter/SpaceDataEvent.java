/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.events.adapter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The method that handles an event's entry; a non-null result is written back. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface SpaceDataEvent {
}
