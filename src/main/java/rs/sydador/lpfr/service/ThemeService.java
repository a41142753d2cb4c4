package rs.sydador.lpfr.service;

import rs.sydador.lpfr.system.Context;

/**
 * The brand the build is made for: SYDADOR, GALEB or EFISKAL.
 */
public class ThemeService {
    private final Context context;

    public ThemeService(Context context) {
        this.context = context;
    }

    public String getTheme() {
        return context.configService.getBuildProperty("theme");
    }
}
