package rs.sydador.lpfr.security.provider.gids;

import java.security.PrivateKey;

/**
 * The private key of the card's PKI applet. It never leaves the card: the ciphers of the Gids
 * provider have the card compute with it.
 */
public class GidsPrivateKey implements PrivateKey {
    private static final long serialVersionUID = 1L;

    private static GidsPrivateKey key;

    /**
     * Makes the one key object that stands for the card's key, once.
     */
    public static synchronized GidsPrivateKey generateKey() {
        if (key == null) {
            key = new GidsPrivateKey();
        }
        return key;
    }

    @Override
    public String getAlgorithm() {
        return "RSA";
    }

    @Override
    public String getFormat() {
        return null;
    }

    @Override
    public byte[] getEncoded() {
        return null;
    }
}
