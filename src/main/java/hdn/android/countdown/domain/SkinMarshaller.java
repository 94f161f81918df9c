/*
 * Converts a Style to and from a JSON string for the DynamoDB mapper, using the ObjectMapper held
 * by the application singleton. Both directions return null when Jackson throws an IOException.
 */
package hdn.android.countdown.domain;

import android.util.Log;

import com.amazonaws.mobileconnectors.dynamodbv2.dynamodbmapper.DynamoDBMarshaller;
import com.fasterxml.jackson.databind.ObjectMapper;

import hdn.android.countdown.CountdownApplication;

import java.io.IOException;

public class SkinMarshaller implements DynamoDBMarshaller<Style> {

    public static final String TAG = SkinMarshaller.class.getName();

    /**
     * Looked up on every call, so the application instance must exist before any marshalling.
     */
    private ObjectMapper getMapper() {
        return CountdownApplication.getInstance().getObjectMapper();
    }

    @Override
    public String marshall(Style style) {
        // Stays null on failure, and unlike unmarshall the error is not logged.
        String rval = null;

        try {
            rval = getMapper().writeValueAsString(style);
        } catch (IOException ioe) {
            // give up
        }

        return rval;
    }

    @Override
    public Style unmarshall(Class<Style> skinClass, String json) {
        Style rval = null;
        try {
            rval = getMapper().readValue(json, skinClass);
        } catch (IOException ioe) {
            Log.e(TAG, "error loading skin JSON ", ioe);
        }

        return rval;
    }


}
