/*
 * Unit tests for IBImmutableVariant, IBMutableVariant and IBVariantHelper. They cover conversions
 * between strings, numbers, booleans, dates and bytes, defaults for values that do not convert,
 * and whether stored values are copied or shared. They also check the IBGlobalAttributes,
 * IBThreadAttributes and IBContextAttributes stores. Lookups that depend on the thread or class
 * loader run through inThread, which starts a fresh thread with a chosen context class loader.
 */
package com.torrazo.ibolt.commons.lang;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URL;
import java.net.URLClassLoader;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import com.torrazo.ibolt.commons.exception.IBExceptionConsts;
import com.torrazo.ibolt.commons.exception.IBRTException;

class VariantsTest {
	private static Date date(int y, int mo, int d, int h, int mi, int s) {
		// Calendar months are zero-based, so 3 becomes 2 for March; the time is in the default
		// time zone.
		return new GregorianCalendar(y, mo - 1, d, h, mi, s).getTime();
	}

	/**
	 * Runs work on a new thread with the given context class loader and waits at most 10 seconds.
	 * A thrown exception is returned, not rethrown, so callers can inspect it.
	 */
	private static Object inThread(ClassLoader loader, Callable<Object> work) throws Exception {
		FutureTask<Object> task = new FutureTask<>(work);
		Thread t = new Thread(task);
		t.setContextClassLoader(loader);
		t.start();
		try {
			return task.get(10, TimeUnit.SECONDS);
		} catch (ExecutionException e) {
			return e.getCause();
		}
	}

	@Test
	void stringVariantConvertsToNumberBooleanAndDate() {
		assertEquals(42L, new IBImmutableVariant("42").toLong());
		assertTrue(new IBImmutableVariant("Yes").toBoolean());
		assertEquals(date(2024, 3, 5, 10, 20, 30), new IBImmutableVariant("2024-03-05T10:20:30").toDateTime());
	}

	@Test
	void datesFromStringsByPatternOrMillis() {
		Date def = new Date(1);
		assertEquals(date(2024, 3, 5, 0, 0, 0), new IBImmutableVariant("2024-03-05").toDateTime(def));
		// A time-only string is expected on 1 January 1970.
		assertEquals(date(1970, 1, 1, 23, 15, 0), new IBMutableVariant("23:15:00").toDateTime(def));
		// An all-digit string is read as epoch milliseconds.
		assertEquals(new Date(1700000000000L), new IBImmutableVariant("1700000000000").toDateTime(def));
		// Trailing text or an impossible month and day return the very default object.
		assertSame(def, new IBImmutableVariant("2024-03-05 and more").toDateTime(def));
		assertSame(def, new IBImmutableVariant("2024-13-45").toDateTime(def));
		assertSame(def, IBVariantHelper.toDateTime(null, def));
		assertEquals(new Date(5000), IBVariantHelper.toDateTime(new IBMutableVariant(5000L)));
	}

	@Test
	void conversionsAcrossTypesAndDefaults() {
		// 2.9 is truncated to 2.
		assertEquals(2L, new IBImmutableVariant(2.9).toLong());
		assertTrue(new IBImmutableVariant(3L).toBoolean());
		assertFalse(new IBImmutableVariant(0.0).toBoolean(true));
		assertEquals(-1L, new IBImmutableVariant("abc").toLong(-1));
		IBImmutableVariant nothing = new IBImmutableVariant((String) null);
		assertTrue(nothing.isNull());
		assertEquals("none", nothing.toString("none"));
		assertEquals(5L, IBVariantHelper.toLong(nothing, 5));

		// String comparison ignores case, a long compared with a string gives 1, and null sorts
		// before "abc".
		assertEquals(0, new IBImmutableVariant("ABC").compareTo(new IBImmutableVariant("abc")));
		assertEquals(1, new IBImmutableVariant(1L).compareTo((Object) new IBImmutableVariant("1")));
		assertEquals(-1, nothing.compareTo(new IBImmutableVariant("abc")));
	}

