/*
 * Checks that encoding an iterator and decoding it against the same definer restores its position,
 * including a homograph rank above zero.
 */
package com.obbelor.android.ulapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ULJDictionaryIteratorTest {

	@Test
	public void decodingStepsToTheEncodedHomograph() {
		ULJFactory factory = new ULJFactory();
		ULJDefiner definer = factory.getDefiner(factory.addDictionaryDataSource("src/main/assets/engfra.uld"),
				factory.addLanguageDataSource("src/main/assets/eng.ull"), factory.addLanguageDataSource("src/main/assets/fra.ull"));
		ULJDictionaryIterator second = definer.find("bank", "eng");
		// One step past the entry found for bank gives index rank 1, so the round trip covers a
		// second homograph.
		second.increment();
		assertEquals(1, second.getIndexRank());
		ULJDictionaryIterator decoded = ULJDictionaryIterator.decode(second.encode(), definer);
		assertEquals(1, decoded.getIndexRank());
		assertTrue(decoded.equals(second));
	}
}
