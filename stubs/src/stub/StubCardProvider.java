/*
 * Stand-in for the smart card reader and the secure element card (a device): a javax.smartcardio
 * TerminalFactory of type "StubCard" with two readers, "Stub Reader 0" holding the card while the
 * file "inserted" lies in the card folder and "Stub Reader 1" always empty. The card's applets are
 * in StubCard. Put in through the JDK's settings:
 *   -Djava.security.properties=stubs/card.security -Djavax.smartcardio.TerminalFactory.DefaultType=StubCard
 * The card folder is the system property stub.card.dir (default stubs/data), made by stubs/make-card.
 */
package stub;

import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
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

public class StubCardProvider extends java.security.Provider {
    private static final long serialVersionUID = 1L;

    public StubCardProvider() {
        super("StubCard", "1.0", "Stand-in smart card readers");
        put("TerminalFactory.StubCard", Factory.class.getName());
    }

    static Path cardDir() {
        return Path.of(System.getProperty("stub.card.dir", "stubs/data"));
    }

    public static class Factory extends TerminalFactorySpi {
        private final CardTerminals terminals = new CardTerminals() {
            private final List<CardTerminal> readers = List.of(new Reader("Stub Reader 0", true), new Reader("Stub Reader 1", false));

            @Override
            public List<CardTerminal> list(State state) throws CardException {
                List<CardTerminal> result = new ArrayList<>();
                for (CardTerminal reader : readers) {
                    boolean present = reader.isCardPresent();
                    if (state == State.ALL || (state == State.CARD_PRESENT) == present) {
                        result.add(reader);
                    }
                }
                return result;
            }

            @Override
            public boolean waitForChange(long timeout) {
                // javax.smartcardio's CardTerminals blocks here until a reader's card state
                // changes or the timeout passes; this stub throws instead, so callers must poll
                // isCardPresent.
                throw new UnsupportedOperationException("poll isCardPresent instead");
            }
        };

        @Override
        protected CardTerminals engineTerminals() {
            return terminals;
        }
    }

    static class Reader extends CardTerminal {
        private final String name;
        private final boolean holdsCard;

        Reader(String name, boolean holdsCard) {
            this.name = name;
            this.holdsCard = holdsCard;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public boolean isCardPresent() {
            return holdsCard && Files.exists(cardDir().resolve("inserted"));
        }

        @Override
        public Card connect(String protocol) throws CardException {
            if (!isCardPresent()) {
                throw new CardException("No card in " + name);
            }
            return new Connection(this, new StubCard(cardDir()));
        }

        @Override
        public boolean waitForCardPresent(long timeout) {
            throw new UnsupportedOperationException("poll isCardPresent instead");
        }

        @Override
        public boolean waitForCardAbsent(long timeout) {
            throw new UnsupportedOperationException("poll isCardPresent instead");
        }
    }

    /**
     * One session with the card, from connect until the card is pulled or disconnected.
     */
    static class Connection extends Card {
        private final Reader reader;
        private final StubCard card;
        private boolean connected = true;
        private final CardChannel channel = new CardChannel() {
            @Override
            public Card getCard() {
                return Connection.this;
            }

            @Override
            public int getChannelNumber() {
                return 0;
            }

            @Override
            public ResponseAPDU transmit(CommandAPDU command) throws CardException {
                if (!connected || !reader.isCardPresent()) {
                    throw new CardException("Card removed");
                }
                return card.process(command);
            }

            @Override
            public int transmit(ByteBuffer command, ByteBuffer response) throws CardException {
                byte[] bytes = new byte[command.remaining()];
                command.get(bytes);
                byte[] answer = transmit(new CommandAPDU(bytes)).getBytes();
                response.put(answer);
                return answer.length;
            }

            @Override
            public void close() {
            }
        };

        Connection(Reader reader, StubCard card) {
            this.reader = reader;
            this.card = card;
        }

        @Override
        public ATR getATR() {
            return new ATR(StubCard.ATR);
        }

        @Override
        public String getProtocol() {
            return "T=1";
        }

        @Override
        public CardChannel getBasicChannel() {
            return channel;
        }

        @Override
        public CardChannel openLogicalChannel() throws CardException {
            throw new CardException("Logical channels are not supported");
        }

        @Override
        public void beginExclusive() {
        }

        @Override
        public void endExclusive() {
        }

        @Override
        public byte[] transmitControlCommand(int controlCode, byte[] command) throws CardException {
            throw new CardException("Control commands are not supported");
        }

        @Override
        public void disconnect(boolean reset) {
            connected = false;
        }
    }
}
