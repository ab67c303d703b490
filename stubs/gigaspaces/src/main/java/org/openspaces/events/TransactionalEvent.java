/* GigaSpaces XAP stand-in (stubs/): written from the project's call sites only. */
package org.openspaces.events;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.transaction.annotation.Isolation;

/** Each event is handled in a transaction (timeout in seconds). */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface TransactionalEvent {
	int timeout() default -1;

	Isolation isolation() default Isolation.DEFAULT;
}
