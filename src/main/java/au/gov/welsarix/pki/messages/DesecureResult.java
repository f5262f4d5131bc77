/*
 * Empty result type: it declares no fields, constructors or methods.
 */
package au.gov.welsarix.pki.messages;

public class DesecureResult {

}
