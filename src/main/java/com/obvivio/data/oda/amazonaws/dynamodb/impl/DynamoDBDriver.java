/*
 * Acts as the ODA driver entry point. It hands out a new connection for each request, whatever
 * data source id is given, and reports a fixed connection limit. It looks up this provider's
 * extension manifest by its id, and ignores any log configuration and application context passed
 * in.
 */
package com.obvivio.data.oda.amazonaws.dynamodb.impl;

import org.eclipse.datatools.connectivity.oda.IConnection;
import org.eclipse.datatools.connectivity.oda.IDriver;
import org.eclipse.datatools.connectivity.oda.LogConfiguration;
import org.eclipse.datatools.connectivity.oda.OdaException;
import org.eclipse.datatools.connectivity.oda.util.manifest.ExtensionManifest;
import org.eclipse.datatools.connectivity.oda.util.manifest.ManifestExplorer;

public class DynamoDBDriver implements IDriver {
	/**
	 * getManifest passes this id to ManifestExplorer to find the provider's extension manifest.
	 */
	static String ODA_DATA_SOURCE_ID = "com.obvivio.data.oda.amazonaws.dynamodb";
	
	@Override
	public IConnection getConnection(String dataSourceId) throws OdaException {
		return new DDbConnection();
	}

	@Override
	public void setLogConfiguration(LogConfiguration logConfig)
			throws OdaException {
	}

	@Override
	public int getMaxConnections() throws OdaException {
		// A fixed cap reported to callers; nothing in this class counts open connections.
		return 50;
	}

	@Override
	public void setAppContext(Object context) throws OdaException {
	}
	
	/**
	 * Returns an extension manifest for this data provider. 
	 * @return An ExtensionManifest object.
	 */
	public static ExtensionManifest getManifest( ) throws OdaException
	{
		return ManifestExplorer.getInstance( ).getExtensionManifest( ODA_DATA_SOURCE_ID );
	}

}
