/*
 * Lists the two transaction kinds and resolves their localized labels from a resource bundle. Each
 * constant holds one key for its display name and one for its counter extension.
 */
package rs.sydador.lpfr.model.esdc;

import java.util.ResourceBundle;

public enum TransactionType {
    Sale("TRANSACTION_TYPE_SALE", "TRANSACTION_TYPE_SALE_EXT"),
    Refund("TRANSACTION_TYPE_REFUND", "TRANSACTION_TYPE_REFUND_EXT");

    private final String resourceKey, resourceKeyExt;

    TransactionType(String resourceKey, String resourceKeyExt) {
        this.resourceKey = resourceKey;
        this.resourceKeyExt = resourceKeyExt;
    }

    /**
     * Throws MissingResourceException if the bundle lacks the key; the bundle passed in decides
     * the language.
     */
    public String getDisplayName(ResourceBundle rb) {
        return rb.getString(resourceKey);
    }

    public String getCounterExtension(ResourceBundle rb) {
        return rb.getString(resourceKeyExt);
    }
}
