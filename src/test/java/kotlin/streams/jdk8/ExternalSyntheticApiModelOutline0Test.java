/*
 * Calls each static helper of ExternalSyntheticApiModelOutline0 from Java and checks the JDK
 * behaviour it gives. That is a supplier's value, one cached ClassValue entry per class, file
 * exception messages, a stream that keeps nulls in order, and a no-op that returns.
 */
package kotlin.streams.jdk8;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.file.FileSystemException;
import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.Test;

public class ExternalSyntheticApiModelOutline0Test {

    @Test
    public void forwardersAreCallableFromJava() {
        assertEquals("x", ExternalSyntheticApiModelOutline0.supplyValue(() -> "x"));
        ClassValue<Object> cache = new ClassValue<Object>() {
            @Override
            protected Object computeValue(Class<?> type) {
                return new Object();
            }
        };
        // computeValue builds a new Object on every call, so getting the same one twice proves the
        // value was cached for String.class.
        assertSame(ExternalSyntheticApiModelOutline0.lookupCached(cache, String.class),
                ExternalSyntheticApiModelOutline0.lookupCached(cache, String.class));
        FileSystemException e = ExternalSyntheticApiModelOutline0.createFileSystemException("a", "b", "c");
        assertEquals("a -> b: c", e.getMessage());
        assertEquals("f", ExternalSyntheticApiModelOutline0.createNoSuchFileException("f", null, null).getFile());
        assertEquals(Arrays.asList(1, null, 3),
                ExternalSyntheticApiModelOutline0.streamOf(new Object[]{1, null, 3}).collect(Collectors.toList()));
        ExternalSyntheticApiModelOutline0.noOp();
    }
}
