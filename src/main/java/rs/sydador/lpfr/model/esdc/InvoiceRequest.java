/*
 * Holds an incoming invoice request as bound by Jackson, which skips unknown JSON properties and
 * reads both dates through CustomDateDeserializer. Invoice, transaction and payment types arrive
 * as free strings and become enums only when a parse method is called; each accepts either the
 * enum name or its position digit. The type checks and the counter extension are built on those
 * parse results, and the invoice amount is summed from the items.
 */
package rs.sydador.lpfr.model.esdc;

import com.fasterxml.jackson.annotation.JsonFormat;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;
import java.util.ResourceBundle;

import rs.sydador.lpfr.api.CustomDateDeserializer;

@JsonIgnoreProperties(ignoreUnknown = true)
public class InvoiceRequest {

    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date dateAndTimeOfIssue;
    public String invoiceType;
    public String transactionType;
    public List<Payment> payment;
    public String cashier;
    public String buyerId;
    public String buyerCostCenterId;
    public String invoiceNumber;
    public String referentDocumentNumber;
    @JsonFormat(shape = JsonFormat.Shape.STRING, pattern = "yyyy-MM-dd'T'HH:mm:ss.SSSXXX", timezone = "Europe/Belgrade")
    @JsonDeserialize(using = CustomDateDeserializer.class)
    public Date referentDocumentDT;
    public List<Item> items;
    public Options options;
    public String signInvoiceResponse;

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Payment {
        public BigDecimal amount;
        public String paymentType;

        /**
         * Names are matched case-insensitively as given, and digits 0 to 6 after trimming,
         * following PaymentType's declaration order. E.g. "card" and " 2 " both give Card; null or
         * any other text gives null.
         */
        public PaymentType parsePaymentType() {
            if (paymentType == null) {
                return null;
            } else if (paymentType.equalsIgnoreCase("Other") || paymentType.trim().equalsIgnoreCase("0")) {
                return PaymentType.Other;
            } else if (paymentType.equalsIgnoreCase("Cash") || paymentType.trim().equalsIgnoreCase("1")) {
                return PaymentType.Cash;
            } else if (paymentType.equalsIgnoreCase("Card") || paymentType.trim().equalsIgnoreCase("2")) {
                return PaymentType.Card;
            } else if (paymentType.equalsIgnoreCase("Check") || paymentType.trim().equalsIgnoreCase("3")) {
                return PaymentType.Check;
            } else if (paymentType.equalsIgnoreCase("WireTransfer") || paymentType.trim().equalsIgnoreCase("4")) {
                return PaymentType.WireTransfer;
            } else if (paymentType.equalsIgnoreCase("Voucher") || paymentType.trim().equalsIgnoreCase("5")) {
                return PaymentType.Voucher;
            } else if (paymentType.equalsIgnoreCase("MobileMoney") || paymentType.trim().equalsIgnoreCase("6")) {
                return PaymentType.MobileMoney;
            } else {
                return null;
            }
        }
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Item {
        public String gtin;
        public String name;
        public BigDecimal quantity;
        public BigDecimal unitPrice;
        public List<String> labels;
        public BigDecimal totalAmount;
    }

    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class Options {
        public String omitQRCodeGen;
        public String omitTextualRepresentation;
    }

    /**
     * Uses the same scheme for digits 0 to 4, but names are compared without trimming, so "Copy"
     * gives Copy while " Copy" gives null.
     */
    public InvoiceType parseInvoiceType() {
        if (invoiceType == null) {
            return null;
        } else if (invoiceType.equalsIgnoreCase("Normal") || invoiceType.trim().equalsIgnoreCase("0")) {
            return InvoiceType.Normal;
        } else if (invoiceType.equalsIgnoreCase("Proforma") || invoiceType.trim().equalsIgnoreCase("1")) {
            return InvoiceType.Proforma;
        } else if (invoiceType.equalsIgnoreCase("Copy") || invoiceType.trim().equalsIgnoreCase("2")) {
            return InvoiceType.Copy;
        } else if (invoiceType.equalsIgnoreCase("Training") || invoiceType.trim().equalsIgnoreCase("3")) {
            return InvoiceType.Training;
        } else if (invoiceType.equalsIgnoreCase("Advance") || invoiceType.trim().equalsIgnoreCase("4")) {
            return InvoiceType.Advance;
        } else {
            return null;
        }
    }

    /**
     * Here both the name and the digit are trimmed first, so " refund " gives Refund; only Sale/0
     * and Refund/1 are recognised.
     */
    public TransactionType parseTransactionType() {
        if (transactionType == null) {
            return null;
        } else if (transactionType.trim().equalsIgnoreCase("Sale") || transactionType.trim().equalsIgnoreCase("0")) {
            return TransactionType.Sale;
        } else if (transactionType.trim().equalsIgnoreCase("Refund") || transactionType.trim().equalsIgnoreCase("1")) {
            return TransactionType.Refund;
        } else {
            return null;
        }
    }

    @JsonIgnore
    public BigDecimal getInvoiceAmount() {
        BigDecimal invoiceAmount = BigDecimal.ZERO;
        for (Item item : items) {
            invoiceAmount = invoiceAmount.add(item.totalAmount);
        }
        return invoiceAmount;
    }

    /**
     * Appends the invoice-type suffix and then the transaction-type suffix, each looked up in the
     * bundle. Both types must parse to a value, because each parse result is dereferenced
     * directly.
     */
    @JsonIgnore
    public String getInvoiceCounterExtension(ResourceBundle rb) {
        return getInvoiceTypeExtension(rb) + getTransactionTypeExtension(rb);
    }

    private String getInvoiceTypeExtension(ResourceBundle rb) {
        return parseInvoiceType().getCounterExtension(rb);
    }

    private String getTransactionTypeExtension(ResourceBundle rb) {
        return parseTransactionType().getCounterExtension(rb);
    }

    /**
     * True when the parsed type is identical to any argument. An unparseable type is null, and
     * with no arguments the result is false.
     */
    @JsonIgnore
    public boolean isInvoiceType(InvoiceType... invoiceTypes) {
        InvoiceType it = parseInvoiceType();
        for (InvoiceType itt: invoiceTypes) {
            if (itt == it) {
                return true;
            }
        }
        return false;
    }

    @JsonIgnore
    public boolean isTransactionType(TransactionType... transactionTypes) {
        TransactionType tt = parseTransactionType();
        for (TransactionType ttt: transactionTypes) {
            if (ttt == tt) {
                return true;
            }
        }
        return false;
    }

    /**
     * Both parts must match, e.g. Normal with Refund for a normal refund.
     */
    @JsonIgnore
    public boolean isType(InvoiceType invoiceType, TransactionType transactionType) {
        return this.isInvoiceType(invoiceType) && this.isTransactionType(transactionType);
    }
}
