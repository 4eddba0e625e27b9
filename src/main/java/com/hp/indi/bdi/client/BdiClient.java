package com.hp.indi.bdi.client;

import java.io.File;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The bdi client interface allows you to query data and post data into BDI.
 */
public interface BdiClient {

	/**
	 * Gets the results of a query.
	 *
	 * @param dataType     The type of data.
	 * @param product      The product name
	 * @param tenantId     The tenantId the data belong to.
	 * @param workspace    The workspace the data belong to.
	 * @param queryId      The queryId of the query.
	 * @return The result as an input stream.
	 */
	InputStream getResult(String dataType, String product, long tenantId, String workspace, String queryId);

	/**
	 * Gets the results of bulk of queries.
	 *
	 * @param dataType      The type of data.
	 * @param product       The product name
	 * @param tenantId      The tenantId the data belong to.
	 * @param workspace     The workspace the data belong to.
	 * @param queryIdList   The queryIds of the queries.
	 * @return The result as an input stream.
	 */
	InputStream getBulkResult(String dataType, String product, long tenantId, String workspace, List<String> queryIdList);

	/**
	 * Gets previously ingested data.
	 *
	 * @param dataType     The type of data.
	 * @param product      The product name
	 * @param tenantId     The tenantId the data belong to.
	 * @param workspace    The workspace the data belong to.
	 * @param dataId       The dataId to retrieve data by.
	 * @param from         The index of the first element to retrieve.
	 * @param size         The maximum number of elements to retrieve.
	 * @param searchString The search string to apply. Can be null if you whish to ignore.
	 * @return The result as an input stream.
	 */
	InputStream getData(String dataType, String product, long tenantId, String workspace, String dataId, long from,
	                    long size, String searchString);

	/**
	 * Post data to bdi.
	 *
	 * @param dataType  The type of data.
	 * @param product   The product name
	 * @param tenantId  The tenantId the data belong to.
	 * @param workspace The workspace the data belong to.
	 * @param dataId    The dataId of the document.
	 * @param data      The document/s as a JSON object.
	 */
	void post(String dataType, String product, long tenantId, String workspace, String dataId, JSONObject data);

	/**
	 * Post data to bdi.
	 *
	 * @param dataType               The type of data.
	 * @param product                The product name
	 * @param tenantId               The tenantId the data belong to.
	 * @param workspace              The workspace the data belong to.
	 * @param dataId                 The dataId of the document.
	 * @param data                   The document/s as a JSON object.
	 * @param additionalQueryParams  Additional parameters for the query.
	 */
	void post(String dataType, String product, long tenantId, String workspace, String dataId, JSONObject data,
	          Map<String, String> additionalQueryParams);

	/**
	 * Post data to bdi.
	 *
	 * @param dataType  The type of data.
	 * @param product   The product name.
	 * @param tenantId  The tenantId the data belong to.
	 * @param workspace The workspace the data belong to.
	 * @param dataId    The dataId of the document.
	 * @param data      The document/s as a file.
	 */
	void post(String dataType, String product, long tenantId, String workspace, String dataId, File data);

	/**
	 * Post data to bdi.
	 *
	 * @param dataType               The type of data.
	 * @param product                The product name.
	 * @param tenantId               The tenantId the data belong to.
	 * @param workspace              The workspace the data belong to.
	 * @param dataId                 The dataId of the document.
	 * @param data                   The document/s as a file.
	 * @param additionalQueryParams  Additional parameters for the query.
	 */
	void post(String dataType, String product, long tenantId, String workspace, String dataId, File data,
	          Map<String, String> additionalQueryParams);

	/**
	 * Setting proxy properties to the http client.
	 *
	 * @param host Host name
	 * @param port Port
	 */
	void setProxy(String host, Integer port);

	/**
	 * Setting proxy properties to the http client.
	 *
	 * @param host     Host name
	 * @param port     Port
	 * @param user     Username
	 * @param password Password
	 */
	void setProxy(String host, Integer port, String user, String password);

}
