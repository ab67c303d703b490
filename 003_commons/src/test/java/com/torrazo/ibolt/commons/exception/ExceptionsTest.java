/*
 * Checks the coded exceptions `IBException` and `IBRTException`. The tests cover how a code maps
 * to a bundle message, how codes and causes are found down the cause chain, and the fallbacks when
 * no bundle text applies. The first test captures the exceptions logger to confirm that each coded
 * construction is logged at ERROR with the exception attached.
 */
package com.torrazo.ibolt.commons.exception;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.Test;

class ExceptionsTest {
	@Test
	void codedExceptionsGiveBundleMessagesAndAreLogged() {
		List<LoggingEvent> events = new ArrayList<>();
		// Events are kept only from this thread, so logging by other threads does not change the
		// count.
		Thread owner = Thread.currentThread();
		AppenderSkeleton capture = new AppenderSkeleton() {
			protected void append(LoggingEvent e) {
				if (Thread.currentThread() == owner) {
					events.add(e);
				}
			}

			public void close() {
			}

			public boolean requiresLayout() {
				return false;
			}
		};
		Logger log = Logger.getLogger(IBExceptionConsts.EXCEPTIONS_LOGGER);
		log.addAppender(capture);
		// Building these exceptions is what logs them; the appender is removed right after, so
		// only these two constructions count.
		IBException checked = new IBException(IBExceptionConsts.FILE_NOT_FOUND, "/data/in.xml");
		IBRTException unchecked = new IBRTException(IBExceptionConsts.OPERATION_FAILED_WITH_INFO, new Object[] { "disk full" });
		log.removeAppender(capture);
		assertEquals(IBExceptionConsts.FILE_NOT_FOUND, checked.getCode());
		assertEquals("File not found: /data/in.xml", checked.getLocalizedMessage());
		assertEquals(IBRTException.class.getName() + ": Operation failed with: disk full", unchecked.toString());

		assertEquals(2, events.size());
		assertEquals(Level.ERROR, events.get(0).getLevel());
		assertSame(checked, events.get(0).getThrowableInformation().getThrowable());
		assertSame(unchecked, events.get(1).getThrowableInformation().getThrowable());
	}

	@Test
	void deepCodeAndMessageComeFromTheCauseChain() {
		IBException inner = new IBException(IBExceptionConsts.ILLEGAL_ARGS, "port");
		IBRTException middle = new IBRTException("wrapped", inner);
		IBException outer = new IBException("outer", middle);
		// The plain `getCode()` sees only the outer exception's own code. `getCode(true)` walks
		// through `middle` to the coded `inner`.
		assertEquals(IBExceptionConsts.NO_CODE, outer.getCode());
		assertEquals(IBExceptionConsts.ILLEGAL_ARGS, outer.getCode(true));
		assertSame(middle, outer.getCause(false));
		assertSame(inner, outer.getCause(true));
		// The message comes from the deepest coded cause, with "port" filled in.
		assertEquals("Illegal argument: port", outer.getLocalizedMessage());

		// The exception's own code wins for `getCode(true)`, but its message still comes from the
		// chain.
		IBRTException coded = new IBRTException(IBExceptionConsts.OPERATION_FAILED, middle, "copy");
		assertEquals(IBExceptionConsts.OPERATION_FAILED, coded.getCode(true));
		assertEquals("Illegal argument: port", coded.getLocalizedMessage());

		// A plain `RuntimeException` in between stops the deep search, so no code is found.
		IBException broken = new IBException("outer", new RuntimeException(inner));
		assertEquals(IBExceptionConsts.NO_CODE, broken.getCode(true));
	}

	@Test
	void messageFallsBackWhenNoBundleTextApplies() {
		assertEquals("disk", new IBException("outer", new IOException("disk")).getLocalizedMessage());
		assertEquals("plain text", new IBRTException("plain text").getLocalizedMessage());
		IBException unlisted = new IBException(IBExceptionConsts.TYPE_MISMATCH, new IOException("disk"));
		// TYPE_MISMATCH has no bundle text here, so the cause's `toString()` is used.
		assertEquals("java.io.IOException: disk", unlisted.getLocalizedMessage());
		assertNull(new IBRTException(IBExceptionConsts.TYPE_MISMATCH, "x").getLocalizedMessage());
		assertEquals("The current thread has no context class loader",
				new IBRTException(IBExceptionConsts.NO_CONTEXT_CLASSLOADER).getLocalizedMessage());
	}
}
