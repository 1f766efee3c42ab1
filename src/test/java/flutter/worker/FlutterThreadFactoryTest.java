package flutter.worker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FlutterThreadFactoryTest {

    @Test
    public void threadsAreNamedInSequence() {
        FlutterThreadFactory factory = new FlutterThreadFactory();
        // Each factory counts from 0 and adds one per thread.
        assertEquals("flutter-worker-0", factory.newThread(() -> { }).getName());
        assertEquals("flutter-worker-1", factory.newThread(() -> { }).getName());
    }
}
