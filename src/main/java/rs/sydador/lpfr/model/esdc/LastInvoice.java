/*
 * Pairs a request identifier with an invoice request and the response made for it, so all three
 * can be stored or returned together.
 */
package rs.sydador.lpfr.model.esdc;

public class LastInvoice {

    public String requestId;
    public InvoiceRequest invoiceRequest;
    public InvoiceResponse invoiceResponse;

    public LastInvoice() {

    }

    public LastInvoice(String requestId, InvoiceRequest invoiceRequest, InvoiceResponse invoiceResponse) {
        this.requestId = requestId;
        this.invoiceRequest = invoiceRequest;
        this.invoiceResponse = invoiceResponse;
    }
}
