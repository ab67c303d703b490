/*
 * Exercises the IBFilesUtils file helpers against a fresh JUnit temporary directory in each test.
 * The helpers cover writing, copying, moving, deleting, directory copies, zip and unzip, listing
 * with masks, properties, unique names, checksums, jar listings, path joining and directory
 * cleaning. The helpers p and mkfile turn relative names into absolute strings under that
 * directory, and mkfile also creates parent folders and content. entries reads back a zip's entry
 * names so that they can be compared as a set. Each test builds its own files, so no state passes
 * between tests. Failures are checked both as false returns and as coded IBRTException values.
 */
package com.torrazo.ibolt.commons.util;

import static org.junit.jupiter.api.Assertions.*;

import com.torrazo.ibolt.commons.exception.IBRTException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FilesUtilsTest {
	/**
	 * JUnit injects a new empty directory for each test, so names such as src or d never collide
	 * across tests.
	 */
	@TempDir
	Path tmp;

	/**
	 * Only builds the path string and creates nothing, which the missing-file checks rely on.
	 */
	private String p(String name) {
		return tmp.resolve(name).toString();
	}

	/**
	 * Parent folders are created first, so names like src/sub/b.txt work. Writing to an existing
	 * name overwrites it, which copyAndMoveOverwriteRules uses to restore dest.txt.
	 */
	private String mkfile(String name, String content) throws IOException {
		Path f = tmp.resolve(name);
		Files.createDirectories(f.getParent());
		Files.writeString(f, content);
		return f.toString();
	}

	/**
	 * The ZipFile is closed by try-with-resources before the set is returned. Set.equals compares
	 * contents only, so archive order never matters.
	 */
	private static Set<String> entries(String zip) throws IOException {
		try (ZipFile z = new ZipFile(zip)) {
			return z.stream().map(ZipEntry::getName).collect(Collectors.toCollection(TreeSet::new));
		}
	}

	@Test
	void writeAppendReadCopyMoveDelete() {
		String a = p("a.txt");
		IBFilesUtils.write(a, "one\ntwo");
		IBFilesUtils.append(a, "three");
		// The expected text has a line break between the written and appended parts and one at the
		// end: 14 characters in all.
		assertEquals("one\ntwo\nthree\n", IBFilesUtils.read(a, "UTF-8").toString());
		// The sub folder does not exist yet, so copy must create the destination's parent; move
		// below likewise creates moved.
		assertTrue(IBFilesUtils.copy(a, p("sub/b.txt")));
		assertTrue(IBFilesUtils.move(p("sub/b.txt"), p("moved/c.txt"), true));
		assertFalse(new File(p("sub/b.txt")).exists());
		assertEquals("one\ntwo\nthree\n", IBFilesUtils.read(p("moved/c.txt")).toString());
		assertTrue(IBFilesUtils.rename(p("moved/c.txt"), p("d.txt")));
		assertTrue(IBFilesUtils.delete(p("d.txt")));
		assertFalse(new File(p("d.txt")).exists());
		// Passing the temp directory itself yields false, and the directory stays in place.
		assertFalse(IBFilesUtils.delete(tmp.toString()), "a directory is not deleted");
	}

	@Test
	void copyAndMoveOverwriteRules() throws IOException {
		String src = mkfile("src.txt", "new");
		String dest = mkfile("dest.txt", "old");
		// With overwrite false, an existing destination is left untouched and the call reports
		// false.
		assertFalse(IBFilesUtils.copy(src, dest, false));
		assertEquals("old", Files.readString(Path.of(dest)));
		assertTrue(IBFilesUtils.copy(src, dest, true));
		assertEquals("new", Files.readString(Path.of(dest)));
		// dest.txt is rewritten to old so that the two-argument move below is checked against an
		// existing target, which it replaces.
		mkfile("dest.txt", "old");
		assertTrue(IBFilesUtils.move(src, dest));
		assertEquals("new", Files.readString(Path.of(dest)));
		assertFalse(new File(src).exists());
	}

	@Test
	void missingSourceFile() {
		String missing = p("missing.txt");
		// copy, move and delete report a missing source as false rather than throwing, and no
		// destination file appears.
		assertFalse(IBFilesUtils.copy(missing, p("x.txt")));
		assertFalse(IBFilesUtils.move(missing, p("x.txt")));
		assertFalse(IBFilesUtils.delete(missing));
		assertFalse(new File(p("x.txt")).exists());
		// read wraps the FileNotFoundException as the cause of an IBRTException.
		IBRTException e = assertThrows(IBRTException.class, () -> IBFilesUtils.read(missing));
		assertInstanceOf(FileNotFoundException.class, e.getCause());
		// zip throws code -6 instead, whose message is the bundle text File not found: {0} with
		// the path filled in (the same entry storeAndLoadProperties reads).
		e = assertThrows(IBRTException.class, () -> IBFilesUtils.zip(missing, p("x.zip"), null, false, true));
		assertEquals(-6, e.getCode());
		assertEquals("File not found: " + missing, e.getLocalizedMessage());
		// loadProperties lets the FileNotFoundException escape unwrapped.
		assertThrows(FileNotFoundException.class, () -> IBFilesUtils.loadProperties(missing));
		// Both a missing file and a directory give NO_CHECKSUM_VALUE rather than an exception.
		assertEquals(IBFilesUtils.NO_CHECKSUM_VALUE, IBFilesUtils.getCRC32CheckSum(missing));
		assertEquals(IBFilesUtils.NO_CHECKSUM_VALUE, IBFilesUtils.getCRC32CheckSum(tmp.toString()));
		// getJarEntries reports a missing jar with the same -6 code as zip.
		assertEquals(-6, assertThrows(IBRTException.class, () -> IBFilesUtils.getJarEntries(missing, null)).getCode());
	}

	@Test
	void copydirRecursesOnlyWhenAsked() throws IOException {
		mkfile("src/a.txt", "A");
		mkfile("src/sub/b.txt", "B");
		// The two-argument form copies only top-level files: a.txt arrives, sub does not.
		assertTrue(IBFilesUtils.copydir(p("src"), p("flat")));
		assertTrue(new File(p("flat/a.txt")).isFile());
		assertFalse(new File(p("flat/sub")).exists());
		// flat now exists, so a third argument true with no overwrite flag fails. The
		// four-argument form with both flags true also copies sub/b.txt.
		assertFalse(IBFilesUtils.copydir(p("src"), p("flat"), true), "existing destination without overwrite");
		assertTrue(IBFilesUtils.copydir(p("src"), p("flat"), true, true));
		assertEquals("B", Files.readString(tmp.resolve("flat/sub/b.txt")));
		// A missing source and a source that is a plain file both give false.
		assertFalse(IBFilesUtils.copydir(p("nosuchdir"), p("other")));
		assertFalse(IBFilesUtils.copydir(p("src/a.txt"), p("other")), "a file is no directory");
	}

	@Test
	void zipWithMaskAndUnZip() throws IOException {
		mkfile("src/a.txt", "A");
		mkfile("src/skip.log", "L");
		mkfile("src/sub/b.txt", "B");
		String zip = p("out/all.zip");
		// The mask *.txt drops skip.log, and the last flag true walks into sub. Entry names are
		// relative to src, as in sub/b.txt.
		IBFilesUtils.zip(p("src"), zip, "*.txt", false, true);
		assertEquals(Set.of("a.txt", "sub/b.txt"), entries(zip));
		// Zipping to the same target replaces its content. With no mask every file is taken, and
		// the last flag false keeps to the top level.
		IBFilesUtils.zip(p("src"), zip, null, false, false);
		assertEquals(Set.of("a.txt", "skip.log"), entries(zip));
		// A single-file source gives one entry under its bare name.
		IBFilesUtils.zip(p("src/sub/b.txt"), zip, null, false, false);
		assertEquals(Set.of("b.txt"), entries(zip));

		// Without a target, the archive is named after the source folder and placed beside it,
		// here src.zip in the temp directory.
		IBFilesUtils.zip(p("src"), "*.txt", false, true);
		assertEquals(Set.of("a.txt", "sub/b.txt"), entries(p("src.zip")));
		// unZip recreates the sub folder from the entry name sub/b.txt.
		IBFilesUtils.unZip(p("src.zip"), p("dest"));
		assertEquals("A", Files.readString(tmp.resolve("dest/a.txt")));
		assertEquals("B", Files.readString(tmp.resolve("dest/sub/b.txt")));
	}

	@Test
	void unZipOverwriteAndEntryOutsideDestination() throws IOException {
		String zip = p("in.zip");
		// A one-entry zip is built by hand so that its content differs from the local file.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			out.putNextEntry(new ZipEntry("a.txt"));
			out.write("zipped".getBytes());
		}
		mkfile("dest/a.txt", "local");
		// With overwrite false the existing local file keeps its text.
		IBFilesUtils.unZip(zip, p("dest"), false);
		assertEquals("local", Files.readString(tmp.resolve("dest/a.txt")));
		IBFilesUtils.unZip(zip, p("dest"), true);
		assertEquals("zipped", Files.readString(tmp.resolve("dest/a.txt")));

		String evil = p("evil.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(evil))) {
			// An entry name that climbs one level above the destination folder.
			out.putNextEntry(new ZipEntry("../escaped.txt"));
			out.write("x".getBytes());
		}
		// unZip refuses it with an IOException whose message names the entry, and no file appears
		// next to dest.
		IOException e = assertThrows(IOException.class, () -> IBFilesUtils.unZip(evil, p("dest")));
		assertTrue(e.getMessage().contains("../escaped.txt"));
		assertFalse(new File(p("escaped.txt")).exists());
	}

	@Test
	void listFilesWithMasks() throws IOException {
		mkfile("d/a.txt", "");
		mkfile("d/b.log", "");
		mkfile("d/sub/c.txt", "");
		// Without recursion only a.txt matches. With recursion c.txt from sub joins, and a null
		// mask takes every file. Folders themselves are not listed, since sub never shows up.
		assertEquals(List.of("a.txt"), names(IBFilesUtils.listFiles(p("d"), "*.txt", false)));
		assertEquals(List.of("a.txt", "c.txt"), names(IBFilesUtils.listFiles(p("d"), "*.txt", true)));
		assertEquals(List.of("a.txt", "b.log", "c.txt"), names(IBFilesUtils.listFiles(p("d"), null, true)));
		// A missing folder gives an empty list, not null or an exception.
		assertEquals(List.of(), IBFilesUtils.listFiles(p("nosuchdir"), null, true));
	}

	/**
	 * Sorting by bare name makes the comparison independent of listing order. Folders are dropped,
	 * so same-named files in different folders would look alike.
	 */
	private static List<String> names(List<File> files) {
		return files.stream().map(File::getName).sorted().toList();
	}

	@Test
	void storeAndLoadProperties() throws IOException {
		Properties props = new Properties();
		props.setProperty("name", "value with spaces");
		// A backslash and spaces check that escaping survives a store and load round trip.
		props.setProperty("path", "c:\\dir");
		IBFilesUtils.storeProperties(props, p("p.properties"), "desc");
		assertEquals(props, IBFilesUtils.loadProperties(p("p.properties")));
		// With true, the name is taken as a class-path resource. The exception bundle maps code -6
		// to the file-not-found text.
		Properties bundle = IBFilesUtils.loadProperties("com/torrazo/ibolt/commons/exception/ExceptionMessages.properties", true);
		assertEquals("File not found: {0}", bundle.getProperty("-6"));
		// An empty name gives empty Properties instead of an exception.
		assertTrue(IBFilesUtils.loadProperties("").isEmpty());
	}

	@Test
	void uniqueFileNames() throws IOException {
		String dir = tmp.toString();
		// A free name comes back unchanged, and each call creates the file. Repeated calls
		// therefore give orig_0.txt and then orig_1.txt.
		assertEquals("orig.txt", IBFilesUtils.getUniqueFileName(dir, "orig.txt"));
		assertEquals("orig_0.txt", IBFilesUtils.getUniqueFileName(dir, "orig.txt"));
		assertEquals("orig_1.txt", IBFilesUtils.getUniqueFileName(dir, "orig.txt"));
		assertTrue(new File(dir, "orig_1.txt").isFile());
		// A name already ending in _5 has its counter raised to report_6 rather than gaining a
		// second suffix.
		mkfile("report_5", "");
		assertEquals("report_6", IBFilesUtils.getUniqueFileName(dir, "report_5"));
		// For a missing folder the name comes back unchanged and the folder is not created.
		assertEquals("x.txt", IBFilesUtils.getUniqueFileName(p("nosuchdir"), "x.txt"));
		assertFalse(new File(p("nosuchdir")).exists());
	}

	@Test
	void crc32CheckSum() throws IOException {
		// The expected value is the CRC-32 of the five bytes of hello; Files.writeString adds no
		// trailing newline.
		assertEquals(0x3610A686L, IBFilesUtils.getCRC32CheckSum(mkfile("h.txt", "hello")));
	}

	@Test
	void jarEntries() throws IOException {
		String jar = p("t.jar");
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			// A directory entry followed by a one-byte class entry, in that order.
			out.putNextEntry(new ZipEntry("pkg/"));
			out.putNextEntry(new ZipEntry("pkg/A.class"));
			out.write(1);
		}
		// Names are joined in archive order with the separator after each one, including the last.
		// A null separator falls back to an asterisk.
		assertEquals("pkg/|pkg/A.class|", IBFilesUtils.getJarEntries(jar, "|"));
		assertEquals("pkg/*pkg/A.class*", IBFilesUtils.getJarEntries(jar, null));
		// An empty jar path gives code -2, unlike the -6 of a missing file.
		assertEquals(-2, assertThrows(IBRTException.class, () -> IBFilesUtils.getJarEntries("", "|")).getCode());
	}

	@Test
	void concatPathProtocolsAndSeparators() {
		// Parts are trimmed and joined with one slash, and backslashes become slashes, unless a
		// separator is passed as in the fourth case, which turns every slash into a backslash.
		assertEquals("a/b", IBFilesUtils.concatPath("a", "b"));
		assertEquals("a/b", IBFilesUtils.concatPath(" a/ ", "/b"));
		assertEquals("c:/dir/sub/f.txt", IBFilesUtils.concatPath("c:\\dir", "sub\\f.txt"));
		assertEquals("c:\\dir\\sub\\f.txt", IBFilesUtils.concatPath("c:/dir/", "sub/f.txt", "\\"));
		// A protocol prefix keeps its double slash and its case, while doubled slashes after it
		// collapse to one.
		assertEquals("HTTP://host/path/x", IBFilesUtils.concatPath("HTTP://host/", "/path//x"));
		assertEquals("ftp://h/f", IBFilesUtils.concatPath("ftp://", "h\\f"));
		// A leading UNC double backslash is kept as two slashes.
		assertEquals("//server/share/f.txt", IBFilesUtils.concatPath("\\\\server\\share", "f.txt"));
		// A null part is skipped.
		assertEquals("b", IBFilesUtils.concatPath((String) null, "b"));
		assertEquals("a/b/c", IBFilesUtils.concatPath(new String[] { "a", "b/", "c" }));
		// A colon as separator is rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> IBFilesUtils.concatPath("a", "b", ":"));
	}

	@Test
	void fileParentOfABareNameIsEmpty() {
		assertEquals("dir", IBFilesUtils.getFileParent("dir/a.txt"));
		// A bare name has an empty parent here, where File.getParent would return null.
		assertEquals("", IBFilesUtils.getFileParent("a.txt"));
	}

	@Test
	void containsRelativePath() {
		// With one argument, any separator counts, including the percent-encoded backslash %5c; a
		// bare name does not.
		assertTrue(IBFilesUtils.containsRelativePath("dir/file"));
		assertTrue(IBFilesUtils.containsRelativePath("dir%5cfile"));
		assertFalse(IBFilesUtils.containsRelativePath("file.txt"));
		// With true, only a .. step counts, whether written with backslashes or encoded as
		// %2e%2e%2f. A single dot step, or two dots inside a name, does not count.
		assertTrue(IBFilesUtils.containsRelativePath("a\\..\\b", true));
		assertTrue(IBFilesUtils.containsRelativePath("%2e%2e%2fetc", true));
		assertFalse(IBFilesUtils.containsRelativePath("a/./b", true));
		assertFalse(IBFilesUtils.containsRelativePath("a..b", true));
	}

	@Test
	void cleanDirectoryKeepsTheDirectory() throws IOException {
		mkfile("d/a.txt", "");
		mkfile("d/sub/deep/b.txt", "");
		// Nested folders are removed too, leaving d present but empty.
		IBFilesUtils.cleanDirectory(p("d"));
		assertTrue(new File(p("d")).isDirectory());
		assertEquals(0, new File(p("d")).list().length);
		// A missing path and a plain file are both rejected with IllegalArgumentException.
		assertThrows(IllegalArgumentException.class, () -> IBFilesUtils.cleanDirectory(p("nosuchdir")));
		String file = mkfile("f.txt", "");
		assertThrows(IllegalArgumentException.class, () -> IBFilesUtils.cleanDirectory(file));
	}
}
