/*
 * Supplies the German texts for the PIN, card status, signing, splash-screen and PIN-change
 * dialogs as key/value pairs. ResourceBundle lookups, such as the one LocaleManager makes for
 * at.bdc.mbsV6.locale.Messages with locale de_DE, read these texts by key.
 */
package at.bdc.mbsV6.locale;

import java.util.ListResourceBundle;

/**
 * ListResourceBundle calls getContents once, on the first lookup, and copies the pairs into a hash
 * map that later lookups read. Changing the array after that has no effect on a bundle that is
 * already loaded. A key that is not listed here makes getString try any parent bundle and then
 * throw MissingResourceException.
 */
public class Messages_de_DE extends ListResourceBundle {
    /**
     * Each row is {key, value}, with keys grouped by the dialog or area prefix. A null key or
     * value makes the first lookup throw NullPointerException, and a repeated key keeps the later
     * row because its map entry is overwritten. Some values are fragments whose leading or
     * trailing spaces matter: JDlgNewPin_70, then 6, then JDlgNewPin_80 reads "Das Passwort muss
     * 6-stellig sein.", and Signature_100, 3, Signature_110 reads "Die PIN ist ungültig. Sie haben
     * noch 3 Versuche." Card_10 holds HTML whose <BR> breaks the line only where HTML is rendered,
     * and ChangePIN_50 embeds a \n.
     */
    private Object contents[][] = {
            {"JDlgNewPin_10", "Passwort setzen"},
            {"JDlgNewPin_20", "Passwort:"},
            {"JDlgNewPin_30", "Wiederholen:"},
            {"JDlgNewPin_40", "OK"},
            {"JDlgNewPin_50", "Abbrechen"},
            {"JDlgNewPin_60", "Die Eingaben sind nicht identisch. Bitte wiederholen Sie die Eingabe."},
            {"JDlgNewPin_70", "Das Passwort muss "},
            {"JDlgNewPin_80", "-stellig sein."},
            {"JDlgNewPin_90", "Das Passwort muss zwischen "},
            {"JDlgNewPin_100", " und "},
            {"JDlgNewPin_110", " Stellen haben."},
            {"JDlgNewPin_120", " Bitte wiederholen Sie die Eingabe."},
            {"JDlgPinChangeEntry_10", "Signatur-PIN:"},
            {"JDlgPinChangeEntry_20", "Neue Signatur-PIN:"},
            {"JDlgPinChangeEntry_30", "Neue PIN wiederholen:"},
            {"JDlgPinChangeEntry_40", "OK"},
            {"JDlgPinChangeEntry_50", "Abbrechen"},
            {"JDlgPinChangeEntry_60", "Bitte geben Sie die Signatur-PIN (PIN-alt) ein."},
            {"JDlgPinChangeEntry_70", "Bitte geben Sie die gewünschte neue Signatur-PIN ein."},
            {"JDlgPinChangeEntry_80", "Bitte geben Sie die neue Signatur-PIN erneut ein."},
            {"JDlgPinChangeEntry_90", "Die eingegebenen PINs sind nicht identisch. Bitte korrigieren Sie die Eingabe."},
            {"MsgBox_10", "Information"},
            {"MsgBox_20", "Fehler"},
            {"Viewer_10", "S"},
            {"Viewer_20", "Schliessen"},
            {"Viewer_60", "i"},
            {"Viewer_70", "Signieren"},
            {"Viewer_190", " (Hinweis: Es wird eine qualifizierte Signatur erstellt. 6-stellige Signatur-PIN erforderlich)"},
            {"Card_10", "<html>Bitte Ihre Signatur-Karte in den<BR>Kartenleser stecken.</html>"},
            {"Card_20", "Karten - Status"},
            {"Card_50", "   Bitte Signatur-PIN am Pinpad des Kartenlesers eingeben.   "},
            {"Card_55", "Signatur-PIN"},
            {"JDlgCardEntry_10", "Karten - Status"},
            {"JDlgCardEntry_20", "Abbrechen"},
            {"JDlgCardEntry_30", "Kartenleser einstellen"},
            {"JDlgPinEntry_10", "PIN Eingabe"},
            {"JDlgPinEntry_20", "OK"},
            {"JDlgPinEntry_30", "Abbrechen"},
            {"Signature_10", "Es konnte kein geeignetes Terminal gefunden werden."},
            {"Signature_20", "Es wurde keine geeignete Signaturkarte gefunden."},
            {"Signature_30", "Der Vorgang wurde durch den Benutzer abgebrochen."},
            {"Signature_40", "Die Operation wird von der eingesteckten Karte nicht unterstützt."},
            {"Signature_50", "Die Karte enthält kein Signaturzertifikat. Möglicherweise wurde die Signaturfunktion noch nicht aktiviert."},
            {"Signature_60", "Beim Zugriff auf die Karte ist ein unerwarteter Fehler aufgetreten. Das Kartenzertifikat konnte nicht geladen werden. Die Verarbeitung wurde abgebrochen."},
            {"Signature_70", "Die PIN muss innerhalb einer gewissen Zeitspanne eingegeben werden."},
            {"Signature_80", "Die PIN ist gesperrt."},
            {"Signature_90", "Die PIN wurde gesperrt, da sie erneut falsch eingegeben wurde."},
            {"Signature_100", "Die PIN ist ungültig. Sie haben noch "},
            {"Signature_110", " Versuche."},
            {"Signature_120", "Die eingegebene PIN ist ungültig."},
            {"Signature_130", "Der Vorgang wurde abgebrochen."},
            {"Signature_140", "Sie müssen die Signatur-PIN eingeben, um den Signaturvorgang zu starten."},
            {"Signature_150", "Die Signatur-PIN ist noch nicht aktiviert. Bitte aktivieren Sie diese mithilfe der Karten-Tools."},
            {"Signature_160", "Bitte geben Sie die 6-stellige Signatur-PIN ein. Die Verarbeitung wurde abgebrochen."},
            {"Signature_170", "Es wurde erkannt dass Sie die Signaturkarte gewechselt haben. Bitte klicken Sie auf Beenden und starten Sie danach die Signaturerstellung erneut."},
            {"MBS_10", "Bei der Signatur-Erstellung ist ein Fehler aufgetreten. Die Verarbeitung wurde abgebrochen."},
            {"SplashScreen_10", "Bereit zum Signieren"},
            {"SplashScreen_20", "Bitte warten..."},
            {"SplashScreen_30", "signieren"},
            {"SplashScreen_40", "anzeigen "},
            {"SplashScreen_50", "beenden "},
            {"SplashScreen_60", "Bitte Signatur-PIN eingeben"},
            {"SplashScreen_70", "Das Signatur-Zertifikat ist abgelaufen. Möchten Sie dennoch signieren ?"},
            {"ChangePIN_10", "Die PIN wurde erfolgreich geändert."},
            {"ChangePIN_20", "Die eingegebenen PINs sind nicht identisch. Die PIN kann nicht geändert werden."},
            {"ChangePIN_30", "Die PIN ist gesperrt und kann nicht geändert werden."},
            {"ChangePIN_40", "Die PINs müssen innerhalb einer gewissen Zeitspanne eingegeben werden."},
            {"ChangePIN_50", "Die alte PIN ist nicht korrekt. Die PIN wurde gesperrt und kann nur über \n" +
                    "die entsprechende PUK entsperrt werden."},
            {"ChangePIN_60", "Die alte PIN ist nicht korrekt. Sie haben noch "},
            {"ChangePIN_70", " Versuche."},
            {"ChangePIN_80", "Die eingegebene PIN ist ungültig."},
            {"ChangePIN_90", "Der Vorgang wurde durch den Benutzer abgebrochen."},
            {"ChangePIN_100", "Es ist ein nicht erwarteter Fehler aufgetreten."},
            {"ChangePIN_110", "Bitte geben Sie die alte PIN ein"},
            {"ChangePIN_120", "Bitte geben Sie die neue PIN ein"},
            {"ChangePIN_130", "Neue PIN wiederholen"},
            {"ChangePIN_140", "Anzeige am Kartenleser beachten"},
            {"ChangePIN_150", "Es wurde keine geeignete Signaturkarte gefunden."},
            {"ChangePIN_160", "Die Signatur-PIN ist noch nicht aktiviert. Bitte aktivieren Sie diese mithilfe der Karten-Tools."},
    };

    /**
     * Returns the same array object on every call rather than a copy. ListResourceBundle reads
     * this array when it builds its lookup map.
     */
    public Object[][] getContents() {
        return contents;
    }
}
