/*
 * Describes the two-byte status words returned by the secure element and maps them onto the string
 * status codes used in client responses. getDescription gives readable text, and toEsdcStatusCode
 * picks the matching four-digit code. The esdc StatusCodes class calls both with the same word
 * when it turns a smart card failure into an error response.
 */
package rs.sydador.lpfr.model.se;

public class StatusCodes {
    /**
     * Status words are written in hex; 0x9000 is success, and the other words here are all in the
     * 0x6xxx range.
     */
    public static final int OK = 0x9000;
    public static final int PinRequired = 0x6301;
    public static final int PinVerificationFailed = 0x6302;
    public static final int PinInvalidSize = 0x6303;
    public static final int MaximumNumberOfCategoriesExceeded = 0x6304;
    public static final int MaxAmountExceededOrAuditNotStarted = 0x6305;
    public static final int AuditNotStarted = 0x6306;
    public static final int InvoiceFiscalizationDisabled = 0x6307;
    public static final int PinAttemptsExceeded = 0x6310;
    public static final int ArithmeticOperationOverflow = 0x63FF;
    public static final int DataMustBe256BytesLong = 0x6700;
    public static final int SecureMessagingNotSupported = 0x6882;
    public static final int AuditIdentificationInvalid = 0x6A80;
    public static final int InvalidProofOfAudit = 0x6F00;

    public static String getDescription(int statusCode) {
        switch (statusCode) {
            case OK:
                return "OK";
            case PinRequired:
                return "PIN verification required before executing a command";
            case PinVerificationFailed:
                return "PIN verification failed – wrong PIN code";
            case PinInvalidSize:
                return "Wrong PIN size";
            case MaximumNumberOfCategoriesExceeded:
                return "Maximum number of tax categories exceeded";
            case MaxAmountExceededOrAuditNotStarted:
                return "Secure Element amount has reached the defined limit. The Secure element is locked and no additional invoices can be signed before the audit is completed.";
            case AuditNotStarted:
                return "End Audit is sent but there is no active Audit";
            case InvoiceFiscalizationDisabled:
                return "Invoice fiscalization is disabled by system";
            case PinAttemptsExceeded:
                return "The number of allowed PIN entries exceeded";
            case ArithmeticOperationOverflow:
                return "8-byte arithmetic operation overflow";
            case DataMustBe256BytesLong:
                return "Data must be 256 bytes long";
            case AuditIdentificationInvalid:
                return "Proof of Audit command payload provided as APDU Command Data does not match the latest Start Audit one which Secure Element expects. Probably a new Start Audit was initiated after this one was ended.";
            case InvalidProofOfAudit:
                return "APDU Command Data cannot be recognized as a valid Proof of Audit";

            default:
                // Unlisted words print as four uppercase hex digits, so 0x6A82 gives "Status 6A82"
                // and 0 gives "Status 0000".
                return String.format("Status %04X", statusCode);
        }
    }

    /**
     * Several secure element words collapse onto one string code. Any word without a case, such as
     * 0x6700 or 0x6304, becomes UndefinedWarning ("1999").
     */
    public static String toEsdcStatusCode(int statusCode) {
        switch (statusCode) {
            case OK:
                return rs.sydador.lpfr.model.esdc.StatusCodes.OK;

            // A reached amount limit and disabled fiscalization are both reported as a locked
            // secure element ("2210").
            case MaxAmountExceededOrAuditNotStarted:
            case InvoiceFiscalizationDisabled:
                return rs.sydador.lpfr.model.esdc.StatusCodes.SecureElementLocked;

            case PinRequired:
                return rs.sydador.lpfr.model.esdc.StatusCodes.PinCodeRequired;

            // A wrong PIN and a PIN of the wrong size both count as PinNotOk ("2100"), while too
            // many attempts maps to CardLocked below.
            case PinVerificationFailed:
            case PinInvalidSize:
                return rs.sydador.lpfr.model.esdc.StatusCodes.PinNotOk;

            case PinAttemptsExceeded:
                return rs.sydador.lpfr.model.esdc.StatusCodes.CardLocked;

            default:
                return rs.sydador.lpfr.model.esdc.StatusCodes.UndefinedWarning;
        }
    }
}
