/*
 * Declares SelnotiaUdpService, a public class with no fields, constructors or methods.
 */
package selnotia.udp;

public class SelnotiaUdpService{
}
