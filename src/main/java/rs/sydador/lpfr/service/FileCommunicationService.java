/*
 * Reports whether the external storage folder in the settings is unset or empty, set but not an
 * existing directory, or present. The folder is checked again on each call, so nothing is cached.
 */
package rs.sydador.lpfr.service;

import java.io.File;

import rs.sydador.lpfr.system.Context;

/**
 * The external storage folder through which files are exchanged.
 */
public class FileCommunicationService {
    public enum State {NotConfigured, NotPresent, Present}

    private final Context context;

    public FileCommunicationService(Context context) {
        this.context = context;
    }

    public State getState() {
        String folder = context.configService.settings.externalStorageFolder;
        if (folder == null || folder.isEmpty()) {
            return State.NotConfigured;
        }
        return new File(folder).isDirectory() ? State.Present : State.NotPresent;
    }
}
