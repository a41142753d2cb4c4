/*
 * Plain holder of public string fields with certificate identity, location and service URI
 * details.
 */
package rs.sydador.lpfr.model.system;

public class CertificateInfo {

	public String name;
	public String location;
	public String address;
	public String city;
	public String country;
	public String serialNumber;
	public String tin;
	public String taxCoreApiBaseUri;

}
