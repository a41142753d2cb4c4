/*
 * Keeps the tax service's configuration, an authentication token and the tax rates, all fetched
 * from the API base URI in the card's certificate. Scheduled checks run on one daemon thread: once
 * a minute after start, and again whenever SecureElementService reports a state change. check is
 * synchronized and works through its steps in order. First comes the configuration, fetched with
 * server authentication. Then, only while a PIN is kept, come a token fetched with the card's
 * client certificate and fresh tax rates. Callbacks run only when the resulting state differs from
 * the one before.
 */
package rs.sydador.lpfr.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rs.sydador.lpfr.model.taxcore.ConfigurationResponse;
import rs.sydador.lpfr.model.taxcore.TaxRates;
import rs.sydador.lpfr.security.provider.SslContextProvider;
import rs.sydador.lpfr.security.provider.SslContextProviderFactory;
import rs.sydador.lpfr.system.Context;
import rs.sydador.lpfr.system.Utils;

/**
 * The tax service API named in the card's certificate: its configuration once the card is ready,
 * then, once the PIN is in, a token by client certificate and the tax rates with it, on a timer.
 */
public class TaxCoreService {
    private static final Logger logger = LoggerFactory.getLogger(TaxCoreService.class);

    public static final String CONFIGURATION_PATH = "api/v3/sdc/configuration";
    public static final String TOKEN_PATH = "api/v3/sdc/token";
    public static final String TAX_RATES_PATH = "api/v3/sdc/tax-rates";
    public static final String TOKEN_HEADER = "TaxCoreAuthenticationToken";
    private static final long CHECK_INTERVAL_SECONDS = 60;
    private static final int TIMEOUT_MILLIS = 10000;

    public enum State {NotConfigured, Online, Offline}

    private final Context context;
    private final List<Runnable> callbacks = new CopyOnWriteArrayList<>();
    /**
     * A single daemon thread, so scheduled and triggered checks run one after another and do not
     * keep the JVM alive.
     */
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread thread = new Thread(r, "tax-service");
        thread.setDaemon(true);
        return thread;
    });
    private volatile ConfigurationResponse configurationResponse;
    private volatile List<TaxRates> allTaxRates;
    private volatile String token;
    private volatile boolean internetAvailable;
    private volatile Date lastOnLine;
    private volatile State state = State.NotConfigured;

    public TaxCoreService(Context context) {
        this.context = context;
        // Only secureElementStateChanged triggers a check, because the interface's default
        // secureElementSumChanged does nothing here. The check is handed to the executor, so the
        // card watcher thread does not wait on network calls.
        context.secureElementService.registerCallback(() -> executor.execute(this::check));
    }

    public void start() {
        // The first run comes a minute after start. Each later run starts 60 seconds after the
        // previous one ends, so a slow request delays the schedule instead of stacking runs.
        executor.scheduleWithFixedDelay(this::check, CHECK_INTERVAL_SECONDS, CHECK_INTERVAL_SECONDS, TimeUnit.SECONDS);
    }

    /**
     * Brings configuration, token and tax rates up to date with the card; what fails is asked again
     * at the next check.
     */
    public synchronized void check() {
        State oldState = state;
        // Until the card is ready, everything fetched is discarded, so a new card always gets its
        // own configuration and token.
        if (!context.secureElementService.isReady()) {
            configurationResponse = null;
            allTaxRates = null;
            token = null;
            state = State.NotConfigured;
        } else {
            try {
                // The server-authenticated context serves the configuration and the tax rates; the
                // client-certificate context from PKCS#11 is used only for the token.
                SSLContext serverAuth = SslContextProviderFactory.getInstance(SslContextProvider.PROVIDER_DEFAULT, context).getSslContext();
                // The configuration is fetched once per ready card and kept across failures, which
                // is what lets a failure report Offline instead of NotConfigured.
                if (configurationResponse == null) {
                    configurationResponse = Utils.fromJson(request(serverAuth, CONFIGURATION_PATH), ConfigurationResponse.class);
                }
                if (context.secureElementService.isPinProvided()) {
                    if (token == null) {
                        SSLContext clientAuth = SslContextProviderFactory.getInstancePkcs11(context).getSslContextClientCertificateAuth();
                        token = (String) Utils.fromJson(request(clientAuth, TOKEN_PATH), Map.class).get("token");
                    }
                    // Tax rates are fetched again on every check while the PIN is kept.
                    allTaxRates = Arrays.asList(Utils.fromJson(request(serverAuth, TAX_RATES_PATH), TaxRates[].class));
                } else {
                    // Without the PIN no token is held, but tax rates already fetched are kept.
                    token = null;
                }
                internetAvailable = true;
                lastOnLine = new Date();
                state = State.Online;
            } catch (IOException | GeneralSecurityException | RuntimeException e) {
                logger.warn("Tax service request failed: {}", e.toString());
                // Dropping the token makes the next successful check fetch a new one.
                token = null;
                internetAvailable = false;
                state = configurationResponse == null ? State.NotConfigured : State.Offline;
            }
        }
        if (state != oldState) {
            logger.info("Tax service state {}", state);
            callbacks.forEach(Runnable::run);
        }
    }

    private String request(SSLContext sslContext, String path) throws IOException {
        HttpsURLConnection connection = (HttpsURLConnection) new URL(new URL(getTaxCoreApi()), path).openConnection();
        connection.setSSLSocketFactory(sslContext.getSocketFactory());
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // Once a token is held it is sent on every request, including the configuration request.
        // The token request itself runs while token is null, so it carries none.
        if (token != null) {
            connection.setRequestProperty(TOKEN_HEADER, token);
        }
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * No configuration read from the tax service yet.
     */
    public boolean isNotReady() {
        return configurationResponse == null;
    }

    public ConfigurationResponse getConfigurationResponse() {
        return configurationResponse;
    }

    public String getTaxCoreApi() {
        return context.secureElementService.isReady() ? context.secureElementService.getCertificateInfo().taxCoreApiBaseUri : null;
    }

    /**
     * The group with the latest validFrom that has started.
     */
    public TaxRates getCurrentTaxRates() {
        TaxRates current = null;
        Date now = new Date();
        for (TaxRates taxRates : allTaxRates != null ? allTaxRates : List.<TaxRates>of()) {
            // Groups that have not started yet are skipped. Among the started ones the latest
            // validFrom wins, and a tie keeps the first one met. With starts t1 < t2 <= now and t3
            // > now, the t2 group is returned. The result is null when nothing has started or no
            // rates are held.
            if (!taxRates.validFrom.after(now) && (current == null || taxRates.validFrom.after(current.validFrom))) {
                current = taxRates;
            }
        }
        return current;
    }

    public List<TaxRates> getAllTaxRates() {
        return allTaxRates;
    }

    /**
     * This service signs no invoices, so it knows no invoice number.
     */
    public String getLastInvoiceNumber() {
        return null;
    }

    public boolean isInternetAvailable() {
        return internetAvailable;
    }

    public Date getLastOnLine() {
        return lastOnLine;
    }

    public State getState() {
        return state;
    }

    public String getEnvironment() {
        return configurationResponse != null ? configurationResponse.environmentName : null;
    }

    public void registerCallback(Runnable callback) {
        callbacks.add(callback);
    }
}
