/*
 * Marks a SignatureCard that can also report its PIN details as CardKeyInfo entries.
 */
package at.bdc.mbsV6.pki.cardjava;

import at.bdc.mbsV6.exceptions.SignatureCardException;
import at.bdc.mbsV6.pki.card.CardKeyInfo;

public interface PinInfoProvider extends SignatureCard {
	CardKeyInfo[] getPinInfos() throws SignatureCardException;
}
