/*
 * Stand-in for the card reader and its card: a javax.smartcardio provider of the terminal
 * factory type "Stub" (see stubs/stub.security).
 * The readers are the subfolders of the folder named by the system property stub.readers,
 * read again on every list(); a reader's card is present while a file 'card' stands in its
 * folder. The card file: first line the application's AID in hex, each further line one record
 * in hex. The card answers as a T=0 card: SELECT by name, READ RECORD (61xx, then GET RESPONSE
 * with the right Le), UPDATE RECORD (written back into the card file).
 */
package stub;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Provider;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import javax.smartcardio.ATR;
import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactorySpi;

public class CardReaderProvider extends Provider {

    public CardReaderProvider() {
        super("StubCardReader", "1.0", "Card reader stand-in");
        put("TerminalFactory.Stub", Factory.class.getName());
    }

    public static class Factory extends TerminalFactorySpi {
        public Factory(Object params) {
        }

        @Override
        protected CardTerminals engineTerminals() {
            return new Terminals();
        }
    }

    static class Terminals extends CardTerminals {
        @Override
        public List<CardTerminal> list(State state) {
            // Only State.ALL is served; javax.smartcardio defines filtering by card presence and
            // change, which this stub rejects.
            if (state != State.ALL) {
                throw new UnsupportedOperationException(state.toString());
            }
            List<CardTerminal> terminals = new ArrayList<>();
            File[] folders = new File(System.getProperty("stub.readers")).listFiles(File::isDirectory);
            if (folders != null) {
                Arrays.sort(folders);
                for (File folder : folders) {
                    terminals.add(new Reader(folder.toPath()));
                }
            }
            return terminals;
        }

        @Override
        public boolean waitForChange(long timeout) {
            // Throws where CardTerminals.waitForChange would block until a reader changes.
            throw new UnsupportedOperationException();
        }
    }

    static class Reader extends CardTerminal {
        private final Path folder;

        Reader(Path folder) {
            this.folder = folder;
        }

        @Override
        public String getName() {
            return folder.getFileName().toString();
        }

        @Override
        public boolean isCardPresent() {
            return Files.exists(folder.resolve("card"));
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!isCardPresent()) {
                throw new CardException("No card present in " + getName());
            }
            return new StubCard(folder.resolve("card"));
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            throw new UnsupportedOperationException();
        }
    }

    static class StubCard extends Card {
        private final Path file;
        private final Channel channel = new Channel();
        /** Response data that waits for GET RESPONSE. */
        private byte[] waiting;

        StubCard(Path file) {
            this.file = file;
        }

        @Override
        public ATR getATR() {
            // Throws instead of returning the card's ATR.
            throw new UnsupportedOperationException();
        }

        @Override
        public String getProtocol() {
            return "T=0";
        }

        @Override
        public CardChannel getBasicChannel() {
            return channel;
        }

        @Override
        public CardChannel openLogicalChannel() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void beginExclusive() {
            throw new UnsupportedOperationException();
        }

        @Override
        public void endExclusive() {
            throw new UnsupportedOperationException();
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) {
            throw new UnsupportedOperationException();
        }

        /**
         * Empty: the card stays usable, whereas Card.disconnect makes later calls that need the
         * card throw IllegalStateException.
         */
        @Override
        public void disconnect(boolean reset) {
        }

        private ResponseAPDU answer(CommandAPDU command) throws IOException {
            List<String> lines = new ArrayList<>(Files.readAllLines(file));
            HexFormat hex = HexFormat.of().withUpperCase();
            int record = command.getP1();
            boolean recordExists = record >= 1 && record < lines.size();
            byte[] pending = waiting;
            waiting = null;
            switch (command.getINS()) {
            case 0xA4: // SELECT by name
                return status(Arrays.equals(command.getData(), hex.parseHex(lines.get(0).trim())) ? 0x9000 : 0x6A82);
            case 0xB2: // READ RECORD
                if (!recordExists) {
                    return status(0x6A83);
                }
                waiting = hex.parseHex(lines.get(record).trim());
                return status(0x6100 | waiting.length & 0xFF);
            case 0xC0: // GET RESPONSE
                if (pending == null) {
                    return status(0x6985);
                }
                if (command.getNe() != pending.length) {
                    waiting = pending;
                    return status(0x6C00 | pending.length & 0xFF);
                }
                byte[] response = Arrays.copyOf(pending, pending.length + 2);
                response[pending.length] = (byte) 0x90;
                return new ResponseAPDU(response);
            case 0xDC: // UPDATE RECORD
                if (!recordExists) {
                    return status(0x6A83);
                }
                lines.set(record, hex.formatHex(command.getData()));
                Files.write(file, lines);
                return status(0x9000);
            default:
                return status(0x6D00);
            }
        }

        private static ResponseAPDU status(int sw) {
            return new ResponseAPDU(new byte[] { (byte) (sw >> 8), (byte) sw });
        }

        class Channel extends CardChannel {
            @Override
            public Card getCard() {
                return StubCard.this;
            }

            @Override
            public int getChannelNumber() {
                return 0;
            }

            @Override
            public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                try {
                    return answer(command);
                } catch (IOException e) {
                    throw new CardException("Card removed", e);
                }
            }

            @Override
            public int transmit(ByteBuffer command, ByteBuffer response) {
                throw new UnsupportedOperationException();
            }

            @Override
            public void close() {
                throw new IllegalStateException("Cannot close basic channel");
            }
        }
    }
}
