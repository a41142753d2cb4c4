/*
 * Groups alert types by severity into information, warning and critical sets. The constructor
 * stores the given sets themselves, so any later changes the caller makes to them show through.
 */
package rs.sydador.lpfr.model.internal;

import java.util.Set;

import rs.sydador.lpfr.model.system.Alert;

public class AlertsUpdate {
    public Set<Alert.Type> informations, warnings, criticals;

    public AlertsUpdate(Set<Alert.Type> informations, Set<Alert.Type> warnings, Set<Alert.Type> criticals) {
        this.informations = informations;
        this.warnings = warnings;
        this.criticals = criticals;
    }
}
