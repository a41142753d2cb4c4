/*
 * Lists the invoice types, each tied to two resource-bundle keys: one for its display name and one
 * for the suffix added to invoice counters.
 */
package rs.sydador.lpfr.model.esdc;

import java.util.ResourceBundle;

public enum InvoiceType {
    Normal("INVOICE_TYPE_NORMAL", "INVOICE_TYPE_NORMAL_EXT"),
    Proforma("INVOICE_TYPE_PROFORMA", "INVOICE_TYPE_PROFORMA_EXT"),
    Copy("INVOICE_TYPE_COPY", "INVOICE_TYPE_COPY_EXT"),
    Training("INVOICE_TYPE_TRAINING", "INVOICE_TYPE_TRAINING_EXT"),
    Advance("INVOICE_TYPE_ADVANCE", "INVOICE_TYPE_ADVANCE_EXT");

    private final String resourceKey;
    private final String resourceKeyExt;

    InvoiceType(String resourceKey, String resourceKeyExt) {
        this.resourceKey = resourceKey;
        this.resourceKeyExt = resourceKeyExt;
    }

    public String getDisplayName(ResourceBundle rb) {
        return rb.getString(resourceKey);
    }

    /**
     * InvoiceRequest puts this suffix ahead of the transaction type's suffix.
     */
    public String getCounterExtension(ResourceBundle rb) {
            return rb.getString(resourceKeyExt);
        }
}
