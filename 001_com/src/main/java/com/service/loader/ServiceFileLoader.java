/*
 * Reads a text file of service records and registers each one with the given registry, returning
 * when the file ends. Each record is four lines: name, registration type, domain and port. Comment
 * and blank lines are skipped only before a record's name, not between its fields.
 */
package com.service.loader;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

import zeroconf.service.ServiceDescription;
import zeroconf.service.ServiceRegistry;

//------------------------------------------------------------------------------
//	ServiceFileLoader
//------------------------------------------------------------------------------
public class ServiceFileLoader {

	public ServiceFileLoader(ServiceRegistry serverInstance, String filePath)
			throws IOException {
		BufferedReader reader = new BufferedReader(new FileReader(filePath));
		try {
			for (;;) {
				String line = reader.readLine();
				// Skip comment lines and blank lines
				while (line != null
						&& (line.startsWith("#") || line.trim().length() == 0)) {
					line = reader.readLine();
				}
				if (line == null) {
					return;
				}
				String name = line;
				String regtype = reader.readLine();
				String domain = reader.readLine();
				// A non-numeric port throws NumberFormatException, and a truncated record fails
				// here or at regtype below; the finally block closes the reader in either case.
				int port = Integer.parseInt(reader.readLine());

				if (!regtype.endsWith(".")) {
					regtype = regtype + ".";
				}
				// "_http._tcp" becomes "_http._tcp." and then "_http._tcp.local."; "_x._tcp.local"
				// only gains the final dot.
				if (!regtype.endsWith(".local.")) {
					regtype = regtype + "local.";
				}
				ServiceDescription regType;
				regType = ServiceDescription.create(regtype, name, port, domain);
				serverInstance.registerService(regType);
			}
		} finally {
			reader.close();
		}
	}

	public static void main(String[] args) throws IOException {
		// Without an argument, it reads "services.txt" relative to the working directory.
		new ServiceFileLoader(ServiceRegistry.getInstance(), args.length > 0 ? args[0]
				: "services.txt");
	}

}
