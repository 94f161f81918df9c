// Stand-in for the AWS DynamoDB object mapper; there is no cloud table to write to, so save stores nothing.
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

import com.amazonaws.services.dynamodbv2.AmazonDynamoDB;

public class DynamoDBMapper {
    public DynamoDBMapper(AmazonDynamoDB dynamoDB) {
    }

    public void save(Object object, DynamoDBMapperConfig config) {
    }
}
