package rs.sydador.lpfr.service;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import rs.sydador.lpfr.model.system.Alert;
import rs.sydador.lpfr.system.Context;

/**
 * The data folder's disk and the audit packages kept in it.
 */
public class StorageService {
    private final Context context;

    public StorageService(Context context) {
        this.context = context;
    }

    /**
     * The used share of the data folder's disk, 0.9 meaning 90%; raises the storage alert from 90%.
     */
    public double getStorageUsedPercent() {
        File folder = new File(context.dataFolder);
        double used = 1D - (double) folder.getFreeSpace() / folder.getTotalSpace();
        context.alertService.setAlert(Alert.Type.Storage90PercentFull, used >= 0.9D);
        return used;
    }

    /**
     * Package file names under dataFolder/folder, by the environment UID folder that holds them.
     */
    public Map<String, List<String>> getAuditPackagesByEnvironmentUid(String folder) {
        Map<String, List<String>> packages = new TreeMap<>();
        File[] environments = new File(context.dataFolder, folder).listFiles(File::isDirectory);
        if (environments != null) {
            for (File environment : environments) {
                String[] files = environment.list();
                Arrays.sort(files);
                packages.put(environment.getName(), Arrays.asList(files));
            }
        }
        return packages;
    }
}
