/*
 * Stand-in for the secure element card's two applets, answering from the card folder that
 * stubs/make-card fills: card.der (certificate), card.pk8 (key) and card.properties (PIN, PIN tries
 * left, amount sum and limit, versions; the counters are written back as a real card keeps them).
 * Commands and constants follow rs.sydador.lpfr.service.SecureElementService (the SE applet) and
 * rs.sydador.lpfr.security.provider.gids.GidsProvider (the PKI applet).
 */
package stub;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

class StubCard {
    static final byte[] ATR = {0x3B, (byte) 0x8A, (byte) 0x80, 0x01, 'L', 'P', 'F', 'R', '-', 'S', 'T', 'U', 'B', 0x00, 0x5C};
    // SecureElementService.APPLET_AID and GidsProvider.GIDS_AID
    static final byte[] SE_AID = {(byte) 0xF0, 'L', 'P', 'F', 'R', '-', 'S', 'E'};
    static final byte[] GIDS_AID = {(byte) 0xA0, 0x00, 0x00, 0x03, (byte) 0x97, 0x42, 0x54, 0x46, 0x59};
    static final int SW_OK = 0x9000, SW_PIN_REQUIRED = 0x6301, SW_PIN_WRONG = 0x6302, SW_PIN_SIZE = 0x6303,
            SW_PIN_TRIES_EXCEEDED = 0x6310, SW_SECURITY_STATUS = 0x6982, SW_NOT_FOUND = 0x6A82,
            SW_WRONG_PARAMETERS = 0x6A86, SW_INS_NOT_SUPPORTED = 0x6D00, SW_CLA_NOT_SUPPORTED = 0x6E00;

    static final int MAX_PIN_TRIES = 5;

    private final Path dir;
    private final Properties properties = new Properties();
    private byte[] selected;
    private boolean sePinVerified, pkiPinVerified;

