/*
 * Runs a daemon thread that polls the configured reader every 500 ms, connecting when a card
 * appears and disconnecting when it goes. Each state change is reported to the registered
 * callbacks on that thread. start creates the SmartCard for the reader named in the settings and
 * starts the thread. restart stops and joins that thread, disconnects, reports ReaderNotFound and
 * starts again, so it needs start to have run first.
 */
package rs.sydador.lpfr.service;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.smartcard.SmartCard;
import rs.sydador.lpfr.smartcard.SmartCardException;
import rs.sydador.lpfr.system.Context;

/**
 * Watches the chosen reader for the card coming and going.
 */
public class SmartCardService {
    private static final Logger logger = LoggerFactory.getLogger(SmartCardService.class);
    private static final long POLL_MILLIS = 500;

    public enum State {ReaderNotFound, CardNotPresent, CardPresent}

    private final Context context;
    private final List<Runnable> callbacks = new CopyOnWriteArrayList<>();
    private volatile SmartCard smartCard;
    private volatile State state = State.ReaderNotFound;
    private Thread watcher;

    public SmartCardService(Context context) {
        this.context = context;
        // Created here as well, so getSmartCard does not return null before start; start replaces
        // it.
        smartCard = new SmartCard(context.configService.settings.smartCardReaderName);
    }

    public synchronized void start() {
        smartCard = new SmartCard(context.configService.settings.smartCardReaderName);
        watcher = new Thread(this::watch, "smart-card-watcher");
        watcher.setDaemon(true);
        watcher.start();
    }

    /**
     * Reopens the card layer on the reader the settings now name.
     */
    public synchronized void restart() throws InterruptedException {
        watcher.interrupt();
        // Joining before disconnecting ensures the old thread no longer uses the card that is
        // being closed.
        watcher.join();
        smartCard.disconnect();
        // Reporting ReaderNotFound makes SecureElementService treat the card as gone, so it drops
        // its PIN and certificate before the new reader is watched.
        setState(State.ReaderNotFound);
        start();
    }

    private void watch() {
        // Kept in a local, so this thread keeps polling the SmartCard it started with even after
        // restart assigns a new one.
        SmartCard watched = smartCard;
        logger.info("Watching the smart card reader (found: {})", watched.hasReader());
        while (!Thread.currentThread().isInterrupted()) {
            boolean present = watched.isCardInReader();
            // A failed connect leaves the state unchanged, so the next poll, 500 ms later, tries
            // again.
            if (present && state != State.CardPresent) {
                try {
                    watched.connect();
                    setState(State.CardPresent);
                } catch (SmartCardException e) {
                    logger.warn("Connecting to the card failed", e);
                }
            } else if (!present && state != State.CardNotPresent && watched.hasReader()) {
                watched.disconnect();
                setState(State.CardNotPresent);
            }
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (InterruptedException e) {
                // Interrupting a sleeping thread clears its interrupted flag, so the loop
                // condition would not see it; returning here ends the watcher.
                return;
            }
        }
    }

    private void setState(State newState) {
        logger.info("Smart card state {}", newState);
        state = newState;
        callbacks.forEach(Runnable::run);
    }

    public SmartCard getSmartCard() {
        return smartCard;
    }

    public boolean isCardPresent() {
        return state == State.CardPresent;
    }

    public State getState() {
        return state;
    }

    public void registerCallback(Runnable callback) {
        callbacks.add(callback);
    }
}
