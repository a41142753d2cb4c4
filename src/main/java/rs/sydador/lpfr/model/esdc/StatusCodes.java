/*
 * Builds error responses that carry four-digit string status codes, and turns those codes into
 * readable descriptions. Callers pass one of the constants here, optionally with their own
 * description and the name of the offending property. A smart card failure can also be passed in;
 * its numeric status word is first translated through the secure element status table into one of
 * these string codes. All methods are static and keep no state.
 */
package rs.sydador.lpfr.model.esdc;

import rs.sydador.lpfr.smartcard.SmartCardException;

public class StatusCodes {
    /**
     * Codes are matched by exact string value in getDescription. A code with a different width,
     * such as "100" instead of "0100", therefore falls through to the generic description.
     */
    public static final String OK = "0000";
    public static final String PinOk = "0100";
    public static final String InternetAvailable = "0210";
    public static final String InternetUnavailable = "0220";
    public static final String Storage90PercentFull = "1100";
    public static final String SmartCardNotPresent = "1300";
    public static final String AuditRequired = "1400";
    public static final String PinCodeRequired = "1500";
    public static final String UndefinedWarning = "1999";
    public static final String PinNotOk = "2100";
    public static final String CardLocked = "2110";
    public static final String SecureElementLocked = "2210";
    public static final String SecureElementCommunicationFailed = "2220";
    public static final String SecureElementProtocolMismatch = "2230";
    public static final String InvalidTaxLabels = "2310";
    public static final String SdcNotConfigured = "2400";
    public static final String FieldRequired = "2800";
    public static final String FieldValueTooLong = "2801";
    public static final String FieldValueTooShort = "2802";
    public static final String InvalidFieldLength = "2803";
    public static final String FieldOutOfRange = "2804";
    public static final String InvalidFieldValue = "2805";
    public static final String InvalidDataFormat = "2806";
    public static final String ListTooShort = "2807";
    public static final String ListTooLong = "2808";

    /**
     * Uses the built-in description for the code, so an unknown code still produces a response
     * whose text is just "Status " followed by the code.
     */
    public static ErrorResponse simpleError(String statusCode) {
        return new ErrorResponse(getDescription(statusCode), new ErrorResponse.ModelError(statusCode));
    }

    public static ErrorResponse simpleError(String statusCode, String description) {
        return new ErrorResponse(description, new ErrorResponse.ModelError(statusCode));
    }

    /**
     * Passes the property before the status code to the two-argument ModelError constructor, the
     * reverse of the order the parameters arrive in here.
     */
    public static ErrorResponse simpleError(String statusCode, String description, String property) {
        return new ErrorResponse(description, new ErrorResponse.ModelError(property, statusCode));
    }

    public static ErrorResponse fromSecureElementError(SmartCardException e) {
        // A missing status word is treated as 0, which matches no secure element constant, so the
        // response gets the description "Status 0000" and the code UndefinedWarning ("1999").
        int sw = e.getSW() != null ? e.getSW() : 0;

        // The description and the code both come from the secure element table, keyed on the same
        // status word; for example 0x6302 yields "PIN verification failed – wrong PIN code" with
        // the code PinNotOk ("2100").
        return new ErrorResponse(rs.sydador.lpfr.model.se.StatusCodes.getDescription(sw),
                new ErrorResponse.ModelError(rs.sydador.lpfr.model.se.StatusCodes.toEsdcStatusCode(sw)));
    }

    /**
     * Switching on a null String throws NullPointerException, so callers must pass a non-null
     * code.
     */
    public static String getDescription(String statusCode) {
        switch (statusCode) {
            case OK:
                return "Command is executed without warnings or errors";
            case PinOk:
                return "PIN code is correct";
            case InternetAvailable:
                return "Internet connection is available";
            case InternetUnavailable:
                return "Internet connection is not available";
            case Storage90PercentFull:
                return "Storage is 90% percent full";
            case SmartCardNotPresent:
                return "Secure element card is not inserted in the E-SDC smart card reader";
            case AuditRequired:
                return "Audit is required";
            case PinCodeRequired:
                return "PIN code is required";
            case UndefinedWarning:
                return "Undefined warning";
            case PinNotOk:
                return "PIN code is invalid";
            case CardLocked:
                return "Smart card is locked";
            case SecureElementLocked:
                return "Secure element is locked";
            case SecureElementCommunicationFailed:
                return "Secure element communication failed";
            case SecureElementProtocolMismatch:
                return "Secure element protocol mismatch";
            case InvalidTaxLabels:
                return "Invalid tax labels";
            case SdcNotConfigured:
                return "SDC is not fully configured for invoice signing";
            case FieldRequired:
                return "Field is required";
            case FieldValueTooLong:
                return "Field value is too long";
            case FieldValueTooShort:
                return "Field value is too short";
            case InvalidFieldLength:
                return "Invalid field value length";
            case FieldOutOfRange:
                return "Field value is out of range";
            case InvalidFieldValue:
                return "Invalid field value";
            case InvalidDataFormat:
                return "Invalid data format";
            case ListTooShort:
                return "List is too short";
            case ListTooLong:
                return "List is too long";

            // Unlisted codes are echoed back, so "9999" gives "Status 9999".
            default:
                return "Status " + statusCode;
        }
    }
}
