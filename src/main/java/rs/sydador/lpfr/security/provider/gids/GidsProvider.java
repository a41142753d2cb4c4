/*
 * Gives the JCA the card's client key and certificate through four services that share provider
 * state. Loading the key store reads the certificate from the card and keeps the PIN in this
 * provider. The key managers and ciphers created afterwards use that stored certificate and PIN.
 * Every card command sequence locks the SmartCard object so that commands from different threads
 * cannot interleave. The key store therefore has to be loaded before any cipher is initialised or
 * used.
 */
package rs.sydador.lpfr.security.provider.gids;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.AlgorithmParameters;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.function.Supplier;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactorySpi;
import javax.net.ssl.ManagerFactoryParameters;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.smartcardio.CommandAPDU;

import rs.sydador.lpfr.security.provider.SslContextProvider;
import rs.sydador.lpfr.smartcard.SmartCard;
import rs.sydador.lpfr.smartcard.SmartCardException;
import rs.sydador.lpfr.system.Context;

/**
 * The client key and certificate of the card's PKI applet, spoken to as the Generic Identity Device
 * Specification (GIDS) defines: KeyStore "GidsKeyStore" (loaded with the card PIN), KeyManagerFactory
 * "Gids" presenting the card's certificate and GidsPrivateKey, and the raw RSA ciphers through which
 * Conscrypt has the card sign with that key.
 */
public class GidsProvider extends Provider {
    private static final long serialVersionUID = 1L;

    public static final byte[] GIDS_AID = {(byte) 0xA0, 0x00, 0x00, 0x03, (byte) 0x97, 0x42, 0x54, 0x46, 0x59};
    public static final int INS_SELECT = 0xA4, INS_VERIFY = 0x20, INS_GET_DATA = 0xCB, INS_MSE = 0x22, INS_PSO = 0x2A;
    public static final int PIN_REFERENCE = 0x80;
    /** GET DATA of the current DF (3FFF) for the data object holding the certificate, kept uncompressed. */
    public static final byte[] CERTIFICATE_DATA_OBJECT = {0x5C, 0x02, (byte) 0xDF, 0x24};
    /** MSE SET for computing a signature (41 B6): algorithm (80) raw RSA, key reference (84) 81. */
    public static final byte ALGORITHM_RSA_RAW = 0x40, KEY_REFERENCE = (byte) 0x81;
    /**
     * The store's only entry; every lookup by another alias returns null.
     */
    private static final String ALIAS = "card";

    /**
     * Transient because these hold live objects and the card PIN; a copy made through Java
     * serialisation would not carry them.
     */
    private final transient Context context;
    private transient String pin;
    private transient X509Certificate certificate;

    public GidsProvider(Context context) {
        // Registers under the name that SslContextProvider.PROVIDER_GIDS gives, which is also the
        // KeyManagerFactory algorithm name.
        super(SslContextProvider.PROVIDER_GIDS, "1.0", "Client key and certificate of the card's PKI applet (GIDS)");
        this.context = context;
        putService(new GidsService("KeyManagerFactory", SslContextProvider.PROVIDER_GIDS, GidsKeyManagerFactory::new));
        putService(new GidsService("KeyStore", "GidsKeyStore", GidsKeyStore::new));
        // Both ciphers are registered under full transformation names, so the padding comes from
        // the flag chosen here.
        putService(new GidsService("Cipher", "RSA/ECB/NoPadding", () -> new GidsCipher(false)));
        putService(new GidsService("Cipher", "RSA/ECB/PKCS1Padding", () -> new GidsCipher(true)));
    }

    /**
     * Selects the applet, reads the certificate data object with a request for up to 65536 bytes,
     * and parses the bytes as X.509.
     */
    private X509Certificate readCertificate() throws SmartCardException, CertificateException {
        SmartCard smartCard = context.smartCardService.getSmartCard();
        synchronized (smartCard) {
            smartCard.transmit(new CommandAPDU(0x00, INS_SELECT, 0x04, 0x00, GIDS_AID));
            byte[] data = smartCard.transmit(new CommandAPDU(0x00, INS_GET_DATA, 0x3F, 0xFF, CERTIFICATE_DATA_OBJECT, 65536));
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
        }
    }

