/*
 * Result of signing an invoice. It repeats the invoice fields and adds the transaction and total
 * counters, plus the encrypted internal data, the signature and the verification URL payload as
 * raw bytes.
 */
package rs.sydador.lpfr.model.se;

import java.math.BigDecimal;
import java.util.Date;

import rs.sydador.lpfr.model.esdc.InvoiceType;
import rs.sydador.lpfr.model.esdc.TransactionType;

public class SignInvoiceResponse {
    public Date dateTime;
    public String taxpayerId, buyerId;
    public InvoiceType invoiceType;
    public TransactionType transactionType;
    public BigDecimal invoiceAmount;
    public int transactionCounter, totalCounter;
    public byte[] encryptedInternalData, digitalSignature, verificationUrlPayload;
}
