package app.log;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggingTest {

    @After
    public void removeLoggers() {
        // activeLoggers is static, so loggers set in one test would otherwise leak into later
        // tests.
        Loggers.activeLoggers = new TaggedLogger[0];
    }

    @Test
    public void taggedMessageReachesEachActiveLoggerAndEmptyOneIsDropped() {
        Loggers.activeLoggers = new TaggedLogger[]{new TaggedLogger(1), new TaggedLogger(1)};
        Loggers.withTag("Ref").log("sent %d", 3);
        // Every logger drops the empty message. The formatted one reaches both loggers, which
        // gives two items.
        Loggers.withTag("Ref").log("");

        List<ShadowLog.LogItem> items = ShadowLog.getLogsForTag("Ref");
        assertEquals(2, items.size());
        assertEquals("sent 3", items.get(0).msg);
        assertEquals("sent 3", items.get(1).msg);
    }

    @Test
    public void untaggedMessageUsesTheDefaultTagOnce() {
        Loggers.activeLoggers = new TaggedLogger[]{new TaggedLogger(1)};
        Loggers.withTag("Once").log("first");
        // withTag applies to one message only. The next root log falls back to the default tag.
        Loggers.root.log("second");

        assertEquals(1, ShadowLog.getLogsForTag("Once").size());
        assertEquals("second", ShadowLog.getLogsForTag("UXCam 3.7.3[615]").get(0).msg);
    }
}
