/*
 * Push message record holding a to field, an id and a Data payload.
 */
package com.fendedor.fncd.model.push;

public class Message {
    private String to;
    private String id;
    private Data data;
}
