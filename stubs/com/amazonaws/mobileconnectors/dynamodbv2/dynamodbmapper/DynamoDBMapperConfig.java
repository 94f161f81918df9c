// Stand-in for the AWS DynamoDB mapper configuration (only the table-name override the project passes).
package com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper;

public class DynamoDBMapperConfig {
    public DynamoDBMapperConfig(TableNameOverride tableNameOverride) {
    }

    public static final class TableNameOverride {
        public TableNameOverride(String tableName) {
        }
    }
}
