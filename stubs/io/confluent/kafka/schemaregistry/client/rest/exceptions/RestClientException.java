/* Stand-in for the Schema Registry client's RestClientException: only members this project calls. */
package io.confluent.kafka.schemaregistry.client.rest.exceptions;

public class RestClientException extends Exception {

    private final int status;
    private final int errorCode;

    public RestClientException(String message, int status, int errorCode) {
        super(message);
        this.status = status;
        this.errorCode = errorCode;
    }

    public int getStatus() {
        return status;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
