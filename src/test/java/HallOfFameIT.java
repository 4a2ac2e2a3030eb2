/*
 * Checks that HallOfFame orders entries and keeps them across instances, using a record store that
 * stays in this JVM's memory. Each test uses its own store name, so no test sees another's saves.
 */
import static org.junit.Assert.assertEquals;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** HallOfFame's order and its record store, in the emulator's record store manager. */
public class HallOfFameIT {
    @BeforeClass
    public static void start() throws Exception {
        // One emulator serves the whole class, since the record store manager comes from it.
        Phone.start("memory");
    }

    @AfterClass
    public static void stop() throws Exception {
        Phone.stop();
    }

    /**
     * Joins each entry as "name score, " so that a whole category compares as one string.
     */
    private static String list(HallOfFame scores, int category) {
        String text = "";
        for (int i = 0; i < scores.getEntryCount(); i++) {
            text += scores.getName(category, i) + " " + scores.getScore(category, i) + ", ";
        }
        return text;
    }

    @Test
    public void higherScoresGoFirstAndTiesBelowTheEarlierEntry() throws Exception {
        // Ann, Bob and Cid give Bob 70, Ann 50, Cid 50, aaa 0; Dan 0 only ties the last entry and
        // is dropped.
        HallOfFame scores = new HallOfFame("Order", "aaa", 0, 3, 4, true);
        scores.add(1, "Ann", 50);
        scores.add(1, "Bob", 70);
        scores.add(1, "Cid", 50);
        scores.add(1, "Dan", 0);
        assertEquals("Bob 70, Ann 50, Cid 50, aaa 0, ", list(scores, 1));
        // Eve 60 goes in at index 1 and pushes the last default out.
        scores.add(1, "Eve", 60);
        assertEquals("Bob 70, Eve 60, Ann 50, Cid 50, ", list(scores, 1));
        assertEquals("aaa 0, aaa 0, aaa 0, aaa 0, ", list(scores, 0));
    }

    @Test
    public void lowerScoresGoFirstWhenAsked() throws Exception {
        // With lower-first order and 100 as the default, Dan's 95 comes after 70, 80 and 90 and is
        // dropped.
        HallOfFame times = new HallOfFame("Times", "zzz", 100, 1, 3, false);
        times.add(0, "Ann", 80);
        times.add(0, "Bob", 90);
        times.add(0, "Cid", 70);
        times.add(0, "Dan", 95);
        assertEquals("Cid 70, Ann 80, Bob 90, ", list(times, 0));
    }

    @Test
    public void savedScoresAreReadBackAndAFreshStoreHasTheDefaults() throws Exception {
        HallOfFame scores = new HallOfFame("Kept", "aaa", 0, 3, 4, true);
        assertEquals("aaa 0, aaa 0, aaa 0, aaa 0, ", list(scores, 2));
        scores.add(2, "Ann", 1234);
        scores.save();
        scores.add(2, "Bob", 2000);
        // The second save replaces record 1 rather than adding another.
        scores.save();
        HallOfFame again = new HallOfFame("Kept", "aaa", 0, 3, 4, true);
        assertEquals("Bob 2000, Ann 1234, aaa 0, aaa 0, ", list(again, 2));
        assertEquals(3, again.getCategoryCount());
    }
}