    StubCard(Path dir) {
        this.dir = dir;
        try (InputStream in = Files.newInputStream(dir.resolve("card.properties"))) {
            properties.load(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    ResponseAPDU process(CommandAPDU command) {
        try {
            // Any command with class 00 and instruction A4 is taken as a select by AID, and P1 and
            // P2 are never checked; under ISO 7816-4, P1 and P2 of SELECT say how the data names
            // the file and what the card should return.
            if (command.getCLA() == 0x00 && command.getINS() == 0xA4) {
                selected = command.getData();
                boolean known = Arrays.equals(selected, SE_AID) || Arrays.equals(selected, GIDS_AID);
                return answer(known ? SW_OK : SW_NOT_FOUND);
            }
            if (Arrays.equals(selected, SE_AID)) {
                return secureElement(command);
            }
            if (Arrays.equals(selected, GIDS_AID)) {
                return pki(command);
            }
            return answer(SW_NOT_FOUND);
        } catch (IOException | GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private ResponseAPDU secureElement(CommandAPDU command) throws IOException {
        if (command.getCLA() != 0x88) {
            return answer(SW_CLA_NOT_SUPPORTED);
        }
        switch (command.getINS()) {
            case 0x11: // verify PIN, one byte per digit
                byte[] digits = command.getData();
                if (digits.length != 4) {
                    return answer(SW_PIN_SIZE);
                }
                StringBuilder pin = new StringBuilder();
                for (byte digit : digits) {
                    pin.append((char) ('0' + digit));
                }
                int result = checkPin(pin.toString());
                sePinVerified = result == SW_OK;
                return answer(result);
            case 0x04: // certificate export
                return answer(SW_OK, Files.readAllBytes(dir.resolve("card.der")));
            case 0x08: // SE version
                return answer(SW_OK, version("seVersion"));
            case 0x09: // applet version
                return answer(SW_OK, version("appletVersion"));
            case 0x14: // amount sum and limit, 7 bytes each
                if (!sePinVerified) {
                    return answer(SW_PIN_REQUIRED);
                }
                return answer(SW_OK, concat(amount("amountSum"), amount("amountLimit")));
            case 0x16: // PIN tries left
                return answer(SW_OK, new byte[]{(byte) Integer.parseInt(properties.getProperty("pinTriesLeft"))});
            default:
                return answer(SW_INS_NOT_SUPPORTED);
        }
    }

    private ResponseAPDU pki(CommandAPDU command) throws IOException, GeneralSecurityException {
        if (command.getCLA() != 0x00) {
            return answer(SW_CLA_NOT_SUPPORTED);
        }
        switch (command.getINS()) {
            case 0x20: // VERIFY the global PIN, ASCII
                if (command.getP2() != 0x80) {
                    return answer(SW_WRONG_PARAMETERS);
                }
                int sw = checkPin(new String(command.getData(), StandardCharsets.US_ASCII));
                pkiPinVerified = sw == SW_OK;
                // When no tries are left, checkPin returns 6310, so this answers 63C0. ISO 7816-4
                // gives 6983 for a blocked verification method rather than a 63Cx count.
                return answer(sw == SW_OK ? SW_OK : 0x63C0 | Integer.parseInt(properties.getProperty("pinTriesLeft")));
            case 0xCB: // GET DATA of the certificate data object
                if (!Arrays.equals(command.getData(), new byte[]{0x5C, 0x02, (byte) 0xDF, 0x24})) {
                    return answer(SW_NOT_FOUND);
                }
                return answer(SW_OK, Files.readAllBytes(dir.resolve("card.der")));
            case 0x22: // MSE SET: raw RSA (40) with key 81
                byte[] expected = {(byte) 0x80, 0x01, 0x40, (byte) 0x84, 0x01, (byte) 0x81};
                return answer(Arrays.equals(command.getData(), expected) ? SW_OK : SW_WRONG_PARAMETERS);
            case 0x2A: // PSO COMPUTE DIGITAL SIGNATURE: raw RSA with the card key
                if (!pkiPinVerified) {
                    return answer(SW_SECURITY_STATUS);
                }
                PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(dir.resolve("card.pk8"))));
                Cipher rsa = Cipher.getInstance("RSA/ECB/NoPadding", "SunJCE");
                rsa.init(Cipher.ENCRYPT_MODE, key);
                return answer(SW_OK, rsa.doFinal(command.getData()));
            default:
                return answer(SW_INS_NOT_SUPPORTED);
        }
    }

    /**
     * Counts a wrong PIN against the tries left; none left refuses every PIN.
     */
    private int checkPin(String pin) throws IOException {
        int triesLeft = Integer.parseInt(properties.getProperty("pinTriesLeft"));
        if (triesLeft == 0) {
            return SW_PIN_TRIES_EXCEEDED;
        }
        if (pin.equals(properties.getProperty("pin"))) {
            properties.setProperty("pinTriesLeft", Integer.toString(MAX_PIN_TRIES));
            save();
            return SW_OK;
        }
        properties.setProperty("pinTriesLeft", Integer.toString(triesLeft - 1));
        save();
        return SW_PIN_WRONG;
    }

    private void save() throws IOException {
        try (OutputStream out = Files.newOutputStream(dir.resolve("card.properties"))) {
            properties.store(out, "stand-in card");
        }
    }

    private byte[] version(String name) {
        String[] parts = properties.getProperty(name).split("\\.");
        byte[] version = new byte[parts.length];
        for (int i = 0; i < parts.length; i++) {
            version[i] = (byte) Integer.parseInt(parts[i]);
        }
        return version;
    }

    private byte[] amount(String name) {
        byte[] value = new BigInteger(properties.getProperty(name)).toByteArray();
        byte[] amount = new byte[7];
        int length = Math.min(value.length, 7);
        System.arraycopy(value, value.length - length, amount, 7 - length, length);
        return amount;
    }

    private static byte[] concat(byte[] a, byte[] b) {
        return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
    }

    private static ResponseAPDU answer(int sw) {
        return answer(sw, new byte[0]);
    }

    private static ResponseAPDU answer(int sw, byte[] data) {
        return new ResponseAPDU(ByteBuffer.allocate(data.length + 2).put(data).putShort((short) sw).array());
    }
}