	@Test
	void immutableCopiesValuesMutableSharesAndChangesThem() {
		Date d = new Date(1000);
		IBImmutableVariant iv = new IBImmutableVariant(d);
		// Changing either the source date or the returned date leaves the immutable variant at
		// 1000, so it copies on the way in and on the way out; the mutable one returns the same
		// instance.
		d.setTime(2000);
		iv.toDateTime().setTime(3000);
		assertEquals(1000, iv.toDateTime().getTime());
		assertSame(d, new IBMutableVariant(d).toDateTime());

		IBMutableVariant inner = new IBMutableVariant("in");
		// The immutable variant holds an equal but distinct copy of a nested variant. Cloning
		// fails with an IBRTException for a StringBuilder.
		Object copy = new IBImmutableVariant((Object) inner).toObject();
		assertNotSame(inner, copy);
		assertEquals(inner, copy);
		assertSame(inner, new IBMutableVariant((Object) inner).toObject());
		IBVariant plain = new IBImmutableVariant((Object) new StringBuilder("sb"));
		assertEquals("Clone not supported: sb", assertThrows(IBRTException.class, plain::clone).getLocalizedMessage());

		IBMutableVariant mv = new IBMutableVariant((Object) Integer.valueOf(5));
		assertEquals(5L, mv.toLong());
		// A char array is read as a string, and setting a variant takes both its value and its
		// type.
		mv.setValue((Object) "abc".toCharArray());
		assertEquals("abc", mv.toString());
		mv.setValue(new IBImmutableVariant(true));
		assertTrue(mv.isBoolean() && mv.toBoolean());
		mv.setValue(d);
		assertTrue(mv.isDateTime());
		assertSame(d, mv.toDateTime());
		mv.setValueToNull();
		// Setting null keeps the date type.
		assertTrue(mv.isNull() && mv.isDateTime());
	}

	@Test
	void bytesCompareByContentAndValuesSurviveCopies() {
		IBImmutableVariant bytes = new IBImmutableVariant(new byte[] { 1, 2 });
		// Byte arrays compare and hash by content.
		assertEquals(new IBImmutableVariant(new byte[] { 1, 2 }), bytes);
		assertEquals(new IBImmutableVariant(new byte[] { 1, 2 }).hashCode(), bytes.hashCode());
		assertEquals(List.of("ab", "ab"), List.of(new IBImmutableVariant("ab".getBytes()).toString(), new IBImmutableVariant((Object) "ab".getBytes()).toString()));
		assertEquals(5L, new IBImmutableVariant((Object) Integer.valueOf(5)).toLong());
		// The test expects the clone of this variant to report null.
		assertTrue(((IBVariant) new IBImmutableVariant(0L, true).clone()).isNull());
		IBMutableVariant mv = new IBMutableVariant("x");
		mv.setValue(new IBImmutableVariant(new byte[] { 7 }));
		assertArrayEquals(new byte[] { 7 }, mv.toBytes());
	}

	@Test
	void attributeScopesAreGlobalPerThreadAndPerContext() throws Exception {
		// Keys carry a "w1." prefix and are removed in the finally block so they do not leak into
		// other tests.
		IBGlobalAttributes.setAttribute("w1.global", "g");
		IBThreadAttributes.setAttribute("w1.thread", "t");
		IBContextAttributes.setAttribute("w1.ctx", "c");
		IBContextAttributes.setAttribute("w1.ctxA", "k", 1);
		ClassLoader own = Thread.currentThread().getContextClassLoader();
		try {
			assertEquals("g", inThread(own, () -> IBGlobalAttributes.getAttribute("w1.global")));
			assertThrows(UnsupportedOperationException.class, () -> IBGlobalAttributes.getAttributesMap().put("k", "v"));
			assertEquals("t", IBThreadAttributes.getAttribute("w1.thread"));
			// A new thread sees global attributes but starts with an empty thread-attribute map.
			assertEquals(true, inThread(own, () -> IBThreadAttributes.getAttributesMap().isEmpty()));

			assertEquals(1, IBContextAttributes.getAttribute("w1.ctxA", "k"));
			assertNull(IBContextAttributes.getAttribute("w1.ctxB", "k"));
			assertEquals("c", inThread(own, () -> IBContextAttributes.getAttribute("w1.ctx")));
			try (URLClassLoader other = new URLClassLoader(new URL[0], own)) {
				// A child class loader sees no context attributes, and a null loader fails with
				// NO_CONTEXT_CLASSLOADER.
				assertNull(inThread(other, () -> IBContextAttributes.getAttribute("w1.ctx")));
			}
			Object noLoader = inThread(null, () -> IBContextAttributes.getAttribute("w1.ctx"));
			assertEquals(IBExceptionConsts.NO_CONTEXT_CLASSLOADER, ((IBRTException) noLoader).getCode());
		} finally {
			IBGlobalAttributes.removeAttribute("w1.global");
			IBThreadAttributes.removeAttribute("w1.thread");
			IBContextAttributes.removeAttribute("w1.ctx");
			IBContextAttributes.clear("w1.ctxA");
		}
	}
}
