package com.cysatix.ravkavsdk.desktop;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs on the card reader stand-in (stubs/), chosen by the surefire argLine. */
public class CardObserverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void reportsReaderStates() throws Exception {
        File readers = folder.newFolder("readers");
        System.setProperty("stub.readers", readers.getPath());
        BlockingQueue<String> states = new LinkedBlockingQueue<>();
        CardObserver.getInstance().startObserver(states::add);
        assertEquals(Constants.STATE_READER_DISCONNECTED, states.poll(10, SECONDS));

        // A reader name the test expects the observer to accept, so its folder alone should bring
        // NO_CARD.
        File reader = new File(readers, "SCR3500 A");
        reader.mkdir();
        assertEquals(Constants.STATE_NO_CARD, states.poll(10, SECONDS));

        Files.writeString(reader.toPath().resolve("card"), "A00000000401\n");
        assertEquals(Constants.STATE_READY, states.poll(10, SECONDS));

        // only a reader whose name doesn't match the pattern is left
        new File(readers, "Other Reader").mkdir();
        // The card file is deleted first because File.delete does not remove a folder that still
        // has entries.
        new File(reader, "card").delete();
        reader.delete();
        assertEquals(Constants.STATE_READER_DISCONNECTED, states.poll(10, SECONDS));
    }
}
