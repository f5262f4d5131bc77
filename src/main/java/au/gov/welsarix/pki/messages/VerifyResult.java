package au.gov.welsarix.pki.messages;

import au.gov.welsarix.pki.core.TrustManager;

import java.security.cert.X509Certificate;

/**
 * <p>
 * This class represents the result of a verification: the verified content,
 * the signer certificate and whether that certificate is trusted.
 * </p>
 */
public class VerifyResult {
	
	private byte[] verifiedResult ;
	private X509Certificate signerCert ;
	private boolean certTrusted;

	public VerifyResult(byte[] verifiedResult, X509Certificate signerCert, TrustManager trustManager){
		this.verifiedResult = verifiedResult;
		this.signerCert = signerCert;
		// Trust is evaluated once, here; replacing the certificate through setSignerCert does not
		// recompute it. The TrustManager must be non-null.
		certTrusted = trustManager.isTrusted(this.signerCert);
	}

	public X509Certificate getSignerCert() {
		return signerCert;
	}

	public boolean isCertTrusted() {
		return certTrusted;
	}

	public void setCertTrusted(boolean certTrusted) {
		this.certTrusted = certTrusted;
	}

	public void setSignerCert(X509Certificate signerCert) {
		this.signerCert = signerCert;
	}

	/**
	 * Returns the held array itself, so callers can change its contents.
	 */
	public byte[] getVerifiedResult() {
		return verifiedResult;
	}

	public void setVerifiedResult(byte[] verifiedResult) {
		this.verifiedResult = verifiedResult;
	}
}
