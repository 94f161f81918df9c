package com.fendedor.fncd.model;

import java.io.Serializable;

/**
 * Postal address of a user profile; the app reads no field of it.
 */
public class Address implements Serializable {
}
