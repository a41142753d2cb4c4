/*
 * Drives the secure element applet on the smart card. When SmartCardService reports a change,
 * cardChanged either clears everything or reads the card. Reading selects the applet, reads its
 * certificate, versions and PIN-tries support, and may enter a stored PIN. The state moves from
 * NotPresent through Initialization and PinRequired to PinProvided. setState runs the registered
 * callbacks synchronously on the caller's thread, which for card changes is the card watcher
 * thread. Every command goes through transmit, which reselects the applet while holding a lock on
 * the SmartCard. Amounts are read only once a PIN is kept, and they drive the audit alert.
 */
package rs.sydador.lpfr.service;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.naming.InvalidNameException;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;
import javax.smartcardio.CommandAPDU;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.se.StatusCodes;
import rs.sydador.lpfr.model.system.Alert;
import rs.sydador.lpfr.model.system.CertificateInfo;
import rs.sydador.lpfr.smartcard.SmartCard;
import rs.sydador.lpfr.smartcard.SmartCardException;
import rs.sydador.lpfr.system.Context;

/**
 * The secure element applet on the card: its certificate, versions, amounts and PIN.
 */
public class SecureElementService {
    private static final Logger logger = LoggerFactory.getLogger(SecureElementService.class);

    public static final byte[] APPLET_AID = {(byte) 0xF0, 'L', 'P', 'F', 'R', '-', 'S', 'E'};
    /**
     * The class and parameter bytes shared by every applet command sent through transmit; only the
     * INS byte and the data change from command to command.
     */
    public static final int CLA = 0x88, P1 = 0x04, P2 = 0x00;
    public static final int INS_VERIFY_PIN = 0x11;
    public static final int INS_EXPORT_CERTIFICATE = 0x04;
    public static final int INS_SE_VERSION = 0x08;
    public static final int INS_APPLET_VERSION = 0x09;
    /** Gives the amount sum and the amount limit, each 7 bytes unsigned with AMOUNT_SCALE decimals. */
    public static final int INS_AMOUNT_STATUS = 0x14;
    public static final int INS_PIN_TRIES_LEFT = 0x16;
    /**
     * Each amount is a 7-byte big-endian unsigned integer counting ten-thousandths. Bytes 00 00 00
     * 00 01 86 A0 hold 100000, which reads as 10.0000.
     */
    public static final int AMOUNT_LENGTH = 7, AMOUNT_SCALE = 4;
    /** Audit is required once the amount sum reaches this share of the amount limit. */
    public static final BigDecimal AUDIT_REQUIRED_SHARE = new BigDecimal("0.75");
    /** Certificate subject attributes: O business name, OU shop, STREET, L city, C country. */
    public static final String SUBJECT_UID = "SERIALNUMBER", SUBJECT_TIN = "TIN";
    /**
     * Passed to X500Principal.getName so these two attributes come out under the keywords
     * SERIALNUMBER and TIN. Otherwise they would appear as dotted OIDs with hex-encoded values,
     * and readCertificateInfo could not look them up by name.
     */
    private static final Map<String, String> SUBJECT_OIDS = Map.of("2.5.4.5", SUBJECT_UID, "2.5.4.97", SUBJECT_TIN);
    /** The tax service API URL is the URI entry of the certificate's subject alternative names. */
    private static final int SUBJECT_ALT_NAME_URI = 6;

    public enum State {NotPresent, Initialization, PinRequired, PinProvided}

    /**
     * Callbacks run inside setState or readAmounts on whatever thread caused the change, so a slow
     * callback delays that thread, often the card watcher. secureElementSumChanged fires only when
     * a new read gives a different sum.
     */
    public interface Callback {
        void secureElementStateChanged();

        default void secureElementSumChanged() {
        }
    }

    private final Context context;
    private final List<Callback> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Written on the card watcher thread and read by other services, hence volatile here and in
     * the fields below.
     */
    private volatile State state = State.NotPresent;
    private volatile String pin;
    private volatile X509Certificate certificate;
    private volatile CertificateInfo certificateInfo;
    private volatile String secureElementVersion, appletVersion;
    private volatile boolean hasGetPinAttemptsLeft;
    private volatile BigDecimal amountSum, amountLimit;

    public SecureElementService(Context context) {
        this.context = context;
        context.smartCardService.registerCallback(this::cardChanged);
    }

