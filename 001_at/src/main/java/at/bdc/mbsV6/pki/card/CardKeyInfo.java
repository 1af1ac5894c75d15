package at.bdc.mbsV6.pki.card;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Contains all interesting stuff concerning a key.
 */
public class CardKeyInfo {
    /**
     * Marks selectedLength and statusValue as not set. getLengthText tests selectedLength > 0, so
     * 0 also counts as unset there.
     */
    public static final int UNSET_VALUE = -1;

    /**
     * Minimum length of contained key
     */
    public final int minLength;
    /**
     * Maximum length of contained key
     */
    public final int maxLength;
    public int selectedLength = UNSET_VALUE;

    /**
     * Short description of the key.
     */
    public final String label;

    /**
     * Localization stuff. Name of resource bundle containing key short name
     * (see {@link #bundleName}) and its key (see {@link #nameKey}).
     */
    public final String bundleName;
    /**
     * Localization stuff. Key to lookup key short name in resource {@link #bundleName}.
     */
    public final String nameKey;

    public final byte code;
    public final byte[] data;

    /**
     * Index to this key.
     */
    public final int index;

    public KeyStatus status = KeyStatus.UNKNOWN;
    public int statusValue = UNSET_VALUE;

    public static enum KeyStatus {
        UNKNOWN, ACTIV, NOT_ACTIV, BLOCKED
    }

    /**
     * Builds up a key object ({@link #index} cannot be modified later.)
     *
     * @param minLength  minimum length
     * @param maxLength  maximum length
     * @param label      role of this key
     * @param bundleName name of resource bundle to lookup label name
     * @param nameKey    base of the lookup key in the bundle (".name" is appended)
     * @param code       key code
     * @param data       key data
     * @param index      index to this key
     */
    public CardKeyInfo(int minLength, int maxLength, String label, String bundleName, String nameKey, byte code, byte[] data, int index) {
        this.minLength = minLength;
        this.maxLength = maxLength;
        this.label = label;
        this.bundleName = bundleName;
        // Stored with the suffix, e.g. "pin" becomes "pin.name". The fallback in getLocalizedName
        // returns this suffixed key.
        this.nameKey = nameKey + ".name";
        this.code = code;
        this.data = data;
        this.index = index;
    }

    /**
     * Sets a fixed length that takes precedence over the min/max range when set.
     */
    public void setSelectedLength(int length) {
        this.selectedLength = length;
    }

    /**
     * Uses the default locale. A null bundleName skips the lookup. A missing bundle or key, both
     * reported as MissingResourceException, also returns nameKey.
     */
    public String getLocalizedName() {
        if (null != bundleName) {
            try {
                return ResourceBundle.getBundle(bundleName).getString(nameKey);
            } catch (MissingResourceException e) {
                // Ignore: Use key name as fall back.
            }
        }
        return nameKey;
    }

    public String getLocalizedName(Locale locale) {
        if (null != bundleName) {
            try {
                return ResourceBundle.getBundle(bundleName, locale).getString(nameKey);
            } catch (MissingResourceException e) {
                // Ignore: Use key name as fall back.
            }
        }
        return nameKey;
    }

    /**
     * @return String representation of key length
     */
    public String getLengthText() {
        // Examples: min 4, max 12, unset gives "4-12". Selected 6 gives "6". Min 6, max 6 gives
        // "6". Min 6, max 0 gives "6+", since a max below min means only min is known.
        if (this.selectedLength > 0) {
            return "" + this.selectedLength;
        } else if (this.maxLength == this.minLength) {
            // Fixed length
            return "" + this.minLength;
        } else if (this.maxLength > this.minLength) {
            // Range
            return this.minLength + "-" + this.maxLength;
        } else {
            // Only min. is known
            return this.minLength + "+";
        }
    }

    public int getMinLength() {
        return minLength;
    }

    public int getMaxLength() {
        return maxLength;
    }

    public int getEffectiveMin() {
        // selectedLength applies only when it is >= minLength. Example: min 4, max 12, selected 6
        // gives 6..6. Selected 2 or -1 gives 4..12. A selected length above maxLength is still
        // returned.
        return (this.selectedLength >= this.minLength) ? this.selectedLength : this.minLength;
    }

    public int getEffectiveMax() {
        return (this.selectedLength >= this.minLength) ? this.selectedLength : this.maxLength;
    }

    public int getSelectedLength() {
        return selectedLength;
    }

    public String getLabel() {
        return label;
    }

    public byte getCode() {
        return code;
    }

    public byte[] getData() {
        return data;
    }

    public KeyStatus getStatus() {
        return status;
    }

    public int getStatusValue() {
        return statusValue;
    }

    /**
     * Every mark method except markActivated resets statusValue to UNSET_VALUE.
     */
    public void markNotActivated() {
        status = KeyStatus.NOT_ACTIV;
        statusValue = UNSET_VALUE;
    }

    public void markActivated(int value) {
        status = KeyStatus.ACTIV;
        statusValue = value;
    }

    public void markBlocked() {
        status = KeyStatus.BLOCKED;
        statusValue = UNSET_VALUE;
    }

    public void markUnknown() {
        status = KeyStatus.UNKNOWN;
        statusValue = UNSET_VALUE;
    }
}
