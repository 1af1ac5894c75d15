// Stand-in for the EBICS client library de.businesslogics (served by no registry): called members only, handing on to the JDK.
package de.businesslogics.ebics.schema.h005;

import java.util.Map;

/** The service of a BTU/BTD order (name, message, optional scope, option and container). */
public class RestrictedServiceType {
	private final ServiceNameStringType serviceName;
	private final MessageType message;
	private ScopeStringType scope;
	private ServiceOptionStringType serviceOption;
	private ContainerFlagType container;

	public RestrictedServiceType(ServiceNameStringType serviceName, MessageType message) {
		this.serviceName = serviceName;
		this.message = message;
	}

	public void setScope(ScopeStringType scope) {
		this.scope = scope;
	}

	public void setServiceOption(ServiceOptionStringType serviceOption) {
		this.serviceOption = serviceOption;
	}

	public void setContainer(ContainerFlagType container) {
		this.container = container;
	}

	/** Puts the service fields that are set into a request. */
	public void putFields(Map<String, String> fields) {
		Object[] values = {serviceName, message, scope, serviceOption, container};
		String[] names = {"SERVICENAME", "MSGNAME", "SCOPE", "SERVICEOPTION", "CONTAINER"};
		for (int i = 0; i < names.length; i++) {
			if (values[i] != null && values[i].toString() != null) {
				fields.put(names[i], values[i].toString());
			}
		}
	}
}