    /**
     * Raw RSA with the card's key on one block of the key's length; the card wants its PIN first.
     */
    private byte[] sign(byte[] block) throws SmartCardException {
        // Select, PIN verify, MSE SET and PSO are sent back to back under the lock, because the
        // card state each one sets up is needed by the next.
        SmartCard smartCard = context.smartCardService.getSmartCard();
        synchronized (smartCard) {
            smartCard.transmit(new CommandAPDU(0x00, INS_SELECT, 0x04, 0x00, GIDS_AID));
            // The PIN goes to the card as ASCII bytes, as the key store load stored it.
            smartCard.transmit(new CommandAPDU(0x00, INS_VERIFY, 0x00, PIN_REFERENCE, pin.getBytes(StandardCharsets.US_ASCII)));
            smartCard.transmit(new CommandAPDU(0x00, INS_MSE, 0x41, 0xB6,
                    new byte[]{(byte) 0x80, 0x01, ALGORITHM_RSA_RAW, (byte) 0x84, 0x01, KEY_REFERENCE}));
            return smartCard.transmit(new CommandAPDU(0x00, INS_PSO, 0x9E, 0x9A, block, 65536));
        }
    }

    /**
     * Builds each instance through its supplier. newInstance is overridden, so the class name
     * given to the superclass is not used to create anything and the constructor parameter is
     * ignored.
     */
    private class GidsService extends Service {
        private final Supplier<Object> factory;

        GidsService(String type, String algorithm, Supplier<Object> factory) {
            super(GidsProvider.this, type, algorithm, GidsProvider.class.getName(), null, null);
            this.factory = factory;
        }

        @Override
        public Object newInstance(Object constructorParameter) {
            return factory.get();
        }

        /**
         * The ciphers take the card's key alone.
         */
        @Override
        public boolean supportsParameter(Object parameter) {
            return parameter instanceof GidsPrivateKey;
        }
    }

