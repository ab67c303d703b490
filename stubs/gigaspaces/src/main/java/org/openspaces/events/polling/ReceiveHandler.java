/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.events.polling;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** The method returning the ReceiveOperationHandler that receives for a polling container. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReceiveHandler {
}
