/*
 * Opens incoming CMS messages. decryptData unwraps enveloped data with the first private key that
 * KeyManager can supply for a recipient's issuer and serial number. verify checks each signer's
 * digest and signature algorithms against the TrustManager lists, then its signature, then its
 * certificate's trust, before returning the embedded content. TrustManager and KeyManager are
 * passed on every call rather than stored, so the one shared instance holds no state beyond its
 * logger. Every failure inside either method is logged and rethrown wrapped in CMSException.
 */
package au.gov.welsarix.pki.cms;

import au.gov.welsarix.pki.core.KeyManager;
import au.gov.welsarix.pki.core.TrustManager;
import au.gov.welsarix.pki.exceptions.CMSException;
import au.gov.welsarix.pki.messages.VerifyResult;
import au.gov.welsarix.pki.utils.IssuerSerialNumber;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PrivateKey;
import java.security.cert.CertStore;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaCertStoreBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSProcessable;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.KeyTransRecipientId;
import org.bouncycastle.cms.RecipientInformation;
import org.bouncycastle.cms.RecipientInformationStore;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransEnvelopedRecipient;
import org.bouncycastle.util.Store;

public class CMSDecoder {
  private Logger logger = Logger.getLogger(getClass().getName());

  private CMSDecoder() {
  }

  /**
   * The instance is built when CMSDecoderHolder is first loaded, on the first call here, and JVM
   * class initialisation makes that happen once even when several threads call at the same time.
   */
  public static CMSDecoder getInstance() {
    return CMSDecoderHolder.INSTANCE;
  }

  /**
   * decrypt cms as Private Key thru jks
   *
   * @param cms : cms input that contains encrypted data
   * @return decrypted data
   * @throws CMSException : cannot decrypt or invalid cms input
   */
  public byte[] decryptData(byte[] cms, TrustManager trustManager, KeyManager keyManager) throws CMSException {
    logger.debug("Start decryption");

    ByteArrayInputStream bais = new ByteArrayInputStream(cms, 0, cms.length);
    byte[] recData = null;

    try {
      CMSEnvelopedData cmsData = new CMSEnvelopedData(bais);
      bais.close();

      RecipientInformationStore recipients = cmsData.getRecipientInfos();

      // check whether the data encryption algorithm is trusted
      if (trustManager.getTrustedSymetricEncryptAlgorithmOid().containsValue(cmsData.getEncryptionAlgOID())) {
        logger.debug("data Encryption algorithm =" + cmsData.getEncryptionAlgOID());
      } else {
        logger.debug("data Encryption algorithm =" + cmsData.getEncryptionAlgOID());
      }

      Collection c = recipients.getRecipients();
      Iterator it = c.iterator();
      PrivateKey decryptionKey = null;
      // match the key with your stored key (from JKS)
      while (it.hasNext()) {
        RecipientInformation recipient = (RecipientInformation) it.next();
        // The cast expects every recipient to be key-transport; any other recipient kind throws
        // ClassCastException, which the catch below rewraps as CMSException.
        KeyTransRecipientId rid = (KeyTransRecipientId) recipient.getRID();
        X500Name x500Name = rid.getIssuer();
        BigInteger serialNo = rid.getSerialNumber();

        //check if the asymentric encryption algorithm is trused
        decryptionKey = keyManager.getDecryptionKey(new IssuerSerialNumber(x500Name.toString(), serialNo));
        if (trustManager.getTrustedAsymmetricEncryptAlgorithmOid().containsValue(recipient.getKeyEncryptionAlgOID())) {
          logger.debug("encr sessionkey alg oid=" + recipient.getKeyEncryptionAlgOID());
        } else {
          logger.debug("encr sessionkey alg oid=" + recipient.getKeyEncryptionAlgOID());
        }
        // The first recipient with a stored key wins and the loop stops; for a message to three
        // recipients where only the second matches, the first logs a miss, the second decrypts,
        // and the third is never examined.
        if (decryptionKey != null) {
          recData = recipient.getContent(new JceKeyTransEnvelopedRecipient(decryptionKey).setProvider(trustManager.getProviderName()));
          break;
        } else
          logger.debug("cannot find the decryption key in JKS");
      }

      // recData stays null when no recipient had a key or the recipient list was empty; this throw
      // is caught by the enclosing catch, so callers see it as the cause of the generic decryption
      // error.
      if (recData == null) {
        throw new CMSException("No decryption key in JKS");
      }
    } catch (Exception ex) {
      logger.error("Error decrypting data : ", ex);
      throw new CMSException("Error decyrpting data", ex);
    }
    logger.debug("End decryption");
    return recData;
  }