    private class GidsKeyStore extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) throws IOException, CertificateException {
            try {
                certificate = readCertificate();
            } catch (SmartCardException e) {
                throw new IOException("Reading the card's certificate failed", e);
            }
            pin = password != null ? new String(password) : null;
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            // Always the same single key object, whatever password is given.
            return ALIAS.equals(alias) ? GidsPrivateKey.generateKey() : null;
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            return ALIAS.equals(alias) ? new Certificate[]{certificate} : null;
        }

        @Override
        public Certificate engineGetCertificate(String alias) {
            return ALIAS.equals(alias) ? certificate : null;
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            return null;
        }

        /**
         * All four write operations and engineStore refuse, because the entry lives on the card.
         */
        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("The card's key store is read-only");
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
            throw new KeyStoreException("The card's key store is read-only");
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
            throw new KeyStoreException("The card's key store is read-only");
        }

        @Override
        public void engineDeleteEntry(String alias) throws KeyStoreException {
            throw new KeyStoreException("The card's key store is read-only");
        }

        @Override
        public Enumeration<String> engineAliases() {
            return Collections.enumeration(List.of(ALIAS));
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return ALIAS.equals(alias);
        }

        @Override
        public int engineSize() {
            return 1;
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            return ALIAS.equals(alias);
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            return false;
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            return cert.equals(certificate) ? ALIAS : null;
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) throws IOException {
            throw new IOException("The card's key store is read-only");
        }
    }

    /**
     * Loads the key store it is given with the PIN it is given.
     */
    private class GidsKeyManagerFactory extends KeyManagerFactorySpi {
        @Override
        protected void engineInit(KeyStore keyStore, char[] password) throws KeyStoreException {
            try {
                keyStore.load(null, password);
            } catch (IOException | NoSuchAlgorithmException | CertificateException e) {
                throw new KeyStoreException(e);
            }
        }

        @Override
        protected void engineInit(ManagerFactoryParameters spec) throws InvalidAlgorithmParameterException {
            throw new InvalidAlgorithmParameterException("Initialised with the card's key store only");
        }

        @Override
        protected KeyManager[] engineGetKeyManagers() {
            // Each call gives a new manager, but all of them read the provider's shared
            // certificate field.
            return new KeyManager[]{new GidsKeyManager()};
        }
    }

    /**
     * Presents the card's certificate and key to every server that asks for a client certificate.
     */
    private class GidsKeyManager extends X509ExtendedKeyManager {
        /**
         * Offers the alias "card" whatever key type or issuers the server names; the server-side
         * methods return null, so this manager only serves client authentication.
         */
        @Override
        public String[] getClientAliases(String keyType, Principal[] issuers) {
            return new String[]{ALIAS};
        }

        @Override
        public String chooseClientAlias(String[] keyType, Principal[] issuers, Socket socket) {
            return ALIAS;
        }

        @Override
        public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine) {
            return ALIAS;
        }

        @Override
        public String[] getServerAliases(String keyType, Principal[] issuers) {
            return null;
        }

        @Override
        public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
            return null;
        }

        @Override
        public X509Certificate[] getCertificateChain(String alias) {
            // Ignores the alias and returns a chain of just the card's certificate.
            return new X509Certificate[]{certificate};
        }

        @Override
        public PrivateKey getPrivateKey(String alias) {
            return GidsPrivateKey.generateKey();
        }
    }

    /**
     * RSA private-key operation by the card: PKCS#1 type 1 padding (for signing) is added here, the
     * card computes raw RSA.
     */
    private class GidsCipher extends CipherSpi {
        private final boolean pkcs1;
        /**
         * Collects the input of update calls, because the card signs one whole block at doFinal.
         */
        private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

        GidsCipher(boolean pkcs1) {
            this.pkcs1 = pkcs1;
        }

        @Override
        protected void engineSetMode(String mode) throws NoSuchAlgorithmException {
            // The registered transformation already fixes mode and padding, so any attempt to
            // change them is refused.
            throw new NoSuchAlgorithmException(mode);
        }

        @Override
        protected void engineSetPadding(String padding) throws NoSuchPaddingException {
            throw new NoSuchPaddingException(padding);
        }

        @Override
        protected int engineGetBlockSize() {
            return 0;
        }

        @Override
        protected int engineGetOutputSize(int inputLen) {
            // Always one modulus length in bytes, whatever the input size.
            return keyLength();
        }

        @Override
        protected byte[] engineGetIV() {
            return null;
        }

        @Override
        protected AlgorithmParameters engineGetParameters() {
            return null;
        }

        @Override
        protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
            // Only encryption with the card's key is accepted, which is how a raw RSA private-key
            // operation is requested. The buffer is reset so that input left from an earlier use
            // is dropped.
            if (!(key instanceof GidsPrivateKey) || opmode != Cipher.ENCRYPT_MODE) {
                throw new InvalidKeyException("The card's key signs only");
            }
            buffer.reset();
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
            engineInit(opmode, key, random);
        }

        @Override
        protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
            engineInit(opmode, key, random);
        }

        @Override
        protected byte[] engineUpdate(byte[] input, int offset, int len) {
            buffer.write(input, offset, len);
            return new byte[0];
        }

        @Override
        protected int engineUpdate(byte[] input, int offset, int len, byte[] output, int outputOffset) {
            buffer.write(input, offset, len);
            return 0;
        }

        @Override
        protected byte[] engineDoFinal(byte[] input, int offset, int len) throws IllegalBlockSizeException, BadPaddingException {
            buffer.write(input, offset, len);
            byte[] data = buffer.toByteArray();
            // Reset before the length check so that a refused call still leaves the cipher ready
            // for the next operation.
            buffer.reset();
            int k = keyLength();
            // With a 2048-bit key, k is 256, so PKCS#1 allows at most 245 bytes (the 11 reserve 00
            // 01, at least eight FF and the 00 separator) and raw mode allows 256.
            if (data.length > (pkcs1 ? k - 11 : k)) {
                throw new IllegalBlockSizeException("Data longer than the key allows");
            }
            byte[] block = new byte[k];
            if (pkcs1) {
                block[1] = 0x01;
                // With k = 256 and 51 bytes of data, bytes 2 to 203 become FF, byte 204 stays 00
                // as the separator, and the data fills 205 to 255. Without padding the data is
                // only right-aligned behind leading zeros.
                Arrays.fill(block, 2, k - data.length - 1, (byte) 0xFF);
            }
            System.arraycopy(data, 0, block, k - data.length, data.length);
            try {
                return sign(block);
            } catch (SmartCardException e) {
                // Card failures are reported as BadPaddingException because that is the checked
                // exception doFinal declares; the card exception is kept as the cause.
                throw (BadPaddingException) new BadPaddingException("The card did not sign: " + e.getMessage()).initCause(e);
            }
        }

        @Override
        protected int engineDoFinal(byte[] input, int offset, int len, byte[] output, int outputOffset) throws IllegalBlockSizeException, BadPaddingException {
            byte[] result = engineDoFinal(input, offset, len);
            // Copies all k result bytes starting at outputOffset.
            System.arraycopy(result, 0, output, outputOffset, result.length);
            return result.length;
        }

        private int keyLength() {
            // Bits rounded up to whole bytes: a 2048-bit modulus gives (2048 + 7) / 8 = 256. This
            // reads the certificate, so it depends on the key store having been loaded.
            return (((RSAPublicKey) certificate.getPublicKey()).getModulus().bitLength() + 7) / 8;
        }
    }
}