    /**
     * Forgets the card when it goes; reads it, and enters the PIN kept for its UID, when it comes.
     */
    private void cardChanged() {
        // Every change starts by dropping the kept PIN and the amounts, so a new card never
        // inherits the previous card's PIN or sums.
        pin = null;
        amountSum = amountLimit = null;
        // Card gone: both alerts are cleared, because they describe a card that is no longer
        // there.
        if (!context.smartCardService.isCardPresent()) {
            certificate = null;
            certificateInfo = null;
            context.alertService.setAlert(Alert.Type.CertificateNotValid, false);
            context.alertService.setAlert(Alert.Type.AuditRequired, false);
            setState(State.NotPresent);
            return;
        }
        // From here the state is Initialization. If any read below fails, the catch only logs and
        // the state stays Initialization, so isReady stays false until the next card change.
        setState(State.Initialization);
        try {
            selectApplet();
            certificate = (X509Certificate) CertificateFactory.getInstance("X.509")
                    .generateCertificate(new ByteArrayInputStream(transmit(INS_EXPORT_CERTIFICATE, null)));
            certificateInfo = readCertificateInfo(certificate);
            secureElementVersion = readVersion(INS_SE_VERSION);
            appletVersion = readVersion(INS_APPLET_VERSION);
            // Probes whether the applet supports the PIN-tries command. An error carrying a status
            // word means the card answered and refused, so the feature is marked absent. An error
            // without one is a transport failure and aborts the whole read.
            try {
                getPinAttemptsLeft();
                hasGetPinAttemptsLeft = true;
            } catch (SmartCardException e) {
                if (e.getSW() == null) {
                    throw e;
                }
                hasGetPinAttemptsLeft = false;
            }
            // Set before PinRequired, so callbacks that react to the new state already see the
            // current certificate alert.
            context.alertService.setAlert(Alert.Type.CertificateNotValid, !isCertificateValid());
            setState(State.PinRequired);
            String storedPin = context.configService.settings.secureElementPin;
            // The stored PIN is entered only for the card whose certificate serial number equals
            // the stored UID, so another card never receives it. If the card refuses it, verifyPin
            // logs the refusal and the state stays PinRequired.
            if (storedPin != null && certificateInfo.serialNumber.equals(context.configService.settings.secureElementUid)) {
                logger.info("Entering the PIN kept for secure element {}", certificateInfo.serialNumber);
                verifyPin(storedPin, true);
            }
        } catch (SmartCardException | CertificateException | InvalidNameException e) {
            logger.error("Reading the secure element failed", e);
        }
    }

    public static CertificateInfo readCertificateInfo(X509Certificate certificate) throws CertificateException, InvalidNameException {
        Map<String, String> subject = new HashMap<>();
        // Each RDN type is upper-cased so the lookups below do not depend on how the formatter
        // cases keywords. A repeated attribute keeps its last value.
        for (Rdn rdn : new LdapName(certificate.getSubjectX500Principal().getName(X500Principal.RFC2253, SUBJECT_OIDS)).getRdns()) {
            subject.put(rdn.getType().toUpperCase(), rdn.getValue().toString());
        }
        CertificateInfo info = new CertificateInfo();
        info.name = subject.get("O");
        info.location = subject.get("OU");
        info.address = subject.get("STREET");
        info.city = subject.get("L");
        info.country = subject.get("C");
        info.serialNumber = subject.get(SUBJECT_UID);
        info.tin = subject.get(SUBJECT_TIN);
        if (certificate.getSubjectAlternativeNames() != null) {
            // Each entry is a list whose first element is the GeneralName type as an Integer and
            // whose second is the value. Objects.equals compares that Integer with the boxed
            // constant. With several URI entries, the last one wins.
            for (List<?> name : certificate.getSubjectAlternativeNames()) {
                if (Objects.equals(name.get(0), SUBJECT_ALT_NAME_URI)) {
                    info.taxCoreApiBaseUri = name.get(1).toString();
                }
            }
        }
        return info;
    }

    private String readVersion(int ins) throws SmartCardException {
        byte[] version = transmit(ins, null);
        StringBuilder text = new StringBuilder();
        // Each byte is read unsigned and the bytes are joined with dots, so 01 02 FF gives
        // 1.2.255. An empty answer gives an empty string.
        for (byte b : version) {
            text.append(text.length() > 0 ? "." : "").append(b & 0xFF);
        }
        return text.toString();
    }

    /**
     * Sends one command to this applet, selecting it first: another applet of the card may have been
     * selected since.
     */
    private byte[] transmit(int ins, byte[] data) throws SmartCardException {
        SmartCard smartCard = context.smartCardService.getSmartCard();
        // Locking the shared SmartCard keeps the select and the command together, so another
        // thread's select cannot come between them.
        synchronized (smartCard) {
            selectApplet();
            // Without data, an Ne of 65536 asks for the longest answer an extended APDU allows.
            // With data, the command expects no answer data.
            return smartCard.transmit(data == null ? new CommandAPDU(CLA, ins, P1, P2, 65536) : new CommandAPDU(CLA, ins, P1, P2, data));
        }
    }

    public void selectApplet() throws SmartCardException {
        context.smartCardService.getSmartCard().transmit(new CommandAPDU(0x00, 0xA4, 0x04, 0x00, APPLET_AID));
    }

