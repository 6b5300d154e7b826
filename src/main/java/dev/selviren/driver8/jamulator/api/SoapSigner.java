/*
 * Signs SOAP XML with a WS-Security signature built from an RSA private key and an X.509
 * certificate given as PEM text. getMerlinCrypto loads both into an in-memory keystore under a
 * fixed alias and password, wraps it in a WSS4J Merlin crypto, and remembers the PEM pair for
 * getCertKeyPair. getSignature parses the message, inserts a security header, and signs with
 * RSA-SHA256 and SHA-256 digests. It looks the key up with that same alias and password, then
 * returns the signed XML as text.
 */
package dev.selviren.driver8.jamulator.api;

import dev.selviren.driver8.jamulator.api.utils.CertificateUtils;
import dev.selviren.driver8.jamulator.serialization.CertKeyPair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.WeakHashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.io.IOUtils;
import org.apache.wss4j.common.WSEncryptionPart;
import org.apache.wss4j.common.crypto.Crypto;
import org.apache.wss4j.common.crypto.CryptoFactory;
import org.apache.wss4j.common.crypto.CryptoType;
import org.apache.wss4j.common.crypto.Merlin;
import org.apache.wss4j.common.util.XMLUtils;
import org.apache.wss4j.dom.WSConstants;
import org.apache.wss4j.dom.message.WSSecHeader;
import org.apache.wss4j.dom.message.WSSecSignature;
import org.apache.wss4j.dom.util.WSSecurityUtil;
import org.apache.xml.security.Init;
import org.bouncycastle.asn1.pkcs.PrivateKeyInfo;
import org.bouncycastle.openssl.PEMParser;
import org.w3c.dom.Document;

public abstract class SoapSigner {

    /**
     * Weak keys let an entry disappear once its Merlin is no longer referenced elsewhere;
     * getCertKeyPair then returns null.
     */
    private static Map<Crypto, CertKeyPair> cryptoMap = new WeakHashMap<>();
    static DocumentBuilderFactory documentBuilderFactory;
    
    public static CertKeyPair getCertKeyPair(Crypto crypto) {
        return cryptoMap.get(crypto);
    }

    public static Merlin getMerlinCrypto(String privateKey, String certificate) {
        try {
            X509Certificate x509Certificate = CertificateUtils.getX509Certificate(certificate); 

            // Expects an unencrypted PKCS#8 key block. A PEM object of another kind makes
            // getInstance throw, which surfaces as a RuntimeException.
            PrivateKeyInfo privateKeyInfo = PrivateKeyInfo.getInstance(new PEMParser(new InputStreamReader(
                    IOUtils.toInputStream(
                            privateKey,
                            StandardCharsets.UTF_8))).readObject());

            KeyStore keyStore = KeyStore.getInstance("JKS");
            // load(null) initialises an empty keystore; setKeyEntry on an unloaded one throws.
            keyStore.load(null);
            PKCS8EncodedKeySpec pkcs8EncodedKeySpec = new PKCS8EncodedKeySpec(privateKeyInfo.getEncoded());
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            keyStore.setKeyEntry(
                    "bazinga",
                    keyFactory.generatePrivate(pkcs8EncodedKeySpec),
                    "changeit".toCharArray(),
                    new Certificate[]{x509Certificate});

            // The property only selects the Merlin class and configures no keystore, so the one
            // built above is set afterwards.
            Properties properties = new Properties();
            properties.setProperty("org.apache.ws.security.crypto.provider",
                    "org.apache.ws.security.components.crypto.Merlin");
            Merlin merlinCrypto = (Merlin) CryptoFactory.getInstance(properties);
            merlinCrypto.setKeyStore(keyStore);

            cryptoMap.put(merlinCrypto, new CertKeyPair(certificate, privateKey));
            return merlinCrypto;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static String getSignature(String soapXmlString, Merlin crypto) {
        try {
            CryptoType cryptoType = new CryptoType(CryptoType.TYPE.ALIAS);
            cryptoType.setAlias("bazinga");
            // The first certificate stored under the alias, which is the single certificate given
            // to getMerlinCrypto.
            X509Certificate x509Certificate = crypto.getX509Certificates(cryptoType)[0];

            Init.init();

            Document originalDocument = getDocumentFromSoapXmlString(soapXmlString);

            WSSecHeader secHeader = new WSSecHeader(originalDocument);
            // Adds the wsse:Security header to the parsed message; the signature is then built
            // into it.
            secHeader.insertSecurityHeader();

            WSSecSignature signatureBuilder = new WSSecSignature(secHeader);

            fixLibraryBugWithMissingNoMessageWithIdNoEncElement(originalDocument, signatureBuilder);

            // The certificate is embedded as a BinarySecurityToken, and the signature's KeyInfo
            // points to it directly.
            signatureBuilder.setKeyIdentifierType(WSConstants.BST_DIRECT_REFERENCE);

            signatureBuilder.setX509Certificate(x509Certificate);

            // Supplies the alias and password under which getMerlinCrypto stored the private key.
            signatureBuilder.setUserInfo("bazinga", "changeit");

            signatureBuilder.setUseSingleCertificate(true);

            signatureBuilder.setAddInclusivePrefixes(false);



            signatureBuilder.setDigestAlgo("http://www.w3.org/2001/04/xmlenc#sha256");
            signatureBuilder.setSignatureAlgorithm("http://www.w3.org/2001/04/xmldsig-more#rsa-sha256");
            signatureBuilder.setAddInclusivePrefixes(true);

            // Signs the parsed document in place and returns it.
            Document signedDocument = signatureBuilder.build(crypto);


            return toXmlString(signedDocument);
        } catch (Exception e) {
            throw new IllegalArgumentException("Failed to sign message", e);
        }
    }

    /**
     * Takes the default part from WSSecurityUtil, sets its element to the document's root element,
     * and adds it to the signature's part list, so that element is among the parts build signs.
     */
    private static void fixLibraryBugWithMissingNoMessageWithIdNoEncElement(
            Document originalDocument,
            WSSecSignature signatureBuilder) {
        WSEncryptionPart wsEncryptionPart = WSSecurityUtil.getDefaultEncryptionPart(originalDocument);
        wsEncryptionPart.setElement(originalDocument.getDocumentElement());
        signatureBuilder.getParts().addAll(Collections.singletonList(wsEncryptionPart));
    }


    private static Document getDocumentFromSoapXmlString(String soapMessageString) throws Exception {
        if(documentBuilderFactory == null) {
            documentBuilderFactory = DocumentBuilderFactory.newInstance();
            // SOAP messages carry no DTD; refusing it blocks external entity resolution
            documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        }
        // Namespace awareness lets WSS4J find the SOAP envelope, header and body by namespace.
        documentBuilderFactory.setNamespaceAware(true);
        DocumentBuilder dBuilder = documentBuilderFactory.newDocumentBuilder();
        return dBuilder.parse(new ByteArrayInputStream(soapMessageString.getBytes(StandardCharsets.UTF_8)));
    }

    private static String toXmlString(Document document) throws Exception {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        // Only the root element is written, as UTF-8 bytes that are then decoded back with the
        // same charset.
        XMLUtils.elementToStream(document.getDocumentElement(), outputStream);
        return outputStream.toString(StandardCharsets.UTF_8);
    }
}
