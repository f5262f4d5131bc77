import au.gov.welsarix.pki.core.PKIClient;
import au.gov.welsarix.pki.messages.VerifyResult;

import java.security.cert.X509Certificate;

/**
 * Signs and verifies a text, then encrypts it for a recipient and decrypts it, with the keys of one
 * key store. Arguments: store.jks password recipient-email text
 */
public class PKIClientExample {
	public static void main(String[] args) throws Exception {
		PKIClient client = PKIClient.getInstance(args[0], args[1]);
		System.out.println("PKIClient " + PKIClient.getVersion() + " by " + client.getVendor());

		X509Certificate signer = client.resolveForSigning(null);
		VerifyResult verified = client.verify(client.sign(args[3].getBytes("UTF-8"), signer));
		System.out.println("verified: " + new String(verified.getVerifiedResult(), "UTF-8"));
		System.out.println("signer: " + verified.getSignerCert().getSubjectX500Principal());
		System.out.println("trusted: " + verified.isCertTrusted());

		X509Certificate recipient = client.resolveForEncryption(args[2]);
		byte[] decrypted = client.decryptData(client.encrypt(args[3].getBytes("UTF-8"), recipient));
		System.out.println("decrypted: " + new String(decrypted, "UTF-8"));
	}
}
