/*
 * Keeps the set of active alert types and tells the registered callbacks whenever that set really
 * changes. Queries filter the active set by severity and return a new set. Raising an alert that
 * is already active, or clearing one that is not, changes nothing and notifies no one.
 */
package rs.sydador.lpfr.service;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.system.Alert;

/**
 * The active alerts, set and cleared by the services that find them.
 */
public class AlertService {
    private static final Logger logger = LoggerFactory.getLogger(AlertService.class);

    /**
     * An EnumSet is not thread-safe, so every access goes through this object's lock.
     */
    private final Set<Alert.Type> alerts = EnumSet.noneOf(Alert.Type.class);
    private final List<Runnable> callbacks = new CopyOnWriteArrayList<>();

    public synchronized Set<Alert.Type> getAlerts(Alert.Severity severity) {
        Set<Alert.Type> result = EnumSet.noneOf(Alert.Type.class);
        for (Alert.Type type : alerts) {
            if (type.severity == severity) {
                result.add(type);
            }
        }
        return result;
    }

    public void setAlert(Alert.Type type, boolean active) {
        boolean changed;
        synchronized (this) {
            // add and remove return whether the set changed, which is what decides notification.
            changed = active ? alerts.add(type) : alerts.remove(type);
        }
        if (changed) {
            logger.info("Alert {} {}", type, active ? "raised" : "cleared");
            // Callbacks run after the lock is released, so a callback such as Lpfr.update can call
            // getAlerts without holding two locks in this order.
            callbacks.forEach(Runnable::run);
        }
    }

    public void registerCallback(Runnable callback) {
        callbacks.add(callback);
    }
}
