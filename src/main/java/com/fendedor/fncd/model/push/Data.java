/*
 * Push payload carrying a single package-private message string.
 */
package com.fendedor.fncd.model.push;

public class Data {
    String message;
}
