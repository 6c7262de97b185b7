/*
 * Checks XPath matching through XQuery on a two-element context document, and the equality,
 * hashing, cloning and contextID lookups of ContextData. The rooms helpers build that document and
 * turn a match list into its room attributes joined by spaces, so each assertion compares one
 * string.
 */
package at.ac.tuwien.vitalab.cosine;

import static org.junit.Assert.*;

import at.ac.tuwien.vitalab.cosine.query.XQuery;

import java.util.Vector;

import org.junit.Test;

/**
 * XQuery on context data and the rules of ContextData.
 */
public class ContextDataTest {

	static final String CD = "http://www.vitalab.tuwien.ac.at/cosine/contextdata";

	/**
	 * Each call parses a new document. Kitchen has timestamp 5 and value 21, and hall has
	 * timestamp 6 and value 25, so the filters on timestamp 5 and on value > 22 each pick exactly
	 * one entry.
	 */
	static ContextData rooms() throws Exception {
		return new ContextData("<TMP xmlns='" + CD + "'>"
			+ "<Temp contextTimestamp='5'><value>21</value><contextID uuid='u1' room='kitchen'/></Temp>"
			+ "<Temp contextTimestamp='6'><value>25</value><contextID uuid='u2' room='hall'/></Temp></TMP>");
	}

	static String rooms(Vector matches) {
		String result = "";
		for (Object match : matches)
			result += ((ContextData) match).getContextIDAttributes().get("room") + " ";
		return result.trim();
	}

	@Test
	public void xqueryReturnsTheMatches() throws Exception {
		ContextData rooms = rooms();
		// An empty query gives back the very document object as its first match.
		assertSame(rooms, XQuery.returnMatches(rooms, "").get(0));
		assertEquals(2, XQuery.returnMatches(rooms, "/TMP/*").size());
		assertEquals("kitchen hall", rooms(XQuery.returnMatches(rooms, "/TMP/Temp")));
		assertEquals("hall", rooms(XQuery.returnMatches(rooms, "/TMP/*[contextID/@room='hall']")));
		assertEquals("kitchen", rooms(XQuery.returnMatches(rooms, "/TMP/Temp[@contextTimestamp='5']")));
		assertEquals("hall", rooms(XQuery.returnMatches(rooms, "//Temp[value > 22]")));
		assertTrue(XQuery.returnMatches(rooms, "/TMP/Humidity").isEmpty());
		try {
			XQuery.returnMatches(rooms, "/TMP/[");
			fail("no syntax error");
		} catch (Exception expected) {
		}
	}

	@Test
	public void equalityIgnoresTimestampsAndCloneIsDeep() throws Exception {
		ContextData a = rooms(), b = rooms();
		// Changing only the context and sending timestamps keeps a and b equal, with equal hashes.
		// Adding any other attribute, such as unit below, breaks equality.
		b.getElement(0).setAttribute(null, ContextData.ATT_CONTEXT_TS, "99");
		b.refreshSendingTimestamp();
		assertEquals(a, b);
		assertEquals(a.hashCode(), b.hashCode());
		b.getElement(0).setAttribute(null, "unit", "C");
		assertFalse(a.equals(b));

		ContextData copy = (ContextData) a.clone();
		assertEquals(a, copy);
		// Editing the contextID element inside the clone leaves the original's kitchen unchanged,
		// which shows the clone copies nested elements.
		copy.getElement(0).getElement(1).setAttribute(null, "room", "attic");
		assertEquals("kitchen", a.getElement(0).getElement(1).getAttributeValue(null, "room"));
	}

	@Test
	public void contextIDLookups() throws Exception {
		ContextData rooms = rooms();
		ContextData kitchen = new ContextData(XMLData.create(rooms.getElement(0)).toString());
		assertEquals("u1", kitchen.getUUID());
		assertNull(kitchen.getBelongsTo());
		assertEquals(5, kitchen.getContextTimestamp());
		assertEquals("kitchen", kitchen.getContextIDAttributes().get("room"));
		XMLData hallID = XMLData.create(rooms.getElement(1).getElement(1));
		assertEquals("25", rooms.getChildWithContextID(hallID).getElement(0).getText(0));
		assertTrue(rooms.deleteChildWithContextID(hallID));
		assertNull(rooms.getChildWithContextID(hallID));
		assertNull(new ContextData("Temp", CD).getContextIDElement());
	}
}
