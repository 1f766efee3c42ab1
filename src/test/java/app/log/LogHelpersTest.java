package app.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.junit.Test;

public class LogHelpersTest {

    @Test
    public void sourcesAreCompiledCaseInsensitiveAndModeTwoKeepsPatterns() {
        // The same list is passed as both arguments. Mode 0 compiles the sources ignoring case, so
        // "ABBC" matches "ab+c".
        ArrayList<String> sources = new ArrayList<>(Arrays.asList("ab+c"));
        PatternList compiled = new PatternList(sources, sources, 0);
        assertTrue(((Pattern) compiled.compiledPatterns.get(0)).matcher("ABBC").matches());

        ArrayList<Pattern> given = new ArrayList<>(Arrays.asList(Pattern.compile("x")));
        // Mode 2 keeps the given list instance instead of compiling it.
        assertSame(given, new PatternList(given, sources, 2).compiledPatterns);
    }

    @Test
    public void bytesWrittenThroughTheWrapperAreReadBack() throws Exception {
        File file = File.createTempFile("wrapper", ".bin");
        try (FileChannelWrapper wrapper = new FileChannelWrapper(new RandomAccessFile(file, "rw").getChannel())) {
            wrapper.write(ByteBuffer.wrap("mdat".getBytes(StandardCharsets.US_ASCII)));
            // The write left the position at 4, and a read from there would return nothing.
            wrapper.fileChannel.position(0);
            ByteBuffer back = ByteBuffer.allocate(4);
            assertEquals(4, wrapper.read(back));
            assertEquals("mdat", new String(back.array(), StandardCharsets.US_ASCII));
        }
        // This is checked after close, so the bytes reached the file and not only the channel.
        assertEquals("mdat", new String(Files.readAllBytes(file.toPath()), StandardCharsets.US_ASCII));
    }

    @Test
    public void hexFormatterGivesTheLowByte() {
        // Only the low byte is kept, written as two lowercase digits. 300 is 0x12C, giving "2c";
        // 10 is padded to "0a".
        assertEquals("ff", HexFormatter.HEX.invoke(255));
        assertEquals("ff", HexFormatter.HEX.invoke(-1));
        assertEquals("2c", HexFormatter.HEX.invoke(300));
        assertEquals("0a", HexFormatter.HEX.invoke(10));
    }
}
