/*
 * Unit tests of AudioCacheMap on its own, each on a fresh map of maxSize 10 with no delete
 * listener.
 */
package com.selveria.music.tecknodev;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
	private final AudioCacheMap map = new AudioCacheMap(10, null);

	@Test
	public void mergeTakesMissingItemsAndCachedOnesOverUncached() {
		AudioCacheMap other = new AudioCacheMap(10, null);
		map.setPath("uncached here", "/mine1");
		other.setPath("uncached here", "/theirs1");
		other.setFlag("uncached here", true);
		map.setPath("cached in both", "/mine2");
		map.setFlag("cached in both", true);
		other.setPath("cached in both", "/theirs2");
		other.setFlag("cached in both", true);
		other.setPath("only theirs", "/theirs3");
		// Expected: uncached here takes /theirs1 because theirs is cached and this map's is not,
		// cached in both keeps /mine2, and only theirs is added with /theirs3.
		map.mergeFrom(other);
		assertEquals("/theirs1", map.getItemPath("uncached here"));
		assertEquals("/mine2", map.getItemPath("cached in both"));
		assertEquals("/theirs3", map.getItemPath("only theirs"));
	}

	@Test
	public void newItemPathIsNumberedWhileItsNameIsTaken() throws IOException {
		String directory = map.getDirectory();
		map.setPath("http://host/one/a.mp3", new File(directory, "a.mp3").getPath());
		new File(directory).mkdirs();
		new File(directory, "a-1.mp3").createNewFile();
		// The same URI may reuse its own a.mp3, which is not on disk, so it gets the bare name.
		assertEquals(new File(directory, "a.mp3").getPath(), map.getNewItemPath("http://host/one/a.mp3"));
		assertEquals(new File(directory, "a-2.mp3").getPath(), map.getNewItemPath("http://host/two/a.mp3?x=1"));
	}

	@Test
	public void unreadableStreamAddsNothing() {
		// The first line is valid but the second has two fields, so parse fails and the valid line
		// is not added either.
		byte[] text = "good\t\t\tfalse\tREADY\t0\nbad\tline\n".getBytes(StandardCharsets.UTF_8);
		assertThrows(IOException.class, () -> map.read(new ByteArrayInputStream(text)));
		assertFalse(map.hasItem("good"));
	}
}
