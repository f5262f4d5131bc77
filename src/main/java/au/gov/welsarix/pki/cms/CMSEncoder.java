/*
 * Builds outgoing CMS messages. encrypt wraps data as enveloped data for one recipient
 * certificate, using the symmetric algorithm OID and provider named by the TrustManager. sign
 * produces signed data that encapsulates the content and carries the signing certificate, after
 * checking that certificate's trust and its signature algorithm. Failures are logged and rethrown
 * as CMSException.
 */
package au.gov.welsarix.pki.cms;

import au.gov.welsarix.pki.core.TrustManager;
import au.gov.welsarix.pki.exceptions.CMSException;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSEnvelopedDataGenerator;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JceCMSContentEncryptorBuilder;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientInfoGenerator;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OutputEncryptor;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class CMSEncoder {
  private static CMSEncoder encoder;
  private Logger logger = Logger.getLogger(getClass());

  private CMSEncoder() throws CMSException {
  }

  public static synchronized CMSEncoder getInstance() throws CMSException {
    return (encoder == null) ? new CMSEncoder() : encoder;
  }

  /**
   * encrypt data for the given certificate
   *
   * @return encrypted data
   * @throws CMSException : cannot encrypt
   */
  public byte[] encrypt(byte[] data, X509Certificate encrCert, TrustManager trustManager) throws CMSException {
    CMSEnvelopedDataGenerator gen = new CMSEnvelopedDataGenerator();
    CMSProcessableByteArray msg = new CMSProcessableByteArray(data);

    try {
      // The algorithm OID string from the TrustManager becomes an ASN1ObjectIdentifier; the built
      // encryptor generates the content key that encrypts the data.
      OutputEncryptor encryptor = new JceCMSContentEncryptorBuilder(new ASN1ObjectIdentifier(trustManager.getTrustedSymetricEncAlgorithmOid())).setProvider(trustManager.getProviderName()).build();
      // The content key is wrapped with the certificate's public key, and the recipient is
      // identified by that certificate's issuer and serial number, which is what
      // CMSDecoder.decryptData looks up.
      gen.addRecipientInfoGenerator(new JceKeyTransRecipientInfoGenerator(encrCert).setProvider(trustManager.getProviderName()));
      CMSEnvelopedData envData = gen.generate(msg, encryptor);

      return envData.getEncoded();
    } catch (Exception ex) {
      logger.error("Error encrypting data: ", ex.getCause());
      throw new CMSException("Error encrypting data", ex);
    }
  }

  public byte[] sign(byte[] data, PrivateKey privateKey, X509Certificate signingCert, TrustManager trustManager) throws CMSException {
    byte[] result = null;
    List certList = new ArrayList();

    CMSProcessableByteArray msg = new CMSProcessableByteArray(data);
    String signingAlgorithm = null;

    // Verify certificate trust chain
    if (trustManager.isTrusted(signingCert)) {
      certList.add(signingCert);
    } else {
      throw new CMSException("Certificate Not Trusted");
    }

    try {
      JcaCertStore certs = new JcaCertStore(certList);
      CMSSignedDataGenerator gen = new CMSSignedDataGenerator();

      // sign with the Certificate's Signature Algorithm name if it is a trusted algorithm
      if (trustManager.getSigningAlgorithm().equalsIgnoreCase(signingCert.getSigAlgName())) {
        signingAlgorithm = signingCert.getSigAlgName();
      }

      // Being inside the try, this exception is caught below and rethrown as the cause of "failed
      // to sign".
      if (signingAlgorithm == null)
        throw new CMSException("Cannot find trusted Singning algorithm");

      // Build the signer with the private key of the signing cert
      ContentSigner cs = new JcaContentSignerBuilder(signingAlgorithm).setProvider(trustManager.getProviderName()).build(privateKey);

      if (cs != null) {
        gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().setProvider(trustManager.getProviderName()).build()).build(cs, signingCert));
      } else {
        throw new CMSException("Cannot get contentsigner builder");
      }

      // Add the signing certificate
      gen.addCertificates(certs);
      // Passing true embeds the content in the signed data, which CMSDecoder.verify needs because
      // it reads the content from the message.
      CMSSignedData sigData = gen.generate(msg, true);
      result = sigData.getEncoded();
    } catch (Exception ex) {
      logger.error(ex);
      throw new CMSException("failed to sign", ex);
    }
    return result;
  }
}
