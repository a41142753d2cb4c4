/*
 * Request to restore a backup from the named file, with an overwrite flag that is false unless
 * set.
 */
package rs.sydador.lpfr.model.internal;

public class BackupRestoreRequest {
    public String filename;
    public boolean overwrite;
}