    /**
     * Gives the card's status word; on 9000 with keep set the PIN stays in memory until the card goes.
     */
    public int verifyPin(String pin, boolean keep) throws SmartCardException {
        // Each character becomes its digit value, not its character code, so "1234" is sent as
        // bytes 01 02 03 04.
        byte[] digits = new byte[pin.length()];
        for (int i = 0; i < digits.length; i++) {
            digits[i] = (byte) (pin.charAt(i) - '0');
        }
        try {
            transmit(INS_VERIFY_PIN, digits);
        } catch (SmartCardException e) {
            // Only card refusals carry a status word; such a status word is returned as the
            // result, and any other failure is rethrown.
            if (e.getSW() == null) {
                throw e;
            }
            logger.warn("PIN refused: {}", StatusCodes.getDescription(e.getSW()));
            return e.getSW();
        }
        // With keep false the PIN is only checked: nothing is stored, no amounts are read and the
        // state does not change. With keep true the amounts are read before PinProvided is set, so
        // state callbacks already see them.
        if (keep) {
            this.pin = pin;
            readAmounts();
            setState(State.PinProvided);
        }
        return StatusCodes.OK;
    }

    private void readAmounts() throws SmartCardException {
        byte[] amounts = transmit(INS_AMOUNT_STATUS, null);
        // The first 7 bytes are the sum and the next 7 the limit. BigInteger with signum 1 reads
        // them as unsigned, so a set top bit never makes an amount negative.
        BigDecimal sum = new BigDecimal(new BigInteger(1, Arrays.copyOfRange(amounts, 0, AMOUNT_LENGTH)), AMOUNT_SCALE);
        amountLimit = new BigDecimal(new BigInteger(1, Arrays.copyOfRange(amounts, AMOUNT_LENGTH, 2 * AMOUNT_LENGTH)), AMOUNT_SCALE);
        // The sum is compared before it is overwritten. cardChanged resets amountSum to null, so
        // the first read after each insertion always counts as changed and fires
        // secureElementSumChanged.
        boolean changed = !sum.equals(amountSum);
        amountSum = sum;
        // Runs after both fields are set, because isAuditRequired reads them.
        context.alertService.setAlert(Alert.Type.AuditRequired, isAuditRequired());
        if (changed) {
            callbacks.forEach(Callback::secureElementSumChanged);
        }
    }

    private void setState(State newState) {
        logger.info("Secure element state {}", newState);
        state = newState;
        // Callbacks run after the field is written, so they read the new state.
        callbacks.forEach(Callback::secureElementStateChanged);
    }

    public boolean isReady() {
        return state == State.PinRequired || state == State.PinProvided;
    }

    public boolean isPinProvided() {
        return pin != null;
    }

    public String getPin() {
        return pin;
    }

    /**
     * False while the amounts are unknown, before the PIN.
     */
    public boolean isAuditRequired() {
        // Each volatile field is read once into a local, so the null checks and the comparison use
        // the same values. With a limit of 1000.0000 the threshold is 750.0000: a sum of 750.0000
        // requires an audit, 749.9999 does not. A zero limit never requires one.
        BigDecimal sum = amountSum, limit = amountLimit;
        return sum != null && limit != null && limit.signum() > 0
                && sum.compareTo(limit.multiply(AUDIT_REQUIRED_SHARE)) >= 0;
    }

    public String getSecureElementVersion() {
        return secureElementVersion;
    }

    public String getAppletVersion() {
        return appletVersion;
    }

    public boolean hasGetPinAttemptsLeft() {
        return hasGetPinAttemptsLeft;
    }

    public int getPinAttemptsLeft() throws SmartCardException {
        // Reads the first answer byte unsigned, so 0xFF counts as 255 rather than -1.
        return transmit(INS_PIN_TRIES_LEFT, null)[0] & 0xFF;
    }

    public CertificateInfo getCertificateInfo() {
        return certificateInfo;
    }

    /**
     * This getter and the ones below need a successful card read, since certificateInfo is null
     * before one.
     */
    public String getSerialNumber() {
        return certificateInfo.serialNumber;
    }

    public String getBusinessName() {
        return certificateInfo.name;
    }

    public String getShopName() {
        return certificateInfo.location;
    }

    public String getAddress() {
        return certificateInfo.address;
    }

    public String getCity() {
        return certificateInfo.city;
    }

    public String getCountry() {
        return certificateInfo.country;
    }

    public String getTin() {
        return certificateInfo.tin;
    }

    public BigDecimal getAmountSumValue() {
        return amountSum;
    }

    public BigDecimal getAmountLimitValue() {
        return amountLimit;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }

    public boolean isCertificateValid() {
        try {
            // Compares only the certificate's notBefore and notAfter with the current time.
            certificate.checkValidity();
            return true;
        } catch (CertificateException e) {
            return false;
        }
    }

    public State getState() {
        return state;
    }

    public void registerCallback(Callback callback) {
        callbacks.add(callback);
    }
}
