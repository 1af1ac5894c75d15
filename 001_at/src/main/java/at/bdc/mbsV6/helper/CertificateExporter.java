/*
 * Loads one certificate with the IAIK X509Certificate class from a fixed file relative to the
 * working directory, then saves its DER encoding as text in cert.txt, overwriting any earlier
 * file.
 */
package at.bdc.mbsV6.helper;

import iaik.x509.X509Certificate;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class CertificateExporter {
    
    // writes the encoded certificate as a Java byte-array literal to cert.txt
    public static void exportCertificate(String [] args) throws Exception {
        
        X509Certificate cert;
        try (InputStream in = new FileInputStream("bdc_cs_2023.cer")) {
            cert = new X509Certificate(in);
        }
        byte [] b = cert.getEncoded();
        String s = "";
        // Java bytes are signed, so 0x30 becomes (byte)48 and 0x82 becomes (byte)-126; every
        // entry, the last included, ends with a comma.
        for (int i=0;i<b.length;i++) s += "(byte)"+b[i]+",";
        byte [] b2 = s.getBytes();
        OutputStream out = new FileOutputStream("cert.txt");
        out.write(b2);
        out.close();
    }
}
