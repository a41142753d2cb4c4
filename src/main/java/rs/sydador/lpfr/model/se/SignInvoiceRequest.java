/*
 * Invoice data handed to the secure element for signing: the date, taxpayer and buyer IDs, the
 * invoice and transaction types, the total amount and the per-category tax amounts.
 */
package rs.sydador.lpfr.model.se;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import rs.sydador.lpfr.model.esdc.InvoiceType;
import rs.sydador.lpfr.model.esdc.TransactionType;

public class SignInvoiceRequest {
    /**
     * One tax category, pairing its numeric ID with the tax amount for that category as an exact
     * BigDecimal.
     */
    public static class TaxCategory {
        public int taxCategoryId;
        public BigDecimal taxCategoryAmount;
    }

    public Date dateTime;
    public String taxpayerId, buyerId;
    public InvoiceType invoiceType;
    public TransactionType transactionType;
    public BigDecimal invoiceAmount;
    public List<TaxCategory> taxCategories;
}
