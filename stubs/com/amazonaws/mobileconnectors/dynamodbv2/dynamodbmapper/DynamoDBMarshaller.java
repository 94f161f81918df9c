// Stand-in for the AWS DynamoDB mapper's custom attribute marshaller interface.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

public interface DynamoDBMarshaller<T> {
    String marshall(T getterReturnResult);

    T unmarshall(Class<T> clazz, String obj);
}
