/*
 * Robolectric tests that check three behaviours through ShadowLog and reflection. The first two
 * check the level, tag and message of each call on the object from c.a(true), and that nothing is
 * logged through c.a(false). The third checks that a model built by a.a_2 keeps its values after
 * the builder is changed again.
 */
package io.nlopez.smartlocation;

import static org.junit.Assert.*;

import android.util.Log;
import io.nlopez.smartlocation.b.b;
import io.nlopez.smartlocation.b.c;
import io.nlopez.smartlocation.geofencing.a.a;
import java.lang.reflect.Field;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLog.LogItem;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    final Exception cause = new Exception("cause");

    @Test
    public void loggerTagsByCallersCallerOrStaysSilent() {
        // The log calls are made from helper, so the expected tag callingMethod is one frame above
        // the method that calls the log; if the tag came from helper or from the test method, the
        // lookup by tag would come back empty.
        callingMethod(c.a(true));
        List<LogItem> logs = ShadowLog.getLogsForTag("callingMethod");
        // The five calls are expected in order; the fifth passes a throwable and also lands at
        // ERROR, so ERROR appears twice.
        int[] levels = {Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR, Log.ERROR};
        for (int i = 0; i < 5; i++) {
            assertEquals(levels[i], logs.get(i).type);
            assertEquals("m" + i, logs.get(i).msg);
        }
        assertSame(cause, logs.get(4).throwable);

        // Clearing first makes the empty-list check cover only the c.a(false) run.
        ShadowLog.clear();
        callingMethod(c.a(false));
        assertEquals(Collections.emptyList(), ShadowLog.getLogs());
    }

    void callingMethod(b log) {
        helper(log);
    }

    void helper(b log) {
        log.a("m0");
        log.b("m1");
        log.c("m2");
        log.d("m3");
        log.a(cause, "m4");
    }

    @Test
    public void messageFormattedOnlyWithArgs() {
        b log = c.a(true);
        // With arguments, the message goes through formatting, so %% becomes %; the second call
        // has no arguments, and "100% sure" must come out unchanged, since a format pass would
        // read "% s" as a specifier.
        log.a("%d%% of %s", 50, "x");
        log.a("100% sure");
        List<LogItem> logs = ShadowLog.getLogs();
        // Reading from the end of the log list skips any entries made before these two calls.
        assertEquals("50% of x", logs.get(logs.size() - 2).msg);
        assertEquals("100% sure", logs.get(logs.size() - 1).msg);
    }

    @Test
    public void geofenceBuilderCopiesTheValuesSet() throws Exception {
        // The setters are chained in the same order as the expected list, so a() must carry all
        // seven values into the model.
        a.a_2 builder = new a.a_2("id").a(1.5d).b(2.5d).a(10f).a(60000L).a(3).b(500);
        a model = builder.a();
        List<Object> expected = Arrays.asList("id", 1.5d, 2.5d, 10f, 60000L, 3, 500);
        assertEquals(expected, fields(model));
        // Setting every value again after a() checks that the model already built does not follow
        // later changes to the builder.
        builder.a(9d).b(9d).a(9f).a(9L).a(9).b(9);
        assertEquals(expected, fields(model));
    }

    static List<Object> fields(a model) throws Exception {
        List<Object> values = new ArrayList<>();
        // Since Java 8, splitting on the empty string gives the seven letters a to g with no
        // leading empty element, in the same order as the expected list.
        for (String name : "abcdefg".split("")) {
            Field field = a.class.getDeclaredField(name);
            field.setAccessible(true);
            values.add(field.get(model));
        }
        return values;
    }
}
