/*
 * Gives the device a serial number on first construction, generating it and saving the settings.
 * After that the number is always read back from the settings, so it stays the same across runs.
 * The MRC joins two build properties with that serial number. The other methods report the
 * platform, the first non-loopback IPv4 address, and fixed capability answers.
 */
package rs.sydador.lpfr.service;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.UUID;

import rs.sydador.lpfr.system.Context;

/**
 * The device: its serial number, made once and kept in the settings, its MRC, platform and address.
 */
public class DeviceService {
    private final Context context;

    public DeviceService(Context context) throws IOException {
        this.context = context;
        // Runs only when no serial number is stored yet. A random UUID loses its dashes, is cut to
        // its first 12 hex digits and is upper-cased, so 3f2a9c1b-7d4e-... becomes 3F2A9C1B7D4E.
        // The constructor throws IOException if saving the new number fails.
        if (context.configService.settings.deviceSerialNumber == null) {
            context.configService.settings.deviceSerialNumber =
                    UUID.randomUUID().toString().replace("-", "").substring(0, 12).toUpperCase();
            context.configService.saveSettings();
        }
    }

    /**
     * ProductCode-ProductVersionCode-DeviceSerialNumber.
     */
    public String getMrc() {
        // A build property missing from the resource appears in the MRC as the text null, because
        // that is how string concatenation renders a null.
        return context.configService.getBuildProperty("productCode") + "-"
                + context.configService.getBuildProperty("productVersionCode") + "-" + getSerialNumber();
    }

    public String getSerialNumber() {
        return context.configService.settings.deviceSerialNumber;
    }

    public String getSerialNumberDisplay() {
        return getSerialNumber();
    }

    public boolean canChangeSerialNumber() {
        return false;
    }

    public String getPlatform() {
        // Joins os.name, os.version and os.arch, as the JVM reports them, with single spaces.
        return System.getProperty("os.name") + " " + System.getProperty("os.version") + " " + System.getProperty("os.arch");
    }

    /**
     * The first IPv4 address that is not a loopback one, or null.
     */
    public String getIpAddress() throws SocketException {
        // Interfaces and their addresses are tried in the order the JVM enumerates them, so with
        // several adapters the result depends on that order. IPv6 and loopback addresses are
        // passed over.
        for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            for (InetAddress address : Collections.list(networkInterface.getInetAddresses())) {
                if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
                    return address.getHostAddress();
                }
            }
        }
        return null;
    }

    public boolean canChangeExternalStoragePath() {
        return true;
    }

    /**
     * A desktop device has no mobile subscription.
     */
    public String getMobileSubscriptionsInfo() {
        return null;
    }
}
