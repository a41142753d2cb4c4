/*
 * Lists the payment methods in the order whose positions 0 to 6 InvoiceRequest.Payment accepts as
 * digits. Each carries a resource-bundle key that getDisplayName resolves.
 */
package rs.sydador.lpfr.model.esdc;

import java.util.ResourceBundle;

public enum PaymentType {
    Other("PAYMENT_TYPE_OTHER"),
    Cash("PAYMENT_TYPE_CASH"),
    Card("PAYMENT_TYPE_CARD"),
    Check("PAYMENT_TYPE_CHECK"),
    WireTransfer("PAYMENT_TYPE_WIRE_TRANSFER"),
    Voucher("PAYMENT_TYPE_VOUCHER"),
    MobileMoney("PAYMENT_TYPE_MOBILE_MONEY");

    private final String resourceKey;

    PaymentType(String resourceKey) {
        this.resourceKey = resourceKey;
    }

    public String getDisplayName(ResourceBundle rb) {
        return rb.getString(resourceKey);
    }
}
