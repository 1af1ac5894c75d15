/*
 * Lazily creates one shared holder for the de_DE locale and the Messages resource bundle loaded
 * for it, which callers reach through getInstance.
 */
package at.bdc.mbsV6.locale;

import java.util.Locale;
import java.util.ResourceBundle;

public class LocaleManager {
    private static LocaleManager instance;
    private Locale locale = new Locale("de", "DE");
    private ResourceBundle bundle;

    private LocaleManager() {
        // For de_DE, getBundle tries the class Messages_de_DE before more general names. If no
        // bundle resolves, MissingResourceException escapes the first getInstance call.
        bundle = ResourceBundle.getBundle("at.bdc.mbsV6.locale.Messages", locale);
    }

    public static LocaleManager getInstance() {
        if (LocaleManager.instance == null) {
            LocaleManager.instance = new LocaleManager();
        }

        return LocaleManager.instance;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    public String getLanguage() {
        return locale.getLanguage();
    }

    public boolean isGerman() {
        return locale.getLanguage().equals("de");
    }

    public Locale getLocale() {
        return locale;
    }
}
