/*
 * Wraps one card reader found through javax.smartcardio's default terminal factory and the card
 * connected in it. The constructor picks the reader once, and the others only list or query it.
 * connect, disconnect, getAtr and transmit are synchronized and share the card field, so a caller
 * must connect before transmitting. transmit passes only responses with status word StatusCodes.OK
 * and turns every other outcome into a SmartCardException.
 */
package rs.sydador.lpfr.smartcard;

import java.util.LinkedList;
import java.util.List;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.se.StatusCodes;

/**
 * One smart card reader and the card in it, through javax.smartcardio. A caller that sends several
 * commands in a row locks this object for them.
 */
public class SmartCard {
    private static final Logger logger = LoggerFactory.getLogger(SmartCard.class);

    /**
     * Filled once by the constructor and empty when the terminal list could not be read;
     * getAvailableSmartCardReaders reads from it.
     */
    private final List<CardTerminal> terminals = new LinkedList<>();
    /**
     * Null when no reader matched; isCardInReader then reports false and hasReader false.
     */
    private final CardTerminal terminal;
    /**
     * Set by connect and cleared by disconnect; a null card makes getAtr return null and transmit
     * throw.
     */
    private Card card;

    /**
     * Uses the reader of the given name, or the first one when no name is given.
     */
    public SmartCard(String readerName) {
        try {
            // When listing fails, the list stays empty, so no terminal is chosen below.
            terminals.addAll(TerminalFactory.getDefault().terminals().list());
        } catch (CardException e) {
            logger.warn("No smart card reader available: {}", e.toString());
        }
        CardTerminal chosen = null;
        for (CardTerminal t : terminals) {
            // With a null name only the first terminal passes, because chosen is still null just
            // then. With a name, the terminal whose name matches is chosen, or the last one if
            // several match. If none matches, the terminal stays null.
            if (readerName == null ? chosen == null : readerName.equals(t.getName())) {
                chosen = t;
            }
        }
        terminal = chosen;
    }

    public List<String> getAvailableSmartCardReaders() {
        List<String> names = new LinkedList<>();
        terminals.forEach(t -> names.add(t.getName()));
        return names;
    }

    public boolean canHaveMultipleSmartCardReaders() {
        return true;
    }

    public boolean hasReader() {
        return terminal != null;
    }

    public boolean isCardInReader() {
        try {
            return terminal != null && terminal.isCardPresent();
        } catch (CardException e) {
            return false;
        }
    }

    public synchronized void connect() throws SmartCardException {
        try {
            // The "*" protocol lets javax.smartcardio use any protocol the card supports.
            card = terminal.connect("*");
        } catch (CardException e) {
            throw new SmartCardException(e);
        }
    }

    public synchronized void disconnect() {
        try {
            if (card != null) {
                card.disconnect(false);
            }
        } catch (CardException e) {
            logger.debug("Disconnect failed: {}", e.toString());
        }
        // Cleared even when disconnect failed, so a later transmit reports "Card not connected"
        // and does not reuse a half-closed card.
        card = null;
    }

    public synchronized byte[] getAtr() {
        return card != null ? card.getATR().getBytes() : null;
    }

    /**
     * Gives the response data of a command the card accepted with 9000.
     */
    public synchronized byte[] transmit(CommandAPDU command) throws SmartCardException {
        if (card == null) {
            throw new SmartCardException("Card not connected", null);
        }
        ResponseAPDU response;
        try {
            response = card.getBasicChannel().transmit(command);
        } catch (CardException | IllegalStateException e) {
            throw new SmartCardException(e);
        }
        if (response.getSW() != StatusCodes.OK) {
            // The message shows the instruction byte and the status word in hex; for example INS
            // 0x88 and status word 0x6A80 give "Card refused command 88 with 6A80".
            throw new SmartCardException(String.format("Card refused command %02X with %04X", command.getINS(), response.getSW()), response.getSW());
        }
        // The data excludes the two status word bytes.
        return response.getData();
    }
}
