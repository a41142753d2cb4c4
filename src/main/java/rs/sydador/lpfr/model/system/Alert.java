/*
 * Ties each alert type to one severity at declaration. AlertService filters active alerts by that
 * severity. Lpfr turns active Critical and Warning alerts into its states, while Information
 * alerts never change it.
 */
package rs.sydador.lpfr.model.system;

/**
 * An alert type always carries the same severity.
 */
public class Alert {
    public enum Severity {Information, Warning, Critical}

    public enum Type {
        CertificateNotValid(Severity.Critical),
        AuditRequired(Severity.Warning),
        Storage90PercentFull(Severity.Warning);

        public final Severity severity;

        Type(Severity severity) {
            this.severity = severity;
        }
    }
}