  /**
   * verify signed data in CMSSignedData
   *
   * @param messageByte byte putput for CMSSignedData
   * @return the verified content and the signing certificate; throws CMSException if verification fails
   */
  public VerifyResult verify(byte[] messageByte, TrustManager trustManager, KeyManager keyManager) throws CMSException {
    byte[] content = null;
    X509Certificate signerXcert = null;
    try {
      CMSSignedData cmsSignedData = new CMSSignedData(messageByte);
      Store certs = cmsSignedData.getCertificates();
      // The CertStore holds every certificate carried in the message; it is used further down to
      // hand all of them to the KeyManager.
      CertStore customCertStore = new JcaCertStoreBuilder().setProvider(trustManager.getProviderName()).addCertificates(certs).build();

      SignerInformationStore signerStore = cmsSignedData.getSignerInfos();
      Iterator signers = signerStore.getSigners().iterator();
      List signerCertList = new ArrayList();
      while (signers.hasNext()) {
        SignerInformation signer = (SignerInformation) signers.next();
        // The signer's certificate is found among the certificates carried in the message by its
        // signer ID, and the first match is used both for the signature check and for the trust
        // check.
        Collection certCollection = certs.getMatches(signer.getSID());
        Iterator iterator = certCollection.iterator();
        X509CertificateHolder cert = (X509CertificateHolder) iterator.next();
        signerXcert = new JcaX509CertificateConverter().setProvider(trustManager.getProviderName()).getCertificate(cert);

        // reject untrusted digest and signature algorithms
        if (!trustManager.getTrustedDigestAlgorithmOid().containsValue(signer.getDigestAlgOID()))
          throw new CMSException("Not a trusted Digest Algorithm");
        // The signature algorithm is checked against the same asymmetric list that decryptData
        // consults for key transport.
        if (!trustManager.getTrustedAsymmetricEncryptAlgorithmOid().containsValue(signer.getEncryptionAlgOID()))
          throw new CMSException("Not a trusted Encryption Algorithm used in signed message.");

        // The signature is checked against the carried certificate's public key first; trust is
        // tested and the stored certificates are renewed only after it passes, so a bad signature
        // never reaches the KeyManager.
        if (signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(trustManager.getProviderName()).build(cert))) {
          // verify certificats
          if (!trustManager.isTrusted(signerXcert)) {
            logger.error("Certificate issuerDN = " + signerXcert.getIssuerDN().getName() +
                " serial = " + signerXcert.getSerialNumber().toString() + " is not trusted");
            throw new CMSException("Certificate issuerDN = " + signerXcert.getIssuerDN().getName() +
                " serial = " + signerXcert.getSerialNumber().toString() + " is not trusted");
          }

          // Renew the stored certificates with the ones carried in the cms
          Collection carriedCerts = customCertStore.getCertificates(new X509CertSelector());
          // The empty X509CertSelector matches every certificate, so all carried certificates, not
          // just the signer's, are renewed, once for each verified signer.
          synchronized (carriedCerts) {
            keyManager.renewCertificates(carriedCerts);
          }
          logger.debug("Certificate is trusted !");
        } else {
          throw new CMSException("Signature verification failed");
        }
        // Certificates are added in signer-store order, and only index 0 goes into the result.
        signerCertList.add(signerXcert);
      }
      CMSProcessable cmsProcessable = cmsSignedData.getSignedContent();
      // The content is read from inside the message, so this expects an encapsulated signature
      // such as CMSEncoder.sign produces.
      content = (byte[]) cmsProcessable.getContent();
      // return the verified data and the signing cert
      return new VerifyResult(content, (X509Certificate) signerCertList.get(0), trustManager);
    } catch (Exception ex) {
      // The CMSExceptions thrown inside the try are caught here too and come back to the caller as
      // the cause of a new CMSException.
      logger.error("Error while verification: ", ex);
      throw new CMSException("Error while verification: ", ex);
    }
  }

  private static class CMSDecoderHolder {
    private final static CMSDecoder INSTANCE = new CMSDecoder();
  }
}
